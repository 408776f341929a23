/*
 * Tests the player notification, read from the notification manager's shadow under id 12. It
 * checks the title, the text and the two actions while playing and once stopped, and that the
 * content intent brings the station back as a view event. Actions are fired by sending their
 * PendingIntents, as a tap would.
 */
package net.landezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NotificationTest extends AppTestCase {
  private Notification notification() {
    final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    // This returns null once notification 12 is gone, which the Close action is expected to cause.
    return shadowOf(manager).getNotification(12);
  }

  @Test
  public void notificationShowsTheStationAndItsActionsWork() throws Exception {
    call("PlayerControl.playPause [" + station(1, "/live/1", "") + "]");
    await("\"state\":\"playing\"");

    Notification notification = notification();
    assertEquals("Station 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Playing", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(2, notification.actions.length);
    assertEquals("Stop", notification.actions[0].title.toString());
    assertEquals("Close", notification.actions[1].title.toString());

    notification.actions[0].actionIntent.send();
    host.settle();
    await("\"state\":\"stopped\"");
    notification = notification();
    assertEquals("Stopped", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // The first action's title follows the state: Stop while playing, Play once stopped.
    assertEquals("Play", notification.actions[0].title.toString());

    notification.actions[1].actionIntent.send();
    host.settle();
    assertNull(notification());
  }

  @Test
  public void tapOnTheNotificationGivesView() throws Exception {
    call("PlayerControl.playPause [" + station(2, "/live/2", ",\"subtitle\":\"Jazz\"") + "]");
    await("\"state\":\"playing\"");
    assertEquals("Jazz", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    notification().contentIntent.send();
    host.settle();
    // The view event carries the station as JS passed it, with its subtitle under title.
    await("{\"event\":\"view\",\"payload\":{\"id\":2,\"name\":\"Station 2\",\"streamUrl\":\""
        + url("/live/2") + "\",\"title\":\"Jazz\"}}");
  }
}
