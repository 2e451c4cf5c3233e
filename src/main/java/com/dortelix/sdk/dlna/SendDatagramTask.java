/*
 * A Runnable that sends one outgoing SSDP datagram through the control point's transport. A
 * missing control point or a failed send becomes a logged warning instead of an exception escaping
 * run().
 */
package com.dortelix.sdk.dlna;

import java.io.IOException;

/** Sends one SSDP datagram through the control point's transport (from its socket on the Wi-Fi address). */
public class SendDatagramTask implements Runnable {
    private final ControlPoint controlPoint;
    private final OutgoingDatagram<?> datagram;

    public SendDatagramTask(ControlPoint controlPoint, OutgoingDatagram<?> datagram) {
        this.controlPoint = controlPoint;
        this.datagram = datagram;
    }

    @Override
    public void run() {
        try {
            // A null control point goes down the same IOException path, so it is logged like a
            // failed send.
            if (controlPoint == null) {
                throw new IOException("no control point");
            }
            ((ControlPointBase) controlPoint).transport.send(datagram.toBytes(), datagram.destination, datagram.port);
        } catch (IOException e) {
            XmlUtils.getLogger(SendDatagramTask.class).warn("datagram to " + datagram.destination + ":" + datagram.port
                    + " not sent", e);
        }
    }
}
