/*
 * Stand-in for the video portal (p4.videoportal.example over http, api.videoservice.example over
 * https): answers the portal paths that the app's request classes call from stubs/portal/
 * catalogue.json, in the portal's envelope (result, message, count, data as an object of objects).
 * Promo codes are never valid.
 * A search matches its keywords against the videos' titles and descriptions.
 */
package portal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

public class PortalServer implements HttpHandler {

    private static PortalServer running;
    private final JsonObject catalogue;

    private PortalServer(JsonObject catalogue) {
        this.catalogue = catalogue;
    }

    /** Starts both servers once per JVM: http on 80, https on 443, with target/portal.jks. */
    public static synchronized void start() throws Exception {
        if (running != null) return;
        running = new PortalServer(new Gson().fromJson(new FileReader("stubs/portal/catalogue.json"), JsonObject.class));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
        http.createContext("/", running);
        http.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", running);
        https.start();
    }

    /** The server side of TLS with the build's target/portal.jks, which the log receiver shares. */
    public static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        keys.load(new FileInputStream("target/portal.jks"), "stubpass".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "stubpass".toCharArray());
        // Conscrypt, as on the app's side under Robolectric: once Robolectric puts it first among
        // the providers, the JDK's own TLS engine fails every handshake.
        SSLContext ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("portal stand-in on 127.0.0.1:80 and :443");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String name = path.substring(path.lastIndexOf('/') + 1);
        JsonObject data = new JsonObject();
        JsonObject videos = catalogue.getAsJsonObject("videos");
        if (path.startsWith("/thumbs/")) {
            send(exchange, 200, "image/png", PNG);
            return;
        } else if (path.equals("/media/test.mp4") || path.startsWith("/media/") && path.endsWith(".ts")) {
            send(exchange, 200, path.endsWith(".ts") ? "video/mp2t" : "video/mp4", MEDIA);
            return;
        } else if (path.startsWith("/media/") || path.startsWith("/captions/")) {
            String body = media(path);
            send(exchange, body == null ? 404 : 200, path.endsWith(".vtt") ? "text/vtt" : "application/vnd.apple.mpegurl",
                    (body == null ? "no such path" : body).getBytes(StandardCharsets.UTF_8));
            return;
        } else if (name.equals("listGenres.php")) {
            data = catalogue.getAsJsonObject("genres");
        } else if (name.equals("listSubgenresForGenre.php")) {
            for (Entry<String, JsonElement> e : catalogue.getAsJsonObject("subgenres").entrySet()) {
                JsonObject sub = e.getValue().getAsJsonObject();
                if (sub.get("genre").getAsString().equals(query.get("genre_id"))) {
                    JsonObject item = sub.deepCopy();
                    item.addProperty("id", e.getKey());
                    data.add(e.getKey(), item);
                }
            }
        } else if (name.equals("listVideosForGenre.php")) {
            data = videos("genre", query.get("genre_id"), true);
        } else if (name.equals("listVideosForSubgenre.php")) {
            data = videos("subgenre", query.get("subgenre_id"), false);
        } else if (name.equals("listSubscriptions.php")) {
            data = catalogue.getAsJsonObject("subscriptions");
        } else if (name.equals("verifyPromoCode.php")) {
            // No promo code is ever valid.
            JsonObject body = new JsonObject();
            body.addProperty("result", "404");
            body.addProperty("message", "Promo code not recognised.");
            send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
            return;
        } else if (name.equals("getVideoDetail.php") && videos.has(query.get("video_id"))) {
            JsonObject item = videos.getAsJsonObject(query.get("video_id")).deepCopy();
            item.addProperty("id", query.get("video_id"));
            data.add(query.get("video_id"), item);
        } else if (name.equals("listRelatedForVideo.php") || name.equals("listEpisodesForVideo.php")) {
            JsonObject video = videos.getAsJsonObject(query.get("video_id"));
            String field = name.startsWith("listRelated") ? "related" : "episodes";
            for (JsonElement id : video != null && video.has(field) ? video.getAsJsonArray(field) : new JsonArray()) {
                data.add(id.getAsString(), listEntry(id.getAsString(), videos.getAsJsonObject(id.getAsString())));
            }
        } else if (name.equals("searchVideos.php")) {
            for (Entry<String, JsonElement> e : videos.entrySet()) {
                JsonObject video = e.getValue().getAsJsonObject();
                String text = video.get("title").getAsString() + " " + video.get("description").getAsString();
                if (text.toLowerCase().contains(query.get("keywords").toLowerCase())) data.add(e.getKey(), listEntry(e.getKey(), video));
            }
        } else {
            send(exchange, 404, "text/plain", "no such path".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("result", "200");
        body.addProperty("message", "OK");
        body.addProperty("count", data.size());
        body.add("data", data);
        send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The list entries of the videos whose field matches, featured ones only where asked. */
    private JsonObject videos(String field, String value, boolean featuredOnly) {
        JsonObject data = new JsonObject();
        for (Entry<String, JsonElement> e : catalogue.getAsJsonObject("videos").entrySet()) {
            JsonObject video = e.getValue().getAsJsonObject();
            if (video.get(field).getAsString().equals(value) && (!featuredOnly || video.get("featured").getAsBoolean())) {
                data.add(e.getKey(), listEntry(e.getKey(), video));
            }
        }
        return data;
    }

    /**
     * /media/<id>/index.m3u8: a master playlist of one variant, /media/<id>/video.m3u8 its media
     * playlist (its segment, like /media/test.mp4, is MEDIA: nobody here decodes it); a caption url
     * of the catalogue: WebVTT with one cue.
     */
    private String media(String path) {
        String[] part = path.split("/");
        if (path.startsWith("/media/") && part.length == 4 && catalogue.getAsJsonObject("videos").has(part[2])) {
            if (part[3].equals("index.m3u8")) return "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nvideo.m3u8\n";
            if (part[3].equals("video.m3u8")) return "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nsegment0.ts\n#EXT-X-ENDLIST\n";
        }
        for (Entry<String, JsonElement> video : catalogue.getAsJsonObject("videos").entrySet()) {
            for (Entry<String, JsonElement> c : video.getValue().getAsJsonObject().getAsJsonObject("captions").entrySet()) {
                JsonObject caption = c.getValue().getAsJsonObject();
                if (path.startsWith("/captions/") && caption.get("url").getAsString().endsWith(path)) {
                    return "WEBVTT\n\n00:00:01.000 --> 00:00:05.000\n" + caption.get("language").getAsString() + "\n";
                }
            }
        }
        return null;
    }

    private JsonObject listEntry(String id, JsonObject video) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("title", video.get("title").getAsString());
        item.addProperty("thumbnail", "http://p4.videoportal.example/thumbs/" + id + ".png");
        item.add("sort_num", video.get("sort_num"));
        return item;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The bytes of every video file (the directory's test video, HLS segments). */
    private static final byte[] MEDIA = new byte[64 * 1024];

    /** A 2x2 grey PNG for every thumbnail. */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGOIye4CIgYIBQAkMgVFJQ4SCgAAAABJRU5ErkJggg==");
}
