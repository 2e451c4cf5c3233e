/*
 * Asks the service for GetTransportInfo and wraps a successful response in a TransportInfoResult,
 * which goes to the subclass's onTransportInfo.
 */
package com.dortelix.sdk.dlna;

/** AVTransport GetTransportInfo; the answer goes to onTransportInfo. */
public abstract class TransportInfoRequest extends ExecutionTask {
    public TransportInfoRequest(ServiceRef service) {
        super(service, "GetTransportInfo");
    }

    @Override
    public void onSuccess(Response response) {
        onTransportInfo(new TransportInfoResult(response));
    }

    public abstract void onTransportInfo(TransportInfoResult result);
}
