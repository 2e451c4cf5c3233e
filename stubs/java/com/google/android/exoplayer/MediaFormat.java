/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. */
package com.google.android.exoplayer;

public final class MediaFormat {

    public static final int NO_VALUE = -1;

    public static MediaFormat createTextFormat(String trackId, String mimeType, int bitrate, long durationUs,
            String language) {
        return new MediaFormat();
    }
}
