package com.dortelix.sdk.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorsaria.cinematix.Portal;
import com.dortelix.sdk.ZappoTVController;
import com.dortelix.sdk.ZappoTVListener;
import com.dortelix.sdk.ZappoTVMediaItem;
import com.dortelix.sdk.ZappoTVRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.DlnaTv;

/** S3, S4, S5 and the playlists: behind the key check, the renderer commands drive a stand-in TV found by SSDP. */
@RunWith(RobolectricTestRunner.class)
public class CastingTest {

    /**
     * The TV is started with this UDN, and the tests look the renderer up by it through
     * getRendererByUUID and DlnaController.getDevices.
     */
    private static final String UDN = "c0ffee00-0000-4000-8000-000000000009";
    /**
     * The TV never receives this URL as given; it gets the proxied form built by proxied.
     */
    private static final String MP4 = "http://p4.videoportal.example/media/test.mp4";
    private DlnaTv tv;
    private ZappoTVRenderer renderer;

    @Before
    public void setUp() throws Exception {
        // The portal has to be up first, because the phone's proxy fetches the media from it, 64
        // KiB for each file or segment.
        Portal.start();
        BehindKeyCheck.start(Robolectric.buildActivity(Activity.class).setup().get());
        // The TV starts after the SDK, so the running discovery has to find it; the await below
        // blocks until it is listed.
        tv = new DlnaTv("Living Room", "Lumen DMR-100", UDN).start(0);
        Portal.await(() -> ZappoTVController.getRendererByUUID(UDN) != null);
        renderer = ZappoTVController.getRendererByUUID(UDN);
    }

    @After
    public void tearDown() {
        // Loop mode is static state; without this reset, a LOOP_1 left by one test would replay
        // items in the next.
        BRecv.setLoopMode(BRecv.LoopMode.OFF);
        tv.stop();
        BehindKeyCheck.stop();
    }

    /**
     * Both sides must report the state: the TV's own state, and the controller's, which only
     * changes once its polling reads the TV.
     */
    private void await(final String state) throws Exception {
        Portal.await(() -> state.equals(tv.getState()) && state.equals(ZappoTVController.getCurrentState()));
    }

    /** What the phone's proxy serves the URL as. */
    private static String proxied(String url) {
        return "http://127.0.0.1:" + ProxyServer.port + "/" + ProxyConnection.createStreamKey(url, ZappoTVMediaItem.MediaType.VIDEO);
    }

    @Test
    public void theRendererCommandsReachTheTvAsTheirSoapActions() throws Exception {
        renderer.playMedia(MP4);
        await("PLAYING");
        assertEquals(proxied(MP4), tv.getUri());
        assertEquals("", tv.getMetadata()); // the code sends DIDL-Lite for streams only
        renderer.pauseMedia();
        await("PAUSED_PLAYBACK");
        renderer.seekMedia(120);
        Portal.await(() -> tv.getPositionSeconds() == 120);
        renderer.setVolume(35);
        renderer.setMute(true);
        Portal.await(() -> tv.getVolume() == 35 && tv.isMuted());
        renderer.stopMedia();
        await("STOPPED");
        // The list follows the order of the calls above, after commands has removed the polling
        // reads and the repeated Stops.
        assertEquals(Arrays.asList("SetAVTransportURI", "Play", "Pause", "Seek", "SetVolume", "SetMute", "Stop"),
                commands(tv.actions));

        renderer.playImage("http://p4.videoportal.example/thumbs/101.png");
        await("PLAYING");
        assertTrue(tv.getUri(), tv.getUri().endsWith(".png"));
        MediaSession session = DlnaController.getCurrentDevice().session;
        session.setAllowedKeys(Collections.singletonList("SimpleMetadataMusicOnly")); // as for a PanasonicTV
        // The & in the query has to come out as &amp; inside the res element, or the DIDL-Lite
        // would not be well-formed XML.
        DidlItem song = new DidlItem("http://p4.videoportal.example/a.mp3?a=1&b=2", ZappoTVMediaItem.MediaType.AUDIO);
        song.setMIMEType("audio/mpeg");
        assertTrue(song.getMetadataForPlayback(), song.getMetadataForPlayback().contains(">http://p4.videoportal.example/a.mp3?a=1&amp;b=2</res>"));
        session.setSequences(Collections.<String, Object>singletonMap("PlayingVideo", Collections.singletonMap("Video", "Standard"))); // no Default
        // The start index 1 plays n=1 first, not n=0.
        renderer.playMediaItems(Arrays.asList(new ZappoTVMediaItem(MP4 + "?n=0"), new ZappoTVMediaItem(MP4 + "?n=1")), 1);
        Portal.await(() -> proxied(MP4 + "?n=1").equals(tv.getUri()) && "PLAYING".equals(tv.getState()));
        // Queuing with index 1 also starts from the second item, so n=3 is the one expected.
        MediaUtils.queueItems(Arrays.asList(new ZappoTVMediaItem(MP4 + "?n=2"), new ZappoTVMediaItem(MP4 + "?n=3")), 1, UDN, null);
        Portal.await(() -> proxied(MP4 + "?n=3").equals(tv.getUri()) && "PLAYING".equals(tv.getState()));
    }

