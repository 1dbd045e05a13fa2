/*
 * Receives AudioPlayer's playback events: start, position updates, loop ends, pause, abort and
 * finish.
 */
package app.audio;

public interface PlaybackListener {
    void onAbort(long position);
    void onFinish(long frames);
    void onLoop(long frames, int loopCount);
    void onPlaybackPause(long frames);
    void onPosition(long position, int time, float pos);
    void onPlaybackStart();
}
