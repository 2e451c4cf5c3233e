/*
 * Builds a SOAP envelope from the action name and the ordered arguments, POSTs it synchronously on
 * the calling thread, and reads the first element of the answer's Body. That element goes either
 * to onSuccess, as out arguments, or to onError, as an ErrorResponse. Subclasses add their
 * arguments in their constructor after super(), and override onSuccess to read the answer.
 */
package com.dortelix.sdk.dlna;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A SOAP action sent to one service of a renderer (InstanceID 0 and the given in arguments, in
 * order); the control point runs it and it answers onSuccess or onError.
 */
public abstract class ExecutionTask implements Runnable {
    /**
     * Used both to write the envelope and to find its Body in the answer with a namespace-aware
     * lookup.
     */
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    protected final ServiceRef service;
    protected final String actionName;
    /**
     * LinkedHashMap keeps insertion order, so InstanceID, put in the constructor, is always the
     * first argument element.
     */
    protected final Map<String, String> arguments = new LinkedHashMap<String, String>();

    protected ExecutionTask(ServiceRef service, String action) {
        this.service = service;
        this.actionName = action;
        // A subclass that puts InstanceID again changes its value, but the key keeps its first
        // position.
        arguments.put("InstanceID", "0");
    }

    /**
     * POSTs the envelope to the service's control URL. HTTP 200 gives the answer's out arguments
     * to onSuccess; a SOAP fault gives its UPnP errorCode and errorDescription to onError; no
     * answer at all gives onError with a null error.
     */
    @Override
    public void run() {
        // The service type URN serves both as the u: namespace and in the SOAPACTION header.
        String urn = service.identity.toString();
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"")
                .append(SOAP_NS).append("\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:")
                .append(actionName).append(" xmlns:u=\"").append(urn).append("\">");
        for (Map.Entry<String, String> argument : arguments.entrySet()) {
            // Values are escaped but keys are written raw, so each argument name must be a valid
            // XML element name.
            body.append('<').append(argument.getKey()).append('>').append(escape(argument.getValue()))
                    .append("</").append(argument.getKey()).append('>');
        }
        body.append("</u:").append(actionName).append("></s:Body></s:Envelope>");
        int status;
        Element answer;
        try {
            HttpURLConnection connection = (HttpURLConnection) service.controlUrl.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            // With URN U and action GetMute, the header value is "U#GetMute", including the
            // quotes.
            connection.setRequestProperty("SOAPACTION", "\"" + urn + "#" + actionName + "\"");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            status = connection.getResponseCode();
            // Statuses of 400 and above read the error stream, which is where a SOAP fault body
            // arrives. A null error stream gives a null answer.
            InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            answer = bodyElement(in);
        } catch (Exception e) {
            // Connection and I/O failures end here with a null error. An unparseable body does
            // not, because bodyElement returns null instead.
            onError(null, actionName + ": " + e);
            return;
        }
        // A 200 whose Body holds a Fault element still takes the error branch.
        if (status == HttpURLConnection.HTTP_OK && answer != null && !"Fault".equals(answer.getLocalName())) {
            Response response = new Response();
            // Each child element maps its local name to its text, so
            // <CurrentVolume>25</CurrentVolume> gives CurrentVolume mapped to "25".
            for (Node n = answer.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    response.values.put(n.getLocalName(), n.getTextContent());
                }
            }
            onSuccess(response);
        } else {
            String code = answer == null ? null : text(answer, "errorCode");
            String description = answer == null ? null : text(answer, "errorDescription");
            // Without an errorCode the HTTP status is used: a 500 with no fault body gives code
            // 500 and "HTTP 500", and a 200 with no Body element gives code 200 and "HTTP 200".
            ErrorResponse error = new ErrorResponse(code == null ? status : Integer.parseInt(code.trim()),
                    description == null ? "HTTP " + status : description);
            onError(error, actionName + " failed: " + error.describe());
        }
    }

    /**
     * By default a successful answer is ignored.
     */
    public void onSuccess(Response response) {
    }

    public abstract void onError(ErrorResponse error, String reason);

    /** The first element inside the envelope's Body, or null when the answer has none. */
    private static Element bodyElement(InputStream in) throws Exception {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        in.close();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS and getLocalName to find
        // elements by namespace and local name.
        factory.setNamespaceAware(true);
        Node body;
        try {
            body = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes.toByteArray()))
                    .getElementsByTagNameNS(SOAP_NS, "Body").item(0);
        } catch (Exception e) {
            // A body that fails to parse is treated like an empty answer and reported through the
            // HTTP status.
            return null;
        }
        for (Node n = body == null ? null : body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        // The "*" wildcard finds errorCode in any namespace, however deep it sits in the fault
        // detail, and the first one in document order wins.
        Node node = parent.getElementsByTagNameNS("*", name).item(0);
        return node == null ? null : node.getTextContent();
    }

    private static String escape(String value) {
        // A null value becomes an empty element, and "a<b" is written as "a&lt;b".
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
