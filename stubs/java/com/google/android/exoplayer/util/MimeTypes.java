/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. */
package com.google.android.exoplayer.util;

public final class MimeTypes {

    public static final String TEXT_VTT = "text/vtt";
}
