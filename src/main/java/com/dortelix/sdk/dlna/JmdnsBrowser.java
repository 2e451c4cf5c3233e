/*
 * Runs mDNS discovery on the address Scanner reports as local, and wraps every service listener it
 * is given. Resolved events store their info by qualified name in one concurrent map shared by all
 * wrapped listeners. A removal takes that entry out and, if one was there, rebuilds the event
 * around the stored info; otherwise the original event passes on unchanged.
 */
package com.dortelix.sdk.dlna;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.ServiceEventImpl;

/**
 * jmdns on the phone's Wi-Fi address. A removal carries no address, so its listeners get the
 * service as it was last resolved.
 */
public class JmdnsBrowser extends JmDNSImpl {
    /**
     * Holds only services that were resolved and not yet removed.
     */
    private final java.util.Map<String, ServiceInfo> resolved = new ConcurrentHashMap<String, ServiceInfo>();

    public JmdnsBrowser() throws IOException {
        // InetAddress.getByName throws an IOException subtype when the address string cannot be
        // resolved.
        super(InetAddress.getByName(Scanner.getLocalIp()), null);
    }

    @Override
    public void addServiceListener(String type, final ServiceListener listener) {
        super.addServiceListener(type, new ServiceListener() {
            // Additions are passed through untouched.
            @Override public void serviceAdded(ServiceEvent event) { listener.serviceAdded(event); }
            @Override public void serviceRemoved(ServiceEvent event) {
                ServiceInfo last = resolved.remove(event.getInfo().getQualifiedName());
                listener.serviceRemoved(last == null ? event : new ServiceEventImpl(JmdnsBrowser.this, event.getType(), event.getName(), last));
            }
            @Override public void serviceResolved(ServiceEvent event) {
                // A later resolve of the same qualified name replaces the stored info, so a
                // removal reports the newest one.
                resolved.put(event.getInfo().getQualifiedName(), event.getInfo());
                listener.serviceResolved(event);
            }
        });
    }
}
