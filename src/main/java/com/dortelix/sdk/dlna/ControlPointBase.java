/*
 * Finds UPnP devices from SSDP traffic and runs SOAP requests for them. The constructor starts two
 * daemon threads that pull datagrams from the transport, one for search answers and one for
 * announcements, and hand each one as text to handle. handle reads the device description over
 * HTTP and updates the list through deviceFound or deviceGone, which tell the listeners unless
 * discovery was stopped. Submitted requests run one at a time on a single executor thread.
 */
package com.dortelix.sdk.dlna;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The control point over an SsdpTransport: keeps the devices found, tells the listeners,
 * and runs the SOAP requests one executor thread at a time. Two threads read the transport's
 * search answers and announcements until shutdown.
 */
public abstract class ControlPointBase implements ControlPoint {
    protected final SsdpTransport transport;
    protected final NetworkHandler handler;
    private final List<DiscoveryListener> listeners = new CopyOnWriteArrayList<DiscoveryListener>();
    private final List<DeviceMessage> devices = new CopyOnWriteArrayList<DeviceMessage>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Cleared by Discovery.stop and set again by addListener; while false the device list still
     * changes but no listener hears of it.
     */
    private volatile boolean notifying = true;
    private volatile boolean stopped = false;

    public ControlPointBase(SsdpTransport transport, DiscoveryListener[] listeners) {
        this.transport = transport;
        this.listeners.addAll(Arrays.asList(listeners));
        // The receive threads start inside this constructor, so devices may be found before a
        // caller attaches its listeners; getDevices can already hold entries by then.
        this.handler = createHandler(new Session(this));
        listen(false);
        listen(true);
    }

    private void listen(final boolean announcements) {
        Thread thread = new Thread("SSDP " + (announcements ? "announcements" : "answers")) {
            @Override
            public void run() {
                while (!stopped) {
                    try {
                        DatagramPacket packet = transport.receive(announcements);
                        // ISO-8859-1 maps every byte to one char, so exactly the getLength bytes
                        // received become text and no byte fails to decode.
                        handle(new String(packet.getData(), 0, packet.getLength(), Charset.forName("ISO-8859-1")));
                    } catch (IOException e) {
                        // closed: wait for the transport to open again
                        try {
                            // An IOException, as from a closed transport, waits 500 ms and loops
                            // again; an interrupt ends the thread.
                            Thread.sleep(500);
                        } catch (InterruptedException stop) {
                            return;
                        }
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * One SSDP message: a search answer or an announcement for a device type reads the device's
     * description (again when its location changed) and adds or updates it; ssdp:byebye drops it.
     */
    synchronized void handle(String message) {
        // The method is synchronized, so messages from both threads are handled one at a time, the
        // blocking HTTP description fetch included.
        UpnpHeaders headers = UpnpHeaders.parse(message);
        String usn = headers.first("USN");
        boolean notify = message.startsWith("NOTIFY");
        // Keeps only NOTIFY messages and HTTP/1.x 200 answers that carry a USN; an M-SEARCH from
        // another control point, for example, is dropped.
        if (usn == null || !(notify || message.matches("HTTP/1\\.\\d 200[\\s\\S]*"))) {
            return;
        }
        // "uuid:1234::urn:schemas-upnp-org:device:MediaRenderer:1" gives the UDN "1234": the part
        // before "::" without its "uuid:" prefix.
        String udn = usn.split("::")[0].replaceFirst("^uuid:", "");
        if (notify && "ssdp:byebye".equals(headers.first("NTS"))) {
            deviceGone(udn);
            return;
        }
        String type = headers.first(notify ? "NT" : "ST");
        String location = headers.first("LOCATION");
        // The type must contain ":device:", so upnp:rootdevice and service-type messages are
        // skipped.
        if (type == null || location == null || !type.contains(":device:")) {
            return;
        }
        DeviceMessage known = find(udn);
        try {
            // A known device at the same LOCATION is reused without a fetch, yet still goes
            // through deviceFound, so each repeated announcement reaches listeners as
            // onDeviceUpdated.
            deviceFound(known != null && known.getIdentity().location.toString().equals(location) ? known
                    : DeviceMessage.describe(new RemoteDeviceIdentity(udn, new URL(location))));
        } catch (Exception e) {
            // A bad URL, a timeout or a parse error is only logged; the device list stays as it
            // was.
            XmlUtils.getLogger(ControlPointBase.class).warn("No description at " + location, e);
        }
    }

    protected abstract NetworkHandler createHandler(Session session);

    /** Adds a device whose description has been read, or tells of its update; listeners hear of it. */
    protected void deviceFound(DeviceMessage device) {
        DeviceMessage known = find(device.getIdentity().udn.value);
        if (known != null) {
            devices.remove(known);
        }
        devices.add(device);
        // With notifying false the loop runs over an empty list, so nobody is told.
        for (DiscoveryListener listener : notifying ? listeners : new ArrayList<DiscoveryListener>()) {
            if (known == null) {
                listener.onDeviceAdded(device);
            } else {
                listener.onDeviceUpdated(device);
            }
        }
    }

    /** Drops a device that said byebye or whose announcement expired. */
    protected void deviceGone(String udn) {
        DeviceMessage known = find(udn);
        // remove returns false for a device already gone, so no second onDeviceRemoved is sent for
        // it.
        if (known != null && devices.remove(known) && notifying) {
            for (DiscoveryListener listener : listeners) {
                listener.onDeviceRemoved(known);
            }
        }
    }

    private DeviceMessage find(String udn) {
        for (DeviceMessage device : devices) {
            if (device.getIdentity().udn.value.equals(udn)) {
                return device;
            }
        }
        return null;
    }

    private final Discovery discovery = new Discovery() {
        @Override public Collection<DeviceMessage> getDevices() { return new ArrayList<DeviceMessage>(devices); }
        @Override public void addListener(DiscoveryListener listener) { listeners.add(listener); notifying = true; }
        @Override public void stop() { notifying = false; }
        // No listener is told; a device seen again comes back as onDeviceAdded.
        @Override public void clear() { devices.clear(); }
    };

    private final Requests requests = new Requests() {
        @Override
        public void refresh() {
            // MX 3 lets devices spread their answers over up to 3 seconds; ST asks only for
            // MediaRenderer:1 devices, and their answers arrive on the answers thread.
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: " + SsdpTransport.SSDP_GROUP + ":" + SsdpTransport.SSDP_PORT
                    + "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n")
                    .getBytes(Charset.forName("ISO-8859-1"));
            try {
                transport.send(search, InetAddress.getByName(SsdpTransport.SSDP_GROUP), SsdpTransport.SSDP_PORT);
            } catch (IOException e) {
                XmlUtils.getLogger(ControlPointBase.class).warn("M-SEARCH not sent", e);
            }
        }

        @Override
        public void submit(ExecutionTask task) {
            // The single executor thread runs tasks one at a time in submit order; after shutdown,
            // execute throws RejectedExecutionException.
            executor.execute(task);
        }
    };

    @Override
    public Discovery getDiscovery() {
        return discovery;
    }

    @Override
    public Requests getRequests() {
        return requests;
    }

    @Override
    public void shutdown() {
        // stopped is set before the transport closes, so each loop's next IOException leads to one
        // 500 ms wait and then an exit.
        stopped = true;
        executor.shutdownNow();
        transport.close();
    }
}
