/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. Tells a master playlist
 * (one with #EXT-X-STREAM-INF lines) from a media one. */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each variant only as its URI line and drops the #EXT-X-STREAM-INF attributes, which
 * ExoPlayer's parser reads into each variant's format.
 */
public final class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        if (!"#EXTM3U".equals(reader.readLine())) {
            throw new IOException("Not an HLS playlist: " + connectionUrl);
        }
        List<String> variants = new ArrayList<>();
        boolean master = false;
        boolean variantNext = false;
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                master = true;
                variantNext = true;
            } else if (variantNext && !line.isEmpty() && !line.startsWith("#")) {
                variants.add(line);
                variantNext = false;
            }
        }
        return master ? new HlsMasterPlaylist(variants) : new HlsMediaPlaylist();
    }
}
