package com.dortelix.sdk.dlna;

import java.util.Collection;

/** A UPnP control point: finds devices by SSDP (its discovery) and sends them requests. */
public interface ControlPoint {
    Discovery getDiscovery();

    Requests getRequests();

    void shutdown();

    /** The devices found so far, and the listeners told of changes. */
    interface Discovery {
        Collection<DeviceMessage> getDevices();

        void addListener(DiscoveryListener listener);

        /** Stops telling listeners. */
        void stop();

        /** Forgets every device found. */
        void clear();
    }

    /** Searches and SOAP requests. */
    interface Requests {
        /** Sends an SSDP M-SEARCH for renderers. */
        void refresh();

        /** Runs the request on the control point's executor. */
        void submit(ExecutionTask task);
    }
}
