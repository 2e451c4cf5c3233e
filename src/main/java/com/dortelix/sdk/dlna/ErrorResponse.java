package com.dortelix.sdk.dlna;

/** A SOAP fault or HTTP error from a renderer. */
public class ErrorResponse {
    public final int code;
    public final String description;

    public ErrorResponse(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String describe() {
        return code + " " + description;
    }
}
