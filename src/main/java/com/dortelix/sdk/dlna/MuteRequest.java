/*
 * Prepares a SetMute action, encoding the boolean as the string "1" to mute and "0" to unmute.
 */
package com.dortelix.sdk.dlna;

/** RenderingControl SetMute on the Master channel. */
public abstract class MuteRequest extends ExecutionTask {
    public MuteRequest(ServiceRef service, boolean mute) {
        super(service, "SetMute");
        arguments.put("Channel", "Master");
        arguments.put("DesiredMute", mute ? "1" : "0");
    }
}
