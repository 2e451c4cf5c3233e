/*
 * Asks RenderingControl whether the Master channel is muted, and reports the answer as a boolean.
 */
package com.dortelix.sdk.dlna;

/** RenderingControl GetMute; the answer goes to onMuteState. */
public abstract class GetMuteRequest extends ExecutionTask {
    public GetMuteRequest(ServiceRef service) {
        super(service, "GetMute");
        arguments.put("Channel", "Master");
    }

    @Override
    public void onSuccess(Response response) {
        String muted = response.get("CurrentMute");
        // Accepts "1" or "true" in any letter case. Anything else, including a missing value,
        // counts as unmuted.
        onMuteState("1".equals(muted) || "true".equalsIgnoreCase(muted));
    }

    public abstract void onMuteState(boolean muted);
}
