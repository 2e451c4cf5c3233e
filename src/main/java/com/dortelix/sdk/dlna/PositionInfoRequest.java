/*
 * Sends GetPositionInfo to a renderer service and, on success, turns the response into a
 * PositionResult passed to the subclass's onPositionInfo.
 */
package com.dortelix.sdk.dlna;

/** AVTransport GetPositionInfo; the answer goes to onPositionInfo. */
public abstract class PositionInfoRequest extends ExecutionTask {
    public PositionInfoRequest(ServiceRef service) {
        super(service, "GetPositionInfo");
    }

    @Override
    public void onSuccess(Response response) {
        onPositionInfo(new PositionResult(response));
    }

    public abstract void onPositionInfo(PositionResult result);
}
