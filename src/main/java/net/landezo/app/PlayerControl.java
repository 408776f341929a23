/*
 * Connects the React Native JavaScript side to the playback service in both directions. Calls from
 * JavaScript arrive as @ReactMethod methods, which log the call, turn any station map into a
 * Station and pass it to a static PlayerService method. In the other direction, initialize()
 * registers a receiver on the local broadcast manager. Each matching broadcast becomes a map that
 * is emitted to JavaScript as a "player" event of the form {event, payload}.
 * onCatalystInstanceDestroy unregisters the receiver and clears the emitter, after which _emit
 * drops events.
 */
package net.landezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class PlayerControl extends ReactContextBaseJavaModule {
  private static final String LOG_TAG = "PlayerControl";

  /**
   * Set in initialize() and cleared on teardown; _emit checks it, so broadcasts that arrive
   * outside that window are ignored.
   */
  private DeviceEventManagerModule.RCTDeviceEventEmitter _eventEmitter;
  private LocalBroadcastManager _broadcastManager;

  /**
   * Reads the station id first, then handles the actions that need no station (alarm, timer), and
   * in a second switch the actions that only apply to a valid station.
   */
  private final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(
        Context context,
        Intent intent
    ) {
      // A missing id reads as 0, which both switches treat as having no station.
      final int stationId =
          intent.getIntExtra("net.landezo.app.PlayerService.KEY_STATION_ID", 0);

      // General actions.
      Crashlytics.log(Log.DEBUG, LOG_TAG, "onReceive: " + intent.getAction()
          + " #" + stationId);
      switch (intent.getAction()) {
        case "net.landezo.app.PlayerService.ACTION_ALARM": {
          // With a station the alarm details are sent; without one the "alarm" event goes out with
          // no payload key.
          if (stationId > 0) {
            final int hour =
                intent.getIntExtra("net.landezo.app.PlayerService.KEY_HOUR", 0);
            final int minute =
                intent.getIntExtra("net.landezo.app.PlayerService.KEY_MINUTE", 0);
            // Longs go to JavaScript as decimal strings because bridge maps have no long type, so
            // the exact value is kept as text.
            final long time =
                intent.getLongExtra("net.landezo.app.PlayerService.KEY_TIME", 0);
            final boolean[] days =
                intent.getBooleanArrayExtra("net.landezo.app.PlayerService.KEY_DAY_OF_WEEK");

            final WritableMap payload = Arguments.createMap();
            payload.putInt("id", stationId);
            payload.putInt("hour", hour);
            payload.putInt("minute", minute);
            payload.putString("time", String.valueOf(time));
            // The days are copied one by one into a bridge array; the key is left out when the
            // broadcast has none.
            if (days != null) {
              final WritableArray array = Arguments.createArray();
              for (boolean day : days) {
                array.pushBoolean(day);
              }
              payload.putArray("days", array);
            }

            _emit("alarm", payload);
          } else {
            _emit("alarm", null);
          }
          break;
        }

        // The end time is sent even when the extra is absent, and then it arrives as the string
        // "0".
        case "net.landezo.app.PlayerService.ACTION_TIMER": {
          final long timerEndTime =
              intent.getLongExtra("net.landezo.app.PlayerService.KEY_TIMER", 0);

          final WritableMap payload = Arguments.createMap();
          payload.putString("timerEndTime", String.valueOf(timerEndTime));

          _emit("timer", payload);
          break;
        }
      }

      // Stream specific actions.
      // At this point stationId must exist.
      if (stationId > 0) {
        // Reached only for a positive id, so every payload below carries "id"; alarm and timer
        // actions match nothing here.
        switch (intent.getAction()) {
          case "net.landezo.app.PlayerService.ACTION_STATE": {
            final String state =
                intent.getStringExtra("net.landezo.app.PlayerService.KEY_STATE");
            final String quality =
                intent.getStringExtra("net.landezo.app.PlayerService.KEY_QUALITY");

            final WritableMap payload = Arguments.createMap();
            payload.putInt("id", stationId);
            payload.putString("state", state);
            payload.putString("quality", quality);

            // Optional extras are copied only when present, so JavaScript can tell a missing
            // podcast or progress from a zero value.
            if (intent.hasExtra("net.landezo.app.PlayerService.KEY_PODCAST_ID")) {
              final int podcastId =
                  intent.getIntExtra("net.landezo.app.PlayerService.KEY_PODCAST_ID", 0);
              payload.putInt("podcastId", podcastId);
            }

            // A duration extra switches on the progress fields; time, position and duration are
            // then sent together.
            if (intent.hasExtra("net.landezo.app.PlayerService.KEY_DURATION")) {
              final long time =
                  intent.getLongExtra("net.landezo.app.PlayerService.KEY_TIME", 0);
              final long position =
                  intent.getLongExtra("net.landezo.app.PlayerService.KEY_POSITION", 0);
              final long duration =
                  intent.getLongExtra("net.landezo.app.PlayerService.KEY_DURATION", 0);
              payload.putString("time", String.valueOf(time));
              // Position and duration are narrowed to int by a plain cast, so only values within
              // int range arrive intact.
              payload.putInt("position", (int) position);
              payload.putInt("duration", (int) duration);
            }

            if (intent.hasExtra("net.landezo.app.PlayerService.KEY_TIMER")) {
              final long timerEndTime =
                  intent.getLongExtra("net.landezo.app.PlayerService.KEY_TIMER", 0);
              payload.putString("timerEndTime", String.valueOf(timerEndTime));
            }

            _emit("state", payload);
            break;
          }

          // The retry count defaults to 0 when the extra is absent.
          case "net.landezo.app.PlayerService.ACTION_RETRY": {
            final int count =
                intent.getIntExtra("net.landezo.app.PlayerService.KEY_COUNT", 0);

            final WritableMap payload = Arguments.createMap();
            payload.putInt("id", stationId);
            payload.putInt("count", count);

            _emit("retry", payload);
            break;
          }

          case "net.landezo.app.PlayerService.ACTION_TITLE": {
            final String title =
                intent.getStringExtra("net.landezo.app.PlayerService.KEY_TITLE");

            final WritableMap payload = Arguments.createMap();
            payload.putInt("id", stationId);
            payload.putString("title", title);

            _emit("title", payload);
            break;
          }

          // A seek always sends state, time, position and duration; absent extras arrive as null
          // or 0.
          case "net.landezo.app.PlayerService.ACTION_SEEK": {
            final String state =
                intent.getStringExtra("net.landezo.app.PlayerService.KEY_STATE");
            final long time =
                intent.getLongExtra("net.landezo.app.PlayerService.KEY_TIME", 0);
            final long position =
                intent.getLongExtra("net.landezo.app.PlayerService.KEY_POSITION", 0);
            final long duration =
                intent.getLongExtra("net.landezo.app.PlayerService.KEY_DURATION", 0);

            final WritableMap payload = Arguments.createMap();
            payload.putInt("id", stationId);
            payload.putString("state", state);
            payload.putString("time", String.valueOf(time));
            payload.putInt("position", (int) position);
            payload.putInt("duration", (int) duration);

            _emit("seek", payload);
            break;
          }

          // A view request carries the same id and the optional podcast and title extras as a
          // state event, plus the station's name and stream URL.
          case "net.landezo.app.MainActivity.ACTION_VIEW": {
            final String name =
                intent.getStringExtra("net.landezo.app.PlayerService.KEY_NAME");
            final String streamUrl =
                intent.getStringExtra("net.landezo.app.PlayerService.KEY_STREAM_URL");

            final WritableMap payload = Arguments.createMap();
            payload.putInt("id", stationId);
            payload.putString("name", name);
            payload.putString("streamUrl", streamUrl);

            if (intent.hasExtra("net.landezo.app.PlayerService.KEY_PODCAST_ID")) {
              final int podcastId =
                  intent.getIntExtra("net.landezo.app.PlayerService.KEY_PODCAST_ID", 0);
              payload.putInt("podcastId", podcastId);
            }

            if (intent.hasExtra("net.landezo.app.PlayerService.KEY_TITLE")) {
              final String title =
                  intent.getStringExtra("net.landezo.app.PlayerService.KEY_TITLE");
              payload.putString("title", title);
            }

            _emit("view", payload);
            break;
          }
        }
      }
    }
  };
  /**
   * Lists every action the receiver handles; an action left out here never reaches onReceive.
   */
  private final IntentFilter _intentFilter = new IntentFilter() {
    {
      addAction("net.landezo.app.PlayerService.ACTION_STATE");
      addAction("net.landezo.app.PlayerService.ACTION_RETRY");
      addAction("net.landezo.app.PlayerService.ACTION_TITLE");
      addAction("net.landezo.app.PlayerService.ACTION_SEEK");
      addAction("net.landezo.app.PlayerService.ACTION_TIMER");
      addAction("net.landezo.app.PlayerService.ACTION_ALARM");
      addAction("net.landezo.app.MainActivity.ACTION_VIEW");
    }
  };

  public PlayerControl(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Wraps every event as {event, payload} under the single "player" event name; a null payload
   * leaves out the "payload" key entirely.
   */
  private void _emit(String event, WritableMap payload) {
    if (_eventEmitter != null) {
      final WritableMap map = Arguments.createMap();
      map.putString("event", event);
      if (payload != null) {
        map.putMap("payload", payload);
      }

      _eventEmitter.emit("player", map);
    }
  }

  /**
   * id, status, name, streamType and streamUrl are read without hasKey checks, so JavaScript must
   * always send them; subtitle, trackInfoUrl, quality and podcastId keep Station's defaults when
   * absent.
   */
  private Station _fromReadableMap(ReadableMap map) {
    final Station result = new Station();

    result.stationId = map.getInt("id");
    result.status = map.getInt("status");
    result.name = map.getString("name");

    if (map.hasKey("subtitle")) {
      result.subtitle = map.getString("subtitle");
    }

    result.streamType = map.getInt("streamType");
    result.streamUrl = map.getString("streamUrl");

    if (map.hasKey("trackInfoUrl")) {
      result.trackInfoUrl = map.getString("trackInfoUrl");
    }

    if (map.hasKey("quality")) {
      result.quality = map.getString("quality");
    }

    if (map.hasKey("podcastId")) {
      result.podcastId = map.getInt("podcastId");
    }

    return result;
  }

  @ReactMethod
  public void cancelAlarm() {
    Crashlytics.log(Log.VERBOSE, LOG_TAG, "cancelAlarm");
    PlayerService.cancelAlarms(getReactApplicationContext());
  }

  @Override
  public String getName() {
    return LOG_TAG;
  }

  @ReactMethod
  public void getState() {
    Crashlytics.log(Log.VERBOSE, LOG_TAG, "getState");
    PlayerService.requestState(getReactApplicationContext());
  }

  @Override
  public void initialize() {
    super.initialize();
    // No events are forwarded before this runs; onCatalystInstanceDestroy undoes both the emitter
    // lookup and the registration.
    _eventEmitter = getReactApplicationContext()
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    _broadcastManager = LocalBroadcastManager.getInstance(getReactApplicationContext());
    _broadcastManager.registerReceiver(_broadcastReceiver, _intentFilter);
  }

  @Override
  public void onCatalystInstanceDestroy() {
    // Unregistering first stops new broadcasts before the emitter is cleared.
    _broadcastManager.unregisterReceiver(_broadcastReceiver);
    _eventEmitter = null;
    super.onCatalystInstanceDestroy();
  }

  @ReactMethod
  public void playNop(ReadableMap stationMap) {
    Crashlytics.log(Log.VERBOSE, LOG_TAG, "playNop: " + stationMap);
    final Station station = _fromReadableMap(stationMap);
    PlayerService.requestStation(getReactApplicationContext(), station);
  }

  @ReactMethod
  public void playPause(ReadableMap stationMap) {
    Crashlytics.log(Log.VERBOSE, LOG_TAG, "playPause: " + stationMap);
    final Station station = _fromReadableMap(stationMap);
    PlayerService.playOrPause(getReactApplicationContext(), station);
  }

  @ReactMethod
  public void playStop(ReadableMap stationMap) {
    Crashlytics.log(Log.VERBOSE, LOG_TAG, "playStop: " + stationMap);
    final Station station = _fromReadableMap(stationMap);
    PlayerService.playOrStop(getReactApplicationContext(), station);
  }

  @ReactMethod
  public void scheduleAlarm(
      ReadableMap stationMap,
      int hour,
      int minute,
      ReadableArray daysArray
  ) {
    Crashlytics.log(Log.VERBOSE, LOG_TAG, "setAlarm "
        + hour + ":" + minute + (daysArray != null ? " repeat" : "")
        + " " + stationMap);

    // An empty or absent day list becomes null, so the service gets no day pattern; the log still
    // says "repeat" for an empty list that is not null.
    final boolean[] days;
    if (daysArray != null && daysArray.size() > 0) {
      days = new boolean[daysArray.size()];
      for (int i = 0; i < days.length; i++) {
        days[i] = daysArray.getBoolean(i);
      }
    } else {
      days = null;
    }

    final Station station = _fromReadableMap(stationMap);

    final Bundle extras = new Bundle();
    // The station's fields go under prefixed keys, so they share one bundle with the alarm extras
    // without clashing.
    station.saveToBundle(extras, "net.landezo.app.PlayerService.KEY_STATION.");
    // The id is also stored under the plain station-id key, the same key the receiver reads from
    // alarm broadcasts.
    extras.putInt("net.landezo.app.PlayerService.KEY_STATION_ID", station.stationId);
    extras.putInt("net.landezo.app.PlayerService.KEY_HOUR", hour);
    extras.putInt("net.landezo.app.PlayerService.KEY_MINUTE", minute);
    extras.putBooleanArray("net.landezo.app.PlayerService.KEY_DAY_OF_WEEK", days);

    PlayerService.scheduleAlarm(getReactApplicationContext(), extras);
  }

  @ReactMethod
  public void seekTo(int position) {
    Crashlytics.log(Log.VERBOSE, LOG_TAG, "seekTo " + position);
    PlayerService.seekTo(getReactApplicationContext(), position);
  }

  @ReactMethod
  public void setQuality(String quality) {
    Crashlytics.log(Log.VERBOSE, LOG_TAG, "setQuality " + quality);
    PlayerService.setQuality(getReactApplicationContext(), quality);
  }

  @ReactMethod
  public void setTimer(int minutes) {
    Crashlytics.log(Log.VERBOSE, LOG_TAG, "setTimer " + minutes);
    // Minutes are converted to seconds, e.g. 30 becomes 1800.
    PlayerService.setTimer(getReactApplicationContext(), minutes * 60);
  }
}
