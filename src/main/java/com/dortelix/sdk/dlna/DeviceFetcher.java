package com.dortelix.sdk.dlna;

import java.io.IOException;
import java.text.ParseException;

/** Fetches an M3U8 playlist (through NetUtils.openStream) and reads it into an HlsMediaPlaylist. */
public final class DeviceFetcher {
    private DeviceFetcher() {}

    public static HlsMediaPlaylist fetchPlaylist(String url) throws IOException, ParseException {
        // PHASE2: read the lines: #EXT-X-STREAM-INF (BANDWIDTH, CODECS, RESOLUTION, AUDIO,
        // SUBTITLES, VIDEO, PROGRAM-ID) + URI as Play; #EXTINF (duration, title) + URI as
        // PlaylistSegment with #EXT-X-MEDIA-SEQUENCE, #EXT-X-PROGRAM-DATE-TIME, #EXT-X-BYTERANGE;
        // #EXT-X-TARGETDURATION; #EXT-X-ENDLIST; a malformed line throws ParseException.
        throw new IOException("playlist not read: " + url);
    }
}