    /** The actions the phone sent, without the reads and the stops that follow a stop. */
    private static List<String> commands(List<String> actions) {
        List<String> commands = new ArrayList<String>();
        // The list's lock is held for the whole loop, so adds made under the same lock can't
        // interleave with the scan.
        synchronized (actions) {
            for (String action : actions) {
                // Example: SetAVTransportURI, GetTransportInfo, Stop, Stop gives
                // SetAVTransportURI, Stop. Once one Stop is kept, every later Stop is dropped, not
                // only the adjacent ones.
                if (!action.startsWith("Get") && !(action.equals("Stop") && commands.contains("Stop"))) commands.add(action);
            }
        }
        return commands;
    }

    @Test
    public void theStateFollowsTheTvByPolling() throws Exception {
        final List<String> heard = new ArrayList<String>();
        ZappoTVListener listener = new ZappoTVListener() {
            @Override public void onMediaPlaybackEndedUpdate() { heard.add("ended"); }
            // Records the controller's state as each update arrives, so the order of the states
            // can be checked against "ended".
            @Override public void onTransportStateUpdate() { heard.add(ZappoTVController.getCurrentState()); }
        };
        ZappoTVController.registerListener(listener);
        renderer.playMedia(MP4);
        await("PLAYING");
        // 20 is the volume the TV reports before anything has set it, the same 20 that
        // ControlRulesTest reads.
        assertEquals(20, ZappoTVController.getCurrentVolume());
        assertEquals("OK", ZappoTVController.getCurrentStatus());
        assertEquals(600, ZappoTVController.getCurrentItem().getDuration());
        renderer.setVolume(35);
        renderer.setMute(true);
        Portal.await(() -> ZappoTVController.getCurrentVolume() == 35 && ZappoTVController.getCurrentMute());

        // The item lasts 600 s, so a seek to 597 leaves about 3 s; the TV then stops by itself and
        // the SDK reports the end.
        renderer.seekMedia(597);
        Portal.await(() -> ZappoTVController.getCurrentTime() >= 597);
        await("STOPPED");
        Portal.await(() -> heard.contains("ended"));
        // Only the part from the first TRANSITIONING on is compared, because states heard before
        // the play may vary. "ended" must come before STOPPED.
        assertEquals(Arrays.asList("TRANSITIONING", "PLAYING", "ended", "STOPPED"), heard.subList(heard.indexOf("TRANSITIONING"), heard.size()));
    }

