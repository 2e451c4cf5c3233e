/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. */
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    public interface EventListener {
    }

    /** The app passes no DRM session manager, so that parameter is a plain Object here. */
    public MediaCodecAudioTrackRenderer(SampleSource source, Object drmSessionManager,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener,
            AudioCapabilities audioCapabilities) {
    }
}
