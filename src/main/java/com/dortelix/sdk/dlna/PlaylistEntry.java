package com.dortelix.sdk.dlna;

/** An entry of an HLS playlist: a VariantStream or a PlaylistSegment. */
public interface PlaylistEntry {
    String getUri();
}
