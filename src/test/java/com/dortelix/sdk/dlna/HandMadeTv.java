/*
 * Makes a freshly started DlnaTv the current renderer by hand, without discovery. select swaps in
 * a control point whose discovery is null and whose requests run on one executor thread. It loads
 * renderer profiles from a file and wraps the TV in a DeviceMessage whose AVTransport and
 * RenderingControl services point at paths under the TV's location. The caller gets the TV back
 * and must stop it.
 */
package com.dortelix.sdk.dlna;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.DlnaTv;

/**
 * Test helper for the rules tests: a DlnaTv stand-in made the current renderer by hand, with its
 * services read off its description's fixed paths, and a control point that only runs requests.
 */
final class HandMadeTv {

    static DlnaTv select(String name) throws Exception {
        // A single thread runs the submitted requests one at a time, in submission order.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        DlnaController.controlPoint = new ControlPoint() {
            public Discovery getDiscovery() { return null; }
            public Requests getRequests() {
                return new Requests() {
                    public void refresh() { }
                    public void submit(ExecutionTask task) { executor.execute(task); }
                };
            }
            // shutdownNow stops this executor, abandoning any tasks still queued.
            public void shutdown() { executor.shutdownNow(); }
        };
        // The dispatcher is created only if no earlier code set one, so a dispatcher already in
        // place is kept.
        if (BRecv.dispatcher == null) BRecv.dispatcher = new TaskManager();
        RendererProfiles.loadCapabilities(Base64Codec.encode(Files.readAllBytes(Paths.get("stubs/directory/profiles.plist"))));
        // The UDN is the name with spaces turned into hyphens, e.g. "Living Room" gives
        // "Living-Room".
        DlnaTv tv = new DlnaTv(name, "Lumen DMR-100", name.replace(' ', '-')).start(0);
        DeviceMessage device = new DeviceMessage(new RemoteDeviceIdentity(tv.udn, new URL(tv.location())));
        device.descriptor = new DeviceDetails();
        device.descriptor.friendlyName = name;
        device.services = new ServiceRef[] {service(tv, "AVTransport"), service(tv, "RenderingControl")};
        MediaSession session = new MediaSession("Lumen DMR-100");
        session.setSticky(true);
        DlnaController.setCurrentDevice(new RendererEntry<String, DeviceMessage, MediaSession>(device, session));
        return tv;
    }

    private static ServiceRef service(DlnaTv tv, String type) throws Exception {
        return new ServiceRef(new ServiceIdentity("schemas-upnp-org", type, 1), new URL(new URL(tv.location()), "/" + type + "/control"));
    }
}
