// Replacement for the support library's NotificationCompat (names as a shrinker left them):
// c_2.b_2 is its Builder over android.app.Notification.Builder, c_2.h its MediaStyle over
// android.app.Notification.MediaStyle.
package android.support.v7.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class c_2 {

    @SuppressWarnings("deprecation")
    public static class b_2 {
        private final Notification.Builder builder;

        public b_2(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Small icon. */
        public b_2 a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Sub text. */
        public b_2 c(CharSequence text) {
            builder.setSubText(text);
            return this;
        }

        /** Ongoing. */
        public b_2 c(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** Category. */
        public b_2 a(String category) {
            builder.setCategory(category);
            return this;
        }

        /** Visibility. */
        public b_2 c(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        /** Priority. */
        public b_2 b(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Content title. */
        public b_2 a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Content intent. */
        public b_2 a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Content text. */
        public b_2 b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Adds an action. */
        public b_2 a(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
            return this;
        }

        /** Large icon. */
        public b_2 a(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** Style. */
        public b_2 a(h style) {
            builder.setStyle(style.style);
            return this;
        }

        /** Delete intent. */
        public b_2 b(PendingIntent intent) {
            builder.setDeleteIntent(intent);
            return this;
        }

        /** Show when. */
        public b_2 b(boolean show) {
            builder.setShowWhen(show);
            return this;
        }

        /** When. */
        public b_2 a(long when) {
            builder.setWhen(when);
            return this;
        }

        /** Uses chronometer. */
        public b_2 a(boolean uses) {
            builder.setUsesChronometer(uses);
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            return builder.build();
        }
    }

    public static class h {
        private final Notification.MediaStyle style = new Notification.MediaStyle();

        public h() {
        }

        /** Actions shown in the compact view. */
        public h a(int... actions) {
            style.setShowActionsInCompactView(actions);
            return this;
        }

        /** Show the cancel button: it only exists before Lollipop. */
        public h a(boolean show) {
            return this;
        }

        /** The cancel button's intent: it only exists before Lollipop. */
        public h a(PendingIntent intent) {
            return this;
        }
    }
}
