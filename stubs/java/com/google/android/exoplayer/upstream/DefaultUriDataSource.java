/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. Reads over HTTP. */
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens every URI as HTTP, whereas ExoPlayer's version also reads file, asset and content URIs.
 */
public final class DefaultUriDataSource implements DataSource {

    private final String userAgent;

    public DefaultUriDataSource(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    public DefaultUriDataSource(Context context, DefaultBandwidthMeter listener, String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public InputStream open(String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        return connection.getInputStream();
    }
}
