/*
 * Robolectric tests of the alarm. JS calls to PlayerControl schedule, report and cancel it, and
 * the tests check both the alarm events in the output and the AlarmManager queue through its
 * shadow. Alarms are fired by hand through the shadow, and a boot broadcast plays the part of a
 * reboot.
 */
package net.landezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AlarmTest extends AppTestCase {
  private ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.ALARM_SERVICE));
  }

  @Test
  public void alarmIsScheduledRestoredAndCancelled() throws Exception {
    // Only the first and last of the seven day flags are set, and the check below accepts Saturday
    // or Sunday, so it holds whichever weekday the array starts on.
    call("PlayerControl.scheduleAlarm [" + station(1, "/live/1", "") + ", 7, 30, [true,false,false,false,false,false,true]]");
    // The expected text ends at the opening quote of time, so any time value matches.
    await("{\"event\":\"alarm\",\"payload\":{\"id\":1,\"hour\":7,\"minute\":30,\"time\":\"");
    assertTrue(output().contains("\"days\":[true,false,false,false,false,false,true]"));
    final Calendar at = Calendar.getInstance();
    at.setTimeInMillis(alarms().peekNextScheduledAlarm().getTriggerAtMs());
    assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
    assertTrue(at.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || at.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);

    clearOutput();
    call("PlayerControl.getState []");
    await("{\"event\":\"alarm\",\"payload\":{\"id\":1,\"hour\":7,\"minute\":30");

    clearOutput();
    call("PlayerControl.cancelAlarm []");
    // Once cancelled, the alarm event carries no payload, both straight away and when getState
    // reports it again.
    await("{\"event\":\"alarm\"}");
    assertTrue(alarms().getScheduledAlarms().isEmpty());
    clearOutput();
    call("PlayerControl.getState []");
    await("{\"event\":\"alarm\"}");
  }

  @Test
  public void dueAlarmPlaysItsStation() throws Exception {
    final Calendar now = Calendar.getInstance();
    // The alarm is set for the current hour and minute, and the test fires it through the shadow
    // instead of waiting for it.
    call("PlayerControl.scheduleAlarm [" + station(2, "/live/2", "") + ", "
        + now.get(Calendar.HOUR_OF_DAY) + ", " + now.get(Calendar.MINUTE) + ", null]");
    await("\"event\":\"alarm\",\"payload\":{\"id\":2");

    alarms().fireAlarm(alarms().peekNextScheduledAlarm());
    host.settle();
    await("\"payload\":{\"id\":2,\"state\":\"playing\"");
  }

  @Test
  public void dueAlarmThatCannotPlaySoundsTheTone() throws Exception {
    final Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    // The media player shadow plays only sources it has info for, so the default alarm tone is
    // registered as 1000 ms long with no prepare delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), tone),
        new ShadowMediaPlayer.MediaInfo(1000, 0));
    final Calendar now = Calendar.getInstance();
    // With streamType 3 in place of 1, the test expects station 7 to report error first and then
    // playing.
    call("PlayerControl.scheduleAlarm [" + station(7, "/live/7", "").replace("\"streamType\":1", "\"streamType\":3")
        + ", " + now.get(Calendar.HOUR_OF_DAY) + ", " + now.get(Calendar.MINUTE) + ", null]");
    await("\"event\":\"alarm\",\"payload\":{\"id\":7");

    alarms().fireAlarm(alarms().peekNextScheduledAlarm());
    host.settle();
    await("\"payload\":{\"id\":7,\"state\":\"error\"");
    await("\"payload\":{\"id\":7,\"state\":\"playing\"");
  }

  @Test
  public void bootSchedulesTheAlarmAgain() throws Exception {
    call("PlayerControl.scheduleAlarm [" + station(3, "/live/3", "") + ", 6, 0, null]");
    await("\"event\":\"alarm\",\"payload\":{\"id\":3");
    final AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.ALARM_SERVICE);
    // The queue is emptied through the real AlarmManager, so only the boot broadcast can put the
    // alarm back; exactly one is expected afterwards.
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
      manager.cancel(alarm.operation);
    }
    assertTrue(alarms().getScheduledAlarms().isEmpty());

    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    host.settle();
    assertEquals(1, alarms().getScheduledAlarms().size());
  }
}
