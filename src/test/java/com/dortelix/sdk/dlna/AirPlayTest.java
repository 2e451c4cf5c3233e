/*
 * Runs the app-facing SDK against fake AirPlayTv servers. It covers listing beside a DlnaTv, the
 * commands a ZappoTVRenderer sends, and the password flow through UIBackend's dialog. Each test
 * starts BehindKeyCheck with a throwaway Activity through start and starts its TVs through
 * started, so tearDown can stop them. TVs are found by friendly name with renderer. Changes are
 * observed both on the fake TV (its URL, rate and request log) and through ZappoTVController and a
 * listener held in a field.
 */
package com.dortelix.sdk.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsaria.cinematix.Portal;
import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.view.zappo.DeviceRendererActivity;
import com.dortelix.sdk.ZappoTVController;
import com.dortelix.sdk.ZappoTVListener;
import com.dortelix.sdk.ZappoTVRenderer;
import com.dortelix.sdk.ui.UIBackend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.AirPlayTv;
import tv.DlnaTv;

@RunWith(RobolectricTestRunner.class)
public class AirPlayTest {

    /**
     * Port 9 on loopback; the fake TV records this URL and the tests compare against it.
     */
    private static final String MOVIE = "http://127.0.0.1:9/movie.mp4";
    /** Kept here: the SDK holds its listeners weakly. */
    private ZappoTVListener listener;
    /**
     * Every AirPlayTv started through started; tearDown stops each.
     */
    private final List<AirPlayTv> tvs = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        for (AirPlayTv tv : tvs) tv.stop();
        BehindKeyCheck.stop();
    }

    @Test
    public void anAirPlayTvIsListedToTheAppBesideADlnaTvWhileItIsAnnounced() throws Exception {
        start();
        // The DlnaTv is not in tvs, so the finally block stops it.
        DlnaTv dlna = new DlnaTv("Living Room", "Lumen DMR-100", "5e1f0000-0000-4000-8000-0000000000a1").start(0);
        AirPlayTv tv = new AirPlayTv("Bedroom Apple TV", null).start(0);
        ListView list = (ListView) Robolectric.buildActivity(DeviceRendererActivity.class).setup().get().findViewById(R.id.renderer_list);
        try {
            Portal.await(() -> shown(list).equals(new HashSet<>(Arrays.asList("Living Room", "Bedroom Apple TV"))));
            tv.stop();
            // The removal is awaited with the larger bound of 20000, since the TV drops out only
            // after it stops being announced.
            Portal.await(() -> shown(list).equals(Collections.singleton("Living Room")), 20000);
        } finally {
            dlna.stop();
        }
    }

    private static Set<String> shown(ListView list) {
        // Each row's view is built through the adapter and its renderer_name text is read; a set
        // ignores order.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.renderer_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void playPauseSeekAndStopGoToTheTvAndItsStateComesBack() throws Exception {
        AirPlayTv tv = started(new AirPlayTv("Den TV", null));
        start();
        final List<Integer> times = new ArrayList<>();
        listener = new ZappoTVListener() {
            // Collects each elapsed-time update the SDK delivers.
            @Override public void onTimeElapsedUpdate(int newTime) { times.add(newTime); }
        };
        ZappoTVController.registerListener(listener);
        Portal.await(() -> renderer("Den TV") != null);
        ZappoTVRenderer renderer = renderer("Den TV");

        renderer.playMedia(MOVIE);
        Portal.await(() -> MOVIE.equals(tv.getUrl()) && "PLAYING".equals(ZappoTVController.getCurrentState()));
        // The controller's time must be at least 1 and must also be one of the values sent to the
        // listener.
        Portal.await(() -> ZappoTVController.getCurrentTime() >= 1 && times.contains(ZappoTVController.getCurrentTime()));
        renderer.pauseMedia();
        // Pause is sent as rate 0.
        Portal.await(() -> tv.getRate() == 0 && "PAUSED_PLAYBACK".equals(ZappoTVController.getCurrentState()));
        renderer.seekMedia(120);
        Portal.await(() -> ZappoTVController.getCurrentTime() == 120);
        renderer.stopMedia();
        Portal.await(() -> tv.getUrl() == null && "STOPPED".equals(ZappoTVController.getCurrentState()));
        // The request log doubles as the failure message. Each entry is the method, the path with
        // its query and the status, so a seek to 120 seconds appears as POST
        // /scrub?position=120.0.
        assertTrue(tv.requests.toString(), tv.requests.containsAll(Arrays.asList("POST /play 200", "POST /rate?value=0.0 200",
                "POST /scrub?position=120.0 200", "GET /scrub 200", "POST /stop 200")));
    }

    @Test
    public void aTvAskingForAPasswordGetsItFromTheDialogAndAWrongOneAsksAgain() throws Exception {
        AirPlayTv tv = started(new AirPlayTv("Locked TV", "secret"));
        start();
        // AirPlay.credentials is static, so it is cleared to make the first play unauthenticated.
        AirPlay.credentials = null;
        // An array, so the anonymous listener can count.
        final int[] asked = {0};
        listener = new ZappoTVListener() {
            @Override public void onAirPlayPasswordRequested() { asked[0]++; }
        };
        ZappoTVController.registerListener(listener);
        Portal.await(() -> renderer("Locked TV") != null);

        renderer("Locked TV").playMedia(MOVIE);
        // The first play without a password asks for one once.
        Portal.await(() -> asked[0] == 1);
        typePassword("wrong");
        renderer("Locked TV").playMedia(MOVIE);
        // The wrong password leads to a second request.
        Portal.await(() -> asked[0] == 2);
        typePassword("secret");
        renderer("Locked TV").playMedia(MOVIE);
        Portal.await(() -> MOVIE.equals(tv.getUrl()) && "PLAYING".equals(ZappoTVController.getCurrentState()));
        // The right password plays without a third request.
        assertEquals(2, asked[0]);
    }

    /** The password dialog the SDK opened: type, OK, then OK on its "try again" notice. */
    private static void typePassword(String password) throws Exception {
        // The UIBackend intent is taken from the application's shadow and built as an activity
        // here.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UIBackend.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(UIBackend.class, opened).setup();
        // The dialog appears after setup, so the test waits until it is showing.
        Portal.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        Thread.sleep(310);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A different latest dialog is the notice that follows OK.
        Portal.await(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        Thread.sleep(310);
        // The notice is dismissed with its negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Finished only when PasswordDialog reports no dialog showing, so the next play can ask
        // again.
        Portal.await(() -> !PasswordDialog.dialogShowing);
    }

    private static void start() throws Exception {
        BehindKeyCheck.start(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private AirPlayTv started(AirPlayTv tv) throws Exception {
        tvs.add(tv.start(0));
        return tv;
    }

    private static ZappoTVRenderer renderer(String name) {
        // A linear search by friendly name that returns null until the TV is discovered, so it can
        // serve as an await condition.
        for (ZappoTVRenderer renderer : ZappoTVController.getDiscoveredRenderers()) {
            if (renderer.getFriendlyName().equals(name)) return renderer;
        }
        return null;
    }
}
