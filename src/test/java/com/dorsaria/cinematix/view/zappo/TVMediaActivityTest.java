/*
 * Robolectric scenarios for TVMediaActivity, the screen that plays a Movie on the TV named by
 * SELECTED_DEVICE_ID. Each test starts Portal and BehindKeyCheck, then fake DlnaTv instances whose
 * recorded actions, state and position are compared with what ZappoTVController reports. open
 * waits until the TV, the controller and the status text all show playing. drives exercises the
 * seek bar, the skip buttons, pause and resume, the movie's end, the device menu and home. The
 * other tests cover an unknown device id with and without Wi-Fi, a screen with no device id, and
 * switching TV through DeviceRendererActivity.
 */
package com.dorsaria.cinematix.view.zappo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorsaria.cinematix.Portal;
import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.model.Movie;
import com.dortelix.sdk.ZappoTVController;
import com.dortelix.sdk.ZappoTVRenderer;
import com.dortelix.sdk.dlna.BehindKeyCheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.DlnaTv;

@RunWith(RobolectricTestRunner.class)
public class TVMediaActivityTest {

    /**
     * UDN of the main fake TV; its last four characters, "0013", appear in the toolbar title.
     */
    private static final String UDN = "7e1e0000-0000-4000-8000-000000000013";
    private final List<DlnaTv> tvs = new ArrayList<DlnaTv>();
    /**
     * The TV that tvAt checks; drives and theTvScreenWithoutItsTv set it before calling tvAt.
     */
    private DlnaTv tv;

    @After
    public void tearDown() {
        for (DlnaTv each : tvs) each.stop();
        BehindKeyCheck.stop();
    }

    /**
     * The bounds are inclusive, and both the fake TV and the controller must fall inside them
     * while PLAYING, so a few seconds of playback between a command and the check still pass.
     */
    private void tvAt(final int from, final int to) throws Exception {
        Portal.await(() -> "PLAYING".equals(tv.getState()) && tv.getPositionSeconds() >= from && tv.getPositionSeconds() <= to
                && ZappoTVController.getCurrentTime() >= from && ZappoTVController.getCurrentTime() <= to);
    }

    private DlnaTv startTv(String name, String model, String udn) throws Exception {
        // The TV is added before the wait, so tearDown stops it even if discovery never finishes.
        tvs.add(new DlnaTv(name, model, udn).start(0));
        // Waits until the controller knows the TV by this udn, so later lookups by it return a
        // renderer.
        Portal.await(() -> ZappoTVController.getRendererByUUID(udn) != null);
        return tvs.get(tvs.size() - 1);
    }

    private static Movie movie() {
        Movie movie = new Movie();
        movie.movieUrl = "http://p4.videoportal.example/media/101/index.m3u8";
        movie.thumbnailUrl = "http://p4.videoportal.example/thumbs/101.png";
        // 5400 seconds, that is 90 minutes.
        movie.playLength = 5400;
        return movie;
    }

    /** Opens the TV screen on the TV and waits until the TV plays the movie, started once through the proxy. */
    private ActivityController<TVMediaActivity> open(Intent intent, final DlnaTv tv) throws Exception {
        ActivityController<TVMediaActivity> screen = Robolectric.buildActivity(TVMediaActivity.class, intent).setup();
        final TextView status = (TextView) screen.get().findViewById(R.id.status_tv);
        Portal.await(() -> "PLAYING".equals(tv.getState()) && "PLAYING".equals(ZappoTVController.getCurrentState())
                && "Playing".equals(status.getText().toString()));
        // Exactly one SetAVTransportURI means the screen loaded the movie once, not again while
        // waiting for playback.
        assertEquals(1, Collections.frequency(tv.actions, "SetAVTransportURI"));
        // The TV was given a URI containing /_m3u8_, not movie.movieUrl as written.
        assertTrue(tv.getUri().contains("/_m3u8_"));
        return screen;
    }

    @Test
    public void theTvScreenDrivesALumenTv() throws Exception {
        drives("Lumen DMR-100");
    }

    @Test
    public void theTvScreenDrivesAKestrelTv() throws Exception {
        // The same scenario as drives, for a TV that reports the Kestrel model.
        drives("Kestrel K70");
    }

    /** A13: the TV screen plays the movie on the chosen TV and its controls drive it. */
    private void drives(String model) throws Exception {
        // Portal is started per test here rather than once per class.
        Portal.start();
        BehindKeyCheck.start(Robolectric.buildActivity(Activity.class).setup().get());
        tv = startTv("Living Room", model, UDN);
        Movie movie = movie();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TVMediaActivity.class)
                .putExtra(DeviceRendererActivity.MOVIE_EXTRA, movie).putExtra(TVMediaActivity.SELECTED_DEVICE_ID, UDN);
        ActivityController<TVMediaActivity> screen = open(intent, tv);
        TVMediaActivity activity = screen.get();
        // The title is the TV's friendly name followed by the last four characters of UDN in
        // brackets.
        assertEquals("Playing on Living Room (0013)", ((Toolbar) activity.findViewById(R.id.main_toolbar)).getTitle().toString());
        final TextView status = (TextView) activity.findViewById(R.id.status_tv);

