/* Stand-in for ExoPlayer r1 (served by no registry): only what the app calls. singleLoad reads the
 * manifest on a thread of its own and answers on the given looper. */
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Only an IOException reaches onSingleManifestError. A runtime exception from open or parse ends
 * the fetch thread with no callback, whereas ExoPlayer's Loader wraps it in an IOException and
 * reports it.
 */
public class ManifestFetcher<T> {

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String manifestUri;
    private final DataSource dataSource;
    private final UriLoadable.Parser<T> parser;

    public ManifestFetcher(String manifestUri, DataSource dataSource, UriLoadable.Parser<T> parser) {
        this.manifestUri = manifestUri;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler handler = new Handler(callbackLooper);
        new Thread("ManifestFetcher") {
            @Override
            public void run() {
                try (InputStream in = dataSource.open(manifestUri)) {
                    final T manifest = parser.parse(manifestUri, in);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifest(manifest);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifestError(e);
                        }
                    });
                }
            }
        }.start();
    }
}
