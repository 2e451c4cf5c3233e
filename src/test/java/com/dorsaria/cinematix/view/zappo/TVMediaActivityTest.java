package com.dorsaria.cinematix.view.zappo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorsaria.cinematix.Portal;
import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.model.Movie;
import com.dortelix.sdk.ZappoTVController;
import com.dortelix.sdk.dlna.BehindKeyCheck;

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

    private static final String UDN = "7e1e0000-0000-4000-8000-000000000013";
    private DlnaTv tv;

    @After
    public void tearDown() {
        tv.stop();
        BehindKeyCheck.stop();
    }

    private void tvAt(final int from, final int to) throws Exception {
        Portal.await(() -> "PLAYING".equals(tv.getState()) && tv.getPositionSeconds() >= from && tv.getPositionSeconds() <= to
                && ZappoTVController.getCurrentTime() >= from && ZappoTVController.getCurrentTime() <= to);
    }

    /** A13: the TV screen plays the movie on the chosen TV and its controls drive it. */
    @Test
    public void theTvScreenPlaysPausesResumesSeeksFollowsTheTimeAndStopsOnLeaving() throws Exception {
        Portal.start();
        BehindKeyCheck.start(Robolectric.buildActivity(Activity.class).setup().get());
        tv = new DlnaTv("Living Room", "Lumen DMR-100", UDN).start(0);
        Portal.await(() -> ZappoTVController.getRendererByUUID(UDN) != null);
        Movie movie = new Movie();
        movie.movieUrl = "http://p4.videoportal.example/media/101/index.m3u8";
        movie.thumbnailUrl = "http://p4.videoportal.example/thumbs/101.png";
        movie.playLength = 5400;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TVMediaActivity.class)
                .putExtra(DeviceRendererActivity.MOVIE_EXTRA, movie).putExtra(TVMediaActivity.SELECTED_DEVICE_ID, UDN);
        ActivityController<TVMediaActivity> screen = Robolectric.buildActivity(TVMediaActivity.class, intent).setup();
        TVMediaActivity activity = screen.get();
        assertEquals("Playing on Living Room (0013)", ((Toolbar) activity.findViewById(R.id.main_toolbar)).getTitle().toString());
        final TextView status = (TextView) activity.findViewById(R.id.status_tv);
        Portal.await(() -> "PLAYING".equals(ZappoTVController.getCurrentState()) && "Playing".equals(status.getText().toString()));
        assertTrue(tv.getUri().contains("/_m3u8_"));

        SeekBar bar = (SeekBar) activity.findViewById(R.id.seek_bar);
        bar.setProgress(600);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        tvAt(600, 604);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(ZappoTVController.getCurrentTime(), bar.getProgress());
        assertTrue(((TextView) activity.findViewById(R.id.current_duration_tv)).getText().toString().startsWith("00:10:0"));

        activity.findViewById(R.id.fast_forward_button).performClick();
        tvAt(630, 636);
        activity.findViewById(R.id.rewind_button).performClick();
        tvAt(600, 608);

        activity.findViewById(R.id.play_button).performClick();
        Portal.await(() -> "PAUSED_PLAYBACK".equals(ZappoTVController.getCurrentState()) && "Paused".equals(status.getText().toString()));
        final long saved = tv.getPositionSeconds();
        activity.findViewById(R.id.play_button).performClick(); // resumes: plays again from the start, then seeks back
        assertTrue(tv.actions.lastIndexOf("Seek") < tv.actions.lastIndexOf("Pause"));
        Portal.await(() -> tv.actions.lastIndexOf("Seek") > tv.actions.lastIndexOf("Play"));
        tvAt((int) saved, (int) saved + 4);

        bar.setProgress(10);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        tvAt(10, 14);
        activity.findViewById(R.id.rewind_button).performClick();
        tvAt(0, 4); // not below 0

        shadowOf(activity).clickMenuItem(R.id.action_device);
        Intent devices = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceRendererActivity.class.getName(), devices.getComponent().getClassName());
        assertEquals(movie.movieUrl, ((Movie) devices.getSerializableExtra(DeviceRendererActivity.MOVIE_EXTRA)).movieUrl);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        screen.pause().stop().destroy();
        Portal.await(() -> "STOPPED".equals(tv.getState()) && "STOPPED".equals(ZappoTVController.getCurrentState()));
        Thread.sleep(2000);
        Portal.await(() -> "STOPPED".equals(tv.getState()));
    }
}
