package com.dortelix.sdk.dlna;

/** An entry of an HLS playlist: a variant stream (Play) or a segment (PlaylistSegment). */
public interface MediaItem {
    String getUri();
}
