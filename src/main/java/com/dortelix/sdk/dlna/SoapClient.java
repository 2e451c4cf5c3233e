package com.dortelix.sdk.dlna;

import java.io.IOException;

/** SOAP over HTTP to one directory service URL. */
public class SoapClient {
    private final String url;

    public SoapClient(String url) {
        this.url = url;
    }

    /**
     * Posts envelope.request (a PropertyBag: namespace, method, properties) and puts the reply's
     * return values, as a PropertyBag, in envelope.response.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        // PHASE2: write the SOAP 1.1 envelope for the PropertyBag (method element in its
        // namespace, one child per Property2), POST it to url with SOAPAction soapAction
        // (connect and read timeouts, SocketTimeoutException passes through), and parse the
        // response's return elements into a PropertyBag.
        throw new IOException("SOAP not sent to " + url);
    }
}
