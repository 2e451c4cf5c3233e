/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. Renderers do no decoding. */
package com.google.android.exoplayer;

public abstract class TrackRenderer {
}
