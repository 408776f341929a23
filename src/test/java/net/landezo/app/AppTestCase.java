package net.landezo.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import radio.RadioServer;

/**
 * Starts the app as ./start does, with a radio server on this machine, and reads what reaches JS.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private PrintStream stdout;
  protected RadioServer server;
  protected ReactHost host;

  @Before
  public void startApp() throws Exception {
    stdout = System.out;
    // What reaches JS is read from System.out, so it is swapped before the host starts and
    // restored after.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    // Port 0 lets the system pick a free port; url reads it back.
    server = new RadioServer(0);
    host = new ReactHost();
    host.start();
  }

  @After
  public void stopApp() {
    server.stop();
    System.setOut(stdout);
  }

  protected String url(String path) {
    return "http://127.0.0.1:" + server.getPort() + path;
  }

  /** A station map as JS passes it; extra is more JSON members, or "". */
  protected String station(int id, String path, String extra) {
    return "{\"id\":" + id + ",\"status\":1,\"name\":\"Station " + id + "\",\"streamType\":1,"
        + "\"streamUrl\":\"" + url(path) + "\"" + extra + "}";
  }

  protected String output() {
    try {
      return out.toString("UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
  }

  protected void clearOutput() {
    // Clearing keeps later awaits from matching events that came before.
    out.reset();
  }

  protected void call(String line) throws Exception {
    host.command(line);
  }

  /** Runs the device until the output holds text; its clock moves deviceStepMs per 20 ms. */
  protected void await(String text, long deviceStepMs) throws Exception {
    // At most 1000 rounds: about 20 s of real time and 1000 × deviceStepMs of device time, e.g.
    // 1000 s with a 1000 ms step.
    for (int i = 0; i < 1000 && !output().contains(text); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(deviceStepMs));
      host.settle();
    }
    // Checked again because the loop may have ended on its count alone.
    if (!output().contains(text)) {
      fail("no " + text + " in:\n" + output());
    }
  }

  protected void await(String text) throws Exception {
    await(text, 20);
  }
}
