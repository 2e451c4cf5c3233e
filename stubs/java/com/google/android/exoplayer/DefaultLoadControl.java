/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. */
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DefaultAllocator;

public class DefaultLoadControl implements LoadControl {

    public DefaultLoadControl(DefaultAllocator allocator) {
    }
}
