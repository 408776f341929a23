/*
 * Runs a background radio player that the app drives only through intents, and also keeps the one
 * wake-up alarm. The static helpers send ACTION_* intents to onStartCommand, which dispatches to
 * the play, pause, stop, seek, quality, sleep-timer and alarm handlers. A PlaybackController
 * reports back through the PlaybackListener callbacks, and those set the shared PlayerState. Each
 * state change goes out as a local broadcast and updates one media notification. While a stream
 * plays, a PollingTask chain fetches track titles. Alarms are kept in AlarmManager and mirrored in
 * default SharedPreferences, so requestState and onBoot can rebuild or reconcile them.
 */
package net.landezo.app;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.chillloverradio.android.R;
import net.landezo.app.util.JsonReader;
import net.landezo.app.util.PooledAsyncTask;
import net.landezo.app.util.TrackInfoParser;

/**
 * Started-only service: it takes audio-focus changes and the player's callbacks on itself, so both
 * paths share the same state fields.
 */
public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, PlaybackController.PlaybackListener {
    /**
     * One ID for both startForeground and notify, so each update replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 12;

    private static final String TAG = "PlayerService";
    /**
     * Prefix for every action, extra and preference key below, so they are unique within the app's
     * intents and preferences.
     */
    private static final String ACTION = "net.landezo.app.PlayerService.";
    public static final String ACTION_STATE = ACTION + "ACTION_STATE";
    public static final String ACTION_SEEK = ACTION + "ACTION_SEEK";
    /**
     * Starts the given station only if nothing is playing or loading; a paused station counts as
     * idle here.
     */
    public static final String ACTION_PLAY_NOP = ACTION + "ACTION_PLAY_NOP";
    public static final String ACTION_PLAY_PAUSE = ACTION + "ACTION_PLAY_PAUSE";
    public static final String ACTION_PLAY_STOP = ACTION + "ACTION_PLAY_STOP";
    public static final String ACTION_STOP = ACTION + "ACTION_STOP";
    public static final String ACTION_TITLE = ACTION + "ACTION_TITLE";
    public static final String ACTION_RETRY = ACTION + "ACTION_RETRY";
    public static final String ACTION_ALARM = ACTION + "ACTION_ALARM";
    public static final String ACTION_ALARM_SCHEDULE = ACTION + "ACTION_ALARM_SCHEDULE";
    public static final String ACTION_TIMER = ACTION + "ACTION_TIMER";
    public static final String ACTION_QUALITY = ACTION + "ACTION_QUALITY";
    public static final String KEY_STATION = ACTION + "KEY_STATION";
    /**
     * Prefix under which Station writes its fields into both Bundles and SharedPreferences, so the
     * same station can move between the two stores.
     */
    private static final String KEY_STATION_PREFIX = KEY_STATION + ".";
    public static final String KEY_STATION_ID = ACTION + "KEY_STATION_ID";
    public static final String KEY_PODCAST_ID = ACTION + "KEY_PODCAST_ID";
    public static final String KEY_STREAM_URL = ACTION + "KEY_STREAM_URL";
    public static final String KEY_TITLE = ACTION + "KEY_TITLE";
    public static final String KEY_NAME = ACTION + "KEY_NAME";
    public static final String KEY_TIME = ACTION + "KEY_TIME";
    public static final String KEY_STATE = ACTION + "KEY_STATE";
    public static final String KEY_POSITION = ACTION + "KEY_POSITION";
    public static final String KEY_DURATION = ACTION + "KEY_DURATION";
    public static final String KEY_COUNT = ACTION + "KEY_COUNT";
    public static final String KEY_TIMER = ACTION + "KEY_TIMER";
    public static final String KEY_SECONDS = ACTION + "KEY_SECONDS";
    public static final String KEY_QUALITY = ACTION + "KEY_QUALITY";
    public static final String KEY_DAY_OF_WEEK = ACTION + "KEY_DAY_OF_WEEK";
    public static final String KEY_HOUR = ACTION + "KEY_HOUR";
    public static final String KEY_MINUTE = ACTION + "KEY_MINUTE";
    /**
     * Holds the same string as ACTION_ALARM, but it is used only as a boolean preference key that
     * marks a stored alarm as valid.
     */
    private static final String PREF_ALARM_DATA = ACTION + "ACTION_ALARM";

    /**
     * Station being played or last played; null until the first start, and many methods use null
     * here to mean nothing to report.
     */
    private Station station = null;
    private String trackTitle;
    private int retryCount;
    /**
     * Wall-clock time in ms at which the sleep timer fires, or 0 when no timer is set; it is sent
     * to the UI in state and timer broadcasts.
     */
    private long timerEnd;
    /**
     * Last state reported to listeners; isPlayingOrLoading and the notification builder read it.
     */
    private PlayerState state = PlayerState.STOPPED;

    private MainApplication app;
    private NotificationManagerCompat notificationManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Separate handlers let stopPolling and cancelTimer remove their own runnables without
     * touching the others.
     */
    private Handler pollHandler;
    private Handler retryHandler;
    private Handler timerHandler;
    private AudioManager audioManager;
    private ConnectivityManager connectivityManager;
    /**
     * Stays null when Wi-Fi was unavailable at creation; every lock helper checks for null first.
     */
    private WifiManager.WifiLock wifiLock;

    private ComponentName mediaButtonReceiver;
    private MediaSession mediaSession;
    /**
     * True while a MediaSession, or on older systems the media-button receiver, is registered; it
     * guards both registration and handleMediaButton.
     */
    private boolean mediaSessionActive;
    /**
     * Tracks whether startForeground is in effect, so enter, leave and remove call the matching
     * stop/start only once.
     */
    private boolean foreground;
    private boolean pollingActive;
    private long duration;
    private long position;
    /**
     * Wall-clock time when position was last reported; with position it gives the chronometer base
     * in the notification.
     */
    private long positionTime;

    /**
     * Track-title fetch in flight or last finished; it is replaced by a copy for each new request.
     */
    private PollingTask pollingTask;

    private PlaybackController player;
    /**
     * Set only by a transient focus loss that paused playback; AUDIOFOCUS_GAIN resumes only when
     * it is true.
     */
    private boolean resumeOnFocus;
    /**
     * True while the current start came from the wake-up alarm; if playback then fails, onError
     * plays the alarm ringtone instead.
     */
    private boolean fromAlarm;

    /**
     * Quality suffix actually used for the current stream, or null when none was added; broadcast
     * to the UI with each state.
     */
    private String currentQuality;
    /**
     * Ringtone played when an alarm stream fails; resetPlayback stops it.
     */
    private Ringtone alarmRingtone;

    @Override
    public IBinder onBind(Intent intent) {
        // No binding: callers reach the service only through startService intents, via the static
        // helpers.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        app = (MainApplication) getApplication();
        notificationManager = NotificationManagerCompat.from(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Created in onCreate, so all three post to the main thread, where the callbacks below
        // also run.
        pollHandler = new Handler();
        retryHandler = new Handler();
        timerHandler = new Handler();
        audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
        mediaButtonReceiver = new ComponentName(this, MediaButtonReceiver.class);

        connectivityManager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        final NetworkInfo wifi =
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        final WifiManager manager =
                (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

        // The lock is created only if Wi-Fi is available when the service starts; it is not
        // reference counted, so a single release frees it however many times it was acquired.
        if (manager != null && wifi != null && wifi.isAvailable()) {
            wifiLock = manager.createWifiLock("net.landezo.app.PlayerService");
            wifiLock.setReferenceCounted(false);
        }

        // Paired with unregisterReceiver in onDestroy; it pauses playback when audio is about to
        // be rerouted to the speaker.
        registerReceiver(noisyReceiver, noisyFilter);
    }

    @Override
    public void onDestroy() {
        // Shutdown stops the player and removes the notification; the sleep timer is cancelled
        // separately, so its runnable cannot fire after destruction.
        shutdown();
        cancelTimer();
        unregisterReceiver(noisyReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; it is passed to the default handling with no
        // action taken.
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }

        final String action = intent.getAction();

        log(Log.VERBOSE, "onStartCommand: " + action);
        // An intent without an action still keeps the service sticky, but does nothing.
        if (action == null) {
            return START_STICKY;
        }

        switch (action) {
        case ACTION_STATE:
            broadcastState();
            break;
        // Each user-driven action clears fromAlarm, so a later failure does not sound the alarm
        // ringtone.
        case ACTION_PLAY_NOP: {
            fromAlarm = false;
            final Station station = intent.getParcelableExtra(KEY_STATION);
            if (station != null) {
                playIfIdle(station);
            }
            break;
        }
        // With a station this toggles that station or switches to it; without one, as from the
        // notification button, it toggles the current station.
        case ACTION_PLAY_PAUSE: {
            fromAlarm = false;
            final Station station = intent.getParcelableExtra(KEY_STATION);
            if (station != null) {
                playIfCurrent(station);
            } else {
                pauseOrResume();
            }
            break;
        }
        // Starts the station, or shuts the whole service down if that same station is already
        // active.
        case ACTION_PLAY_STOP: {
            fromAlarm = false;
            final Station station = intent.getParcelableExtra(KEY_STATION);
            if (station != null) {
                togglePlayback(station);
            }
            break;
        }
        case ACTION_STOP:
            shutdown();
            break;
        case ACTION_SEEK:
            seekPlayer(intent.getIntExtra(KEY_POSITION, 0));
            break;
        case Intent.ACTION_MEDIA_BUTTON:
            handleMediaButton(intent);
            break;
        // A positive count (re)starts the sleep timer; zero or a negative value cancels it.
        case ACTION_TIMER: {
            final int seconds = intent.getIntExtra(KEY_SECONDS, 0);
            if (seconds > 0) {
                startTimer(seconds);
            } else {
                cancelTimer();
            }

            // Refreshes the notification only when a station is active, including paused, so the
            // timer change shows there.
            if (isPlayingOrLoading(true)) {
                updateNotification();
            }

            break;
        }
        case ACTION_QUALITY:
            fromAlarm = false;
            setStreamQuality(intent.getStringExtra(KEY_QUALITY));
            break;
        // Sent by the exact AlarmManager alarm; the extras carry the station and schedule built by
        // scheduleAlarm.
        case ACTION_ALARM:
            onAlarmFired(intent.getExtras());
            break;
        // Sent by the daily repeating alarm of a weekday alarm, so each day the next exact alarm
        // is armed again.
        case ACTION_ALARM_SCHEDULE:
            scheduleAlarm(this, intent.getExtras());
            break;
        }

        return START_STICKY;
    }

    // API

    public static void requestState(Context context) {
        // Asks the service to rebroadcast its current state; listeners get an ACTION_STATE
        // broadcast only if a station is set.
        final Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_STATE);
        context.startService(intent);

        // Also reconciles the stored alarm with AlarmManager and broadcasts the result, so a UI
        // calling this learns about both playback and alarm.
        restoreAlarms(context);
    }

    /**
     * Plays the station only if the player is idle; see ACTION_PLAY_NOP in onStartCommand.
     */
    public static void requestStation(Context context, Station station) {
        final Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_PLAY_NOP);
        intent.putExtra(KEY_STATION, station);
        context.startService(intent);
    }

    /**
     * Toggles pause for the current station, or switches to the given one.
     */
    public static void playOrPause(Context context, Station station) {
        final Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_PLAY_PAUSE);
        intent.putExtra(KEY_STATION, station);
        context.startService(intent);
    }

    /**
     * Starts the station, or stops the service if that station is already active.
     */
    public static void playOrStop(Context context, Station station) {
        final Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_PLAY_STOP);
        intent.putExtra(KEY_STATION, station);
        context.startService(intent);
    }

    public static void seekTo(Context context, int position) {
        final Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_SEEK);
        intent.putExtra(KEY_POSITION, position);
        context.startService(intent);
    }

    public static void setQuality(Context context, String quality) {
        final Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_QUALITY);
        intent.putExtra(KEY_QUALITY, quality);
        context.startService(intent);
    }

    public static void setTimer(Context context, int seconds) {
        final Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_TIMER);
        intent.putExtra(KEY_SECONDS, seconds);
        context.startService(intent);
    }

    /**
     * Removes both the exact alarm and the daily reschedule alarm, clears the stored alarm and
     * disables the boot receiver, then tells listeners there is no alarm.
     */
    public static void cancelAlarms(Context context) {
        final AlarmManager manager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (manager == null) {
            return;
        }

        log(Log.VERBOSE, "cancelAlarms");

        // cancel ACTION_ALARM pending intent

        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(PlayerService.ACTION_ALARM);

        // FLAG_NO_CREATE only checks whether a matching PendingIntent exists; it is recreated with
        // the same action and request code 0 only to be cancelled, since matching ignores extras.
        if (PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE)
                != null) {
            log(Log.VERBOSE, "cancelAlarms: canceled: " + PlayerService.ACTION_ALARM);

            manager.cancel(
                    PendingIntent.getService(
                            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // cancel ACTION_ALARM_SCHEDULE pending intent

        intent = new Intent(context, PlayerService.class);
        intent.setAction(PlayerService.ACTION_ALARM_SCHEDULE);

        if (PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE)
                != null) {
            log(Log.VERBOSE,
                    "cancelAlarms: canceled: " + PlayerService.ACTION_ALARM_SCHEDULE);
            final PendingIntent pendingIntent =
                    PendingIntent.getService(
                            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            manager.cancel(pendingIntent);
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Removing only the valid flag is enough: loadAlarm returns null whenever that flag is
        // missing.
        saveAlarm(prefs, null);
        enableBootReceiver(context, false);

        // An ACTION_ALARM broadcast without extras means no alarm is set.
        intent = new Intent(ACTION_ALARM);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //

    private void shutdown() {
        // Full stop: player, media buttons and notification are released before the service stops
        // itself.
        resetPlayback();
        unregisterMediaButton();
        removeNotification();
        stopSelf();
    }

    private void togglePlayback(Station station) {
        // When isPlayingOrLoading is true, this.station is non-null, so the second check only runs
        // when it can be dereferenced.
        if (!isPlayingOrLoading(true) || this.station.stationId != station.stationId) {
            startPlay(station);
        } else {
            shutdown();
        }
    }

    private void playIfCurrent(Station station) {
        // Same station: toggle it. Otherwise, or when nothing was played yet: start the new one.
        if (this.station != null && this.station.stationId == station.stationId) {
            pauseOrResume();
        } else {
            startPlay(station);
        }
    }

    private void playIfIdle(Station station) {
        // Does nothing while playing or loading. When paused on the same station it resumes,
        // because playIfCurrent then calls pauseOrResume.
        if (!isPlayingOrLoading(false)) {
            playIfCurrent(station);
        }
    }

    private void pauseOrResume() {
        if (station == null) {
            return;
        }

        // With no player, or in STOPPED, ERROR or ENDED, the station is reloaded from scratch
        // instead of resumed.
        if (player == null || !isPlayingOrLoading(true)) {
            startPlay(station);
            return;
        }

        // Playing or loading pauses and gives up focus; PAUSED resumes only if focus is granted
        // again, and otherwise reports an error.
        if (isPlayingOrLoading(false)) {
            player.pause();
            abandonAudioFocus();
        } else if (requestAudioFocus()) {
            acquireWifiLock();
            player.play();
        } else {
            onError();
        }
    }

    private void seekPlayer(int position) {
        // Ignored when nothing is active; seeking only affects a player in PLAYING, LOADING or
        // PAUSED.
        if (isPlayingOrLoading(true) && player != null) {
            player.seekTo(position);
        }
    }

    /**
     * Clears fromAlarm, so any stop or timer end cancels the ringtone fallback (startPlay keeps
     * it). STOPPED is broadcast only if a player or ringtone existed, and setState requires
     * station to be non-null.
     */
    private void resetPlayback() {
        fromAlarm = false;

        if (player != null) {
            player.stop();
            player.setListener(null);
            player = null;
            setState(PlayerState.STOPPED);
        }

        if (alarmRingtone != null) {
            alarmRingtone.stop();
            alarmRingtone = null;
            setState(PlayerState.STOPPED);
        }

        // Polling, the Wi-Fi lock and focus are released on every reset, including the one at the
        // start of each startPlay.
        stopPolling();
        releaseWifiLock();
        abandonAudioFocus();

        // Zero duration also makes broadcasts leave out progress and makes the notification drop
        // its chronometer.
        position = 0;
        duration = 0;
        positionTime = 0;
    }

    private void startPlay(Station station) {
        final boolean alarm = fromAlarm;
        resetPlayback();
        fromAlarm = alarm;

        String streamUrl = station.streamUrl;

        // With no stream URL, playback stays reset and this.station is not changed.
        if (TextUtils.isEmpty(streamUrl)) {
            return;
        }

        currentQuality = null;

        // Quality is added only when the URL already has a query string. The station's own choice
        // wins over the network type; for example, a Wi-Fi connection with no station choice
        // appends "&quality=hq".
        if (streamUrl.contains("?")) {
            if (station.quality != null) {
                currentQuality = station.quality;
            } else {
                currentQuality = chooseQuality();
            }

            if (currentQuality != null) {
                streamUrl += "&quality=" + currentQuality;
            }
        }

        // The old track title is dropped only on a station change, so restarting the same station
        // keeps its last title until the next poll.
        if (this.station != null && this.station.stationId != station.stationId) {
            trackTitle = null;
        }

        this.station = station;

        // Stream types 3, 4 and 5 are rejected with an error after this.station is set, so
        // setState in onError has a station to log.
        switch (Integer.toString(station.streamType)) {
        case "1":
        case "2":
        default:
            final StreamPlayer player = new StreamPlayer(this);

            if (!TextUtils.isEmpty("")) {
                player.setUserAgent("");
            }

            if (TextUtils.equals(String.valueOf(station.streamType), "5")) {
                player.setStreamType(StreamPlayer.StreamType.HLS);
            }

            this.player = player;
            break;
        case "4":
        case "3":
            onError();
            return;
        case "5":
            onError();
            return;
        }

        // Without focus nothing is loaded; onError then reports ERROR and, for an alarm start,
        // plays the ringtone.
        if (!requestAudioFocus()) {
            onError();
            return;
        }

        // The listener is set before loadStream, so the first state and progress callbacks reach
        // this service.
        player.setListener(this);
        setState(PlayerState.LOADING);
        acquireWifiLock();
        registerMediaButton();
        player.loadStream(streamUrl);
    }

    private void setStreamQuality(String quality) {
        // A quality change restarts a playing or loading stream at once. When paused or stopped,
        // it is only stored for the next start.
        if (isPlayingOrLoading(false)) {
            station.quality = quality;
            startPlay(station);
        } else if (station != null) {
            station.quality = quality;
        }
    }

    private boolean isPlayingOrLoading(boolean plusPaused) {
        // Playing or loading counts as active; PAUSED counts only when plusPaused is true. Without
        // a station nothing is active.
        return station != null && (state == PlayerState.PLAYING ||
                state == PlayerState.LOADING || (plusPaused && state == PlayerState.PAUSED));
    }

    // handlers

    private final IntentFilter noisyFilter =
            new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    /**
     * Fires when the output is about to switch to the speaker, for example when headphones are
     * unplugged; it pauses and drops focus but keeps the player.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log(Log.VERBOSE, "_noisyAudioReceiver: " + intent);

            if (player != null) {
                if (isPlayingOrLoading(false)) {
                    player.pause();
                }

                abandonAudioFocus();
            }
        }
    };

    /**
     * Only reschedules itself every 300000 ms (five minutes) while playing or loading; stopPolling
     * removes it.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPlayingOrLoading(false)) {
                pollHandler.postDelayed(this, 300000);
            }
        }
    };

    /**
     * Runs 20 s after a failed fetch and only once that task has finished; the copy keeps its
     * retry count and last update marker.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (pollingTask == null || pollingTask.getStatus() != AsyncTask.Status.FINISHED) {
                return;
            }

            pollingTask = pollingTask.copyTask();
            pollingTask.startFetch();
        }
    };

    /**
     * Sleep-timer end: stops playback or the alarm ringtone, but keeps the notification, which now
     * shows the stopped state.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            log(Log.VERBOSE, "Timer: stop");
            timerEnd = 0;
            resetPlayback();
            leaveForeground();
        }
    };

    /**
     * Returns true only for a key it handled, so the MediaSession callback falls back to the
     * default handling otherwise. It is also reached through onStartCommand with
     * ACTION_MEDIA_BUTTON.
     */
    private boolean handleMediaButton(Intent intent) {
        if (!mediaSessionActive || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return false;
        }

        log(Log.VERBOSE, "_onMediaButton: " + intent.toString());

        final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        // Only the key-down of a press counts, so each press toggles once and not twice.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.isCanceled()) {
            return false;
        }

        log(Log.VERBOSE, event.toString());

        // The headset hook and all play/pause keys toggle the same way, whatever the key says.
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_HEADSETHOOK:
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        case KeyEvent.KEYCODE_MEDIA_PLAY:
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
            fromAlarm = false;
            pauseOrResume();
            return true;
        case KeyEvent.KEYCODE_MEDIA_STOP:
            resetPlayback();
            leaveForeground();
            return true;
        // Track and seek keys are not handled, because there is no playlist to move through.
        case KeyEvent.KEYCODE_MEDIA_NEXT:
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        case KeyEvent.KEYCODE_MEDIA_REWIND:
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            return false;
        }

        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        onAudioFocusChanged(focusChange);
    }

    /**
     * Ducking lowers volume to 0.2 and a later gain restores 1, so both branches must stay paired.
     */
    private  void onAudioFocusChanged(int focusChange) {
        switch (focusChange) {
        // Resumes only playback that a transient loss paused; resumeOnFocus is then cleared in
        // every case.
        case AudioManager.AUDIOFOCUS_GAIN:
            log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_GAIN");

            if (player != null) {
                player.setVolume(1);

                if (resumeOnFocus) {
                    acquireWifiLock();
                    player.play();
                }
            }

            resumeOnFocus = false;
            break;
        // Permanent loss stops playback completely and drops the foreground state, but keeps the
        // notification.
        case AudioManager.AUDIOFOCUS_LOSS: {
            log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_LOSS");
            resetPlayback();
            leaveForeground();
            break;
        }
        // The pause keeps focus registered, since onPaused does not abandon it, so the later GAIN
        // callback can resume.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
            log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
            if (isPlayingOrLoading(false) && player != null) {
                player.pause();
                resumeOnFocus = true;
            }
            break;
        }
        // Only the volume is lowered; playback continues.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
            if (isPlayingOrLoading(false) && player != null) {
                player.setVolume(0.2f);
            }
            break;
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_GAIN_TRANSIENT");
            break;
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
            break;
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
            log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE");
            break;
        default:
            log(Log.VERBOSE, "UNKNOWN AudioManager.AUDIOFOCUS_* " + focusChange);
            break;
        }
    }

    /**
     * Progress from the player; the notification is refreshed only while PLAYING, so its
     * chronometer stays in step.
     */
    @Override
    public void onProgress(long newPosition, long newDuration) {
        duration = newDuration;
        position = newPosition;
        // Stored with the position so the notification can compute when playback started; for
        // example, position 30000 at time T gives a base of T - 30000, which shows 0:30.
        positionTime = System.currentTimeMillis();

        broadcastProgress(newPosition, newDuration);

        if (state == PlayerState.PLAYING) {
            updateNotification();
        }
    }

    /**
     * Forwards the player's reconnect count to the UI and the notification.
     */
    @Override
    public void onRetry(int count) {
        showRetry(count);
    }

    /**
     * Position and duration are stored before dispatch, so the state broadcast that follows
     * already carries them.
     */
    @Override
    public void onStateChanged(PlaybackController.PlaybackState newState,
            long newPosition, long newDuration) {
        duration = newDuration;
        position = newPosition;
        positionTime = System.currentTimeMillis();

        switch (newState) {
        case LOADING:
            setState(PlayerState.LOADING);
            updateNotification();
            break;
        case STOPPED:
            onStopped();
            break;
        case PLAYING:
            onPlaying();
            break;
        case ERROR:
            onError();
            break;
        case PAUSED:
            onPaused();
            break;
        case ENDED:
            onEnded();
            break;
        }
    }

    /**
     * Results for a station that is no longer current only clear the title; they are not
     * broadcast.
     */
    private void setTrackInfo(int stationId, String title) {
        log(Log.VERBOSE, "_setTrackInfo: station #" + stationId + ": " + title);

        if (station.stationId == stationId) {
            trackTitle = title;

            Intent intent = new Intent(ACTION_TITLE);
            intent.putExtra(KEY_STATION_ID, station.stationId);
            intent.putExtra(KEY_TITLE, title);
            broadcastManager.sendBroadcast(intent);

            updateNotification();
        } else {
            trackTitle = null;
        }
    }

    /**
     * A retry count is shown only while LOADING; in any other state it is reset so the
     * notification shows the normal text.
     */
    private void showRetry(int count) {
        if (state == PlayerState.LOADING) {
            retryCount = count;
            final Intent intent = new Intent(ACTION_RETRY);
            intent.putExtra(KEY_STATION_ID, station.stationId);
            intent.putExtra(KEY_COUNT, count);
            broadcastManager.sendBroadcast(intent);
        } else {
            retryCount = 0;
        }

        updateNotification();
    }

    /**
     * Once the stream really plays, fromAlarm is cleared, so later errors no longer fall back to
     * the ringtone.
     */
    private void onPlaying() {
        fromAlarm = false;
        startPolling();
        setState(PlayerState.PLAYING);
        enterForeground();
    }

    /**
     * Releases resources the way onEnded does, then, for an alarm start, plays the alarm ringtone
     * in place of the stream.
     */
    private void onError() {
        stopPolling();
        releaseWifiLock();
        abandonAudioFocus();
        setState(PlayerState.ERROR);
        leaveForeground();

        if (fromAlarm) {
            startAlarmTone();
        }
    }

    /**
     * Unlike onPaused and onStopped, this gives up audio focus.
     */
    private void onEnded() {
        stopPolling();
        releaseWifiLock();
        abandonAudioFocus();
        setState(PlayerState.ENDED);
        leaveForeground();
    }

    /**
     * Keeps audio focus so a transient loss can later resume; only the Wi-Fi lock and polling are
     * released.
     */
    private void onPaused() {
        stopPolling();
        releaseWifiLock();
        setState(PlayerState.PAUSED);
        leaveForeground();
    }

    private void onStopped() {
        stopPolling();
        releaseWifiLock();
        setState(PlayerState.STOPPED);
        leaveForeground();
    }

    /**
     * Every state change clears the retry count and is broadcast; station must be non-null here,
     * since it is logged.
     */
    private void setState(PlayerState state) {
        log(Log.VERBOSE, "_setState: #" + station.stationId + ": " + state);
        retryCount = 0;
        this.state = state;
        broadcastState();
    }

    // messages

    private void broadcastState() {
        // Without a station there is nothing to report, so no broadcast is sent.
        if (station == null) {
            return;
        }

        final Intent intent = new Intent(ACTION_STATE);
        intent.putExtra(KEY_STATION_ID, station.stationId);
        intent.putExtra(KEY_STATE, state.label);
        intent.putExtra(KEY_QUALITY, currentQuality);

        if (station.podcastId > 0) {
            intent.putExtra(KEY_PODCAST_ID, station.podcastId);
        }

        // Progress is sent only for content with a known length; a live stream reports duration 0
        // and leaves it out.
        if (duration > 0) {
            intent.putExtra(KEY_TIME, positionTime);
            intent.putExtra(KEY_POSITION, position);
            intent.putExtra(KEY_DURATION, duration);
        }

        // The timer end is included only while a sleep timer is set.
        if (timerEnd > 0) {
            intent.putExtra(KEY_TIMER, timerEnd);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent on every progress callback; KEY_TIME is the send time, so receivers can extrapolate the
     * position.
     */
    private void broadcastProgress(long position, long duration) {
        if (station == null) {
            return;
        }

        final Intent intent = new Intent(ACTION_SEEK);
        intent.putExtra(KEY_STATION_ID, station.stationId);
        intent.putExtra(KEY_STATE, state.label);
        intent.putExtra(KEY_TIME, System.currentTimeMillis());
        intent.putExtra(KEY_POSITION, position);
        intent.putExtra(KEY_DURATION, duration);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A KEY_TIMER of 0 tells listeners the timer was cancelled.
     */
    private void broadcastTimer() {
        Intent intent = new Intent(ACTION_TIMER);
        intent.putExtra(KEY_TIMER, timerEnd);
        broadcastManager.sendBroadcast(intent);
    }

    // notification

    private void updateNotification() {
        // Runtime errors while building or posting are logged instead of being thrown out of
        // callbacks.
        try {
            final Notification notification = buildNotification(station);
            notificationManager.notify(NOTIFICATION_ID, notification);
        } catch (RuntimeException e) {
            log(Log.WARN, e.toString());
        }
    }

    /**
     * startForeground is called only on the first entry; later calls only refresh the
     * notification.
     */
    private void enterForeground() {
        if (!foreground) {
            foreground = true;
            startForeground(NOTIFICATION_ID, buildNotification(station));
        } else {
            updateNotification();
        }
    }

    /**
     * stopForeground(false) keeps the notification, and the refresh then makes it dismissible,
     * because ongoing follows the playing flag.
     */
    private void leaveForeground() {
        if (foreground) {
            foreground = false;
            stopForeground(false);
        }

        updateNotification();
    }

    /**
     * Foreground or not, the notification ends up removed.
     */
    private void removeNotification() {
        if (foreground) {
            foreground = false;
            stopForeground(true);
        } else {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Builds the one media notification from the current state; it needs a non-null station.
     */
    private Notification buildNotification(Station station) {
        final boolean playing = isPlayingOrLoading(false);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_app);
        builder.setSubText(getResources().getString(R.string.APP_NAME));
        // Playing or loading makes the notification ongoing; paused or stopped can be swiped away.
        builder.setOngoing(playing);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setContentTitle(station.name);

        // Tapping opens the main screen with this station's details; FLAG_CANCEL_CURRENT replaces
        // extras left from an earlier station.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(KEY_STATION_ID, station.stationId);
        intent.putExtra(KEY_NAME, station.name);
        intent.putExtra(KEY_STREAM_URL, station.streamUrl);

        if (!TextUtils.isEmpty(station.subtitle)) {
            intent.putExtra(KEY_TITLE, station.subtitle);
        }

        if (station.podcastId > 0) {
            intent.putExtra(KEY_PODCAST_ID, station.podcastId);
        }

        // The activity and service PendingIntents all use request code 0; the service ones are
        // told apart only by their action.
        builder.setContentIntent(PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));

        String content = describeState(station.stationId);

        if (!TextUtils.isEmpty(content)) {
            builder.setContentText(content);
        }

        // The button sends ACTION_PLAY_PAUSE without a station, so onStartCommand toggles the
        // current one through pauseOrResume.
        intent = new Intent(this, PlayerService.class);
        intent.setAction(ACTION_PLAY_PAUSE);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

        if (playing) {
            // Content with a known length gets a pause label; a live stream, with duration 0, gets
            // a stop label for the same toggle intent.
            if (duration > 0) {
                builder.addAction(android.R.drawable.ic_media_pause,
                        getResources().getString(R.string.pausePlay), pendingIntent);
            } else {
                builder.addAction(R.drawable.ic_stop_notifocation,
                        getResources().getString(R.string.stopPlay), pendingIntent);
            }
        } else {
            builder.addAction(android.R.drawable.ic_media_play,
                    getResources().getString(R.string.startPlay), pendingIntent);
        }

        // The second action, and the cancel and delete intents set below, all send ACTION_STOP,
        // which shuts the service down.
        intent = new Intent(this, PlayerService.class);
        intent.setAction(ACTION_STOP);
        pendingIntent = PendingIntent.getService(this, 0, intent, 0);
        builder.addAction(R.drawable.ic_close_notifocation,
                getResources().getString(R.string.closePlay), pendingIntent);

        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification));

        final NotificationCompat.MediaStyle style = new NotificationCompat.MediaStyle();
        // The compact view shows both actions: play/pause and close.
        style.setShowActionsInCompactView(0, 1);

        // The cancel button appears only when not playing, matching the ongoing flag.
        if (!playing) {
            style.setShowCancelButton(true);
            style.setCancelButtonIntent(pendingIntent);
        }

        builder.setStyle(style);
        builder.setDeleteIntent(pendingIntent);

        // The chronometer runs only for playing content of known length on Lollipop or later;
        // otherwise no time is shown.
        if (state == PlayerState.PLAYING && duration > 0 &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setShowWhen(true);
            builder.setWhen(positionTime - position);
            builder.setUsesChronometer(true);
        } else {
            builder.setWhen(0L);
            builder.setUsesChronometer(false);
        }

        final Notification notification = builder.build();

        // FLAG_NO_CLEAR keeps "clear all" from removing the notification during playback.
        if (playing) {
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }

        return notification;
    }

    /**
     * Gives the notification text for the current station; null means no content text is set.
     */
    private String describeState(int stationId) {
        final int currentStationId = station.stationId;

        try {
            // PLAYING text falls back from the polled track title, to the station subtitle, to a
            // generic label; ENDED shows the stopped text.
            if (stationId == currentStationId) {
                switch (state) {
                case LOADING:
                    if (retryCount > 0) {
                        return getResources().getString(R.string.stateRetry, retryCount);
                    } else {
                        return getResources().getString(R.string.stateLoading);
                    }
                case PLAYING:
                    if (!TextUtils.isEmpty(trackTitle)) {
                        return trackTitle;
                    }
                    if (!TextUtils.isEmpty(station.subtitle)) {
                        return station.subtitle;
                    }
                    return getResources().getString(R.string.statePlaying);
                case ERROR:
                    return getResources().getString(R.string.stateError);
                case PAUSED:
                    return getResources().getString(R.string.statePaused);
                case STOPPED:
                    return getResources().getString(R.string.stateStopped);
                case ENDED:
                    return getResources().getString(R.string.stateStopped);
                }
            }
        } catch (IndexOutOfBoundsException ignored) {
        }

        return null;
    }

    // helpers

    private String chooseQuality() {
        // No active network gives no quality, so no suffix is added. Wi-Fi, Ethernet and WiMAX get
        // "hq"; every other type, such as mobile data, gets "sq".
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if (info == null) {
            return null;
        } else {
            switch (info.getType()) {
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_ETHERNET:
            case ConnectivityManager.TYPE_WIFI:
                return "hq";
            default:
                return "sq";
            }
        }
    }

    // polling

    private void startPolling() {
        // The pollingActive guard keeps repeated PLAYING callbacks from starting a second fetch
        // chain.
        if (pollingActive) {
            return;
        } else {
            pollingActive = true;
        }

        // Runs once now, which schedules the first five-minute repost.
        pollRunnable.run();

        // A pending retry or old task from earlier playback is cleared before the new chain starts
        // at update marker 0.
        retryHandler.removeCallbacks(retryRunnable);

        if (pollingTask != null) {
            pollingTask.cancel(true);
            pollingTask = null;
        }

        // Stations without a track-info URL never poll, so their title stays null.
        if (!TextUtils.isEmpty(station.trackInfoUrl)) {
            pollingTask = new PollingTask(station, 0);
            pollingTask.startFetch();
        }
    }

    /**
     * Removes both runnables and cancels the task, so no stale result reaches setTrackInfo after a
     * stop.
     */
    private void stopPolling() {
        pollHandler.removeCallbacks(pollRunnable);
        retryHandler.removeCallbacks(retryRunnable);

        if (pollingTask != null) {
            pollingTask.cancel(true);
            pollingTask = null;
        }

        pollingActive = false;
    }

    // timer

    private void startTimer(int timerSeconds) {
        // A new timer replaces the old one. For example, 1800 seconds posts the stop 1,800,000 ms
        // ahead and sets timerEnd to now plus that.
        timerHandler.removeCallbacks(timerRunnable);
        timerHandler.postDelayed(timerRunnable, timerSeconds * 1000);
        timerEnd = System.currentTimeMillis() + timerSeconds * 1000;
        broadcastTimer();
    }

    private void cancelTimer() {
        timerHandler.removeCallbacks(timerRunnable);
        timerEnd = 0;
        broadcastTimer();
    }

    // utils

    private void acquireWifiLock() {
        // Acquiring again while held is harmless, because the lock is not reference counted.
        if (wifiLock != null) {
            wifiLock.acquire();
        }
    }

    private void releaseWifiLock() {
        // isHeld is checked first, so release is called only on a held lock.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Asks for long-term focus on the music stream; the result shows only whether it was granted
     * at once.
     */
    private boolean requestAudioFocus() {
        final int result = audioManager.requestAudioFocus(
                this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        final boolean granted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

        if (!granted) {
            log(Log.INFO, "requestAudioFocus: error");
        }

        // Any new request or abandon clears the pending resume, so an old transient pause cannot
        // restart playback later.
        resumeOnFocus = false;

        return granted;
    }

    private void abandonAudioFocus() {
        audioManager.abandonAudioFocus(this);
        resumeOnFocus = false;
    }

    /**
     * Registers once per playback. Lollipop and later use a MediaSession that routes buttons to
     * handleMediaButton; older systems register the MediaButtonReceiver component.
     */
    @SuppressLint("NewApi")
    private void registerMediaButton() {
        if (mediaSessionActive) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSession = new MediaSession(this, "net.landezo.app.PlayerService");
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                    return handleMediaButton(mediaButtonIntent) ||
                            super.onMediaButtonEvent(mediaButtonIntent);
                }
            });
            // The flags, together with setActive, make this session receive media-button and
            // transport events.
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
        } else {
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        }

        mediaSessionActive = true;
    }

    /**
     * Undoes exactly the registration path that registerMediaButton chose, based on the same
     * API-level test.
     */
    @SuppressLint("NewApi")
    private void unregisterMediaButton() {
        if (!mediaSessionActive) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSession.release();
            mediaSession = null;
        } else {
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        }

        mediaSessionActive = false;
    }

    // alarm

    private static Bundle loadAlarm(SharedPreferences prefs) {
        // The valid flag gates everything, so the other keys left behind after saveAlarm(null) are
        // ignored.
        if (!prefs.getBoolean(PREF_ALARM_DATA, false)) {
            return null;
        }

        final Station station = Station.loadFromPreferences(prefs, KEY_STATION_PREFIX);

        final int hour = prefs.getInt(KEY_HOUR, -1);
        final int minute = prefs.getInt(KEY_MINUTE, -1);

        // A missing station or a negative hour or minute means no usable alarm.
        if (station == null || hour < 0 || minute < 0) {
            return null;
        }

        final String daysOfWeekStr =
                prefs.getString(KEY_DAY_OF_WEEK, null);
        boolean[] daysOfWeek = null;

        // Weekdays are stored as comma-joined booleans, index 0 being Sunday; any part other than
        // "true" reads as false.
        if (!TextUtils.isEmpty(daysOfWeekStr)) {
            final String[] parts = daysOfWeekStr.split(",");
            daysOfWeek = new boolean[parts.length];

            for (int i = 0; i < parts.length; i++) {
                daysOfWeek[i] = Boolean.parseBoolean(parts[i]);
            }
        }

        final long time = prefs.getLong(KEY_TIME, 0);

        // A repeating alarm is always returned; a one-time alarm only while its stored time is
        // still in the future, so a passed one reads as none.
        if (time >= System.currentTimeMillis() || daysOfWeek != null) {
            final Bundle data = new Bundle();
            station.saveToBundle(data, KEY_STATION_PREFIX);
            data.putInt(KEY_STATION_ID, station.stationId);

            data.putInt(KEY_HOUR, hour);
            data.putInt(KEY_MINUTE, minute);
            data.putBooleanArray(KEY_DAY_OF_WEEK, daysOfWeek);
            data.putLong(KEY_TIME, time);
            return data;
        } else {
            return null;
        }
    }

    /**
     * Mirrors loadAlarm: a null Bundle clears the valid flag, and otherwise the station, time and
     * weekdays are written with one apply.
     */
    private static void saveAlarm(SharedPreferences prefs, Bundle data) {
        final SharedPreferences.Editor editor = prefs.edit();

        if (data == null) {
            editor.remove(PREF_ALARM_DATA);
        } else {
            final Station station = Station.loadFromBundle(data, KEY_STATION_PREFIX);

            // A Bundle without a station changes nothing: the editor is dropped without apply.
            if (station == null) {
                return;
            }

            editor.putBoolean(PREF_ALARM_DATA, true);
            station.saveToPreferences(editor, KEY_STATION_PREFIX);
            editor.putInt(KEY_HOUR, data.getInt(KEY_HOUR, -1));
            editor.putInt(KEY_MINUTE, data.getInt(KEY_MINUTE, -1));

            // A one-time alarm removes any weekday list left from an earlier repeating alarm.
            final boolean[] daysOfWeek = data.getBooleanArray(KEY_DAY_OF_WEEK);

            if (daysOfWeek == null) {
                editor.remove(KEY_DAY_OF_WEEK);
            } else {
                final String[] parts = new String[daysOfWeek.length];

                for (int i = 0; i < daysOfWeek.length; i++) {
                    parts[i] = String.valueOf(daysOfWeek[i]);
                }

                editor.putString(KEY_DAY_OF_WEEK, TextUtils.join(",", parts));
            }

            editor.putLong(KEY_TIME, data.getLong(KEY_TIME, 0));
        }

        editor.apply();
    }

    /**
     * The boot receiver stays enabled only while an alarm exists; DONT_KILL_APP avoids stopping
     * the running app when the setting changes.
     */
    private static void enableBootReceiver(Context context, boolean enable) {
        log(Log.VERBOSE, "_enableBootReceiver: " + enable);

        final ComponentName component = new ComponentName(context, BootReceiver.class);
        final int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        context.getPackageManager().setComponentEnabledSetting(
                component, state, PackageManager.DONT_KILL_APP);
    }

    /**
     * AlarmManager alarms do not survive a reboot, so the stored alarm is scheduled again, or the
     * receiver is disabled when none is left.
     */
    public static void onBoot(Context context) {
        log(Log.VERBOSE, "onBoot");

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final Bundle data = loadAlarm(prefs);

        if (data == null) {
            enableBootReceiver(context, false);
        } else {
            scheduleAlarm(context, data);
        }
    }

    /**
     * Finds the next time the alarm should fire, arms an exact wake-up alarm, and for repeating
     * alarms a daily job that does this again. It then stores the alarm and broadcasts it. The
     * caller's Bundle gets the computed time written into it.
     */
    public static void scheduleAlarm(Context context, Bundle data) {
        final AlarmManager manager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (manager == null) {
            return;
        }

        final Station station = Station.loadFromBundle(data, KEY_STATION_PREFIX);
        final int hour = data.getInt(KEY_HOUR, -1);
        final int minute = data.getInt(KEY_MINUTE, -1);

        if (station == null || hour < 0 || minute < 0) {
            return;
        }

        final boolean[] daysOfWeek = data.getBooleanArray(KEY_DAY_OF_WEEK);
        final Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Times less than 5 s ahead roll to tomorrow. For example, 07:30 requested at 08:00 is
        // scheduled for 07:30 the next day.
        if (calendar.getTimeInMillis() < System.currentTimeMillis() + 5000) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Moves forward day by day, at most seven times, until it reaches an enabled weekday
        // (Calendar's Sunday is 1, so index 0 is Sunday). If no day is enabled, the result ends up
        // seven days later.
        if (daysOfWeek != null) {
            for (int i = 0; i < 7; i++) {
                final int weekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;

                if (daysOfWeek.length > weekDay && daysOfWeek[weekDay]) {
                    break;
                }

                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        final long time = calendar.getTimeInMillis();

        @SuppressLint("SimpleDateFormat")
        final SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy.MM.dd HH:mm z (EEE)", Locale.getDefault());

        log(Log.VERBOSE, "Schedule: #" + station.stationId +
                (daysOfWeek == null ? " once" : " repeat") + " at " +
                formatter.format(new Date(time)));

        // The computed time is stored, so loadAlarm can later tell whether a one-time alarm has
        // passed.
        data.putLong(KEY_TIME, time);

        // FLAG_UPDATE_CURRENT replaces the extras of an earlier ACTION_ALARM intent, so only one
        // wake-up alarm exists.
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_ALARM);
        intent.putExtras(data);
        final PendingIntent pendingIntent = PendingIntent.getService(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // From KitKat on, plain set may be delayed by the system, so setExact keeps the wake-up on
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            manager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            manager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }

        intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_ALARM_SCHEDULE);

        // A repeating alarm also gets a daily non-waking ACTION_ALARM_SCHEDULE that reruns this
        // method. A one-time alarm cancels any such repeat left from before.
        if (daysOfWeek != null) {
            intent.putExtras(data);
            manager.setInexactRepeating(
                    AlarmManager.RTC, time, AlarmManager.INTERVAL_DAY,
                    PendingIntent.getService(
                            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            if (PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE) !=
                    null) {
                log(Log.VERBOSE,
                        "cancelAlarms: canceled: " + PlayerService.ACTION_ALARM_SCHEDULE);

                manager.cancel(PendingIntent.getService(
                        context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }

        // Stores the alarm and enables the boot receiver, so onBoot can restore it after a
        // restart.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        saveAlarm(prefs, data);
        enableBootReceiver(context, true);

        intent = new Intent(ACTION_ALARM);
        intent.putExtras(data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Reconciles the armed alarm with the stored one, then broadcasts ACTION_ALARM, with the data
     * only when both agree.
     */
    private static void restoreAlarms(Context context) {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_ALARM);
        PendingIntent pendingIntent = PendingIntent.getService(
                context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final Bundle data = loadAlarm(prefs);

        intent = new Intent(ACTION_ALARM);

        // With FLAG_NO_CREATE, pendingIntent is non-null only when an ACTION_ALARM alarm is still
        // armed.
        if (pendingIntent != null && data != null) {
            intent.putExtras(data);
        } else {
            // An armed alarm with no usable stored data is cancelled; cancelAlarms sends its own
            // empty broadcast, hence the return.
            if (pendingIntent != null) {
                cancelAlarms(context);
                return;
            } else if (data != null) {
                // Stored data without an armed alarm is dropped, so the UI and storage agree that
                // no alarm is set.
                saveAlarm(prefs, null);
            }
        }

        // Without extras this tells listeners there is no alarm.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Handles the exact alarm: it checks the weekday and the time window, then starts the stored
     * station and raises the music volume.
     */
    private void onAlarmFired(Bundle data) {
        final Station station = Station.loadFromBundle(data, KEY_STATION_PREFIX);
        final int hour = data.getInt(KEY_HOUR, -1);
        final int minute = data.getInt(KEY_MINUTE, -1);
        final boolean[] daysOfWeek = data.getBooleanArray(KEY_DAY_OF_WEEK);

        if (station == null || hour < 0 || minute < 0) {
            log(Log.VERBOSE, "_alarm: station = null or hour/minute < 0");
            return;
        }

        final Calendar now = Calendar.getInstance();
        // Calendar's Sunday is 1, so subtracting 1 matches the stored index, where 0 is Sunday.
        final int weekDay = now.get(Calendar.DAY_OF_WEEK) - 1;

        // A repeating alarm that fires on a day that is not enabled, or past the end of the array,
        // is skipped.
        if (daysOfWeek != null && (daysOfWeek.length <= weekDay || !daysOfWeek[weekDay])) {
            log(Log.VERBOSE, "_alarm: skipped: day of week mismatch: " +
                    Arrays.toString(daysOfWeek));
            return;
        }

        now.set(Calendar.HOUR_OF_DAY, hour);
        now.set(Calendar.MINUTE, minute);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        // Delta is how late the alarm fired in ms; for example, firing at 07:31 for 07:30 gives
        // 60000, which is inside the window.
        final long delta = System.currentTimeMillis() - now.getTimeInMillis();

        // Play only if the alarm fires between one minute early and 15 minutes late
        if (delta > 900000 || delta < -60000) {
            return;
        }

        log(Log.VERBOSE, "_alarm: _startPlay " + station.stationId + "; delta " + delta / 1000);

        // Set before startPlay, which keeps it across its resetPlayback, so a stream that fails
        // at once inside startPlay also falls back to the ringtone.
        fromAlarm = true;
        startPlay(station);

        // When the device reports fixed volume, the level is left unchanged.
        boolean volumeFixed = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            volumeFixed = audioManager.isVolumeFixed();
        }

        final int volumePercent = Integer.parseInt("70");

        if (!volumeFixed && volumePercent > 0) {
            final int maxVolumeValue = audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Target level is 70% of the music stream's maximum, rounded down by integer division;
            // for example, a maximum of 15 gives 10. It is applied only if the current level is
            // lower.
            int alarmVolume = maxVolumeValue * volumePercent / 100;

            if (alarmVolume > audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, alarmVolume, 0);
            }
        }

        // A one-time alarm has now fired, so the boot receiver is no longer needed.
        if (daysOfWeek == null) {
            enableBootReceiver(this, false);
        }
    }

    /**
     * Fallback when an alarm stream fails: it plays the system's default alarm sound for at most
     * one minute.
     */
    private void startAlarmTone() {
        log(Log.VERBOSE, "_startAlarmTone()");
        // The reset clears fromAlarm, so an error later on cannot start the ringtone a second
        // time.
        resetPlayback();

        if (station == null) {
            return;
        }

        // With no alarm sound configured, nothing plays and the ERROR state stays.
        final Uri toneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        if (toneUri == null) {
            return;
        }

        alarmRingtone = RingtoneManager.getRingtone(getApplicationContext(), toneUri);

        if (alarmRingtone != null) {
            log(Log.VERBOSE, "_startAlarmTone(): play");
            alarmRingtone.play();
            // The sleep timer stops the ringtone after 60 s through timerRunnable and
            // resetPlayback.
            startTimer(60);
            // Reported as PLAYING so listeners and the notification show the alarm as active.
            setState(PlayerState.PLAYING);
            updateNotification();
        }
    }

    /**
     * All diagnostics go to the crash-reporting log under the service tag, with the given
     * priority.
     */
    private static void log(int priority, String message) {
        com.crashlytics.android.Crashlytics.log(priority, TAG, message);
    }

    /**
     * Label is the text sent as KEY_STATE in broadcasts.
     */
    private enum PlayerState {
        LOADING("loading"), PLAYING("playing"), ENDED("ended"),
        PAUSED("paused"), STOPPED("stopped"), ERROR("error");

        public final String label;

        PlayerState(String state) {
            label = state;
        }
    }

    /**
     * One track-title request for a given station. Each follow-up fetch is a new copy, because an
     * AsyncTask can run only once.
     */
    private class PollingTask extends PooledAsyncTask {
        private final Station station;
        /**
         * Update marker returned by the last successful response; it is sent back as the "l" query
         * parameter.
         */
        private long updated;
        /**
         * Failed attempts in a row; copyTask carries it over, so it counts across the whole chain.
         */
        private int retryCount = 0;

        public PollingTask(Station station, long updated) {
            this.station = station;
            this.updated = updated;
        }

        /**
         * Returns the parsed Bundle, Bundle.EMPTY for any non-200 reply, or null after an I/O or
         * number-format error; handleResult treats both of the last two as failures.
         */
        protected Bundle fetchTrackInfo(URL... params) {
            final URL url = params[0];
            log(Log.VERBOSE, "PollingTask.doInBackground: " + url.toString());
            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection) url.openConnection();
                // The five-minute read timeout lets one request wait a long time for a reply.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(5 * 60000);
                // Redirects are not followed, so a 3xx reply counts as a failed attempt.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                final int code = connection.getResponseCode();

                // Only the 200 body is parsed; the reader is closed in every case, and the
                // connection in the outer finally.
                if (code == HttpURLConnection.HTTP_OK) {
                    final InputStream stream = connection.getInputStream();

                    final BufferedInputStream buffered = new BufferedInputStream(stream);
                    final JsonReader reader =
                            new JsonReader(new InputStreamReader(buffered, "UTF-8"));

                    try {
                        final TrackInfoParser parser = new TrackInfoParser();
                        return parser.parse(reader);
                    } finally {
                        reader.close();
                    }
                } else {
                    log(Log.WARN, code + " " + connection.getResponseMessage());
                    // An empty Bundle, not null, tells handleResult the server answered with an
                    // error code.
                    return Bundle.EMPTY;
                }
            } catch (IOException e) {
                log(Log.VERBOSE, "PollingTask.doInBackground: IOException");
                Log.w(TAG, e);
            } catch (NumberFormatException e) {
                log(Log.VERBOSE, "PollingTask.doInBackground: NumberFormatException");
                Log.w(TAG, e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Reached after a caught exception; handleResult treats null as a failure and retries.
            return null;
        }

        /**
         * Runs on the main thread after each fetch; it retries, publishes the title, or starts the
         * next request.
         */
        protected void handleResult(Bundle result) {
            super.onPostExecute(result);

            // Results for a station that is no longer current, or once playback has paused or
            // stopped, are dropped.
            if (!isCurrent()) {
                return;
            }

            if (result == null || result.isEmpty()) {
                // The first five failures in a row each retry after 20 s; the sixth clears the
                // title. Any success resets the count.
                if (retryCount++ < 5) {
                    retryHandler.postDelayed(retryRunnable, 20000);
                } else {
                    setTrackInfo(station.stationId, null);
                }
                return;
            } else {
                retryCount = 0;
            }

            // A reply for another station ends the chain without changing the title.
            if (result.getInt("stationId") != station.stationId) {
                return;
            }

            final String title = result.getString("title");
            setTrackInfo(station.stationId, title);

            updated = result.getLong("updated");

            // A positive update marker starts the next request at once, passing the marker; zero
            // or missing ends the chain.
            if (updated > 0) {
                pollingTask = pollingTask.copyTask();
                pollingTask.startFetch();
            }
        }

        /**
         * Valid only while this station is still the service's station and it is playing or
         * loading.
         */
        public boolean isCurrent() {
            return station.stationId == PlayerService.this.station.stationId &&
                    isPlayingOrLoading(false);
        }

        /**
         * Same station, update marker and retry count, but a fresh task that has not yet run.
         */
        public PollingTask copyTask() {
            final PollingTask result = new PollingTask(station, updated);
            result.retryCount = retryCount;
            return result;
        }

        /**
         * Returns null, without starting, when the task is not current or the URL is malformed.
         */
        public AsyncTask<URL, Void, Bundle> startFetch() {
            AsyncTask<URL, Void, Bundle> result = null;

            if (isCurrent()) {
                try {
                    // The update marker goes in as "?l=", so the track-info URL itself must have
                    // no query string.
                    result = executeParallel((Object[]) new URL[] {new URL(
                            station.trackInfoUrl + "?l=" + updated)});
                } catch (MalformedURLException e) {
                    log(Log.WARN, e.toString());
                }
            }

            return result;
        }

        /**
         * Adapts the generic pooled task to the typed fetch above.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchTrackInfo((URL[]) params);
        }

        /**
         * Passes the fetch result to handleResult on the main thread.
         */
        @Override
        protected void onPostExecute(Object result) {
            handleResult((Bundle) result);
        }
    }
}
