/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. The player keeps the
 * selected track of each renderer and a position that advances while it plays; nothing decodes. */
package com.google.android.exoplayer;

public interface ExoPlayer {

    int TRACK_DISABLED = -1;

    final class Factory {
        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayerImpl(rendererCount);
        }
    }

    void prepare(TrackRenderer... renderers);

    void setSelectedTrack(int rendererIndex, int trackIndex);

    int getSelectedTrack(int rendererIndex);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    long getCurrentPosition();

    void release();
}
