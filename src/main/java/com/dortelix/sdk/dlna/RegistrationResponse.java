package com.dortelix.sdk.dlna;

/** A reply: its data (what came back) and its status (a DirectoryClient.Status or a length). */
public class RegistrationResponse<A, B> {
    public A data = null;
    public B status;

    public RegistrationResponse(B status) {
        this.status = status;
    }
}
