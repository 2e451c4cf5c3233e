package com.dortelix.sdk.dlna;

/** AVTransport DlnaController. */
public abstract class PauseRequest extends ExecutionTask {
    public PauseRequest(ServiceRef service) {
        super(service, "Pause");
    }
}