    @Test
    public void streamsAndProxiedItemsReachTheTvThroughThePhonesProxy() throws Exception {
        String hls = "http://p4.videoportal.example/media/101/index.m3u8";
        renderer.playMedia(hls);
        await("PLAYING");
        // An HLS URL goes through VideoStreams.cacheUrl, not through createStreamKey as a plain
        // file does.
        assertEquals("http://127.0.0.1:" + ProxyServer.port + "/" + VideoStreams.cacheUrl(hls), tv.getUri());
        assertTrue(tv.getMetadata(), tv.getMetadata().contains("<res duration=\"100:00:00.000\""));
        DlnaTv.Fetch stream = tv.fetches.get(0);
        assertEquals(tv.getUri(), stream.url);
        assertEquals(200, stream.status);
        // The values are the header map's lists turned into strings, which is why they appear in
        // brackets.
        assertEquals("[DLNA.ORG_PN=MPEG_TS_SD_EU;DLNA.ORG_OP=00;DLNA.ORG_FLAGS=ED100000000000000000000000000000]",
                "" + stream.headers.get("ContentFeatures.DLNA.ORG"));
        assertEquals("[video/vnd.dlna.mpeg-tts]", "" + stream.headers.get("Content-Type"));
        assertEquals(64 * 1024 + (1 << 20), stream.length); // the segment from the portal, then the padding

        renderer.playMedia(MP4);
        // The second fetch is the TV taking the MP4 through the proxy. For a file, Content-Length
        // is the portal's 65536 bytes.
        Portal.await(() -> tv.fetches.size() == 2 && "PLAYING".equals(tv.getState()));
        DlnaTv.Fetch file = tv.fetches.get(1);
        assertEquals(proxied(MP4), file.url);
        assertEquals("[65536]", "" + file.headers.get("Content-Length"));
        assertTrue("" + file.headers, ("" + file.headers.get("ContentFeatures.DLNA.ORG")).startsWith("[DLNA.ORG_PN=MPEG4_P2_SP_AAC;"));
    }

    @Test
    public void nextPreviousAndTheLoopModesMoveThroughAPlaylist() throws Exception {
        BRecv.setPlaylist(null);
        BRecv.setLoopMode(BRecv.LoopMode.SHUFFLE); // before any playlist
        BRecv.setLoopMode(BRecv.LoopMode.OFF);
        List<ZappoTVMediaItem> items = new ArrayList<ZappoTVMediaItem>();
        // The items differ only by ?n=0, 1 and 2, so the TV's URI shows which item is playing.
        for (int i = 0; i < 3; i++) items.add(new ZappoTVMediaItem(MP4 + "?n=" + i));
        renderer.playMediaItems(items, 0);
        playing(0);
        PlaybackController controller = ZappoTVController2.getInstance().controller;
        controller.next();
        playing(1);
        controller.previous();
        playing(0);
        // previous from the first item wraps to the last, item 2.
        controller.previous();
        playing(2);

        controller.setLoopMode(BRecv.LoopMode.LOOP_PLAYLIST);
        // 598 of the item's 600 s lets it end almost at once.
        controller.seek(598);
        playing(0); // the end of the last item wraps to the first
        controller.setLoopMode(BRecv.LoopMode.LOOP_1);
        controller.seek(598);
        // LOOP_1 sets the same URI again, so the URI alone can't show the replay. Count the sets
        // instead: plays of 0, 1, 0, 2, the wrap to 0, then this replay make 6.
        Portal.await(() -> Collections.frequency(commands(tv.actions), "SetAVTransportURI") == 6);
        playing(0);
        controller.setLoopMode(BRecv.LoopMode.OFF);
        // With OFF, the end of item 0 stops the TV instead of moving to item 1.
        controller.seek(598);
        await("STOPPED");
        assertEquals(0, PlaybackController.getPosition());
    }

    private void playing(final int item) throws Exception {
        // Checks the TV's URI and state together with PlaybackController's position, so an item
        // counts as playing only once both sides have switched.
        Portal.await(() -> proxied(MP4 + "?n=" + item).equals(tv.getUri()) && "PLAYING".equals(tv.getState())
                && PlaybackController.getPosition() == item);
    }
}
