/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. A cue's text. */
package com.google.android.exoplayer.text;

public class Cue {

    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
