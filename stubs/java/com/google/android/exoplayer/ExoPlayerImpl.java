/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. Its position runs on
 * SystemClock.elapsedRealtime from prepare on while playWhenReady is set; from prepare to release its
 * playback thread hands each renderer its selected track and the position every 10 ms. */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

/**
 * Runs renderers every 10 ms against an elapsed-time clock. sendMessage and blockingSendMessage
 * call handleMessage at once on the caller's thread, unlike ExoPlayer, which hands messages to its
 * playback thread, the blocking one waiting until they are handled.
 */
final class ExoPlayerImpl implements ExoPlayer {

    private final int[] selectedTracks;
    private boolean prepared;
    private boolean playWhenReady;
    private long positionMs;
    private long since;
    private TrackRenderer[] renderers;
    private final HandlerThread playbackThread = new HandlerThread("ExoPlayerImplInternal");
    private final Handler playbackHandler;

    private final Runnable doSomeWork = new Runnable() {
        @Override
        public void run() {
            try {
                for (int i = 0; i < renderers.length; i++) {
                    if (renderers[i] != null) {
                        renderers[i].doSomeWork(getSelectedTrack(i), getCurrentPosition());
                    }
                }
                playbackHandler.postDelayed(this, 10);
            } catch (IOException e) {
                Log.e("ExoPlayerImpl", "Playback stopped", e);
            }
        }
    };

    ExoPlayerImpl(int rendererCount) {
        selectedTracks = new int[rendererCount];
        playbackThread.start();
        playbackHandler = new Handler(playbackThread.getLooper());
    }

    /** Fixes the position reached so far before a change of state. */
    private void mark() {
        positionMs = getCurrentPosition();
        since = SystemClock.elapsedRealtime();
    }

    public synchronized void prepare(TrackRenderer... renderers) {
        mark();
        prepared = true;
        this.renderers = renderers;
        playbackHandler.postDelayed(doSomeWork, 10);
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

    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        target.handleMessage(messageType, message);
    }

    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        target.handleMessage(messageType, message);
    }

    public synchronized void release() {
        mark();
        prepared = false;
        playbackThread.quit();
    }
}
