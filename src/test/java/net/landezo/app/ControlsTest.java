/*
 * Tests that outside controls reach playback: media button broadcasts, audio focus changes and the
 * noisy-audio broadcast each move a playing podcast to an expected state in the JS output. Each
 * test first plays station 1 from /podcast/1 and clears the output, so any state awaited
 * afterwards comes from the control under test.
 */
package net.landezo.app;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ControlsTest extends AppTestCase {
  private final Context app = RuntimeEnvironment.getApplication();

  private void playPodcast() throws Exception {
    call("PlayerControl.playPause [" + station(1, "/podcast/1", "") + "]");
    await("\"payload\":{\"id\":1,\"state\":\"playing\"");
    clearOutput();
  }

  @Test
  public void mediaButtonTogglesPlayback() throws Exception {
    playPodcast();
    // A key-down of the headset hook toggles playback: sent twice, it should give paused and then
    // playing, and KEYCODE_MEDIA_STOP then gives stopped.
    final Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
    app.sendBroadcast(press);
    host.settle();
    await("\"payload\":{\"id\":1,\"state\":\"paused\"");

    app.sendBroadcast(press);
    host.settle();
    await("\"payload\":{\"id\":1,\"state\":\"playing\"");

    app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)));
    host.settle();
    await("\"payload\":{\"id\":1,\"state\":\"stopped\"");
  }

  @Test
  public void audioFocusLossDuckAndGain() throws Exception {
    playPodcast();
    // The listener is taken from the last audio focus request the shadow recorded, and the test
    // calls it directly in place of the system.
    final AudioManager.OnAudioFocusChangeListener listener =
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
    host.settle();
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    host.settle();
    await("\"payload\":{\"id\":1,\"state\":\"paused\"");
    // A duck followed by a transient loss must pause without any playing state showing up in
    // between.
    assertFalse(output().contains("\"state\":\"playing\""));

    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    host.settle();
    await("\"payload\":{\"id\":1,\"state\":\"playing\"");

    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    host.settle();
    await("\"payload\":{\"id\":1,\"state\":\"stopped\"");
  }

  @Test
  public void unpluggedHeadphonesPause() throws Exception {
    playPodcast();
    app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    host.settle();
    await("\"payload\":{\"id\":1,\"state\":\"paused\"");
  }
}
