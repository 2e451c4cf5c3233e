/*
 * Presents an HLS stream as one continuous InputStream of segment bytes. The constructor loads the
 * playlist through a PlaylistRefresher. If that playlist lists variants, it stops the refresher,
 * picks a variant by the stored quality preference and loads the variant's playlist instead.
 * openSegments then opens the current segment and the one after it. Reads drain the current
 * segment, and advance closes it, promotes the next one and opens its successor.
 */
package com.dortelix.sdk.dlna;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

public class HlsInputStream extends InputStream {
    private static final Class<?> TAG = HlsInputStream.class;

    /**
     * The refresher for the playlist being played; it is replaced once when the first playlist
     * lists variants, and close stops it.
     */
    private PlaylistRefresher playlist;
    private String url;
    private String baseUrl;

    /**
     * current is the segment being read; next is opened by openSegments before current ends, so
     * advance only has to swap them.
     */
    private InputStream current;
    private volatile InputStream next;

    /**
     * -1 means not yet positioned, which makes openSegments start at
     * playlist.firstSequenceNumber().
     */
    private int currentIndex = -1;
    private int nextIndex = -1;

    public HlsInputStream(String url) throws IOException {
        this.url = url;
        this.baseUrl = url.substring(0, url.lastIndexOf('/') + 1);
        this.playlist = new PlaylistRefresher(this.url);
        // A null result means the playlist could not be loaded, and construction fails.
        if (this.playlist.result == null) {
            throw new IOException();
        }

        HlsMediaPlaylist result = playlist.result;
        // The refresher for the variant list is stopped before a second refresher is created for
        // the chosen variant.
        if (result.hasPlaylists()) {
            playlist.stop();

            VariantStream variant = null;
            try {
                ZappoTVController2 controller = ZappoTVController2.getInstance();
                // The preference defaults to 0, i.e. the first listed variant.
                int quality = controller.getSharedPreferences("zappo_sdk_preference", Context.MODE_PRIVATE).getInt("hls_quality", 0);

                if (quality == 0) {
                    variant = result.playlists.get(0);
                    this.url = resolveUrl(variant);

                } else if (quality == 1) {
                    // Quality 1 takes the middle entry: with 5 variants, 5 / 2 = 2 selects the
                    // third.
                    int count = result.playlists.size();
                    variant = result.playlists.get(count / 2);
                    this.url = resolveUrl(variant);

                } else if (quality == 2) {
                    int count = result.playlists.size();
                    variant = result.playlists.get(count - 1);
                    this.url = resolveUrl(variant);

                }
            } catch (Exception e) {
                // Choose variant
                variant = VideoStreams.chooseVariant(result);
                // Any failure while reading the preference falls back to VideoStreams.chooseVariant.
                this.url = resolveUrl(variant);
            }

            // Recomputed from the variant's URL, so segment URIs resolve against the variant
            // playlist's directory rather than the first playlist's.
            this.baseUrl = this.url.substring(0, this.url.lastIndexOf('/') + 1);
            this.playlist = new PlaylistRefresher(this.url);
        }

        // The variant's playlist can fail to load just like the first one.
        if (playlist.result == null) {
            throw new IOException();
        }

        openSegments();
    }

    /**
     * Fills whichever of current and next is null. getItem may return a segment whose
     * mediaSequenceNumber differs from the requested index, so both indices are taken from the
     * segment actually returned. When no segment is found, the slot stays null.
     */
    private void openSegments() throws IOException {
        if(currentIndex < 0) {
            currentIndex = playlist.firstSequenceNumber();
        }
        if(current == null) {
            PlaylistSegment segment = playlist.getItem(currentIndex);
            if(segment != null) {
                currentIndex = segment.mediaSequenceNumber;
                current = openStream(segment);
            }
        }
        if(next == null) {
            nextIndex = currentIndex + 1;
            PlaylistSegment segment = playlist.getItem(nextIndex);
            if(segment != null) {
                nextIndex = segment.mediaSequenceNumber;
                next = openStream(segment);
            }
        }
    }

    /**
     * Without a prefetched next segment, current stays null, so later reads return -1 and
     * available returns 0.
     */
    private void advance() throws IOException {
        if(current != null)
            current.close();

        current = null;
        if(next != null) {
            current = next;
            currentIndex = nextIndex;
            next = null;
            openSegments();
        }
    }

    /**
     * Passes two timeouts to NetUtils and wraps URISyntaxException in an IOException, so callers
     * only handle IOException.
     */
    private InputStream openStream(PlaylistSegment segment) throws IOException{
        try {
            return NetUtils.openStreamWithTimeouts(resolveUrl(segment), false, 9000, 5000).data;
        } catch (URISyntaxException e) {
            throw new IOException(e.getMessage());
        }
    }

    private String resolveUrl(PlaylistEntry item) {
        String url = item.getUri();
        if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
            url = baseUrl + url;
            XmlUtils.getLogger(TAG).debug("relative path, changed to " + url);
        }
        return url;
    }

    @Override
    public int available() throws IOException{
        if(current == null)
            return 0;
        return current.available();
    }

    @Override
    public void close() throws IOException{
        // The refresher is stopped first, then both the current and the prefetched segment are
        // closed.
        playlist.stop();
        if (current != null)
            current.close();
        if (next != null)
            next.close();
    }

    @Override
    public int read() throws IOException{
        // At the end of a segment, advance and retry recursively. The recursion ends with data
        // from a later segment, or with -1 once current is null.
        int data = -1;
        if( current != null){
            data = current.read();
            if(data == -1){
                advance();
                data = read();
            }
        }
        return data;
    }


    @Override
    public int read(byte[] buffer) throws IOException {
        // super.read runs InputStream's three-argument implementation, not the override below, and
        // that implementation fills the buffer one byte at a time through read().
        return super.read(buffer,0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException{
        // Checked before argument validation, so once the segments are exhausted, -1 is returned
        // even for a null buffer.
        if(current == null){
            return -1;
        }
        if (buffer == null) {
            throw new NullPointerException();
        }
        if (byteOffset < 0 || byteCount < 0 || byteCount > buffer.length - byteOffset) {
            throw new IndexOutOfBoundsException();
        }
        if (byteCount == 0) {
            return 0;
        }

        int readBytes = current.read(buffer,byteOffset,byteCount);

        // When the current segment is done, the same request is retried on the next one. A single
        // call never combines bytes from two segments.
        if(readBytes <= 0){
            advance();
            readBytes = read(buffer, byteOffset, byteCount);
        }

        return readBytes;
    }

    @Override
    public long skip(long byteCount) throws IOException{
        // Skips only within the current segment and never advances to the next.
        return current.skip(byteCount);
    }
}
