/*
 * Builds a SOAP 1.1 envelope from a PropertyBag and posts it with HttpURLConnection to the URL
 * given at construction. It parses the reply with XmlUtils into another PropertyBag. children and
 * localName match elements by local name, so any namespace prefix in the reply works. read
 * collects the body as UTF-8 text.
 */
package com.dortelix.sdk.dlna;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/** SOAP over HTTP to one directory service URL. */
public class SoapClient {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 20000;
    private final String url;

    public SoapClient(String url) {
        this.url = url;
    }

    /**
     * Posts envelope.request (a PropertyBag: namespace, method, properties) and puts the reply's
     * return values, as a PropertyBag, in envelope.response: a plain value as its text, a value
     * with child elements as a PropertyBag of their texts. A timeout passes through as
     * SocketTimeoutException; a fault or another HTTP status is an IOException.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        PropertyBag request = (PropertyBag) envelope.request;
        // For a bag of type Echo and name urn:x, the body opens as <n0:Echo xmlns:n0="urn:x">,
        // followed by one child element per property.
        StringBuilder xml = new StringBuilder("<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Body><n0:")
                .append(request.getType()).append(" xmlns:n0=\"").append(request.getName()).append("\">");
        for (int i = 0; i < request.size(); i++) {
            Property property = new Property();
            // Each argument's element name comes from the Property that request.set(i, …)
            // receives; its text is request.get(i), escaped.
            request.set(i, property);
            xml.append('<').append(property.getName()).append('>').append(escape(String.valueOf(request.get(i))))
                    .append("</").append(property.getName()).append('>');
        }
        xml.append("</n0:").append(request.getType()).append("></v:Body></v:Envelope>");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        OutputStream out = connection.getOutputStream();
        out.write(xml.toString().getBytes(UTF8));
        out.close();
        // Any status other than 200 fails, SOAP faults included, before the body is read.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("SOAP call to " + url + " answered HTTP " + connection.getResponseCode());
        }
        Element reply;
        try {
            // Body is found by local name under the root, and the reply is its first element
            // child. A missing or empty Body throws IndexOutOfBoundsException, which passes
            // through uncaught.
            Element body = children(XmlUtils.parseXml(read(connection.getInputStream())).getDocumentElement(), "Body").get(0);
            reply = children(body, null).get(0);
        } catch (XmlParseException e) {
            throw new IOException(e);
        }
        // The response bag keeps the request's namespace name and takes the reply element's local
        // name, for example EchoResponse.
        PropertyBag response = new PropertyBag(request.getName(), localName(reply));
        for (Element value : children(reply, null)) {
            List<Element> parts = children(value, null);
            // Only one level is unpacked: a value's grandchildren reach the pair only as
            // concatenated text through getTextContent.
            if (parts.isEmpty()) {
                response.addProperty(localName(value), value.getTextContent());
            } else {
                PropertyBag pair = new PropertyBag(request.getName(), localName(value));
                for (Element part : parts) {
                    pair.addProperty(localName(part), part.getTextContent());
                }
                response.addProperty(localName(value), pair);
            }
        }
        envelope.response = response;
    }

    /** The child elements, or those with that local name. */
    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // A null name matches every element child; text, comment and other non-element nodes
            // are skipped.
            if (node instanceof Element && (name == null || name.equals(localName((Element) node)))) {
                list.add((Element) node);
            }
        }
        return list;
    }

    private static String localName(Element element) {
        // indexOf gives -1 when there is no prefix, so substring(0) keeps the whole name; "s:Body"
        // gives "Body".
        return element.getTagName().substring(element.getTagName().indexOf(':') + 1);
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads to the end of the stream and then closes it. The bytes are decoded as UTF-8
        // whatever charset the reply declares.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), UTF8);
    }

    private static String escape(String text) {
        // & is replaced first so that the & of the entities added afterwards is not escaped again.
        // Quotes are left as they are, which element text allows.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
