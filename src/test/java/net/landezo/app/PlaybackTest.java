/*
 * End-to-end playback tests. Each test calls PlayerControl against streams from the local
 * RadioServer and waits for the state events that reach JS. They cover a live stream, a podcast
 * with seek and end, retries against an unreachable address, a quality change, the sleep timer and
 * track title polling.
 */
package net.landezo.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaybackTest extends AppTestCase {
  @Test
  public void liveStationPlaysAndPauseStopsIt() throws Exception {
    call("PlayerControl.playPause [" + station(1, "/live/1", "") + "]");
    await("\"payload\":{\"id\":1,\"state\":\"loading\"");
    await("\"payload\":{\"id\":1,\"state\":\"playing\"");
    // A live stream must report no duration.
    assertFalse(output().contains("\"duration\""));

    clearOutput();
    call("PlayerControl.getState []");
    await("\"payload\":{\"id\":1,\"state\":\"playing\"");

    call("PlayerControl.playPause [" + station(1, "/live/1", "") + "]");
    await("\"payload\":{\"id\":1,\"state\":\"stopped\"");
  }

  @Test
  public void podcastSeeksPausesResumesAndEnds() throws Exception {
    final String podcast = station(2, "/podcast/2", ",\"podcastId\":7");
    call("PlayerControl.playNop [" + podcast + "]");
    await("\"state\":\"playing\",\"podcastId\":7,\"time\"");
    // The podcast served is 30 s long, hence 30000 ms.
    assertTrue(output().contains("\"duration\":30000"));

    // Seeking to 28000 leaves 2 s before the end.
    call("PlayerControl.seekTo [28000]");
    await("\"event\":\"seek\",\"payload\":{\"id\":2,\"state\":\"playing\"");
    assertTrue(output().contains("\"position\":28000,\"duration\":30000"));

    call("PlayerControl.playPause [" + podcast + "]");
    await("\"state\":\"paused\",\"podcastId\":7,\"time\"");
    clearOutput();
    // After host.waitFor(3000), longer than the 2 s left, no ended event may have appeared while
    // paused.
    host.waitFor(3000);
    assertFalse(output().contains("ended"));

    call("PlayerControl.playPause [" + podcast + "]");
    await("\"state\":\"playing\",\"podcastId\":7,\"time\"");
    assertTrue(output().contains("\"position\":28"));
    await("\"state\":\"ended\"");
  }

  @Test
  public void unreachableStreamRetriesThenFails() throws Exception {
    call("PlayerControl.playPause [{\"id\":3,\"status\":1,\"name\":\"Gone\",\"streamType\":1,"
        + "\"streamUrl\":\"http://127.0.0.1:1/live\"}]");
    // Port 1 on the loopback refuses connections. With a 1000 ms step, each await can move the
    // device clock up to 1000 s, so retries 1 through 24 and the final error fit in seconds of
    // wall time.
    await("\"event\":\"retry\",\"payload\":{\"id\":3,\"count\":1}", 1000);
    await("\"event\":\"retry\",\"payload\":{\"id\":3,\"count\":24}", 1000);
    await("\"payload\":{\"id\":3,\"state\":\"error\"", 1000);
  }

  @Test
  public void qualityRestartsThePlayingStream() throws Exception {
    call("PlayerControl.playPause [" + station(4, "/live/4?a=1", ",\"quality\":\"lq\"") + "]");
    await("\"payload\":{\"id\":4,\"state\":\"playing\",\"quality\":\"lq\"");

    call("PlayerControl.setQuality [\"hq\"]");
    // setQuality names no station: it restarts the one playing, which passes through loading with
    // the new quality.
    await("\"payload\":{\"id\":4,\"state\":\"loading\",\"quality\":\"hq\"");
    await("\"payload\":{\"id\":4,\"state\":\"playing\",\"quality\":\"hq\"");
  }

  @Test
  public void sleepTimerStopsPlayback() throws Exception {
    call("PlayerControl.playPause [" + station(5, "/live/5", "") + "]");
    await("\"state\":\"playing\"");

    final long before = System.currentTimeMillis();
    call("PlayerControl.setTimer [2]");
    await("\"event\":\"timer\",\"payload\":{\"timerEndTime\":\"");
    final String out = output();
    // The 16 skips the key with its quotes, colon and opening quote, so at points at the first
    // digit of the value.
    final int at = out.lastIndexOf("\"timerEndTime\":\"") + 16;
    final long end = Long.parseLong(out.substring(at, out.indexOf('"', at)));
    // setTimer [2] means two minutes: the end must be 120000 ms after some moment between the call
    // and now.
    assertTrue(end >= before + 120000 && end <= System.currentTimeMillis() + 120000);

    // At 1000 ms per step, the two minutes pass within about 120 polls.
    await("\"payload\":{\"id\":5,\"state\":\"stopped\"", 1000);
  }

  @Test
  public void trackTitlesArePolled() throws Exception {
    server.setTitle(6, "First song");
    call("PlayerControl.playPause [" + station(6, "/live/6", ",\"trackInfoUrl\":\"" + url("/title/6") + "\"") + "]");
    await("\"event\":\"title\",\"payload\":{\"id\":6,\"title\":\"First song\"}");

    server.setTitle(6, "Second song");
    await("\"event\":\"title\",\"payload\":{\"id\":6,\"title\":\"Second song\"}");
  }

  @Test
  public void trackTitleIsDroppedAfterFiveFailedFetches() throws Exception {
    call("PlayerControl.playPause [" + station(7, "/live/7", ",\"trackInfoUrl\":\"" + url("/none") + "\"") + "]");
    await("\"state\":\"playing\"");
    // /none answers 404; after the failed fetches, a title event with no title is expected within
    // the 1000 s await budget.
    await("\"event\":\"title\",\"payload\":{\"id\":7}", 1000);
  }
}
