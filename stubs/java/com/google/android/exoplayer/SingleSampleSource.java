/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. Its sample is a whole
 * file (a caption file), read from its data source. */
package com.google.android.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

public class SingleSampleSource implements SampleSource {

    private final Uri uri;
    private final DataSource dataSource;

    public SingleSampleSource(Uri uri, DataSource dataSource, MediaFormat format) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    public InputStream open() throws IOException {
        return dataSource.open(uri.toString());
    }
}
