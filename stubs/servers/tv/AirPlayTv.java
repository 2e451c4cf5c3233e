/*
 * Stand-in for an AirPlay TV: announced by mDNS on the loopback interface as _airplay._tcp.local.
 * (TXT deviceid, features, model), answering the AirPlay video calls that
 * com.dortelix.sdk.dlna.AirPlayClient makes, on one kept-open connection whose lines may end in a
 * bare "\n": POST /play, /rate?value=, /scrub?position=, /stop; GET /scrub, /playback-info,
 * /server-info; PUT /photo. With a password, every call but /server-info needs HTTP Digest
 * (realm and user "AirPlay"), checked for real; otherwise it answers 401 with a challenge.
 */
package tv;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class AirPlayTv {

    public static final String TYPE = "_airplay._tcp.local.";

    public final String name;
    /** The length in seconds of whatever it plays. */
    public volatile double duration = 600;
    /** Every request, as "METHOD target status", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final String password;
    private final String nonce = UUID.randomUUID().toString().replace("-", "");
    private final List<Socket> connections = Collections.synchronizedList(new ArrayList<Socket>());
    private String url;
    private double rate, position; // position in seconds at time since
    private long since;
    private byte[] photo;
    private ServerSocket server;
    private JmDNS mdns;

    /** A null password lets every call through. */
    public AirPlayTv(String name, String password) {
        this.name = name;
        this.password = password;
    }

    /** Listens on 127.0.0.1:port (0: any free port) and announces itself by mDNS. */
    public AirPlayTv start(int port) throws IOException {
        server = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "AirPlayTv " + name);
        acceptor.setDaemon(true);
        acceptor.start();
        // Only the _airplay service is registered, with three TXT keys, whereas an Apple TV also
        // announces a _raop._tcp service and carries more TXT keys, such as srcvers.
        mdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), name.replaceAll("[^A-Za-z0-9]", "-"));
        Map<String, String> txt = new HashMap<>();
        txt.put("deviceid", deviceId());
        txt.put("features", "0x5A7FFFF7,0x1E");
        txt.put("model", "AppleTV3,2");
        mdns.registerService(ServiceInfo.create(TYPE, name, server.getLocalPort(), 0, 0, txt));
        return this;
    }

    /** Unregisters from mDNS and closes the server and its connections. */
    public void stop() throws IOException {
        mdns.close(); // unregisters the service first (goodbye packets)
        server.close();
        synchronized (connections) {
            for (Socket socket : connections) socket.close();
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        AirPlayTv tv = new AirPlayTv(args.length > 0 ? args[0] : "Bedroom Apple TV", args.length > 1 ? args[1] : null)
                .start(args.length > 2 ? Integer.parseInt(args[2]) : 7000);
        System.out.println("AirPlay TV stand-in '" + tv.name + "' on 127.0.0.1:" + tv.port());
    }

    public synchronized String getUrl() {
        tick();
        return url;
    }

    public synchronized double getRate() {
        tick();
        return rate;
    }

    public synchronized double getPosition() {
        tick();
        return position();
    }

    /** The last photo PUT, or null. */
    public synchronized byte[] getPhoto() {
        return photo;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                connections.add(socket);
                new Thread(() -> serve(socket), "AirPlayTv connection").start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** Answers requests on one connection until the client closes it. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            for (String line; (line = line(in)) != null; ) {
                if (line.isEmpty()) continue; // the client's extra "\n" after a request
                String[] request = line.split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String header; (header = line(in)) != null && !header.isEmpty(); ) {
                    int colon = header.indexOf(':');
                    if (colon > 0) headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
                }
                byte[] body = new byte[Math.max(0, Integer.parseInt(headers.getOrDefault("content-length", "0")))];
                for (int read = 0, n; read < body.length && (n = in.read(body, read, body.length - read)) > 0; read += n) { }
                out.write(respond(request[0], request[1], headers.get("authorization"), body));
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            // connection gone or request unreadable: drop it
        } finally {
            connections.remove(socket);
        }
    }

    private synchronized byte[] respond(String method, String target, String authorization, byte[] body) {
        String path = target.split("\\?")[0];
        String value = target.substring(target.indexOf('=') + 1);
        if (password != null && !path.equals("/server-info") && !authorized(method, target, authorization)) {
            requests.add(method + " " + target + " 401");
            return response(401, "Unauthorized", "WWW-Authenticate: Digest realm=\"AirPlay\", nonce=\"" + nonce + "\"\r\n", "");
        }
        tick();
        int status = 200;
        String reply = "";
        if (method.equals("POST") && path.equals("/play")) {
            // Only a text/parameters body is read. A binary plist body, which an Apple TV also
            // accepts for /play, yields no Content-Location, so url stays null. The URL is never
            // fetched: duration comes from the public field, not from the media.
            String text = new String(body, StandardCharsets.UTF_8);
            url = field(text, "Content-Location");
            String start = field(text, "Start-Position");
            position = start == null ? 0 : Double.parseDouble(start.replace(',', '.')) * duration;
            rate = 1;
            since = System.currentTimeMillis();
        } else if (method.equals("POST") && path.equals("/rate")) {
            position = position();
            rate = Double.parseDouble(value);
            since = System.currentTimeMillis();
        } else if (method.equals("POST") && path.equals("/scrub")) {
            position = Double.parseDouble(value);
            since = System.currentTimeMillis();
        } else if (method.equals("GET") && path.equals("/scrub")) {
            reply = String.format(Locale.ROOT, "duration: %f\nposition: %f\n", url == null ? 0 : duration, position());
        } else if (method.equals("GET") && path.equals("/playback-info")) {
            // Has no loadedTimeRanges or seekableTimeRanges arrays, which an Apple TV's
            // playback-info includes; readyToPlay turns true as soon as a URL is set.
            reply = plist(String.format(Locale.ROOT, "<key>duration</key><real>%f</real><key>position</key><real>%f</real>"
                    + "<key>rate</key><real>%f</real><key>readyToPlay</key><%s/><key>playbackBufferEmpty</key><false/>"
                    + "<key>playbackLikelyToKeepUp</key><true/>", url == null ? 0 : duration, position(), rate, url != null));
        } else if (method.equals("POST") && path.equals("/stop")) {
            url = null;
            rate = 0;
            position = 0;
        } else if (method.equals("PUT") && path.equals("/photo")) {
            photo = body;
        } else if (method.equals("GET") && path.equals("/server-info")) {
            reply = plist("<key>deviceid</key><string>" + deviceId() + "</string><key>features</key><integer>1518338039</integer>"
                    + "<key>model</key><string>AppleTV3,2</string><key>protocolVersion</key><string>1.0</string>"
                    + "<key>srcvers</key><string>220.68</string>");
        } else {
            // /reverse, which an Apple TV upgrades with 101 Switching Protocols into a channel for
            // playback events, gets 404 here like any other unknown call, so no event is ever
            // pushed.
            status = 404;
        }
        requests.add(method + " " + target + " " + status);
        String type = path.equals("/scrub") && method.equals("GET") ? "text/parameters" : "text/x-apple-plist+xml";
        return response(status, status == 200 ? "OK" : "Not Found", reply.isEmpty() ? "" : "Content-Type: " + type + "\r\n", reply);
    }

    /**
     * Checks a Digest answer: MD5(MD5("AirPlay:AirPlay:" + password) + ":" + nonce + ":" + MD5(method + ":" + uri)),
     * where uri must be the request's own target.
     */
    private boolean authorized(String method, String target, String authorization) {
        if (authorization == null || !authorization.startsWith("Digest ")) return false;
        Map<String, String> p = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
        while (m.find()) p.put(m.group(1), m.group(2));
        String expected = md5(md5("AirPlay:AirPlay:" + password) + ":" + nonce + ":" + md5(method + ":" + p.get("uri")));
        return "AirPlay".equals(p.get("username")) && "AirPlay".equals(p.get("realm")) && nonce.equals(p.get("nonce")) && target.equals(p.get("uri"))
                && expected.equals(p.get("response"));
    }

    private double position() {
        return url != null && rate > 0 ? Math.min(duration, position + rate * (System.currentTimeMillis() - since) / 1000.0) : position;
    }

    /** Playback ends at the duration, leaving nothing loaded. */
    private void tick() {
        if (url != null && rate > 0 && position() >= duration) {
            url = null;
            rate = 0;
            position = 0;
        }
    }

    private String deviceId() {
        int h = name.hashCode();
        return String.format("58:55:CA:%02X:%02X:%02X", h >> 16 & 255, h >> 8 & 255, h & 255);
    }

    private static String field(String text, String name) {
        for (String line : text.split("\r?\n")) {
            if (line.startsWith(name + ":")) return line.substring(name.length() + 1).trim();
        }
        return null;
    }

    /** Reads one line ending in "\n" (a "\r" before it dropped); null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') line.write(c);
        if (c == -1 && line.size() == 0) return null;
        String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    private static String plist(String dict) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>" + dict + "</dict></plist>\n";
    }

    private static byte[] response(int status, String reason, String headers, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + " " + reason + "\r\nServer: AirTunes/220.68\r\n" + headers + "Content-Length: "
                + bytes.length + "\r\n\r\n";
        byte[] all = new byte[head.length() + bytes.length];
        System.arraycopy(head.getBytes(StandardCharsets.ISO_8859_1), 0, all, 0, head.length());
        System.arraycopy(bytes, 0, all, head.length(), bytes.length);
        return all;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
