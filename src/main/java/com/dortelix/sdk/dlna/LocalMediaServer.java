package com.dortelix.sdk.dlna;

/** The phone's media server for renderers: keeps the ProxyServer running and releases an item's connections. */
public final class LocalMediaServer {
    private static ProxyServer proxy = null;

    /** Starts the proxy unless it runs, and hands it to DlnaController; returns it. */
    public static synchronized ProxyServer prepare() {
        if (proxy == null || !proxy.isAlive()) {
            proxy = new ProxyServer();
            proxy.start();
            DlnaController.setProxyServer(proxy);
        }
        return proxy;
    }

    /** Closes the proxy connections that serve that item. */
    public void release(DidlItem item) {
        ProxyServer running = proxy;
        if (running != null) {
            running.closeConnectionsFor(item);
        }
    }

    static synchronized void shutdown() {
        if (proxy != null) {
            proxy.stopProxy();
            proxy = null;
        }
    }
}