        SeekBar bar = (SeekBar) activity.findViewById(R.id.seek_bar);
        bar.setProgress(600);
        // setProgress alone does not fire the stop-tracking callback, so the listener is called
        // through the shadow as if the thumb were released at 600.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // A seek to 600 must land in 600–604, which allows up to four seconds of play.
        tvAt(600, 604);
        // Advancing the main looper by a second lets the screen's scheduled update move the bar to
        // the controller's time.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(ZappoTVController.getCurrentTime(), bar.getProgress());
        // 600 seconds is 10 minutes, so the elapsed label begins with 00:10:0 for any time from
        // 600 to 609.
        assertTrue(((TextView) activity.findViewById(R.id.current_duration_tv)).getText().toString().startsWith("00:10:0"));

        activity.findViewById(R.id.fast_forward_button).performClick();
        // From 600–604, fast forward must land in 630–636, a jump of about thirty seconds.
        tvAt(630, 636);
        activity.findViewById(R.id.rewind_button).performClick();
        // Rewind goes back by about the same step, to 600–608.
        tvAt(600, 608);

        activity.findViewById(R.id.play_button).performClick();
        // On a playing TV the play button pauses, and both the controller state and the status
        // text must follow.
        Portal.await(() -> "PAUSED_PLAYBACK".equals(ZappoTVController.getCurrentState()) && "Paused".equals(status.getText().toString()));
        // The position at the pause, which the resume must return to.
        final long saved = tv.getPositionSeconds();
        activity.findViewById(R.id.play_button).performClick(); // resumes: plays again from the start, then seeks back
        // Checked straight after the tap: no Seek has been sent since the last Pause, so the seek
        // back is not issued at once.
        assertTrue(tv.actions.lastIndexOf("Seek") < tv.actions.lastIndexOf("Pause"));
        // The Seek comes only after the resumed Play.
        Portal.await(() -> tv.actions.lastIndexOf("Seek") > tv.actions.lastIndexOf("Play"));
        // Back within four seconds of the saved position.
        tvAt((int) saved, (int) saved + 4);

        bar.setProgress(10);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        tvAt(10, 14);
        // A rewind from 10–14 is a larger step than the position left, so the next line expects
        // 0–4.
        activity.findViewById(R.id.rewind_button).performClick();
        tvAt(0, 4); // not below 0
        // The SetAVTransportURI count before the movie ends, used to show that the end does not
        // reload it.
        final int set = Collections.frequency(tv.actions, "SetAVTransportURI");
        // Seeking to three seconds before the TV's reported duration makes the movie end within
        // moments.
        ZappoTVController.getRendererByUUID(UDN).seekMedia((int) tv.getDurationSeconds() - 3);
        Portal.await(() -> "Stopped".equals(status.getText().toString())); // the movie's end: it stays stopped
        // Two seconds of real time plus draining the main looper give any delayed reload a chance
        // to run before the count is taken.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(set, Collections.frequency(tv.actions, "SetAVTransportURI"));
        activity.findViewById(R.id.play_button).performClick(); // and plays again on a tap
        // One tap loads the movie once more: the count rises by exactly one and the TV plays.
        Portal.await(() -> "PLAYING".equals(tv.getState()) && Collections.frequency(tv.actions, "SetAVTransportURI") == set + 1);

