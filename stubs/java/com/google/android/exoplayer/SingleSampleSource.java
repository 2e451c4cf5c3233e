/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. Nothing loads its
 * sample (a caption file), since nothing decodes. */
package com.google.android.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSource;

public class SingleSampleSource implements SampleSource {

    public SingleSampleSource(Uri uri, DataSource dataSource, MediaFormat format) {
    }
}
