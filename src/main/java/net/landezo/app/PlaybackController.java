/*
 * Declares what a player must offer: load a stream URL, control playback, volume and seeking, and
 * report progress, state changes with position and duration, and retry attempts with an error
 * count to one listener.
 */
package net.landezo.app;

public interface PlaybackController {
    void loadStream(String url);

    void play();
    void pause();
    void stop();
    void setVolume(float volume);
    void seekTo(int milliseconds);

    void setListener(PlaybackListener listener);

    interface PlaybackListener {
        void onProgress(long position, long duration);
        void onStateChanged(PlaybackState state, long position, long duration);

        void onRetry(int errorCount);
    }

    enum PlaybackState {
        LOADING,
        PLAYING,
        ENDED,
        PAUSED,
        STOPPED,
        ERROR,
    }
}
