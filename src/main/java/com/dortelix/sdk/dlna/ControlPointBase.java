package com.dortelix.sdk.dlna;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The control point over a WifiSupport transport: keeps the devices found, tells the listeners,
 * and runs the SOAP requests one executor thread at a time.
 */
public abstract class ControlPointBase implements ControlPoint {
    protected final WifiSupport transport;
    protected final NetworkHandler handler;
    private final List<DiscoveryListener> listeners = new CopyOnWriteArrayList<DiscoveryListener>();
    private final List<DeviceMessage> devices = new CopyOnWriteArrayList<DeviceMessage>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile boolean notifying = true;

    public ControlPointBase(WifiSupport transport, DiscoveryListener[] listeners) {
        this.transport = transport;
        this.listeners.addAll(Arrays.asList(listeners));
        this.handler = createHandler(new Session(this));
    }

    protected abstract NetworkHandler createHandler(Session session);

    /** Adds a device whose description has been read, or tells of its update; listeners hear of it. */
    protected void deviceFound(DeviceMessage device) {
        DeviceMessage known = find(device.getIdentity().udn.value);
        if (known != null) {
            devices.remove(known);
        }
        devices.add(device);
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
        @Override public void clear() { devices.clear(); }
    };

    private final Requests requests = new Requests() {
        @Override
        public void refresh() {
            // PHASE2: send an SSDP M-SEARCH (ST urn:schemas-upnp-org:device:MediaRenderer:1, MX 3)
            // to 239.255.255.250:1900 through transport; for each answer and each NOTIFY alive/
            // byebye, fetch and parse the description at LOCATION (device type, friendlyName,
            // manufacturer, modelName/Description/Number, URLBase, serviceList with controlURL)
            // into a DeviceMessage and call deviceFound/deviceGone.
        }

        @Override
        public void submit(ExecutionTask task) {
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
        executor.shutdownNow();
        transport.close();
    }
}
