/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. One track per source; the
 * player's selected track for this renderer picks it. */
package com.google.android.exoplayer.text;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

public class TextTrackRenderer extends TrackRenderer {

    public TextTrackRenderer(SampleSource[] sources, TextRenderer textRenderer, Looper textRendererLooper) {
    }
}
