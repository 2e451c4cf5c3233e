/*
 * Asks a renderer service for GetMediaInfo and hands the success response, wrapped as a
 * MediaInfoResult, to the subclass's onMediaInfo.
 */
package com.dortelix.sdk.dlna;

/** AVTransport GetMediaInfo; the answer goes to onMediaInfo. */
public abstract class MediaInfoRequest extends ExecutionTask {
    public MediaInfoRequest(ServiceRef service) {
        super(service, "GetMediaInfo");
    }

    @Override
    public void onSuccess(Response response) {
        onMediaInfo(new MediaInfoResult(response));
    }

    public abstract void onMediaInfo(MediaInfoResult result);
}
