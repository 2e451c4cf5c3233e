/*
 * Stand-in for the casting SDK's directory server (webservices.example:8042): SOAP 1.1 under
 * /axis2/services/DeveloperDirectory/, DeviceDirectory/ and UserDirectory/, answering the calls of
 * com.dortelix.sdk.dlna.DirectoryClient. Key checks and registrations are always refused. The
 * renderer profiles come from stubs/directory/profiles.plist (sent base64-encoded, as
 * RendererProfiles.loadCapabilities decodes them), each renderer's settings from
 * stubs/directory/renderers.txt.
 */
package directory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DirectoryServer implements HttpHandler {

    public static final String TEST_URL = "http://p4.videoportal.example/media/test.mp4";
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final List<String> DEVELOPER = Arrays.asList("isKeyValid", "getTestUrl", "openRegistration2",
            "updateRegistration", "cancelRegistration", "registerDeviceAndroid");

    /** Every call received, as "Service/method", in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** The parameters of each method's last call (a repeated name's values joined by commas). */
    public final Map<String, Map<String, String>> params = new ConcurrentHashMap<>();

    private final String plist;
    private final Map<String, List<String[]>> renderers = new HashMap<>();
    private HttpServer server;

    public DirectoryServer() throws IOException {
        plist = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("stubs/directory/profiles.plist")));
        List<String[]> section = null;
        for (String line : Files.readAllLines(Paths.get("stubs/directory/renderers.txt"), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.startsWith("[")) {
                renderers.put(line.substring(1, line.length() - 1), section = new ArrayList<>());
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                section.add(line.split("=", 2));
            }
        }
    }

    /** Listens on 127.0.0.1:port (the SDK calls 8042). */
    public DirectoryServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/axis2/services/", this);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new DirectoryServer().start(8042);
        System.out.println("directory stand-in on 127.0.0.1:8042");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String service = exchange.getRequestURI().getPath().substring("/axis2/services/".length()).replace("/", "");
        String method;
        Map<String, String> in = new LinkedHashMap<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node body = factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS(SOAP, "Body").item(0);
            Node call = body.getFirstChild();
            while (!(call instanceof Element)) call = call.getNextSibling();
            method = call.getLocalName();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) in.merge(n.getLocalName(), n.getTextContent(), (a, b) -> a + "," + b);
            }
        } catch (Exception e) {
            fault(exchange, "Bad SOAP request: " + e);
            return;
        }
        String expected = DEVELOPER.contains(method) ? "DeveloperDirectory"
                : method.endsWith("DeviceSDK") ? "DeviceDirectory" : "getPlistByVersion".equals(method) ? "UserDirectory" : null;
        if (!service.equals(expected)) {
            fault(exchange, "No operation " + method + " in " + service);
            return;
        }
        calls.add(service + "/" + method);
        params.put(method, in);
        StringBuilder out = new StringBuilder();
        if (method.equals("getTestUrl")) {
            out.append(value(TEST_URL));
        } else if (method.equals("getPlistByVersion")) {
            out.append(value(plist));
        } else if (method.equals("cancelRegistration")) {
            out.append(value("1"));
        } else if (method.endsWith("DeviceSDK")) {
            List<String[]> pairs = renderers.containsKey(in.get("name")) ? renderers.get(in.get("name")) : renderers.get("*");
            for (String[] pair : pairs) {
                out.append("<ns:return><one>").append(escape(pair[0])).append("</one><two>").append(escape(pair[1]))
                        .append("</two></ns:return>");
            }
        } else {
            out.append(value("0")); // the key check and every registration step: refused
        }
        send(exchange, 200, "<ns:" + method + "Response xmlns:ns=\"http://services.example\">" + out + "</ns:" + method + "Response>");
    }

    private static String value(String text) {
        return "<ns:return>" + escape(text) + "</ns:return>";
    }

    private static void fault(HttpExchange exchange, String message) throws IOException {
        send(exchange, 500, "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + escape(message)
                + "</faultstring></soapenv:Fault>");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = ("<?xml version='1.0' encoding='utf-8'?><soapenv:Envelope xmlns:soapenv=\"" + SOAP + "\"><soapenv:Body>"
                + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
