/*
 * Tests the layers beneath casting one at a time: time formatting and parsing, SOAP faults,
 * transport errors and retries against hand-made TVs, TaskManager timeouts and stops, the
 * ProxyServer spoken to over raw sockets, and the M3U8 reader and HlsInputStream. get sends a raw
 * HTTP GET and reads until the proxy closes the connection. file writes playlist text to a
 * temporary file whose path the reader opens. The tests share static state: ProxyServer.port,
 * BRecv.dispatcher and DlnaController's current device. The tests below clear the current device
 * and BRecv's device selection after use.
 */
package com.dortelix.sdk.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorsaria.cinematix.Portal;
import com.dortelix.sdk.ZappoTVMediaItem;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.DlnaTv;

/** The rules the casting jobs rest on: times, SOAP faults and retries, the task runner, the proxy, the M3U8 reader. */
@RunWith(RobolectricTestRunner.class)
public class ControlRulesTest {

    @Test
    public void timesFormatAndParseBothWays() {
        // 3723 s is 1 h, 2 min and 3 s.
        assertEquals("01:02:03", MediaUtils.formatTime(3723));
        // 90000 s formats as 25 hours; hours are not wrapped at 24.
        assertEquals("25:00:00", MediaUtils.formatTime(90000));
        // The fraction .500 is dropped, not rounded.
        assertEquals(3723, MediaUtils.parseTime("1:02:03.500"));
        assertEquals(59, MediaUtils.parseTime(MediaUtils.formatTime(59)));
        // An unparseable value, null and a value with only two fields all read as 0, so only h:m:s
        // is accepted.
        assertEquals(0, MediaUtils.parseTime("NOT_IMPLEMENTED"));
        assertEquals(0, MediaUtils.parseTime(null));
        assertEquals(0, MediaUtils.parseTime("02:03"));
    }

    @Test
    public void soapFaultsReachOnErrorAndEachRetryTakesTwoOfTheTries() throws Exception {
        DlnaTv tv = HandMadeTv.select("Fault TV");
        final AtomicReference<ErrorResponse> fault = new AtomicReference<ErrorResponse>();
        final AtomicReference<String> volume = new AtomicReference<String>();
        // The lines that follow take the current device's services, so select leaves this TV
        // current. Play goes to service 0 and GetVolume to service 1.
        DlnaController.controlPoint.getRequests().submit(new PlayRequest(DlnaController.getCurrentDevice().device.getServices()[0], "1") {
            public void onError(ErrorResponse error, String reason) { fault.set(error); }
        });
        DlnaController.controlPoint.getRequests().submit(new GetVolumeRequest(DlnaController.getCurrentDevice().device.getServices()[1]) {
            public void onVolume(int value) { volume.set("" + value); }
            public void onError(ErrorResponse error, String reason) { }
        });
        Portal.await(() -> fault.get() != null && volume.get() != null);
        // 701 and its text come from the TV's SOAP fault body and reach onError as a parsed
        // ErrorResponse.
        assertEquals(701, fault.get().code);
        assertEquals("Transition not available", fault.get().description);
        assertEquals("20", volume.get());

        PauseTask task = new PauseTask();
        // No media is set, so every Play is refused with a fault.
        DlnaController.play(5, task); // no media: every try is refused
        Portal.await(() -> task.failed);
        // The count includes the single Play submitted above; the other four come from this play
        // call. The task ends failed, not done.
        assertEquals(1 + 4, Collections.frequency(tv.actions, "Play"));
        assertFalse(task.done);

        final AtomicReference<String> unreachable = new AtomicReference<String>();
        // Nothing is expected to listen on loopback port 9, so the connection is refused before
        // any SOAP exchange.
        ServiceRef nowhere = new ServiceRef(new ServiceIdentity("schemas-upnp-org", "AVTransport", 1), new URL("http://127.0.0.1:9/AVTransport/control"));
        DlnaController.controlPoint.getRequests().submit(new StopRequest(nowhere) {
            // A null error with a reason marks a transport failure; a SOAP fault would come with
            // an ErrorResponse.
            public void onError(ErrorResponse error, String reason) { unreachable.set(error == null ? reason : "answered"); }
        });
        Portal.await(() -> unreachable.get() != null);
        // The reason starts with the action's name, then the exception.
        assertTrue(unreachable.get(), unreachable.get().startsWith("Stop: java.net.ConnectException"));
        // Clears the current device so later tests don't act on this stopped TV.
        DlnaController.setCurrentDevice(null);
        tv.stop();
    }

