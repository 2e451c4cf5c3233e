/*
 * Drives the HLS player screen under Robolectric. It covers ad breaks (preroll, midrolls and
 * seeking), caption selection through the subtitle screen, the renderer builder being shared by
 * two players, and the surface and caption view. open builds the launch intent from the catalogue
 * file and stores the movie, pickSubtitleRow goes through the subtitle screen and back, and close
 * tears down whichever screen open left in controller.
 */
package com.dorsaria.cinematix.view.player.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsaria.cinematix.Portal;
import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.db.MovieDataSource;
import com.dorsaria.cinematix.event.SubtitleEvent;
import com.dorsaria.cinematix.model.Caption;
import com.dorsaria.cinematix.model.Movie;
import com.dorsaria.cinematix.util.FontUtil;
import com.dorsaria.cinematix.view.player.VungleWithHLSActivity;
import com.dorsaria.cinematix.view.player.exoplayer.player.DemoPlayer;
import com.dorsaria.cinematix.view.player.exoplayer.player.HlsRendererBuilder;
import com.dorsaria.cinematix.view.subtitle.SubTitleActivity;
import com.dorsaria.cinematix.view.subtitle.SubTitleAdapter;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vungle.publisher.VunglePub;

import de.greenrobot.event.EventBus;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * The ad SDK is a singleton, and adsPlayed keeps counting across tests. That is why each test
     * compares against the count it read at its start.
     */
    private final VunglePub ads = VunglePub.getInstance();
    /**
     * Set by open and read by close, so each test must open at most one player screen.
     */
    private ActivityController<VungleWithHLSActivity> controller;

    @BeforeClass
    public static void portal() {
        Portal.start();
    }

    @After
    public void close() {
        // Guarded for tests that never call open.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void playsAPrerollAtOnceThenOneAdAsEachMidrollIsPassed() throws Exception {
        // Ads come from the catalogue's own "ads" entry because adsJson is null.
        final int before = ads.adsPlayed;
        open("101", null);
        // The preroll is counted as soon as setup and the first caption wait finish.
        assertEquals(before + 1, ads.adsPlayed);
        // 601 s of main-looper time passes the first midroll. Another 1200 s, 1801 s in all,
        // passes the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601));
        Portal.await(() -> ads.adsPlayed == before + 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1200));
        Portal.await(() -> ads.adsPlayed == before + 3);
        controller.pause();
        // Pausing stores the position in milliseconds. 1801000 is the 601 + 1200 seconds idled
        // above.
        assertTrue(new MovieDataSource().findExistingMovie("101").recentlyPosition >= 1801000);
    }

    /** Polled by hand, paused: markers given out of order, one poll passing two, a seek back. */
    @Test
    public void midrollsPlayInTimeOrderOnceEachAndAgainAfterASeekBack() throws Exception {
        int before = ads.adsPlayed;
        // With no prerolls, nothing plays on open. The midroll keys are in seconds and listed out
        // of order.
        VungleWithHLSActivity activity = open("201", "{prerolls: 0, postrolls: 0, midrolls: {'1800': 1, '600': 1, '1200': 1}}");
        assertEquals(before, ads.adsPlayed);
        // Paused, so only the explicit checkForAd calls below can play an ad.
        controller.pause();
        Method poll = VungleWithHLSActivity.class.getDeclaredMethod("checkForAd");
        poll.setAccessible(true);
        // Traced: 700 passes 600 (1). 1900 passes 1200 and 1800 but adds one ad (2). 2000 adds
        // none (2). 100 is a seek back (2). 700 passes 600 again (3). 1900 adds one more (4).
        int[] seconds = {700, 1900, 2000, 100, 700, 1900};
        int[] adsSoFar = {1, 2, 2, 2, 3, 4};
        for (int i = 0; i < seconds.length; i++) {
            // seekTo takes milliseconds.
            activity.player.getPlayerControl().seekTo(seconds[i] * 1000);
            poll.invoke(activity);
            assertEquals("at " + seconds[i] + " s", before + adsSoFar[i], ads.adsPlayed);
        }
    }

    /** Row 0 of the subtitle screen is "Off", row n caption n-1. */
    @Test
    public void aPickedCaptionSelectsItsTextTrackAndOffDisablesIt() throws Exception {
        VungleWithHLSActivity activity = open("101", null);
        pickSubtitleRow(activity, 2);
        // Row 2 is caption 1, so text track 1 is selected.
        assertEquals(1, activity.player.getSelectedTrack(DemoPlayer.TYPE_TEXT));
        pickSubtitleRow(activity, 0);
        assertEquals(DemoPlayer.TRACK_DISABLED, activity.player.getSelectedTrack(DemoPlayer.TYPE_TEXT));
        // A fresh adapter with no captions still renders row 0, the "Off" row, and its text uses
        // the light font.
        TextView off = (TextView) new SubTitleAdapter(activity, R.layout.item_subtitle, new ArrayList<Caption>(), null)
                .getView(0, null, null).findViewById(R.id.subtitle_tv);
        assertSame(FontUtil.getLightFontType(activity), off.getTypeface());
    }

    /** A builder built again for another player: a picked caption reaches that one, the first keeps track 0. */
    @Test
    public void aRendererBuilderBuiltAgainLeavesTheFirstPlayer() {
        // One builder is handed to two players, in this order.
        HlsRendererBuilder builder = new HlsRendererBuilder(RuntimeEnvironment.getApplication(), "Cinematix",
                "http://p4.videoportal.example/media/101/index.m3u8", null);
        DemoPlayer first = new DemoPlayer(builder);
        first.prepare();
        DemoPlayer second = new DemoPlayer(builder);
        second.prepare();
        // A SubtitleEvent on the default bus carries the track index to select.
        EventBus.getDefault().post(new SubtitleEvent(1));
        assertEquals(1, second.getSelectedTrack(DemoPlayer.TYPE_TEXT));
        // The first player is left at track 0, not TRACK_DISABLED.
        assertEquals(0, first.getSelectedTrack(DemoPlayer.TYPE_TEXT));
        // Both players are prepared here rather than by an activity, so the test releases them
        // itself.
        first.release();
        second.release();
    }

    /** Dust Road's caption files hold one cue each, their language from 1 s to 5 s; row 1 is English, row 2 Spanish. */
    @Test
    public void theVideoRendererGetsTheScreensSurfaceAndThePickedCaptionShowsAtItsTime() throws Exception {
        VungleWithHLSActivity activity = open("105", null);
        // A real Surface over texture 0, so the renderer can be checked for this exact instance.
        final Surface surface = new Surface(new SurfaceTexture(0));
        // Every callback the surface view registered gets a holder that returns that surface.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) activity.findViewById(R.id.surface_view))
                .getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
                @Override
                public Surface getSurface() {
                    return surface;
                }
            });
        }
        // videoRenderer is private, so it is read by reflection.
        Field video = DemoPlayer.class.getDeclaredField("videoRenderer");
        video.setAccessible(true);
        assertSame(surface, ((MediaCodecVideoTrackRenderer) video.get(activity.player)).surface);

        TextView caption = (TextView) activity.findViewById(R.id.caption_tv);
        // Timeline: English shows within 2000 ms (its cue runs 1 to 5 s). Off clears it after 100
        // ms, and Spanish shows 100 ms later, at about 2200 ms. After 4000 ms more, about 6200 ms,
        // the 5 s cue end has passed and the view is empty.
        pickSubtitleRow(activity, 1);
        awaitCaptionAfter(2000, caption, "English");
        pickSubtitleRow(activity, 0);
        awaitCaptionAfter(100, caption, "");
        pickSubtitleRow(activity, 2);
        awaitCaptionAfter(100, caption, "Spanish");
        awaitCaptionAfter(4000, caption, "");
    }

    /** Lets the player play on for a while, then waits for the caption's text. */
    private static void awaitCaptionAfter(long millis, TextView caption, String text) throws Exception {
        // Advances the main looper's clock so the player's posted work runs, then hands
        // Portal.await the text condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Portal.await(() -> caption.getText().toString().equals(text));
    }

    /** Opens the player as the detail screen does, with the catalogue's detail of the video. */
    private VungleWithHLSActivity open(String id, String adsJson) throws Exception {
        // Reads the video's entry under "videos" from the catalogue stub file, keyed by id.
        JsonObject detail = new Gson().fromJson(new FileReader("stubs/portal/catalogue.json"), JsonObject.class)
                .getAsJsonObject("videos").getAsJsonObject(id);
        // Given ads settings replace the catalogue's "ads" entry. With null, the catalogue's own
        // entry is kept.
        if (adsJson != null) {
            detail.add("ads", new Gson().fromJson(adsJson, JsonObject.class));
        }
        Movie movie = new Movie();
        movie.movieId = id;
        movie.title = detail.get("title").getAsString();
        movie.movieUrl = detail.get("video").getAsString();
        // The movie is stored first so the player can save its position against it, which the
        // first test reads back.
        new MovieDataSource().saveSearchedMovie(movie);
        ArrayList<Caption> captions = new ArrayList<>();
        // Captions follow the catalogue's entry order, and each index equals its position in the
        // list.
        for (Map.Entry<String, JsonElement> entry : detail.getAsJsonObject("captions").entrySet()) {
            Caption caption = new Caption();
            caption.populateCaption(new JSONObject(entry.getValue().toString()));
            caption.index = captions.size();
            captions.add(caption);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VungleWithHLSActivity.class)
                .putExtra(VungleWithHLSActivity.VIDEO_DETAIL_JSON, detail.toString())
                .putExtra(ExoPlayerActivity.CONTENT_MOVIE, movie)
                .putExtra(ExoPlayerActivity.CONTENT_CAPTIONS, captions);
        // setup runs create, start and resume. The controller is kept for close.
        controller = Robolectric.buildActivity(VungleWithHLSActivity.class, intent).setup();
        final VungleWithHLSActivity activity = controller.get();
        // Once the playlist is read and the renderers built, captions are off.
        Portal.await(() -> activity.player.getSelectedTrack(DemoPlayer.TYPE_TEXT) == DemoPlayer.TRACK_DISABLED);
        return activity;
    }

    /** From the player's menu to the subtitle screen, a tap on a row, and its result back. */
    private void pickSubtitleRow(VungleWithHLSActivity activity, int row) {
        // The menu click must be handled, or the test fails here.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_subtitle));
        // The subtitle screen is built from the intent the player started for a result, so it gets
        // the same captions.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        SubTitleActivity subtitles = Robolectric.buildActivity(SubTitleActivity.class, started).setup().get();
        ListView list = (ListView) subtitles.findViewById(R.id.subtitle_list_view);
        // The row's view, position and id are all the row number.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The subtitle screen's result code and intent are handed back to the player as its
        // activity result.
        shadowOf(activity).receiveResult(started, shadowOf(subtitles).getResultCode(), shadowOf(subtitles).getResultIntent());
    }
}
