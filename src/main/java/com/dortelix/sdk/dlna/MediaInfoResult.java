package com.dortelix.sdk.dlna;

/** GetMediaInfo's answer: the current URI and its metadata. */
public class MediaInfoResult {
    public final String uri;
    public final String metadata;

    public MediaInfoResult(Response response) {
        this.uri = response.get("CurrentURI");
        this.metadata = response.get("CurrentURIMetaData");
    }
}
