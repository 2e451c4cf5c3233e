package com.dortelix.sdk.dlna;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/** An SSDP message to send: operation, headers, destination and the local address to send from. */
public class OutgoingDatagram<T extends UpnpOperation> {
    public final T operation;
    public final InetAddress destination;
    public final int port;
    public final InetAddress source;
    public UpnpHeaders headers = new UpnpHeaders();

    public OutgoingDatagram(T operation, InetAddress destination, int port, InetAddress source) {
        this.operation = operation;
        this.destination = destination;
        this.port = port;
        this.source = source;
    }

    /** Start line, one "NAME: value" line per value (a null value gives "NAME:"), blank line. */
    public byte[] toBytes() {
        StringBuilder text = new StringBuilder(operation.getStartLine()).append("\r\n");
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            for (String value : header.getValue()) {
                text.append(header.getKey()).append(':').append(value == null ? "" : " " + value).append("\r\n");
            }
        }
        return text.append("\r\n").toString().getBytes(Charset.forName("UTF-8"));
    }
}
