/*
 * Holds the four GetPositionInfo fields as raw strings and converts the duration and elapsed time
 * to seconds with MediaUtils.parseTime.
 */
package com.dortelix.sdk.dlna;

/** GetPositionInfo's answer: track URI, metadata, duration and elapsed time ("H:MM:SS"). */
public class PositionResult {
    public final String uri;
    public final String metadata;
    public final String duration;
    public final String currentTime;

    public PositionResult(Response response) {
        this.uri = response.get("TrackURI");
        this.metadata = response.get("TrackMetaData");
        this.duration = response.get("TrackDuration");
        this.currentTime = response.get("RelTime");
    }

    /**
     * A missing TrackDuration gives 0 instead of being passed to parseTime.
     */
    public long getTotalSeconds() {
        return duration == null ? 0 : MediaUtils.parseTime(duration);
    }

    /**
     * A missing RelTime likewise gives 0.
     */
    public long getElapsedSeconds() {
        return currentTime == null ? 0 : MediaUtils.parseTime(currentTime);
    }
}
