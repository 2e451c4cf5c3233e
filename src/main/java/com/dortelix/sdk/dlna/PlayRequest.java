package com.dortelix.sdk.dlna;

/** AVTransport Play at the given speed. */
public abstract class PlayRequest extends ExecutionTask {
    public PlayRequest(ServiceRef service, String speed) {
        super(service, "Play");
        arguments.put("Speed", speed);
    }
}
