/*
 * Stand-in for the SDK's log server (https://203.0.113.10/log2.php, reached through a setting that
 * points it at this machine, with the portal's certificate): takes the deflate-compressed POST that
 * com.dortelix.sdk.dlna.LogManager.sendLog makes, keeps its query and inflated body for tests, and
 * answers 200 with one line, which LogManager counts as sent.
 */
package logs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.InflaterInputStream;

import portal.PortalServer;

public class LogReceiver {

    /** The raw query of each log received (id, pos, email), in order. */
    public final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
    /** The inflated body of each log received, in order. */
    public final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
    private HttpsServer server;

    /** Listens over https on 127.0.0.1:port for POST /log2.php. */
    public LogReceiver start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(PortalServer.tls()));
        server.createContext("/log2.php", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8044;
        new LogReceiver().start(port);
        System.out.println("log receiver stand-in on https://127.0.0.1:" + port + "/log2.php");
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply = "OK\n".getBytes(StandardCharsets.UTF_8);
        int status = 200;
        if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
        } else {
            InputStream in = exchange.getRequestBody();
            if ("deflate".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-encoding"))) in = new InflaterInputStream(in);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            try {
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                queries.add(exchange.getRequestURI().getRawQuery());
                bodies.add(new String(body.toByteArray(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                status = 400;
                reply = ("Unreadable log: " + e + "\n").getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
