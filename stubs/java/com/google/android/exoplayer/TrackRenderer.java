/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. Renderers do no decoding. */
package com.google.android.exoplayer;

import java.io.IOException;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    /** Called on the player's playback thread with the track selected for this renderer and the position. */
    protected void doSomeWork(int track, long positionMs) throws IOException {
    }

    @Override
    public void handleMessage(int messageType, Object message) {
    }
}
