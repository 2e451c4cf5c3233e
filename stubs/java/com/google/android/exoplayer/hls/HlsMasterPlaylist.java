/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. Variants are their URIs
 * as the playlist gives them. */
package com.google.android.exoplayer.hls;

import java.util.List;

public final class HlsMasterPlaylist extends HlsPlaylist {

    public final List<String> variants;

    public HlsMasterPlaylist(List<String> variants) {
        this.variants = variants;
    }
}