        shadowOf(activity).clickMenuItem(R.id.action_device);
        Intent devices = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceRendererActivity.class.getName(), devices.getComponent().getClassName());
        // The picker receives the same movie, compared by movieUrl.
        assertEquals(movie.movieUrl, ((Movie) devices.getSerializableExtra(DeviceRendererActivity.MOVIE_EXTRA)).movieUrl);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Home finishes the screen rather than starting another one.
        assertTrue(activity.isFinishing());
        screen.pause().stop().destroy();
        // Destroying the screen stops playback both on the TV and in the controller.
        Portal.await(() -> "STOPPED".equals(tv.getState()) && "STOPPED".equals(ZappoTVController.getCurrentState()));
        Thread.sleep(2000);
        // Still stopped after two more seconds, so nothing restarts playback once the screen is
        // gone.
        Portal.await(() -> "STOPPED".equals(tv.getState()));
    }

    /** A13 without a chosen TV: a phone without Wi-Fi opens the screen; a position saved while no TV is set is not resumed. */
    @Test
    public void theTvScreenWithoutItsTv() throws Exception {
        Portal.start();
        Activity phone = Robolectric.buildActivity(Activity.class).setup().get();
        BehindKeyCheck.start(phone);
        tv = startTv("Living Room", "Lumen DMR-100", UDN);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TVMediaActivity.class)
                .putExtra(DeviceRendererActivity.MOVIE_EXTRA, movie()).putExtra(TVMediaActivity.SELECTED_DEVICE_ID, "7e1e0000-0000-4000-8000-000000000099");
        ConnectivityManager connectivity = (ConnectivityManager) phone.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null); // no Wi-Fi hardware
        // The screen goes through its whole lifecycle while the Wi-Fi info is null; reaching the
        // next line means nothing threw.
        Robolectric.buildActivity(TVMediaActivity.class, intent).setup().pause().stop().destroy();
        // BehindKeyCheck.onWifi is then called with the same phone before the rest of the test
        // runs.
        BehindKeyCheck.onWifi(phone);

        ZappoTVRenderer played = ZappoTVController.getRendererByUUID(UDN);
        // Playback is started directly through the renderer, not by the screen.
        played.playMedia(movie().movieUrl);
        TVMediaActivity screen = Robolectric.buildActivity(TVMediaActivity.class, intent).setup().get();
        final TextView status = (TextView) screen.findViewById(R.id.status_tv);
        // 2–30 seconds in, so there is a real position to save.
        tvAt(2, 30);
        played.pauseMedia();
        Portal.await(() -> "Paused".equals(status.getText().toString()));
        screen.findViewById(R.id.play_button).performClick();
        // Six seconds on the main looper give the resume time to send any seek.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        // No Seek at all: the position saved while the chosen id matched no TV was not used.
        assertEquals(-1, tv.actions.indexOf("Seek"));

        // Opened with no TV chosen, it plays on the TV listed; after the movie's end a list update does not start it again.
        Robolectric.buildActivity(TVMediaActivity.class, new Intent(RuntimeEnvironment.getApplication(), TVMediaActivity.class)
                .putExtra(DeviceRendererActivity.MOVIE_EXTRA, movie())).setup();
        // Reports UDN as registered, after which the screen with no device id plays on that TV.
        BehindKeyCheck.registered(UDN);
        tvAt(0, 30);
        // Seeking three seconds before the end lets the movie finish on its own.
        played.seekMedia((int) tv.getDurationSeconds() - 3);
        Portal.await(() -> "STOPPED".equals(ZappoTVController.getCurrentState()));
        final int set = Collections.frequency(tv.actions, "SetAVTransportURI");
        // The same registration again after the end; the count taken just before must not grow.
        BehindKeyCheck.registered(UDN);
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(set, Collections.frequency(tv.actions, "SetAVTransportURI"));
    }

    /** A13: switching TV from the TV screen's device item plays on the new TV; the screen beneath lets it be. */
    @Test
    public void switchingTvPlaysOnTheNewTv() throws Exception {
        Portal.start();
        BehindKeyCheck.start(Robolectric.buildActivity(Activity.class).setup().get());
        DlnaTv lumen = startTv("Living Room", "Lumen DMR-100", UDN);
        // A second TV with its own udn ending in 0014, the one the switch moves to.
        DlnaTv kestrel = startTv("Bedroom", "Kestrel K70", "7e1e0000-0000-4000-8000-000000000014");
        // The first screen plays on lumen before the switch.
        ActivityController<TVMediaActivity> first = open(new Intent(RuntimeEnvironment.getApplication(), TVMediaActivity.class)
                .putExtra(DeviceRendererActivity.MOVIE_EXTRA, movie()).putExtra(TVMediaActivity.SELECTED_DEVICE_ID, UDN), lumen);

        shadowOf(first.get()).clickMenuItem(R.id.action_device);
        // Pausing, building the picker and then stopping follows the order Android uses when one
        // activity opens another.
        first.pause();
        DeviceRendererActivity devices = Robolectric.buildActivity(DeviceRendererActivity.class,
                shadowOf(first.get()).getNextStartedActivity()).setup().get();
        first.stop();
        ListView list = (ListView) devices.findViewById(R.id.renderer_list);
        // Discovery order is not fixed, so the Bedroom row's index is found by name.
        int bedroom = ((ZappoTVRenderer) list.getAdapter().getItem(0)).getFriendlyName().equals("Bedroom") ? 0 : 1;
        list.performItemClick(null, bedroom, 0);
        // The second screen must itself load the movie on kestrel exactly once and play it.
        open(shadowOf(devices).getNextStartedActivity(), kestrel);
        // Stopped from elsewhere, the TV is started again by the screen shown, not taken back by the one beneath.
        ZappoTVController.getRendererByUUID(kestrel.udn.substring(5)).stopMedia();
        // A second SetAVTransportURI on kestrel is the shown screen loading the movie again.
        Portal.await(() -> Collections.frequency(kestrel.actions, "SetAVTransportURI") == 2 && "PLAYING".equals(kestrel.getState()));
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        // Still two after two seconds and an idle looper, so no screen loaded it a third time.
        assertEquals(2, Collections.frequency(kestrel.actions, "SetAVTransportURI"));
        // lumen kept only its first load, so the screen beneath never took playback back.
        assertEquals(1, Collections.frequency(lumen.actions, "SetAVTransportURI"));
    }
}
