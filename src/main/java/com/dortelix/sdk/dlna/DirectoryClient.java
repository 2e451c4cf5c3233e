/*
 * Static wrappers around a SOAP directory service: each public method packs its arguments into a
 * PropertyBag named after a remote operation and hands it to sendRequest with a service path. It
 * then turns the raw reply into a typed RegistrationResponse. A reply with status RECEIVED is
 * parsed, giving OK on success or BAD_RESPONSE if parsing throws. Any other status passes through
 * unchanged. callService does the transport, posting the bag in a SoapEnvelope to a URL built from
 * a fixed base plus the service path, and maps network outcomes to Status values.
 */
package com.dortelix.sdk.dlna;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DirectoryClient {

    static {
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    /**
     * Sends appKey, udn, model name and a fixed "android" os to DeveloperDirectory and reads the
     * first reply element as an integer. For example, a reply element "42" yields data 42 with
     * status OK.
     */
    public static RegistrationResponse<Integer, Status> openRegistration(String appKey, String udn,
            String deviceModelName) {
        PropertyBag reg = new PropertyBag("http://services.example", "openRegistration2");
        reg.addProperty("appKey", appKey);
        reg.addProperty("udn", udn);
        reg.addProperty("modelName", deviceModelName);
        reg.addProperty("os", "android");
        // Non-RECEIVED statuses such as TIMEOUT or OTHER are copied into result by the constructor
        // below and returned as-is, with data left unset.
        RegistrationResponse<PropertyBag, Status> rez = sendRequest(reg, "DeveloperDirectory/");
        RegistrationResponse<Integer, Status> result = new RegistrationResponse<Integer, Status>(rez.status);
        if (rez.status == Status.RECEIVED) {
            try {
                // Any exception here, such as a NumberFormatException for "abc" or a failure
                // reading element 0 of the reply, is caught below and reported as BAD_RESPONSE
                // rather than thrown to the caller.
                result.data = Integer.parseInt(rez.data.get(0).toString());
                result.status = Status.OK;
            } catch (Exception e) {
                result.status = Status.BAD_RESPONSE;
            }
        }
        return result;
    }

    /**
     * Same request and parse pattern as openRegistration, but keyed only by the session id; the
     * first reply element is parsed as an integer.
     */
    public static RegistrationResponse<Integer, Status> updateRegistration(int sessionId) {
        PropertyBag reg = new PropertyBag("http://services.example", "updateRegistration");
        reg.addProperty("sessionID", sessionId);
        RegistrationResponse<PropertyBag, Status> rez = sendRequest(reg, "DeveloperDirectory/");
        RegistrationResponse<Integer, Status> result = new RegistrationResponse<Integer, Status>(rez.status);
        if (rez.status == Status.RECEIVED) {
            try {
                result.data = Integer.parseInt(rez.data.get(0).toString());
                result.status = Status.OK;
            } catch (Exception e) {
                result.status = Status.BAD_RESPONSE;
            }
        }
        return result;
    }

    /**
     * Mirrors updateRegistration under the cancelRegistration operation; the integer parsed from
     * the reply becomes data.
     */
    public static RegistrationResponse<Integer, Status> cancelRegistration(int sessionId) {
        PropertyBag reg = new PropertyBag("http://services.example", "cancelRegistration");
        reg.addProperty("sessionID", sessionId);
        RegistrationResponse<PropertyBag, Status> rez = sendRequest(reg, "DeveloperDirectory/");
        RegistrationResponse<Integer, Status> result = new RegistrationResponse<Integer, Status>(rez.status);
        if (rez.status == Status.RECEIVED) {
            try {
                result.data = Integer.parseInt(rez.data.get(0).toString());
                result.status = Status.OK;
            } catch (Exception e) {
                result.status = Status.BAD_RESPONSE;
            }
        }
        return result;
    }

    /**
     * Returns the first reply element as a string without further parsing, so only a failure to
     * read or stringify it yields BAD_RESPONSE.
     */
    public static RegistrationResponse<String, Status> getTestUrl(String appKey) {
        PropertyBag reg = new PropertyBag("http://services.example", "getTestUrl");
        reg.addProperty("appKey", appKey);
        RegistrationResponse<PropertyBag, Status> rez = sendRequest(reg, "DeveloperDirectory/");
        RegistrationResponse<String, Status> result = new RegistrationResponse<String, Status>(rez.status);
        if (rez.status == Status.RECEIVED) {
            try {
                result.data = rez.data.get(0).toString();
                result.status = Status.OK;
            } catch (Exception e) {
                result.status = Status.BAD_RESPONSE;
            }
        }
        return result;
    }

    /**
     * Sends the session id together with the key, signature and signed data strings; the reply's
     * first element is parsed as an integer like the other registration calls.
     */
    public static RegistrationResponse<Integer, Status> registerDeviceAndroid(int sessionId, String publicKey,
            String signature, String signedData) {
        PropertyBag reg = new PropertyBag("http://services.example", "registerDeviceAndroid");
        reg.addProperty("sessionID", sessionId);
        reg.addProperty("publicKey", publicKey);
        reg.addProperty("signature", signature);
        reg.addProperty("signedData", signedData);
        RegistrationResponse<PropertyBag, Status> rez = sendRequest(reg, "DeveloperDirectory/");
        RegistrationResponse<Integer, Status> result = new RegistrationResponse<Integer, Status>(rez.status);
        if (rez.status == Status.RECEIVED) {
            try {
                result.data = Integer.parseInt(rez.data.get(0).toString());
                result.status = Status.OK;
            } catch (Exception e) {
                result.status = Status.BAD_RESPONSE;
            }
        }
        return result;
    }

    /**
     * The app key travels under the property name "key" and rezKey under "appID", plus a fixed
     * "android" version; the first reply element comes back as a string.
     */
    public static RegistrationResponse<String, Status> isKeyValid(String appKey, String rezKey) {
        PropertyBag reg = new PropertyBag("http://services.example", "isKeyValid");
        reg.addProperty("key", appKey);
        reg.addProperty("appID", rezKey);
        reg.addProperty("version", "android");
        RegistrationResponse<PropertyBag, Status> rez = sendRequest(reg, "DeveloperDirectory/");
        RegistrationResponse<String, Status> result = new RegistrationResponse<String, Status>(rez.status);
        if (rez.status == Status.RECEIVED) {
            try {
                result.data = rez.data.get(0).toString();
                result.status = Status.OK;
            } catch (Exception e) {
                result.status = Status.BAD_RESPONSE;
            }
        }
        return result;
    }

    /**
     * Sends device metadata to DeviceDirectory and builds a MediaSession named deviceName from the
     * reply's list of name/value entries.
     */
    public static RegistrationResponse<MediaSession, Status> addDeviceSDK(String deviceName, String deviceVersion,
            String deviceModelName, String modelManufactury, String modelUrl, String description, String[] services,
            String udn, String userKey, String deviceProxy) {
        PropertyBag reg = new PropertyBag("http://services.example", "addDeviceSDK");
        reg.addProperty("name", deviceName);
        reg.addProperty("version", deviceVersion);
        reg.addProperty("type", deviceModelName);
        reg.addProperty("mfc", modelManufactury);
        reg.addProperty("url", modelUrl);
        reg.addProperty("desc", description);
        // Runs before the try block, so a null services array throws out of this method instead of
        // becoming BAD_RESPONSE; each entry adds one "srvcs" property in array order, and an empty
        // array adds none.
        for (String serv : services) {
            reg.addProperty("srvcs", serv);
        }
        // Properties go out exactly as written here: udn under "caps" and deviceProxy under "udn".
        reg.addProperty("caps", udn);
        reg.addProperty("appKey", userKey);
        reg.addProperty("udn", deviceProxy);
        RegistrationResponse<PropertyBag, Status> rez = sendRequest(reg, "DeviceDirectory/");
        RegistrationResponse<MediaSession, Status> result = new RegistrationResponse<MediaSession, Status>(rez.status);
        if (rez.status == Status.RECEIVED) {
            try {
                // Each reply element must itself be a PropertyBag whose "one" entry is the name
                // and "two" entry the value; a failed cast or a null name or value is caught and
                // gives BAD_RESPONSE.
                int nparams = rez.data.size();
                MediaSession sess = new MediaSession(deviceName);
                for (int it = 0; it < nparams; it++) {
                    PropertyBag param = (PropertyBag) rez.data.get(it);
                    Object name = param.indexOfName("one");
                    Object value = param.indexOfName("two");
                    // The checks are independent ifs, so one entry can trigger several. For
                    // example, name "containers" with value "codec" both adds a tag and records
                    // "containers" in history. For repeated "proxy" or "registered" names the last
                    // entry wins.
                    if (name.toString().equals("proxy")) {
                        // Only the exact lowercase string "true" sets the flag; "TRUE" or "1"
                        // gives false.
                        sess.setSticky(value.toString().equals("true"));
                    }
                    if (name.toString().equals("useRenderingControl")) {
                        value.toString().equals("true");
                        MediaSession.noOp();
                    }
                    if (name.toString().equals("registered")) {
                        sess.setLocked(value.toString().equals("true"));
                    }
                    // This test is on the value, not the name: any entry whose value is "codec"
                    // has its name appended to the session history.
                    if (value.toString().equals("codec")) {
                        sess.addHistory(name.toString());
                    }
                    if (name.toString().equals("containers")) {
                        sess.addTags(value.toString());
                    }
                }
                result.data = sess;
                result.status = Status.OK;
            } catch (Exception e) {
                result.status = Status.BAD_RESPONSE;
            }
        }
        return result;
    }

    /**
     * Fetches an existing device from DeviceDirectory by name, version, key and udn, and decodes
     * the reply with the same per-entry rules as addDeviceSDK.
     */
    public static RegistrationResponse<MediaSession, Status> getDeviceSDK(String deviceName, String deviceVersion,
            String userKey, String deviceProxy) {
        PropertyBag reg = new PropertyBag("http://services.example", "getDeviceSDK");
        reg.addProperty("name", deviceName);
        reg.addProperty("version", deviceVersion);
        reg.addProperty("appKey", userKey);
        reg.addProperty("udn", deviceProxy);
        RegistrationResponse<PropertyBag, Status> rez = sendRequest(reg, "DeviceDirectory/");
        RegistrationResponse<MediaSession, Status> result = new RegistrationResponse<MediaSession, Status>(rez.status);
        if (rez.status == Status.RECEIVED) {
            try {
                int nparams = rez.data.size();
                MediaSession sess = new MediaSession(deviceName);
                for (int it = 0; it < nparams; it++) {
                    PropertyBag param = (PropertyBag) rez.data.get(it);
                    Object name = param.indexOfName("one");
                    Object value = param.indexOfName("two");
                    if (name.toString().equals("proxy")) {
                        sess.setSticky(value.toString().equals("true"));
                    }
                    if (name.toString().equals("useRenderingControl")) {
                        value.toString().equals("true");
                        MediaSession.noOp();
                    }
                    if (name.toString().equals("registered")) {
                        sess.setLocked(value.toString().equals("true"));
                    }
                    if (value.toString().equals("codec")) {
                        sess.addHistory(name.toString());
                    }
                    if (name.toString().equals("containers")) {
                        sess.addTags(value.toString());
                    }
                }
                result.data = sess;
                result.status = Status.OK;
            } catch (Exception e) {
                result.status = Status.BAD_RESPONSE;
            }
        }
        return result;
    }

    /**
     * Queries UserDirectory and passes the first reply element to
     * RendererProfiles.loadCapabilities; on success the status becomes OK but data is not assigned
     * here.
     */
    public static RegistrationResponse<String, Status> getPlistByVersion(String version) {
        PropertyBag reg = new PropertyBag("http://services.example", "getPlistByVersion");
        reg.addProperty("version", version);
        RegistrationResponse<PropertyBag, Status> rez = sendRequest(reg, "UserDirectory/");
        RegistrationResponse<String, Status> result = new RegistrationResponse<String, Status>(rez.status);
        if (rez.status == Status.RECEIVED) {
            try {
                // An exception thrown while loading the capabilities is caught below and reported
                // as BAD_RESPONSE.
                RendererProfiles.loadCapabilities(rez.data.get(0).toString());
                result.status = Status.OK;
            } catch (Exception e) {
                result.status = Status.BAD_RESPONSE;
            }
        }
        return result;
    }

    /**
     * Every public call goes through here, so the service path argument alone selects the
     * endpoint.
     */
    private static RegistrationResponse<PropertyBag, Status> sendRequest(final PropertyBag request,
            final String serviceName) {
        // A fresh flag and sender are built per call, so concurrent requests share no state in
        // this method.
        AtomicBoolean cancel = new AtomicBoolean(true);
        RequestSender sender = new RequestSender();
        return sender.send(request, serviceName, cancel);
    }

    /**
     * Performs one blocking SOAP call and never throws: each outcome is folded into the returned
     * status.
     */
    static RegistrationResponse<PropertyBag, Status> callService(PropertyBag body, String serviceName) {
        // Starts as OTHER so any path that leaves before the call completes still reports a
        // failure status.
        RegistrationResponse<PropertyBag, Status> result = new RegistrationResponse<PropertyBag, Status>(Status.OTHER);
        try {
            SoapEnvelope envelope = new SoapEnvelope();
            envelope.request = body;
            // The endpoint is the fixed base plus serviceName, e.g. "DeviceDirectory/" is appended
            // directly after "services/".
            SoapClient ws = new SoapClient("http://webservices.example:8042/axis2/services/" + serviceName);
            ws.call("", envelope);
            result.data = (PropertyBag) envelope.response;
            result.status = Status.RECEIVED;
        } catch (SocketTimeoutException e) {
            result.status = Status.TIMEOUT;
        } catch (Exception e) {
            result.status = Status.OTHER;
        }
        return result;
    }

    /**
     * RECEIVED marks a completed transport call whose reply has not yet been parsed. Every shown
     * public method replaces it with OK or BAD_RESPONSE, so callers of those methods see only the
     * other four values.
     */
    public static enum Status {
        OK, RECEIVED, TIMEOUT, BAD_RESPONSE, OTHER;
    }
}
