/*
 * Fragment that sends a movie's URL to a ZappoTV renderer and acts as its remote, with play,
 * pause, 30-second skips and a seek bar. integrateZappos needs movie (and optionally
 * selectedDeviceId) set and the view created before it runs; it initializes the controller,
 * registers the inner listener and picks a renderer by saved UUID or takes the first one
 * discovered. The listener's callbacks then choose or rebind the renderer as discovery reports
 * devices, mirror transport state into isPlaying and the views, and seek back to a saved position.
 * A main-thread Handler polls the controller's elapsed time every second to move the seek bar
 * while the fragment is resumed.
 */
package com.dorsaria.cinematix.view.zappo;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.model.Movie;
import com.dorsaria.cinematix.util.DateUtil;
import com.dorsaria.cinematix.util.FontUtil;
import com.squareup.picasso.Picasso;
import com.dortelix.sdk.ZappoTVController;
import com.dortelix.sdk.ZappoTVListener;
import com.dortelix.sdk.ZappoTVMediaItem;
import com.dortelix.sdk.ZappoTVRenderer;
import com.dortelix.sdk.dlna.BRecv;
import com.dortelix.sdk.dlna.ZappoTVController2;

import java.security.InvalidKeyException;
import java.util.Iterator;
import java.util.List;

public class TVMediaActivityFragment extends Fragment {

    ZappoTVMediaItem mediaItem;
    ZappoTVRenderer renderer;
    List<ZappoTVRenderer> renderers;
    Movie movie;
    /**
     * Compared against each renderer's getUuid; when set, discovery starts playback on that device
     * only.
     */
    public String selectedDeviceId;
    /**
     * Intended play state rather than the renderer's: set by the play button, pause, stop and
     * transport updates, and read when a STOPPED state decides whether to restart playback.
     */
    Boolean isPlaying = false;
    /**
     * Set after playIfNot's first playMedia, so that unconditional first play runs once per
     * fragment.
     */
    Boolean initVideoPlaying = false;
    MaterialDialog progressDialog;

    // UI Components
    ImageButton playButton;
    ImageButton rewindButton;
    ImageButton fastForwardButton;
    ImageView thumbnail;
    TextView statusTv;
    SeekBar seekBar;
    TextView currentTimeTv;
    TextView totalDurationTv;

    /**
     * Saved resume position in seconds, captured on pause, stop or a PAUSED_PLAYBACK state; 0
     * means nothing to resume, and onTimeElapsedUpdate clears it after seeking.
     */
    int currentTime = 0;
    /**
     * Last value the poll task read, so the seek bar and time text are rewritten only when the
     * elapsed time changes.
     */
    int previousCurrentTime;

    /**
     * Runs mUpdateTimeTask; it is created in onCreateView, and onResume and onStop rely on it
     * existing by then.
     */
    private Handler mHandler;
    // The SDK holds its listeners weakly, so the fragment keeps this one.
    private ZappoTVListenerPlayer zappoTVListener;

