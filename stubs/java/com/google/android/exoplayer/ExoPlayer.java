/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. The player keeps the
 * selected track of each renderer and a position that advances while it plays, and hands both to its
 * renderers on a playback thread; nothing decodes. A message reaches its target at once, on the
 * caller's thread. */
package com.google.android.exoplayer;

public interface ExoPlayer {

    int TRACK_DISABLED = -1;

    final class Factory {
        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayerImpl(rendererCount);
        }
    }

    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message);
    }

    void prepare(TrackRenderer... renderers);

    void setSelectedTrack(int rendererIndex, int trackIndex);

    int getSelectedTrack(int rendererIndex);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    long getCurrentPosition();

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);

    void release();
}
