package net.landezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.ReactActivity;

/**
 * Hosts the JS app. An intent that carries a station, such as a tap on the player notification,
 * is handed to PlayerControl as ACTION_VIEW with the intent's extras.
 */
public class MainActivity extends ReactActivity {
  public static final String ACTION_VIEW = "net.landezo.app.MainActivity.ACTION_VIEW";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    _sendView(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Without setIntent, getIntent would keep returning the intent the activity was first started
    // with.
    setIntent(intent);
    _sendView(intent);
  }

  private void _sendView(Intent intent) {
    // Only intents carrying a station id are forwarded; a plain launch sends nothing.
    if (intent != null && intent.hasExtra(PlayerService.KEY_STATION_ID)) {
      final Intent view = new Intent(ACTION_VIEW);
      // All extras are copied, so the receiver reads the station under the keys it was sent with.
      view.putExtras(intent);
      LocalBroadcastManager.getInstance(this).sendBroadcast(view);
    }
  }
}
