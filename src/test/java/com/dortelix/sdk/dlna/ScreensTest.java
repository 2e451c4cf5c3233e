/*
 * Exercises the SDK's own screens against a DlnaTv that discovery finds. The cast button stays
 * disabled until the TV appears. Casting to the TV first ends in a refused registration, and once
 * BehindKeyCheck marks its UDN registered, in playback with the controls naming the TV. The
 * controls test sends seek, volume, mute, pause, play, next, previous, loop and stop, each time
 * waiting for TV and phone to agree, then checks that each renderer task fails when no renderer is
 * selected. The device test plays, asks, and offers a log, a retest or registration.
 */
package com.dortelix.sdk.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorsaria.cinematix.Portal;
import com.dortelix.R;
import com.dortelix.sdk.ZappoTVButton;
import com.dortelix.sdk.ZappoTVController;
import com.dortelix.sdk.ZappoTVMediaItem;
import com.dortelix.sdk.ui.AutoplayButton;
import com.dortelix.sdk.ui.UIBackend;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.DlnaTv;

/** S6, S7, S10: the SDK's own screens, behind the key check, against a stand-in TV. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static final String UDN = "5c7ee000-0000-4000-8000-000000000006";
    private static final String NAME = "Living Room (0006)";
    /**
     * The TV never receives this URL itself, only its proxied form.
     */
    private static final String MP4 = "http://p4.videoportal.example/media/test.mp4";
    private Activity activity;
    private DlnaTv tv;

    @Before
    public void setUp() throws Exception {
        // Portal starts before the activity and the service that rely on it.
        Portal.start();
        activity = Robolectric.setupActivity(Activity.class);
        BehindKeyCheck.start(activity);
    }

    @After
    public void tearDown() throws Exception {
        // tv stays null in tests that fail before tvFound, or in any test that never calls it.
        if (tv != null) tv.stop();
        BehindKeyCheck.stop();
    }

    private void tvFound() throws Exception {
        // The TV announces "Living Room", while the screens are expected to show NAME.
        tv = new DlnaTv("Living Room", "Lumen DMR-100", UDN).start(0);
        Portal.await(() -> ZappoTVController.getRendererByUUID(UDN) != null);
    }

    private UIBackend next(Activity from) {
        // Builds the UIBackend from the intent that from last started; each call consumes one
        // started intent.
        return Robolectric.buildActivity(UIBackend.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** The TV and the phone agree on the transport state. */
    private void await(String state) throws Exception {
        // Takes a UPnP transport state such as PLAYING, PAUSED_PLAYBACK or STOPPED, and waits
        // until both sides report it.
        Portal.await(() -> state.equals(tv.getState()) && state.equals(ZappoTVController.getCurrentState()));
    }

    /** What the phone's proxy serves the URL as. */
    private static String proxied(String url) {
        // The TV is handed a URL on the phone's local proxy, keyed by createStreamKey, so URI
        // checks compare against this form.
        return "http://127.0.0.1:" + ProxyServer.port + "/" + ProxyConnection.createStreamKey(url, ZappoTVMediaItem.MediaType.VIDEO);
    }

    /** A tap after the debounce's pause. */
    private static void tap(View view) throws Exception {
        // Waits 350 ms so the debounce accepts the tap, then idles the main looper to run the work
        // it posted.
        Thread.sleep(350);
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void theCastButtonWaitsForATvThenPlaysItsItemOnThePickedRegisteredOneAndOpensTheControls() throws Exception {
        ZappoTVButton button = new ZappoTVButton(activity);
        // With no renderer known yet, the button is disabled.
        assertFalse(button.isEnabled());
        tvFound();
        Portal.await(button::isEnabled);

        button.setMedia(new ZappoTVMediaItem(MP4));
        button.performClick();
        UIBackend picker = next(activity);
        // Item 0 is the only TV in the picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Not registered: the TV asks for its registration, which the directory refuses.
        TextView refused = (TextView) next(picker).findViewById(R.id.ztv_text);
        Portal.await(() -> "The registration failed.".equals(refused.getText().toString()));

        BehindKeyCheck.registered(UDN);
        // Waits out the debounce so the second click is not dropped.
        Thread.sleep(350);
        button.performClick();
        picker = next(activity);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        UIBackend controls = next(picker);
        await("PLAYING");
        assertEquals(proxied(MP4), tv.getUri());
        TextView name = (TextView) controls.findViewById(R.id.ztv_now_playing_renderer);
        Portal.await(() -> NAME.equals(name.getText().toString()));
    }

    @Test
    public void theControlsOverlayShowsTheTvAndItsBarsAndButtonsReachIt() throws Exception {
        tvFound();
        // The two items differ only in n=0 and n=1, so next and previous show up in the TV's URI.
        ZappoTVController2.showControls(activity,
                Arrays.asList(new ZappoTVMediaItem(MP4 + "?n=0"), new ZappoTVMediaItem(MP4 + "?n=1")), UDN, "test");
        UIBackend controls = next(activity);
        await("PLAYING");
        TextView name = (TextView) controls.findViewById(R.id.ztv_now_playing_renderer);
        TextView time = (TextView) controls.findViewById(R.id.ztv_timeText);
        // The total after the slash comes from the TV; the wait ends once it reads 00:10:00.
        Portal.await(() -> NAME.equals(name.getText().toString()) && time.getText().toString().endsWith(" / 00:10:00"));
        assertEquals(UDN, ZappoTVController2.getInstance().getSelectedRendererUdn());

        SeekBar seek = (SeekBar) controls.findViewById(R.id.ztv_seekBar);
        seek.setProgress(120);
        // setProgress alone sends nothing; the listener's onStopTrackingTouch, as on a finger's
        // release, sends the seek.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        SeekBar volume = (SeekBar) controls.findViewById(R.id.ztv_volumeBar);
        volume.setProgress(35);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        ((CheckBox) controls.findViewById(R.id.ztv_volumeIndicator)).performClick();
        // The position is checked with >= because the TV keeps playing after the seek to 120
        // seconds.
        Portal.await(() -> tv.getPositionSeconds() >= 120 && tv.getVolume() == 35 && tv.isMuted());

        tap(controls.findViewById(R.id.ztv_pauseButton));
        await("PAUSED_PLAYBACK");
        tap(controls.findViewById(R.id.ztv_playButton));
        await("PLAYING");
        tap(controls.findViewById(R.id.ztv_nextButton));
        Portal.await(() -> proxied(MP4 + "?n=1").equals(tv.getUri()));
        await("PLAYING");
        tap(controls.findViewById(R.id.ztv_previousButton));
        Portal.await(() -> proxied(MP4 + "?n=0").equals(tv.getUri()));
        await("PLAYING");
        AutoplayButton loop = (AutoplayButton) controls.findViewById(R.id.ztv_loop_button);
        // With two items, a tap from LOOP_PLAYLIST wraps to OFF, as the wait below checks.
        assertEquals(BRecv.LoopMode.LOOP_PLAYLIST, loop.getState());
        tap(loop);
        Portal.await(() -> BRecv.LoopMode.OFF == ZappoTVController2.getInstance().controller.getLoopMode());
        tap(controls.findViewById(R.id.ztv_stopButton));
        await("STOPPED");
        // Stop finishes the controls screen.
        assertTrue(controls.isFinishing());

        BRecv.clearPlaylist(); // no renderer selected: each task fails at once, not at the timeout
        for (RendererTask task : new RendererTask[] {new PauseTask(), new StopTask(), new SeekTask("00:00:10"), new VolumeTask(35),
                new MuteTask(true), new PollTask()}) {
            // Each task runs on the test thread and must set failed.
            task.run();
            assertTrue(task.toString(), task.failed);
        }
    }

    @Test
    public void theDeviceTestPlaysOnTheChosenTvAsksAndANoOffersToTestAgain() throws Exception {
        tvFound();
        UIBackend.start(activity, UIBackend.ElementKind.DEVICE_TEST);
        next(activity);
        tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE)); // Test
        ListView list = (ListView) dialog().findViewById(R.id.ztv_mainList);
        Thread.sleep(350);
        // Clicks row 0, the found TV, after the debounce's pause.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        String question = "Did this video play correctly on your " + NAME + "?";
        // The question appears while the TV plays; playback then stops before the test answers it.
        Portal.await(() -> "PLAYING".equals(tv.getState()) && question.equals(message()));
        await("STOPPED");

        // After NO, the positive button offers "Send log" and the neutral one "Test again".
        tap(dialog().getButton(DialogInterface.BUTTON_NEUTRAL)); // NO
        assertEquals("Send log", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        tap(dialog().getButton(DialogInterface.BUTTON_NEUTRAL)); // Test again
        Portal.await(() -> question.equals(message()));
        // YES on an unregistered TV turns the dialog into an offer to register.
        tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE)); // YES
        assertTrue(message().startsWith("To be able to use the " + NAME + " from now on")); // not registered
        assertEquals("Register", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }
}