    @Test
    public void theTaskRunnerEndsAHungTaskAtItsTimeoutAndAStopDropsWhatIsQueued() throws Exception {
        BehindKeyCheck.onWifi(RuntimeEnvironment.getApplication());
        Scanner.updateNetworkType(RuntimeEnvironment.getApplication());
        TaskManager runner = new TaskManager();
        // Installs the runner as the static dispatcher; BRecv.setDeviceSelected(null) at the end
        // undoes the selection, not the dispatcher.
        BRecv.dispatcher = runner;
        BRecv.setDeviceSelected(false);
        runner.setIdleSuppressed(true);
        final long[] started = new long[2];
        // This task never sets done, so only its timeout can end it.
        RendererTask hung = new RendererTask() {
            public void run() { started[0] = System.currentTimeMillis(); }
        };
        hung.timeout = 1000;
        RendererTask next = new RendererTask() {
            public void run() { started[1] = System.currentTimeMillis(); done = true; }
        };
        runner.addTask(hung, "test");
        runner.addTask(next, "test");
        runner.start();
        Portal.await(() -> started[1] > 0);
        // The runner marks a timed-out task done, then moves on; the gap of at least 1000 ms shows
        // that next waited for the whole timeout.
        assertTrue(hung.done);
        assertTrue(started[1] - started[0] >= 1000);

        RendererTask queued = new RendererTask() {
            public void run() { }
        };
        queued.timeout = 60000;
        // This task keeps the default timeout and never sets done, so it holds the queue.
        runner.addTask(new RendererTask() { public void run() { } }, "test"); // hangs, so the next ones wait
        runner.addTask(queued, "test");
        runner.addTask(new StopTask(), "test");
        // The check comes straight after addTask with no wait, so the StopTask has already marked
        // the queued task done during addTask.
        assertTrue(queued.done);
        runner.shutdown();
        BRecv.setDeviceSelected(null);
    }

