/*
 * Stand-in for a DLNA TV (a UPnP 1.0 MediaRenderer): answers SSDP searches on 239.255.255.250:1900
 * joined on the loopback interface only, announces itself (ssdp:alive on start, ssdp:byebye on
 * stop), serves its device description and keeps AVTransport / RenderingControl state for the SOAP
 * actions. When it starts playing it reads the media from the URI as a TV does (and the first
 * entries of an HLS playlist), recording each read.
 */
package tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DlnaTv implements HttpHandler {

    private static final String DEVICE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String[] SERVICES = {"AVTransport", "RenderingControl", "ConnectionManager"};
    private static final List<List<String>> ACTIONS = Arrays.asList(
            Arrays.asList("SetAVTransportURI", "Play", "Pause", "Stop", "Seek", "Next", "Previous", "GetPositionInfo",
                    "GetTransportInfo", "GetMediaInfo"),
            Arrays.asList("SetVolume", "GetVolume", "SetMute", "GetMute"),
            Arrays.asList("GetProtocolInfo"));
    private static final InetSocketAddress SSDP = new InetSocketAddress("239.255.255.250", 1900);
    private static final long DEFAULT_DURATION = 600000;
    private static final Pattern RES_DURATION = Pattern.compile("<res[^>]*\\sduration=\"([^\"]+)\"");

    /** One read of the media: the URL, the answer's status and headers, its length and first 4 KB. */
    public static class Fetch {
        public String url;
        public int status;
        public Map<String, List<String>> headers;
        public long length;
        public String text;

        @Override
        public String toString() {
            return status + " " + url + " (" + length + " bytes)";
        }
    }

    public final String friendlyName, modelName, udn;
    /** The names of the SOAP actions received, in order. */
    public final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
    /** Every read the TV made of its media, in order. */
    public final List<Fetch> fetches = Collections.synchronizedList(new ArrayList<Fetch>());

    private String uri, metadata = "", state = "NO_MEDIA_PRESENT";
    private long duration = DEFAULT_DURATION, position, since; // ms; since: when PLAYING last began
    private int volume = 20, playId;
    private boolean mute;
    private HttpServer http;
    private MulticastSocket listen, send;

    public DlnaTv(String friendlyName, String modelName, String udn) {
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.udn = udn.startsWith("uuid:") ? udn : "uuid:" + udn;
    }

    /** Serves HTTP on 127.0.0.1:port (0: any free port), listens for SSDP and says ssdp:alive. */
    public DlnaTv start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        http.createContext("/", this);
        http.start();
        NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1"));
        send = new MulticastSocket(new InetSocketAddress("127.0.0.1", 0));
        send.setNetworkInterface(lo);
        listen = new MulticastSocket(new InetSocketAddress(SSDP.getAddress(), 1900));
        listen.joinGroup(SSDP, lo);
        Thread thread = new Thread(this::listen, "DlnaTv SSDP " + friendlyName);
        thread.setDaemon(true);
        thread.start();
        // ssdp:alive goes out once per target, one datagram each, and is never repeated, whereas a
        // UPnP device re-announces itself before the 1800-second max-age runs out.
        announce("ssdp:alive");
        return this;
    }

    public void stop() {
        announce("ssdp:byebye");
        listen.close();
        send.close();
        http.stop(0);
    }

    public String location() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml";
    }

    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "Living Room TV";
        DlnaTv tv = new DlnaTv(name, args.length > 1 ? args[1] : "Lumen DMR-100",
                UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString())
                .start(args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("DLNA TV stand-in " + tv.udn + " at " + tv.location());
    }

    public synchronized String getUri() {
        return uri;
    }

    public synchronized String getMetadata() {
        return metadata;
    }

    public synchronized String getState() {
        tick();
        return state;
    }

    public synchronized long getPositionSeconds() {
        tick();
        return position() / 1000;
    }

    public synchronized long getDurationSeconds() {
        return duration / 1000;
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized boolean isMuted() {
        return mute;
    }

    // SSDP

    private void listen() {
        byte[] buf = new byte[2048];
        while (!listen.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                listen.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
                String st = header(message, "ST");
                if (!message.startsWith("M-SEARCH") || st == null || !packet.getAddress().isLoopbackAddress()) continue;
                // Answers at once for every matching target and ignores the search's MX header,
                // whereas a UPnP 1.0 device waits a random time of up to MX seconds before
                // answering. Only searches from a loopback address get an answer.
                for (String target : targets()) {
                    if (st.equals("ssdp:all") || st.equals(target)) {
                        byte[] out = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n" + about(target) + "ST: "
                                + target + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
                        send.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                // closed by stop(), or one bad packet
            }
        }
    }

    private void announce(String nts) {
        for (String target : targets()) {
            byte[] out = ("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nCACHE-CONTROL: max-age=1800\r\n" + about(target)
                    + "NT: " + target + "\r\nNTS: " + nts + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
            try {
                send.send(new DatagramPacket(out, out.length, SSDP));
            } catch (IOException e) {
                System.err.println("DlnaTv: " + nts + " not sent: " + e);
            }
        }
    }

    private List<String> targets() {
        List<String> targets = new ArrayList<>(Arrays.asList("upnp:rootdevice", udn, DEVICE));
        for (String service : SERVICES) targets.add("urn:schemas-upnp-org:service:" + service + ":1");
        return targets;
    }

    private String about(String target) {
        return "LOCATION: " + location() + "\r\nSERVER: Linux/5.10 UPnP/1.0 StandInTV/1.0\r\nUSN: "
                + (target.equals(udn) ? udn : udn + "::" + target) + "\r\n";
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return null;
    }

    // HTTP: description, service descriptions, eventing, control

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int service = Arrays.asList(SERVICES).indexOf(path.split("/").length > 1 ? path.split("/")[1] : "");
        if (path.equals("/description.xml")) {
            reply(exchange, 200, description());
        } else if (service >= 0 && path.endsWith("/scpd.xml")) {
            // Lists action names only, with no argumentList per action and an empty
            // serviceStateTable, whereas a UPnP service description declares every argument and
            // state variable.
            StringBuilder scpd = new StringBuilder("<?xml version=\"1.0\"?>\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
                    + "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
            for (String action : ACTIONS.get(service)) scpd.append("<action><name>").append(action).append("</name></action>");
            reply(exchange, 200, scpd.append("</actionList><serviceStateTable/></scpd>").toString());
        } else if (service >= 0 && path.endsWith("/event")) {
            // Any method on an event path gets a fresh SID, so subscribe, renew and unsubscribe
            // are treated alike. The CALLBACK header is not read and no event is ever sent,
            // whereas a UPnP publisher sends an initial event message to the subscriber's callback
            // and further ones on each change.
            exchange.getResponseHeaders().set("SID", "uuid:" + UUID.randomUUID());
            exchange.getResponseHeaders().set("TIMEOUT", "Second-1800");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        } else if (service >= 0 && path.endsWith("/control") && exchange.getRequestMethod().equals("POST")) {
            control(exchange, service);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private String description() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>" + DEVICE + "</deviceType>"
                + "<friendlyName>" + escape(friendlyName) + "</friendlyName><manufacturer>Stand-in</manufacturer>"
                + "<modelDescription>Stand-in DLNA TV</modelDescription><modelName>" + escape(modelName) + "</modelName>"
                + "<modelNumber>100</modelNumber><UDN>" + udn + "</UDN><serviceList>");
        for (String service : SERVICES) {
            xml.append("<service><serviceType>urn:schemas-upnp-org:service:").append(service).append(":1</serviceType>")
                    .append("<serviceId>urn:upnp-org:serviceId:").append(service).append("</serviceId>")
                    .append("<SCPDURL>/").append(service).append("/scpd.xml</SCPDURL>")
                    .append("<controlURL>/").append(service).append("/control</controlURL>")
                    .append("<eventSubURL>/").append(service).append("/event</eventSubURL></service>");
        }
        return xml.append("</serviceList></device></root>").toString();
    }

    private void control(HttpExchange exchange, int service) throws IOException {
        String action;
        Map<String, String> in = new HashMap<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node call = factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0).getFirstChild();
            while (!(call instanceof Element)) call = call.getNextSibling();
            action = call.getLocalName();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) in.put(n.getLocalName(), n.getTextContent());
            }
        } catch (Exception e) {
            fault(exchange, 402, "Invalid Args");
            return;
        }
        if (!ACTIONS.get(service).contains(action)) {
            fault(exchange, 401, "Invalid Action");
            return;
        }
        try {
            String out = act(action, in);
            reply(exchange, 200, envelope("<u:" + action + "Response xmlns:u=\"urn:schemas-upnp-org:service:" + SERVICES[service]
                    + ":1\">" + out + "</u:" + action + "Response>"));
        } catch (Fault f) {
            fault(exchange, f.code, f.getMessage());
        } catch (RuntimeException e) {
            fault(exchange, 402, "Invalid Args");
        }
    }

    /** Performs one action and answers its output arguments. */
    private synchronized String act(String action, Map<String, String> in) {
        // InstanceID is never read, and neither is Channel for volume and mute, so any value is
        // accepted, whereas a UPnP renderer answers an unknown instance with an error.
        tick();
        actions.add(action);
        switch (action) {
        case "SetAVTransportURI":
            uri = in.get("CurrentURI");
            metadata = in.containsKey("CurrentURIMetaData") ? in.get("CurrentURIMetaData") : "";
            Matcher m = RES_DURATION.matcher(metadata);
            duration = m.find() ? millis(m.group(1)) : DEFAULT_DURATION;
            position = 0;
            if (state.equals("PLAYING") || state.equals("TRANSITIONING")) begin();
            else state = "STOPPED";
            return "";
        case "Play":
            // The Speed argument is ignored: playback always advances at one second per second,
            // and GetTransportInfo reports speed 1. AVTransport lets a renderer refuse a speed it
            // does not support with an error.
            if (uri == null) throw new Fault(701, "Transition not available");
            if (state.equals("PAUSED_PLAYBACK")) {
                state = "PLAYING";
                since = System.currentTimeMillis();
            } else if (state.equals("STOPPED")) {
                begin();
            }
            return "";
        case "Pause":
            if (!state.equals("PLAYING") && !state.equals("PAUSED_PLAYBACK")) throw new Fault(701, "Transition not available");
            position = position();
            state = "PAUSED_PLAYBACK";
            return "";
        case "Stop":
            if (uri == null) throw new Fault(701, "Transition not available");
            playId++;
            position = 0;
            state = "STOPPED";
            return "";
        case "Seek":
            if (!"REL_TIME".equals(in.get("Unit")) && !"ABS_TIME".equals(in.get("Unit"))) throw new Fault(710, "Seek mode not supported");
            long target = millis(in.get("Target"));
            if (uri == null) throw new Fault(701, "Transition not available");
            if (target > duration) throw new Fault(711, "Illegal seek target");
            position = target;
            since = System.currentTimeMillis();
            return "";
        case "Next":
        case "Previous":
            return ""; // one track: nothing to move to
        case "GetPositionInfo":
            String time = time(position());
            return out("Track", uri == null ? "0" : "1", "TrackDuration", time(duration), "TrackMetaData", metadata,
                    "TrackURI", uri == null ? "" : uri, "RelTime", time, "AbsTime", time, "RelCount", "2147483647",
                    "AbsCount", "2147483647");
        case "GetTransportInfo":
            return out("CurrentTransportState", state, "CurrentTransportStatus", "OK", "CurrentSpeed", "1");
        case "GetMediaInfo":
            return out("NrTracks", uri == null ? "0" : "1", "MediaDuration", time(duration), "CurrentURI", uri == null ? "" : uri,
                    "CurrentURIMetaData", metadata, "NextURI", "", "NextURIMetaData", "", "PlayMedium", "NETWORK",
                    "RecordMedium", "NOT_IMPLEMENTED", "WriteStatus", "NOT_IMPLEMENTED");
        case "SetVolume":
            int desired = Integer.parseInt(in.get("DesiredVolume"));
            if (desired < 0 || desired > 100) throw new Fault(402, "Invalid Args");
            volume = desired;
            return "";
        case "GetVolume":
            return out("CurrentVolume", String.valueOf(volume));
        case "SetMute":
            mute = "1".equals(in.get("DesiredMute")) || "true".equalsIgnoreCase(in.get("DesiredMute"));
            return "";
        case "GetMute":
            return out("CurrentMute", mute ? "1" : "0");
        default: // GetProtocolInfo
            return out("Source", "", "Sink", "http-get:*:video/mp4:*,http-get:*:application/vnd.apple.mpegurl:*,"
                    + "http-get:*:video/mp2t:*,http-get:*:audio/mpeg:*,http-get:*:image/jpeg:*,http-get:*:image/png:*");
        }
    }

    /** Goes TRANSITIONING, reads the media, then plays (or stops when it could not be read). */
    private void begin() {
        final int id = ++playId;
        final String url = uri;
        state = "TRANSITIONING";
        Thread reader = new Thread(() -> {
            boolean ok = read(url, 0);
            synchronized (DlnaTv.this) {
                if (playId == id && state.equals("TRANSITIONING")) {
                    state = ok ? "PLAYING" : "STOPPED";
                    since = System.currentTimeMillis();
                }
            }
        }, "DlnaTv reader " + friendlyName);
        reader.setDaemon(true);
        reader.start();
    }

    /** GETs the URL as a TV does (asking for DLNA content features); follows an HLS playlist's first entries. */
    private boolean read(String url, int depth) {
        Fetch fetch = new Fetch();
        fetch.url = url;
        fetches.add(fetch);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
            connection.setRequestProperty("User-Agent", "StandInTV/1.0 UPnP/1.0 DLNADOC/1.50");
            connection.setRequestProperty("getcontentFeatures.dlna.org", "1");
            connection.setRequestProperty("transferMode.dlna.org", "Streaming");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            fetch.status = connection.getResponseCode();
            fetch.headers = connection.getHeaderFields();
            if (fetch.status >= 400) return false;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream stream = connection.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; body.size() < (4 << 20) && (n = stream.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            fetch.length = body.size();
            String text = new String(body.toByteArray(), StandardCharsets.ISO_8859_1);
            fetch.text = text.substring(0, Math.min(4096, text.length()));
            boolean ok = true;
            if (text.startsWith("#EXTM3U") && depth < 2) {
                int entries = text.contains("#EXT-X-STREAM-INF") ? 1 : 3;
                for (String line : text.split("\r?\n")) {
                    if (line.trim().isEmpty() || line.startsWith("#")) continue;
                    if (entries-- == 0) break;
                    ok &= read(new URL(new URL(url), line.trim()).toString(), depth + 1);
                }
            }
            return ok;
        } catch (IOException e) {
            fetch.status = -1;
            fetch.text = e.toString();
            return false;
        }
    }

    private long position() {
        return state.equals("PLAYING") ? position + System.currentTimeMillis() - since : position;
    }

    /** Playback ends at the duration. */
    private void tick() {
        if (state.equals("PLAYING") && position() >= duration) {
            state = "STOPPED";
            position = 0;
        }
    }

    private static long millis(String time) {
        String[] parts = time.trim().split(":");
        return Math.round((Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Double.parseDouble(parts[2])) * 1000);
    }

    private static String time(long millis) {
        long s = millis / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static String out(String... namesAndValues) {
        StringBuilder xml = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            xml.append('<').append(namesAndValues[i]).append('>').append(escape(namesAndValues[i + 1]))
                    .append("</").append(namesAndValues[i]).append('>');
        }
        return xml.toString();
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static void fault(HttpExchange exchange, int code, String description) throws IOException {
        reply(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode><errorDescription>"
                + description + "</errorDescription></UPnPError></detail></s:Fault>"));
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.getResponseHeaders().set("Server", "Linux/5.10 UPnP/1.0 StandInTV/1.0");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static class Fault extends RuntimeException {
        final int code;

        Fault(int code, String description) {
            super(description);
            this.code = code;
        }
    }
}
