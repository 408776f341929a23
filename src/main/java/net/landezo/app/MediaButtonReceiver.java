package net.landezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands media button presses (before Lollipop, where there is no MediaSession) to PlayerService.
 */
public class MediaButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final Intent service = new Intent(context, PlayerService.class);
        // Action and extras, key event included, are passed on as they are; nothing is checked
        // here.
        service.setAction(intent.getAction());
        service.putExtras(intent);
        context.startService(service);
    }
}