    @Test
    public void theProxyRelaysAKeyToItsSourceAndAddsTheDlnaHeaders() throws Exception {
        Portal.start();
        ProxyServer proxy = LocalMediaServer.prepare();
        // ProxyServer.port keeps an earlier proxy's port until this one binds: wait until it answers.
        Portal.await(() -> {
            try (Socket probe = new Socket("127.0.0.1", ProxyServer.port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        String key = ProxyConnection.createStreamKey("http://p4.videoportal.example/media/test.mp4", ZappoTVMediaItem.MediaType.VIDEO);
        assertTrue(key, key.startsWith("Video__") && key.endsWith(".mp4"));

        // The query string after the key is ignored when the key is looked up.
        String answer = get("/" + key + "?x=1", true);
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
        // OP=01 here, for a file; the HLS stream in CastingTest gets OP=00.
        assertTrue(answer, answer.contains("\r\nContentFeatures.DLNA.ORG: DLNA.ORG_PN=MPEG4_P2_SP_AAC;DLNA.ORG_OP=01;"));
        assertTrue(answer, answer.contains("\r\nTransferMode.DLNA.ORG: Streaming\r\n") && answer.contains("\r\nConnection: close\r\n"));
        assertTrue(answer, answer.contains("\r\nContent-Type: video/mp4\r\n"));
        assertEquals(64 * 1024 + (1 << 20), answer.length() - answer.indexOf("\r\n\r\n") - 4); // the media, then 1 MiB of padding

        assertFalse(get("/" + key, false).contains("ContentFeatures")); // no DLNA asked, none added
        // A key the proxy never made gets 404.
        assertTrue(get("/Video__unknown.mp4", true).startsWith("HTTP/1.1 404 Not Found"));
        try (Socket tv = new Socket("127.0.0.1", ProxyServer.port)) { // a request header in two parts
            tv.getOutputStream().write(("GET /" + key + " HTTP/1.1\r\n").getBytes());
            // The pause makes the header arrive in two reads; the proxy has to gather both parts
            // before it answers.
            Thread.sleep(300);
            tv.getOutputStream().write("getcontentFeatures.dlna.org: 1\r\n\r\n".getBytes());
            byte[] head = new byte[300];
            // readFully blocks for exactly 300 bytes, enough for the status line and the DLNA
            // header.
            new DataInputStream(tv.getInputStream()).readFully(head);
            assertTrue(new String(head), new String(head).contains("\r\nContentFeatures.DLNA.ORG: "));
        }

        // A source whose header outgrows one read, then one that breaks off after its first bytes.
        ServerSocket source = new ServerSocket(0);
        new Thread(() -> {
            for (int i = 0; i < 2; i++) try (Socket s = source.accept()) {
                s.getInputStream().read(new byte[4096]);
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nX-Pad: " + String.join("", Collections.nCopies(1200, "x")) + "\r\n\r\nbody").getBytes());
                Thread.sleep(i * 500);
                // The first connection closes normally. On the second, after 500 ms, linger true
                // with 0 makes the close abort the connection with a reset.
                s.setSoLinger(i == 1, 0);
            } catch (Exception e) { }
        }).start();
        String part = ProxyConnection.createStreamKey("http://127.0.0.1:" + source.getLocalPort() + "/part.mp4", ZappoTVMediaItem.MediaType.VIDEO);
        answer = get("/" + part, true);
        // The body must still start right after the long header.
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n") && answer.substring(answer.indexOf("\r\n\r\n") + 4).startsWith("body"));
        try (Socket tv = new Socket("127.0.0.1", ProxyServer.port)) {
            tv.getOutputStream().write(("GET /" + part + " HTTP/1.1\r\n\r\n").getBytes());
            // Reading one byte shows the copy has begun. The wait then requires every
            // ThroughputMonitor thread to end once the source breaks off.
            tv.getInputStream().read(); // the copy and its monitor have started
            Portal.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ProxyConnection.ThroughputMonitor));
        }
        source.close();
        LocalMediaServer.shutdown();
        // Waits up to 5 s for the proxy's thread to end after the shutdown.
        proxy.join(5000);
    }

    @Test
    public void theM3u8ReaderReadsVariantsAndNumberedSegmentsAndRefusesBadNumbers() throws Exception {
        HlsMediaPlaylist master = PlaylistFetcher.fetchPlaylist(file("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=400000,CODECS=\"avc1.4d401e,mp4a.40.2\"\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=800000\nhttp://cdn.example/high.m3u8\n"));
        // The 800000 variant comes first and the 400000 one second, the opposite of the file's
        // order.
        assertEquals("http://cdn.example/high.m3u8", master.playlists.get(0).getUri());
        assertEquals(400000, master.playlists.get(1).maxBandwidth);
        assertTrue(master.mediaList.isEmpty());

        HlsMediaPlaylist media = PlaylistFetcher.fetchPlaylist(file("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:7\n"
                + "#EXTINF:9.5,first\na.ts\n#EXTINF:4,\nb.ts\n#EXT-X-ENDLIST\n"));
        assertTrue(media.endList && !media.hasPlaylists());
        assertEquals(7, media.mediaSequenceNumber);
        // Each segment's number counts up from EXT-X-MEDIA-SEQUENCE: 7 for a.ts, 8 for b.ts.
        assertEquals(8, media.mediaList.get(1).mediaSequenceNumber);
        assertEquals(9.5, media.mediaList.get(0).duration, 0);
        assertEquals("b.ts", media.mediaList.get(1).getUri());

        try {
            PlaylistFetcher.fetchPlaylist(file("#EXTM3U\n#EXTINF:ten,\na.ts\n"));
            throw new AssertionError("read");
        } catch (ParseException expected) {
            // For this input, 2 is the 1-based line of the #EXTINF whose duration is not a number.
            assertEquals(2, expected.getErrorOffset());
        }

        PlaylistSegment ranged = PlaylistFetcher.fetchPlaylist(file("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n#EXTINF:9.5,\n#EXT-X-BYTERANGE:1000@200\na.ts\n")).mediaList.get(0);
        // This segment has a byte range and no title, yet it equals a.ts from the playlist above;
        // equals and hashCode therefore ignore the title and the byte range.
        assertTrue(new HashSet<>(media.mediaList).contains(ranged));
        // 1000@200 means 1000 bytes at offset 200; toString lists it as [offset, length].
        assertTrue(ranged.toString(), ranged.toString().endsWith(",byteRange:[200, 1000]"));

        Portal.start();
        InputStream hls = new HlsInputStream(file("#EXTM3U\n#EXTINF:10,\nhttps://api.videoservice.example/media/101/segment0.ts\n#EXT-X-ENDLIST\n"));
        int length = 0;
        while (hls.read() >= 0) length++;
        // The one segment is fetched from the portal, which serves 64 KiB.
        assertEquals(64 * 1024, length);
        hls.close();
        try {
            new HlsInputStream(file("no playlist\n")); // read for 12 s, never a playlist
            throw new AssertionError("opened");
        } catch (IOException expected) {
        }
    }

    private static String get(String path, boolean dlna) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", ProxyServer.port)) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + ProxyServer.port + "\r\n"
                    + (dlna ? "getcontentFeatures.dlna.org: 1\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = socket.getInputStream();
            StringBuilder answer = new StringBuilder();
            byte[] buf = new byte[65536];
            // Reads until the proxy closes the connection, which relies on its Connection: close.
            // ISO-8859-1 maps each byte to one char, so the length of the answer equals its length
            // in bytes.
            for (int n; (n = in.read(buf)) > 0; ) answer.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
            return answer.toString();
        }
    }

    private static String file(String text) throws Exception {
        // The reader takes a path, so each playlist text goes to its own temporary file, deleted
        // when the JVM exits.
        File file = File.createTempFile("playlist", ".m3u8");
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }
}
