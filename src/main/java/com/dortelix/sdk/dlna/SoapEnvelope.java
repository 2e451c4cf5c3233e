package com.dortelix.sdk.dlna;

/** One SOAP call's bodies: the request sent and the response read back (PropertyBag objects). */
public class SoapEnvelope {
    public Object request = null;
    public Object response = null;
}
