package com.dortelix.sdk.dlna;

/** AVTransport Seek to a target in the given unit. */
public abstract class SeekRequest extends ExecutionTask {
    public SeekRequest(ServiceRef service, SeekMode mode, String target) {
        super(service, "Seek");
        arguments.put("Unit", mode.name());
        arguments.put("Target", target);
    }
}
