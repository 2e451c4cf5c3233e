/*
 * Sends the action named "Stop" to the given service, with no arguments added here.
 */
package com.dortelix.sdk.dlna;

/** AVTransport Stop. */
public abstract class StopRequest extends ExecutionTask {
    public StopRequest(ServiceRef service) {
        super(service, "Stop");
    }
}
