package com.dortelix.sdk.dlna;

/** AVTransport SetAVTransportURI: the media URI and its DIDL-Lite metadata. */
public abstract class AvTransportRequest extends ExecutionTask {
    public AvTransportRequest(ServiceRef service, String uri, String metadata) {
        super(service, "SetAVTransportURI");
        arguments.put("CurrentURI", uri);
        arguments.put("CurrentURIMetaData", metadata);
    }
}