    public TVMediaActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tvmedia, container, false);

        // UI Components initialization
        thumbnail = (ImageView) rootView.findViewById(R.id.movie_thumbnail);
        playButton = (ImageButton) rootView.findViewById(R.id.play_button);
        rewindButton = (ImageButton) rootView.findViewById(R.id.rewind_button);
        fastForwardButton = (ImageButton) rootView.findViewById(R.id.fast_forward_button);
        seekBar = (SeekBar) rootView.findViewById(R.id.seek_bar);

        statusTv = (TextView) rootView.findViewById(R.id.status_tv);
        statusTv.setTypeface(FontUtil.getBookFontType(getActivity()));
        totalDurationTv = (TextView) rootView.findViewById(R.id.total_duration_tv);
        totalDurationTv.setTypeface(FontUtil.getBookFontType(getActivity()));
        currentTimeTv = (TextView) rootView.findViewById(R.id.current_duration_tv);
        currentTimeTv.setTypeface(FontUtil.getBookFontType(getActivity()));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is sent only on release, not while dragging; progress is in seconds
                // because integrateZappos sets the bar's max to movie.playLength.
                int progress = seekBar.getProgress();
                // A zero playLength leaves the bar with max 0, so its progress is not sent as a
                // position.
                if (movie != null && movie.playLength > 0 && renderer != null) {
                    renderer.seekMedia(progress);
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPlaying decides whether the button pauses or plays. Transport state updates
                // also change it through videoIsPlaying.
                if (isPlaying) {
                    pauseTV();
                } else {
                    playOnTV();
                }
            }
        });

        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rewindMovie();
            }
        });

        fastForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fastForward();
            }
        });

        updateProgressBar();

        return rootView;
    }

    private void updateProgressBar() {

        // Created on the thread running onCreateView, the main thread, so mUpdateTimeTask can
        // touch views.
        mHandler = new Handler();
        mHandler.postDelayed(mUpdateTimeTask, 1000);
    }

    private void updateTitle() {
        TVMediaActivity activity = (TVMediaActivity) getActivity();
        // The cast above throws if the fragment sits in another activity; a null activity just
        // skips the title.
        if (renderer != null && renderer.getDisplayName() != null && activity != null) {
            activity.displayTitle(renderer.getDisplayName());

        }
    }

    public void integrateZappos() {

        // movie must be set before this call; its length in seconds feeds both the duration label
        // and the seek bar's max.
        totalDurationTv.setText(DateUtil.seconds2DurationString(movie.playLength));
        seekBar.setMax(movie.playLength);
        // If initialize throws InvalidKeyException, listener registration and renderer lookup are
        // skipped and the method returns quietly.
        try {

            // Initialize the controller with the application key
            ZappoTVController.initialize(getActivity(), "YOUR_ZAPPOTV_APP_KEY");

            zappoTVListener = new ZappoTVListenerPlayer();
            ZappoTVController.registerListener(zappoTVListener);

            // The list is read before searchForDevices starts discovery, so devices found later
            // arrive through onRendererListUpdate, which re-reads it.
            renderers = ZappoTVController.getDiscoveredRenderers();
            ZappoTVController.searchForDevices();

            // A saved device id is matched by UUID, and the movie starts on it. If nothing matches,
            // renderer keeps its previous value.
            if (selectedDeviceId != null) {
                Log.i(null, "TTT : selected dddd : " + selectedDeviceId);
                // set renderer
                for (ZappoTVRenderer candidate : renderers) {
                    // Unlike onRendererListUpdate, this match does not require renderer to be
                    // null, so a match rebinds and starts playback each time this method runs.
                    if (candidate.getUuid().equals(selectedDeviceId)) {
                        renderer = candidate;
                        updateTitle();
                        renderer.playMedia(movie.movieUrl);
                        videoIsPlaying(true);
                        break;
                    }
                }
            } else if (renderers.size() > 0) {
                // With no saved id, the first renderer is chosen but nothing plays here; playback
                // starts from playIfNot on the next renderer list update.
                renderer = renderers.get(0);
                updateTitle();

            }

        } catch (InvalidKeyException e) {
        }

    }

    private void rewindMovie() {
        if (renderer != null) {
            // This local shadows the saved resume field and holds the live position in seconds.
            // Example: at 100 s the seek goes to 70; at 20 s, 20 - 30 is not above 0, so it goes
            // to 0.
            int currentTime = ZappoTVController.getCurrentTime();
            Log.i(null, "TTT currentTime : " + currentTime);
            if (currentTime - 30 > 0) {
                renderer.seekMedia(currentTime - 30);
            } else {
                renderer.seekMedia(0);
            }
        }
    }

    private void fastForward() {
        if (renderer != null) {
            int currentTime = ZappoTVController.getCurrentTime();
            Log.i(null, "TTT currentTime : " + currentTime);
            // Only rewind clamps; here 100 s simply seeks to 130.
            renderer.seekMedia(currentTime + 30);
        }
    }

    private void playOnTV() {

        if (renderer != null) {
            // Play always resends the movie URL rather than a resume call; the saved currentTime
            // is then sought to below or in onTimeElapsedUpdate.
            renderer.playMedia(movie.movieUrl);
        } else {
            Log.i(null, "TTT : NNNNOOOO WAY");
        }

        if (playButton != null) {
            playButton.setImageResource(R.drawable.ic_pause_black_36dp);
            // isPlaying flips only when the button exists, keeping it tied to what the icon shows.
            isPlaying = true;
        }

        // Example: paused at 600 s leaves currentTime at 600; if no elapsed-time update has
        // cleared it within 5 s, the runnable seeks to 600.
        if (currentTime > 0) {

            // Resume from the saved position once playback has started
            Handler handler = new Handler();
            // Seeking right after playMedia could land before the renderer has loaded the media,
            // so the seek waits 5 seconds, unless onTimeElapsedUpdate has resumed and cleared
            // currentTime by then.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i(null, "TTT CCC : " + currentTime);
                    if (currentTime > 0 && renderer != null) {
                        renderer.seekMedia(currentTime);
                    }

                    String currentState = ZappoTVController.getCurrentState();
                    if (!currentState.equals("STOPPED")) {
                        if (currentState.equals("NO_MEDIA_PRESENT")) {

                        }
                    }

                }
            }, 5000);
        }

        statusTv.setText("Playing");
        showProgress(true);
    }

    private void pauseTV() {
        if (renderer != null) {
            // Saves the live position before pausing so the next play can seek back to it.
            currentTime = ZappoTVController.getCurrentTime();
            renderer.pauseMedia();
        }
        statusTv.setText("Paused");
        if (playButton != null) {
            playButton.setImageResource(R.drawable.ic_play_arrow_black_36dp);
            isPlaying = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the elapsed-time poll while the fragment isn't visible; onResume reposts it.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A screen that is not shown leaves the TV to the one that is.
        ZappoTVController2.getInstance().removeListener(zappoTVListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the poll and callback delivery that onStop and onPause halted.
        mHandler.postDelayed(mUpdateTimeTask, 1000);
        ZappoTVController.registerListener(zappoTVListener);
    }

    private void stopTV() {
        if (renderer != null) {
            // Like pauseTV it keeps the position; clearing isPlaying below stops a later STOPPED
            // state from restarting playback.
            currentTime = ZappoTVController.getCurrentTime();
            renderer.stopMedia();
        }
        if (playButton != null) {
            playButton.setImageResource(R.drawable.ic_play_arrow_black_36dp);
            isPlaying = false;
        }
    }

    private void showProgress(Boolean show) {
        if (show) {
        }
    }

    public void stopPlaying() {
        if (renderer != null) {
            stopTV();
        }
    }

    public void displayBackgroundImage() {
        // movie must be set; the placeholder shows until Picasso loads thumbnailUrl.
        Picasso.with(getActivity()).load(movie.thumbnailUrl).placeholder(R.drawable.empty_thumbnail).into(thumbnail);
    }

    /**
     * States are compared as ZappoTV transport state strings. STOPPED restarts the movie while it
     * is meant to play, not after the user's stop or the movie's end. NO_MEDIA_PRESENT shares the
     * branch but never restarts it.
     */
    private void configureViewForTransportState(String currentState) {
        // Each state is tested separately; the strings are distinct, so at most one branch acts
        // per call.
        if (currentState.equals("PLAYING")) {
            videoIsPlaying(true);
        }
        if (currentState.equals("PAUSED_PLAYBACK")) {
            // Capturing the position here covers a pause made on the TV itself, so pressing play
            // in the app resumes from there.
            currentTime = ZappoTVController.getCurrentTime();
            videoIsPlaying(false);

            if (playButton != null) {
            }

        }
        if (currentState.equals("TRANSITIONING")) {
            showProgress(true);
            statusTv.setText("Connecting....");
        }
        if (currentState.equals("STOPPED") || currentState.equals("NO_MEDIA_PRESENT")) {

            // A renderer stopped while the movie is meant to play is told to play it again
            if (!currentState.equals("NO_MEDIA_PRESENT")) {
                statusTv.setText("Stopped");

                if (renderer != null && isPlaying) {
                    renderer.playMedia(movie.movieUrl);
                }
            }

            if (playButton != null) {
            }
        }
    }

    /**
     * Keeps isPlaying and the button icon in step. False comes from a paused renderer or the
     * movie's end.
     */
    private void videoIsPlaying(Boolean playing) {
        isPlaying = playing;
        if (playing) {
            if (playButton != null) {
                playButton.setImageResource(R.drawable.ic_pause_black_36dp);
            }

            if (statusTv != null) {
                statusTv.setText("Playing");
            }
        } else {
            if (playButton != null) {
                playButton.setImageResource(R.drawable.ic_play_arrow_black_36dp);
            }

            if (statusTv != null) {
                statusTv.setText("Paused");
            }
        }

    }

    /**
     * Requires a non-null renderer. The first call always issues playMedia. A later STOPPED state
     * while the movie is meant to play, or a null state, issues playMedia again.
     */
    private void playIfNot() {
        Log.i(null, "KKK : " + ZappoTVController.getCurrentState());

        // Initial playback is started only once
        if (!initVideoPlaying) {
            renderer.playMedia(movie.movieUrl);
            videoIsPlaying(true);
            initVideoPlaying = true;
        }

        // State is re-read for each test. Example: on the first call playMedia has just been sent,
        // and a STOPPED state with isPlaying now true sends it a second time in the same call.
        if (ZappoTVController.getCurrentState() != null) {
            if (ZappoTVController.getCurrentState().equals("STOPPED") && isPlaying) {
                renderer.playMedia(movie.movieUrl);
                videoIsPlaying(true);
            } else if (ZappoTVController.getCurrentState().equals("PLAYING")) {
                videoIsPlaying(true);
            }
        } else {
            renderer.playMedia(movie.movieUrl);
        }
    }

    /**
     * Of these callbacks, only transport state, playback end, elapsed time and renderer list
     * updates change fragment state; the rest log or defer to the superclass.
     */
    public class ZappoTVListenerPlayer extends ZappoTVListener {

        @Override
        public void onVolumeUpdate(int level) {
            Log.i(null, "TTT : OnVolumn updated : " + level);
        }

        @Override
        public void onMuteUpdate(boolean isMuted) {
            Log.i(null, "TTT : OnMuteUpdate");
        }

        @Override
        public void onTransportStateUpdate() {
            Log.i(null, "TTT : 444onTransportStateUpdate");
            try {

                // Exceptions from reading the state or updating views are printed and stopped here
                // instead of reaching the SDK's caller.
                String currentState = ZappoTVController.getCurrentState();
                Log.i(null, "TTT : current : " + currentState);
                if (currentState != null) {
                    Log.v(null, "TTT on TransportState update " + currentState);
                    configureViewForTransportState(currentState);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMediaPlaybackEndedUpdate() {
            Log.i(null, "TTT : 444 media playback");
            // Clearing isPlaying means a following STOPPED state does not restart the movie.
            videoIsPlaying(false);
        }

        @Override
        public void onPlaylistPositionUpdate(int position) {
            Log.i(null, "TTT : 444Position: " + position);
        }

        @Override
        public void onPlaylistUpdate() {
            Log.i(null, "TTT : OnPlayListUpdate");
        }

        @Override
        public void onTimeElapsedUpdate(int seconds) {
            // Seek to the saved position once, then clear it
            if (currentTime > 0 && renderer != null) {
                // The first elapsed-time update after a pause or stop performs the resume seek,
                // whatever seconds it reports.
                renderer.seekMedia(currentTime);
                currentTime = 0;
            }
        }

        @Override
        public void onLoopModeUpdate(BRecv.LoopMode loopMode) {
            Log.i(null, "TTT : onLoopModeUpdate");
        }

        @Override
        public void onNetworkUpdate(boolean isPresent) {
        }

        @Override
        public void onAirPlayPasswordRequested() {

        }

        @Override
        public void onCurrentItemUpdate() {
            Log.i(null, "TTT : 444onCurrentItemUpdate");
        }

        @Override
        public void onIsAirPlayDeviceUpdate() {
            Log.i(null, "TTT : Air play device update");
            super.onIsAirPlayDeviceUpdate();
        }

        @Override
        public void onSelectedRendererUpdate() {
            super.onSelectedRendererUpdate();
            if (renderer != null) {
            }
            Log.i(null, "TTT : onSelectedRendererUpdate");
        }

        @Override
        public void onMediaServerListUpdate() {
        }

        /**
         * The first list update that contains the selected device starts playback on it, unless
         * integrateZappos already did; later updates leave it playing. Without a
         * selected id, the first renderer is used and playIfNot decides whether to play.
         */
        @Override
        public void onRendererListUpdate() {
            Log.i(null, "TTT : 44444onRendererListUpdate");

            // Replaces the list read in integrateZappos with the controller's latest.
            renderers = ZappoTVController.getDiscoveredRenderers();

            if (selectedDeviceId != null) {
                Log.i(null, "TTT : selected dddd : " + selectedDeviceId);
                // set renderer
                for (ZappoTVRenderer candidate : renderers) {
                    // The renderer == null test means a renderer chosen earlier, by
                    // integrateZappos or a previous update, is never replaced here.
                    if (candidate.getUuid().equals(selectedDeviceId) && renderer == null) {
                        renderer = candidate;
                        updateTitle();
                        renderer.playMedia(movie.movieUrl);
                        videoIsPlaying(true);
                        break;
                    }
                }
            } else if (renderers.size() > 0) {
                // Each update without a saved id rebinds to whatever is first in the new list.
                renderer = renderers.get(0);
                updateTitle();
                playIfNot();
            }
        }
    }

    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {

            // Seconds from the controller, the same units as the seek bar's progress.
            int elapsedTime = ZappoTVController.getCurrentTime();

            Log.i(null, "TTT : C : " + elapsedTime);

            if (previousCurrentTime != elapsedTime) {
                seekBar.setProgress(elapsedTime);
                currentTimeTv.setText(DateUtil.seconds2DurationString(elapsedTime));
            }

            // Run again after 1 second
            previousCurrentTime = elapsedTime;
            // Reposting itself keeps the loop alive until onStop removes it.
            mHandler.postDelayed(this, 1000);

        }
    };

}
