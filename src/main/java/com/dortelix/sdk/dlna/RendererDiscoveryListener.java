/*
 * Turns SSDP discovery callbacks into changes to DlnaController's renderer list. Additions and
 * updates go through handleDeviceAdded, which keeps only complete MediaRenderer descriptions that
 * offer AVTransport. It records their host and port in the known-devices database, and lists those
 * with a non-empty alias after DirectoryClient creates their MediaSession. Removals, losses and
 * service byebyes go through handleDeviceRemoved, which drops the UDN from the renderer list or
 * else from the pending list. Every callback casts its message to DeviceMessage, so any other kind
 * of RemoteDevice would throw ClassCastException.
 */
package com.dortelix.sdk.dlna;

import java.net.URL;

public class RendererDiscoveryListener extends DiscoveryAdapter {

    /**
     * Only passed to XmlUtils.getLogger to pick the logger.
     */
    private static Class<?> log = RendererDiscoveryListener.class;

    @Override
    final public void onDeviceAdded(RemoteDevice msg) {
        handleDeviceAdded((DeviceMessage)msg);
    }

    @Override
    final public void onDeviceRemoved(RemoteDevice msg) {
        handleDeviceRemoved((DeviceMessage)msg);
    }

    /**
     * An update is handled as an addition, and a UDN already listed is left as it is, so for a
     * known renderer the update only writes and logs its address again.
     */
    @Override
    final public void onDeviceUpdated(RemoteDevice msg) {
        handleDeviceAdded((DeviceMessage) msg);
    }

    @Override
    final public void onDeviceLost(RemoteDevice msg) {
        handleDeviceRemoved((DeviceMessage) msg);
    }

    /**
     * ServiceEvent is a DeviceMessage, so a byebye for one service removes the whole device.
     */
    @Override
    public final void onServiceEvent(ServiceEvent e) {
        handleDeviceRemoved(e);
    }

    public static void handleDeviceAdded(DeviceMessage msg) {
        DeviceMessage dev = msg;

        // Messages whose description is incomplete are dropped without logging.
        if(dev.isComplete()) {
            String devName = dev.getDescriptor().getFriendlyName();
            boolean mediaRenderer = false;
            String deviceUuid = "";
            String deviceType = dev.getDeviceType().getTypeName();
            String modelDescription = "";
            String modelName = "";
            String alias;

            deviceUuid = dev.getIdentity().udn.value;

            // Only a MediaRenderer type that offers an AVTransport service goes on. Every other
            // device, media servers included, leaves mediaRenderer false, and the method does
            // nothing more.
            if (deviceType.equals("MediaRenderer") && (dev.findService(new ServiceType("AVTransport")) != null)) {
                mediaRenderer = true;
            } else if (deviceType.equals("MediaServer") ) {
                if (dev.findService(new ServiceType("ContentDirectory")) != null) {
                    mediaRenderer = false;
                }
            }

            if (mediaRenderer) {
                modelName = dev.getDescriptor().getModelDetails().name;
                if (dev.getDescriptor().getDeviceDetails() != null) {
                    modelDescription = dev.getDescriptor().getDeviceDetails().name;
                }
                alias = RendererProfiles.findAlias(modelName);

                deviceUuid = dev.getIdentity().udn.value;
                try {
                    // getPort() gives -1 when the location URL names no port, and that -1 is what
                    // gets stored.
                    final String ipString =  dev.getIdentity().location.getHost();
                    final String portString = Integer.toString(dev.getIdentity().location.getPort());
                    if(ipString != null && portString != null) {
                        // Double quotes are doubled so the host cannot end the quoted value
                        KnownDevicesDatabase.execute(
                                "INSERT INTO knownDevices (ip, port) VALUES (" +
                                        "\"" + ipString.replace("\"", "\"\"") + "\", \"" +
                                        portString  + "\")"
                        );
                    }
                    XmlUtils.getLogger(log).info(devName +
                            " with IP: " + ipString +
                            " listening on port: " + portString +
                            " added to the list of known devices"
                    );
                } catch(Exception e) {
                        XmlUtils.getLogger(log).warn(
                                "Adding renderer to list of known devices failed for: " + devName
                        );
                }
                XmlUtils.getLogger(log).info(
                        "Found renderer: " + modelName +
                                ", alias: " + alias +
                                ", uuid: " + deviceUuid
                );
                // A renderer with an empty alias is logged and recorded in the database, but it is
                // not added to the list.
                if ("".equals(alias)) {
                    return;
                }
                else {
                    RendererEntry sd = DlnaController.getDevices().get(deviceUuid);
                    // A UDN already in the list keeps its entry and session; only an unseen one
                    // gets a session made for it.
                    if (sd == null) {
                        MediaSession renderer = createRenderer(dev);
                        if (renderer == null) {
                            XmlUtils.getLogger(log).error("Null Renderer for " + modelName);
                            return;
                        } else {
                            RendererEntry deviceDetails = new RendererEntry<>(msg, renderer);
                            XmlUtils.getLogger(log).info("Adding renderer: " + devName);
                            DlnaController.addDevice(deviceUuid, deviceDetails);
                        }
                    }
                }
            }
        }
    }

