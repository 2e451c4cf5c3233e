package com.dortelix.sdk.dlna;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.DNSOutgoing;
import javax.jmdns.impl.JmDNSImpl;

/**
 * mDNS over jmdns, on the phone's Wi-Fi address: service listeners and lookups for AirPlayListener, and
 * what the DNS tasks (DnsService and its subclasses) ask of their instance.
 */
public class JmdnsBrowser extends MdnsBrowser {
    private final JmDNSImpl jmdns;
    private final java.util.Map<String, ServiceInfo> resolved = new ConcurrentHashMap<String, ServiceInfo>();

    public JmdnsBrowser() throws IOException {
        jmdns = (JmDNSImpl) JmDNS.create(InetAddress.getByName(Scanner.getLocalIp()));
    }

    @Override
    public ServiceDescriptor getServiceDescriptor(String type, String name) {
        ServiceInfo info = jmdns.getServiceInfo(type, name);
        return info == null ? null : new Descriptor(info);
    }

    /**
     * jmdns's added/removed/resolved events reach the listener as the calls of the same names. A
     * removal carries no address, so it gets the service as it was last resolved.
     */
    @Override
    public void setListener(String type, final MdnsServiceListener listener) {
        jmdns.addServiceListener(type, new ServiceListener() {
            @Override public void serviceAdded(javax.jmdns.ServiceEvent event) { listener.serviceAdded(new Event(event, event.getInfo())); }
            @Override public void serviceRemoved(javax.jmdns.ServiceEvent event) {
                ServiceInfo last = resolved.remove(event.getInfo().getQualifiedName());
                listener.serviceRemoved(new Event(event, last != null ? last : event.getInfo()));
            }
            @Override public void serviceResolved(javax.jmdns.ServiceEvent event) {
                resolved.put(event.getInfo().getQualifiedName(), event.getInfo());
                listener.serviceResolved(new Event(event, event.getInfo()));
            }
        });
    }

    @Override
    public void close() throws IOException {
        jmdns.close();
    }

    public boolean isClosing() { return jmdns.isClosing(); }
    public boolean isClosed() { return jmdns.isClosed(); }
    public boolean isReady() { return jmdns.isAnnounced(); }
    public String getName() { return jmdns.getName(); }
    public void send(DNSOutgoing out) throws IOException { jmdns.send(out); }
    public void recover() { jmdns.recover(); }
    public void reapCache() { jmdns.cleanCache(); }

    /** A jmdns service event as an MdnsServiceEvent: the service's type, instance name and info. */
    final class Event extends MdnsServiceEvent {
        private final javax.jmdns.ServiceEvent event;
        private final ServiceInfo info;

        Event(javax.jmdns.ServiceEvent event, ServiceInfo info) {
            super(JmdnsBrowser.this);
            this.event = event;
            this.info = info;
        }

        @Override public String getType() { return event.getType(); }
        @Override public String getName() { return event.getName(); }
        @Override public ServiceDescriptor getInfo() { return info == null ? null : new Descriptor(info); }
        @Override public MdnsBrowser getBrowser() { return JmdnsBrowser.this; }
        @Override public String toString() { return event.getName() + "." + event.getType(); }
    }

    /** A jmdns ServiceInfo as a ServiceDescriptor. */
    static final class Descriptor extends ServiceDescriptor {
        private final ServiceInfo info;

        Descriptor(ServiceInfo info) {
            this.info = info;
        }

        @Override public boolean isPersistent() { return info.isPersistent(); }
        @Override public String getName() { return info.getName(); }
        @Override public String getType() { return info.getType(); }
        @Override public String getDomain() { return info.getDomain(); }
        @Override public String getApplication() { return info.getApplication(); }
        @Override @SuppressWarnings("deprecation") public InetAddress getInetAddress() {
            InetAddress[] addresses = info.getInetAddresses();
            return addresses.length > 0 ? addresses[0] : null;
        }
        @Override public Inet4Address[] getInet4Addresses() { return info.getInet4Addresses(); }
        @Override public Inet6Address[] getInet6Addresses() { return info.getInet6Addresses(); }
        @Override public int getPort() { return info.getPort(); }
        @Override public int getPriority() { return info.getPriority(); }
        @Override public int getWeight() { return info.getWeight(); }
        @Override public byte[] getTextBytes() { return info.getTextBytes(); }
        @Override public boolean hasProperties() { return info.getPropertyNames().hasMoreElements(); }
        @Override public String getQualifiedName() { return info.getQualifiedName(); }
        @Override public String getDescription() { return info.getNiceTextString(); }
        @Override public String getNiceTextString() { return info.getNiceTextString(); }
        @Override public String getTextString() { return new String(info.getTextBytes()); }
    }
}
