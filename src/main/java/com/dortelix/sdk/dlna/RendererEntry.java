package com.dortelix.sdk.dlna;

import java.io.Serializable;

/** A found renderer: its device (D) with the session (S) the directory gave it; K is its key type. */
public class RendererEntry<K, D, S> implements Serializable {
    public final D device;
    public final S session;

    public RendererEntry(D device, S session) {
        this.device = device;
        this.session = session;
    }
}