    /**
     * The renderer list is checked first, then the pending list; a UDN in neither is ignored
     * without logging.
     */
    private static void handleDeviceRemoved(final DeviceMessage msg) {
        final String devName = msg.getDescriptor().getFriendlyName();
        final String deviceUuid = msg.getIdentity().udn.value;

        if (DlnaController.getDevices().get(deviceUuid) != null) {
            DlnaController.removeDevice(deviceUuid);
            XmlUtils.getLogger(log).info("removing media renderer: " + devName);
        } else if (DlnaController.getPendingDevices().get(deviceUuid) != null) {
            DlnaController.getPendingDevices().remove(deviceUuid);
            XmlUtils.getLogger(log).info("removing media server: " + devName);
        }
    }

    /**
     * Gathers the model name, the model details' description, the type's display string, the
     * device details name, the base URL and the model number. It lists the services and asks
     * DirectoryClient to add the device under the DEFAULT app key. The returned data is cast to
     * MediaSession and may be null, which the caller checks.
     */
    private static MediaSession createRenderer(final DeviceMessage msg) {
        String type = "";
        String manufacturerUuid = "";
        String modelName = "";
        String modelDescription = "";
        String url = "";
        String serial = "";
        String uuid = "";
        DeviceMessage dev = msg;

        type = dev.getDescriptor().getModelDetails().name;
        manufacturerUuid = dev.getDescriptor().getModelDetails().description;
        modelName = dev.getDeviceType().getDisplayString();

        DeviceDetails deviceDetails = dev.getDescriptor().getDeviceDetails();
        modelDescription = "";

        URL u = dev.getDescriptor().getBaseUrl();
        if(u != null) {
            url = u.toString();
        }

        if (deviceDetails != null) {
            modelDescription = deviceDetails.name;
        }

        serial = dev.getDescriptor().getModelDetails().number;
        // Builds one string per service. For example, namespace schemas-upnp-org, type AVTransport
        // and version 1 give urn:schemas-upnp-org:serviceType:AVTransport:1.
        final String reportedServices[] = new String[dev.getServices().length];

        for (int i = 0; i < reportedServices.length; i++) {
            ServiceIdentity deviceUid = dev.getServices()[i].identity;

            reportedServices[i] = "urn:" + deviceUid.getNamespace() + ":serviceType:" + deviceUid.getType() + ":" + deviceUid.getVersion();
        }

        uuid = dev.getIdentity().udn.value;
        return (MediaSession) DirectoryClient.addDeviceSDK(type, manufacturerUuid, modelName, modelDescription, url, serial,
                reportedServices, "", ServiceController.DEFAULT, uuid).data;
    }
}
