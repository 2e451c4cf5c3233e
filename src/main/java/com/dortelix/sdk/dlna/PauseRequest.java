/*
 * Prepares a Pause action, with no arguments, for the given service.
 */
package com.dortelix.sdk.dlna;

/** AVTransport Pause. */
public abstract class PauseRequest extends ExecutionTask {
    public PauseRequest(ServiceRef service) {
        super(service, "Pause");
    }
}
