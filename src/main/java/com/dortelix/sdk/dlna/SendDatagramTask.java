package com.dortelix.sdk.dlna;

/** Sends one SSDP datagram through the control point's transport. */
public class SendDatagramTask implements Runnable {
    private final ControlPoint controlPoint;
    private final OutgoingDatagram<?> datagram;

    public SendDatagramTask(ControlPoint controlPoint, OutgoingDatagram<?> datagram) {
        this.controlPoint = controlPoint;
        this.datagram = datagram;
    }

    @Override
    public void run() {
        // PHASE2: send datagram.toBytes() to datagram.destination:port from datagram.source through
        // ((ControlPointBase) controlPoint).transport, so a known renderer is found again.
        XmlUtils.getLogger(SendDatagramTask.class).debug("datagram to " + datagram.destination + ":" + datagram.port
                + (controlPoint == null ? " (no control point)" : ""));
    }
}
