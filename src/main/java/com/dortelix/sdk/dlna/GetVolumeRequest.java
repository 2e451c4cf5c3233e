/*
 * Reads the Master channel volume and passes it to onVolume as an int.
 */
package com.dortelix.sdk.dlna;

/** RenderingControl GetVolume; the answer goes to onVolume. */
public abstract class GetVolumeRequest extends ExecutionTask {
    public GetVolumeRequest(ServiceRef service) {
        super(service, "GetVolume");
        arguments.put("Channel", "Master");
    }

    @Override
    public void onSuccess(Response response) {
        // Whitespace around the value is trimmed, so " 25 " gives 25.
        onVolume(Integer.parseInt(response.get("CurrentVolume").trim()));
    }

    public abstract void onVolume(int value);
}
