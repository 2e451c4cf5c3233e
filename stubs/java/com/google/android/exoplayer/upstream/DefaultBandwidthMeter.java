/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. */
package com.google.android.exoplayer.upstream;

public class DefaultBandwidthMeter {
}
