/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. Opens a URI for reading. */
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {

    InputStream open(String uri) throws IOException;
}
