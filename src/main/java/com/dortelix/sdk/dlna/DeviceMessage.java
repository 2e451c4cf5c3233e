/*
 * Reads a device description and keeps what it says. describe fetches the XML from the identity's
 * location over HTTP and passes it to parse. parse fills deviceType, the descriptor with its model
 * and device details, and the services with resolved control URLs. isComplete is true once those
 * three are set, and findService looks a service up by its type name.
 */
package com.dortelix.sdk.dlna;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** A device known from its SSDP message and, once fetched, its description: type, details, services. */
public class DeviceMessage extends RemoteDevice {
    public ServiceType deviceType = null;
    public DeviceDetails descriptor = null;
    public ServiceRef[] services = null;
    /**
     * Starts as an empty array rather than null, so hasEndpoints and getEndpoints work before
     * anything is assigned.
     */
    public URL[] endpoints = new URL[0];

    public DeviceMessage(RemoteDeviceIdentity identity) {
        super(identity);
    }

    /** True once the description has been read. */
    public boolean isComplete() {
        return descriptor != null && services != null && deviceType != null;
    }

    public DeviceDetails getDescriptor() {
        return descriptor;
    }

    public ServiceType getDeviceType() {
        return deviceType;
    }

    public ServiceRef[] getServices() {
        return services;
    }

    /** The service of that type, or null. */
    public ServiceRef findService(ServiceType type) {
        for (int i = 0; services != null && i < services.length; i++) {
            // Compares the service identity's type with the type name; a null services array gives
            // null.
            if (services[i].identity.getType().equals(type.getTypeName())) {
                return services[i];
            }
        }
        return null;
    }

    public boolean hasEndpoints() {
        return endpoints.length > 0;
    }

    public URL[] getEndpoints() {
        return endpoints;
    }

    /** Reads the description at the identity's location. */
    public static DeviceMessage describe(RemoteDeviceIdentity identity) throws IOException, XmlParseException {
        HttpURLConnection connection = (HttpURLConnection) identity.location.openConnection();
        // Both timeouts are 5000 ms, so a silent device can hold the caller, such as
        // ControlPointBase.handle, for about 5 s per stage.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return parse(identity, SoapClient.read(connection.getInputStream()));
    }

    /**
     * The description's root device: its type ("MediaRenderer" from
     * urn:schemas-upnp-org:device:MediaRenderer:1), details, and services with their control URLs
     * resolved against URLBase, or else the location.
     */
    static DeviceMessage parse(RemoteDeviceIdentity identity, String xml) throws IOException, XmlParseException {
        Element root = XmlUtils.parseXml(xml).getDocumentElement();
        Element device = child(root, "device");
        // A missing or empty URLBase falls back to the description's own location as the base for
        // relative URLs.
        URL base = text(root, "URLBase").isEmpty() ? identity.location : new URL(text(root, "URLBase"));
        DeviceMessage message = new DeviceMessage(identity);
        String type = text(device, "deviceType");
        // "urn:schemas-upnp-org:device:MediaRenderer:1" splits into five parts, and index 3 gives
        // "MediaRenderer"; a value with four or fewer parts is used whole.
        message.deviceType = new ServiceType(type.split(":").length > 3 ? type.split(":")[3] : type, type);
        message.descriptor = new DeviceDetails();
        message.descriptor.friendlyName = text(device, "friendlyName");
        message.descriptor.baseUrl = base;
        message.descriptor.model = new DeviceDetails();
        message.descriptor.model.name = text(device, "modelName");
        message.descriptor.model.description = text(device, "manufacturer");
        message.descriptor.model.number = text(device, "modelNumber");
        message.descriptor.device = new DeviceDetails();
        message.descriptor.device.name = text(device, "modelDescription");
        List<ServiceRef> services = new ArrayList<ServiceRef>();
        Element list = child(device, "serviceList");
        // Without a serviceList the loop never runs, leaving an empty array rather than null, so
        // isComplete can still be true.
        for (Node node = list == null ? null : list.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                String[] urn = text((Element) node, "serviceType").split(":");
                // "urn:schemas-upnp-org:service:AVTransport:1" gives "schemas-upnp-org",
                // "AVTransport" and version 1; fewer than five parts, or a non-numeric version,
                // throws out of parse. A controlURL path such as "/ctl" is resolved against base
                // and keeps base's host and port.
                services.add(new ServiceRef(new ServiceIdentity(urn[1], urn[3], Integer.parseInt(urn[4])),
                        new URL(base, text((Element) node, "controlURL"))));
            }
        }
        message.services = services.toArray(new ServiceRef[services.size()]);
        return message;
    }

    private static Element child(Element parent, String name) {
        // Only direct children are searched, and the first match wins.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals(name)) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        // A missing element reads as the empty string, and found text is trimmed.
        return element == null ? "" : element.getTextContent().trim();
    }
}
