/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. */
package com.google.android.exoplayer.audio;

import android.content.Context;

public final class AudioCapabilities {

    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities();
    }
}
