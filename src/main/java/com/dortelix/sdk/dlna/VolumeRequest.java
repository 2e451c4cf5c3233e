/*
 * Builds a SetVolume action for the Master channel, sending the volume as its decimal text.
 */
package com.dortelix.sdk.dlna;

/** RenderingControl SetVolume on the Master channel. */
public abstract class VolumeRequest extends ExecutionTask {
    public VolumeRequest(ServiceRef service, long volume) {
        super(service, "SetVolume");
        arguments.put("Channel", "Master");
        arguments.put("DesiredVolume", String.valueOf(volume));
    }
}
