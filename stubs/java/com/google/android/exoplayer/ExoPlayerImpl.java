/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. Its position runs on
 * SystemClock.elapsedRealtime from prepare on while playWhenReady is set. */
package com.google.android.exoplayer;

import android.os.SystemClock;

final class ExoPlayerImpl implements ExoPlayer {

    private final int[] selectedTracks;
    private boolean prepared;
    private boolean playWhenReady;
    private long positionMs;
    private long since;

    ExoPlayerImpl(int rendererCount) {
        selectedTracks = new int[rendererCount];
    }

    /** Fixes the position reached so far before a change of state. */
    private void mark() {
        positionMs = getCurrentPosition();
        since = SystemClock.elapsedRealtime();
    }

    public synchronized void prepare(TrackRenderer... renderers) {
        mark();
        prepared = true;
    }

    public synchronized void setSelectedTrack(int rendererIndex, int trackIndex) {
        selectedTracks[rendererIndex] = trackIndex;
    }

    public synchronized int getSelectedTrack(int rendererIndex) {
        return selectedTracks[rendererIndex];
    }

    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        mark();
        this.playWhenReady = playWhenReady;
    }

    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public synchronized void seekTo(long positionMs) {
        this.positionMs = positionMs;
        since = SystemClock.elapsedRealtime();
    }

    public synchronized long getCurrentPosition() {
        return prepared && playWhenReady ? positionMs + SystemClock.elapsedRealtime() - since : positionMs;
    }

    public synchronized void release() {
        mark();
        prepared = false;
    }
}
