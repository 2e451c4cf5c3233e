/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. */
package com.google.android.exoplayer.metadata;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

public class MetadataTrackRenderer<T> extends TrackRenderer {

    public interface MetadataRenderer<T> {
    }

    public MetadataTrackRenderer(SampleSource source, Id3Parser parser, MetadataRenderer<T> renderer, Looper looper) {
    }
}
