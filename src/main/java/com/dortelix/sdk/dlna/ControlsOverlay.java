/*
 * Drives an Activity's now-playing screen from the playback controller held by ZappoTVController2.
 * The caller sets activity and then calls setupViews, which inflates the layout, finds the views,
 * wires listeners that turn button, seek and volume input into controller calls, and draws the
 * first state. The update methods all read those views, so none may run before it. Controller
 * events come back through UpdateListener, which refreshes the matching views. onCurrentItemUpdate
 * fills the cached hasDuration, showPosition and durationText, which updateTimeText and
 * updateControlVisibility read.
 */
package com.dortelix.sdk.dlna;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortelix.R;
import com.dortelix.sdk.ZappoTVListener;
import com.dortelix.sdk.ZappoTVMediaItem;
import com.dortelix.sdk.ui.AutoplayButton;

public final class ControlsOverlay
{
    public Activity activity;
    // Media loading spinner
    private ImageView logoView;
    private ProgressBar loadingView;
    // Playback info
    private TextView timeText;
    private TextView timeTextShadow;
    public TextView rendererLabel;
    CheckBox volumeIndicator;
    private LinearLayout volumeLayout;
    SeekBar seekBar;
    SeekBar volumeBar;

    private Button previousButton;
    private Button pauseButton;
    private Button playButton;
    private Button stopButton;
    private Button nextButton;
    AutoplayButton loopButton;

    // Cached state of the current item
    boolean hasDuration = false;
    /**
     * Whether the selected renderer supports SHOW_POSITION for the current item, set in
     * onCurrentItemUpdate; while it is false, updateTimeText leaves the time text as it is.
     */
    boolean showPosition = false;
    /**
     * The text shown after the elapsed time; reset to "00:00:00" when the current item cannot be
     * read.
     */
    String durationText = "00:00:00";
    public ControlsOverlay.UpdateListener listener;

    /**
     * Pushes the loop button's current state to the controller; runs on loop clicks and when the
     * playlist changes with showToast.
     */
    final void applyLoopMode()
    {
        BRecv.LoopMode loopMode = loopButton.getState();
        ZappoTVController2.getInstance().controller.setLoopMode(loopMode);
    }

    public final class UpdateListener extends ZappoTVListener
    {
        /**
         * Holds the enclosing overlay, so each callback updates the overlay that created it.
         */
        private ControlsOverlay overlay;

        private UpdateListener()
        {
            super();
            overlay = ControlsOverlay.this;
        }

        /**
         * The byte argument is not used; it only delegates to the private constructor.
         */
        public UpdateListener(byte ignored)
        {
            this();
        }

        @Override
        public final void onVolumeUpdate(int volume)
        {
            // The volume argument is not used; the bar shows the controller's current volume, in
            // the 0 to 100 range set in setupViews.
            overlay.volumeBar.setProgress(ZappoTVController2.getInstance().controller.getVolume());
        }

        @Override
        public final void onTimeElapsedUpdate(int currentTimeMs)
        {
            final PlaybackController controller = ZappoTVController2.getInstance().controller;
            // The argument is ignored here too; the elapsed time is read from the controller.
            int position = controller.getTimeElapsed();

            // With a duration, the new progress, when it differs, fires
            // SeekBarListener.onProgressChanged, which redraws the time text; without a duration
            // the text is redrawn directly.
            if (overlay.hasDuration)
                overlay.seekBar.setProgress(position);
            else
                overlay.updateTimeText();
        }

        @Override
        public final void onPlaylistUpdate()
        {
            overlay.updatePlaylistControls(true);
        }

        @Override
        public final void onCurrentItemUpdate()
        {
            // Decided before the try, so it keeps its value even when reading the duration fails.
            overlay.showPosition =
                    ZappoTVController2.getInstance().getSelectedRenderer()
                            .supports(ZappoTVController2.getInstance().controller.getCurrentItem(),
                                    AudioControl.Feature.SHOW_POSITION);
            try
            {
                int duration = ZappoTVController2.getInstance().controller.getCurrentItem().getDuration();
                // A duration of 0 or below, or of 324000 and above, counts as none; 0, for
                // example, gives false, which keeps the seek bar disabled in
                // updateControlVisibility.
                overlay.hasDuration = duration > 0 && duration < 324000;
                // The bar's max is the duration, so its progress is in the same units that
                // onTimeElapsedUpdate writes into it and SeekBarListener passes to seek.
                overlay.seekBar.setMax(duration);
                overlay.durationText = MediaUtils.formatTime(duration);
            }
            catch (NullPointerException e)
            {
                // A null current item lands here and clears the cached duration.
                overlay.hasDuration = false;
                overlay.durationText = "00:00:00";
            }
            // Both calls read the cached values just set above.
            overlay.updateTimeText();
            overlay.updateControlVisibility();
        }

        @Override
        public final void onLoopModeUpdate(BRecv.LoopMode loopMode)
        {
            // Shows the controller's loop mode on the button, with its toast, rather than sending
            // it back.
            overlay.loopButton.setStateAndShowToast(loopMode);
        }

        @Override
        public final void onTransportStateUpdate()
        {
            overlay.updateTransportState();
        }

        @Override
        public final void onSelectedRendererUpdate()
        {
            // true, so a null device name closes the screen.
            overlay.updateRendererName(true);
        }

        @Override
        public final void onAirPlayPasswordRequested()
        {
            // No password entry is offered here; the screen simply closes.
            overlay.activity.finish();
        }

        @Override
        public final void onMuteUpdate(boolean mute)
        {
            // The TV's state is shown, not sent back to it as a command.
            overlay.volumeIndicator.setOnCheckedChangeListener(null);
            // The box is checked when sound is on, the inverse of isMuted; VolumeCheckListener
            // inverts it back on user input.
            overlay.volumeIndicator.setChecked(!(ZappoTVController2.getInstance().controller.isMuted()));
            overlay.volumeIndicator.setOnCheckedChangeListener(new ControlsOverlay.VolumeCheckListener((byte) 0));
        }
    }

    public final void setupViews()
    {
        ZappoTVController2.getInstance();
        // The layout must be set before the findViewById calls below, or they return null.
        activity.setContentView(R.layout.ztv_sdk_overlay);

        // Media loading spinner
        logoView = (ImageView) activity.findViewById(R.id.ztv_np_logo);
        loadingView = (ProgressBar) activity.findViewById(R.id.ztv_np_loading);

        // Playback info
        timeText = (TextView) activity.findViewById(R.id.ztv_timeText);
        timeTextShadow = (TextView) activity.findViewById(R.id.ztv_timeTextShadow);
        rendererLabel = (TextView) activity.findViewById(R.id.ztv_now_playing_renderer);
        volumeIndicator = (CheckBox) activity.findViewById(R.id.ztv_volumeIndicator);
        volumeLayout = (LinearLayout) activity.findViewById(R.id.ztv_volumeLayout);
        seekBar = (SeekBar) activity.findViewById(R.id.ztv_seekBar);
        volumeBar = (SeekBar) activity.findViewById(R.id.ztv_volumeBar);

        // Playback buttons
        previousButton = (Button) activity.findViewById(R.id.ztv_previousButton);
        pauseButton = (Button) activity.findViewById(R.id.ztv_pauseButton);
        playButton = (Button) activity.findViewById(R.id.ztv_playButton);
        stopButton = (Button) activity.findViewById(R.id.ztv_stopButton);
        nextButton = (Button) activity.findViewById(R.id.ztv_nextButton);
        loopButton = (AutoplayButton) activity.findViewById(R.id.ztv_loop_button);

        // Setup SeekBar
        seekBar.setOnSeekBarChangeListener(new ControlsOverlay.SeekBarListener((byte) 0));

        // Setup Volume Bar
        volumeBar.setMax(100);
        // Progress is set before the listener is attached, and VolumeSeekListener acts only when a
        // touch is released, so this sends no volume.
        volumeBar.setProgress(ZappoTVController2.getInstance().controller.getVolume());
        volumeBar.setOnSeekBarChangeListener(new ControlsOverlay.VolumeSeekListener((byte) 0));

        // Set before the listener is attached, so the initial state is not sent back as a mute
        // command.
        volumeIndicator.setChecked(!ZappoTVController2.getInstance().controller.isMuted());
        volumeIndicator.setOnCheckedChangeListener(new ControlsOverlay.VolumeCheckListener((byte) 0));

        // Setup Player Control Buttons
        previousButton.setOnClickListener(new ClickDebounce.ViewClickDebounce() {
            @Override
            public final void onDebouncedClick()
            {
                ZappoTVController2.getInstance().controller.previous();
            }
        });

        pauseButton.setOnClickListener(new ClickDebounce.ViewClickDebounce() {
            @Override
            public final void onDebouncedClick()
            {
                ZappoTVController2.getInstance().controller.pause();
            }
        });

        playButton.setOnClickListener(new ClickDebounce.ViewClickDebounce() {
            @Override
            public final void onDebouncedClick()
            {
                ZappoTVController2.getInstance().controller.play();
            }
        });

        stopButton.setOnClickListener(new ClickDebounce.ViewClickDebounce() {
            @Override
            public final void onDebouncedClick()
            {
                ZappoTVController2.getInstance().controller.stop();
                // Stop also closes the screen right after the stop call.
                finishActivity();
            }
        });

        nextButton.setOnClickListener(new ClickDebounce.ViewClickDebounce() {
            @Override
            public final void onDebouncedClick()
            {
                ZappoTVController2.getInstance().controller.next();
            }
        });

        loopButton.setOnClickListener(new ControlsOverlay.LoopClickListener((byte) 0));
        // false, so during setup a missing renderer name only empties the label instead of closing
        // the screen.
        updateRendererName(false);
        updateTimeText();
        updateControlVisibility();
        // Draws the initial state once, before any controller event arrives.
        updateTransportState();
    }

    public final void updatePlaylistControls(boolean showToast)
    {
        try
        {
            // A missing controller or playlist throws NullPointerException here, before any view
            // changes, and the catch below leaves them all as they were.
            final int playlistSize = ZappoTVController2.getInstance().controller.getPlaylist().size();
            // Previous and next need at least two items; with one item both are disabled and
            // hidden.
            final boolean playlistEnabled = playlistSize > 1;

            previousButton.setEnabled(playlistEnabled);
            nextButton.setEnabled(playlistEnabled);

            // INVISIBLE rather than GONE keeps their space, so the layout does not shift.
            previousButton.setVisibility(playlistEnabled ? View.VISIBLE : View.INVISIBLE);
            nextButton.setVisibility(playlistEnabled ? View.VISIBLE : View.INVISIBLE);

            // With showToast, the playlist length goes to the loop button and its state is pushed
            // to the controller; otherwise the button takes the controller's loop mode.
            if(showToast)
            {
                loopButton.setPlaylistLength(playlistSize);
                applyLoopMode();
            }
            else loopButton.setState(ZappoTVController2.getInstance().controller.getLoopMode());
        }
        catch (NullPointerException e)
        {
            /*
            May not have a controller, may not have a playback controller etc, etc...
             */
        }
    }

    public final void updateProgressBarState(boolean loading)
    {
        // Logo and spinner swap, so exactly one of the two is visible.
        logoView.setVisibility(loading?View.INVISIBLE:View.VISIBLE);
        loadingView.setVisibility(loading?View.VISIBLE:View.INVISIBLE);
    }

    final void updateTransportState() 
    {
        PlaybackController playbackController = ZappoTVController2.getInstance().controller;
        TransportState transportState = playbackController.getTransportState();
        TransportState oldTransportState = playbackController.getPreviousTransportState();

        // A null state changes nothing.
        if (transportState != null) {
            switch (transportState) {
                case STOPPED:
                    // The loading icon is only hidden when the current item is not an image and the previous
                    // transport state was not TransportState.TRANSITIONING.
                    try {
                        // A missing controller, playlist or item throws NullPointerException and
                        // leaves the spinner as it is.
                        DidlItem item = (DidlItem) playbackController.getPlaylist().get(playbackController.getPosition());
                        if(item.getMediaType() != ZappoTVMediaItem.MediaType.IMAGE && oldTransportState != TransportState.TRANSITIONING)
                            updateProgressBarState(false);
                    } catch(NullPointerException e) {
                        //do nothing
                    }
                    break;
                // PLAYING, TRANSITIONING and PAUSED_PLAYBACK each call enableControls, which also
                // enables previous and next whatever the playlist size.
                case PLAYING:
                    updateProgressBarState(false);
                    enableControls();
                    break;
                case TRANSITIONING:
                    // The spinner shown here is hidden again by a later PLAYING, or by
                    // PAUSED_PLAYBACK or a non-image STOPPED that arrives from a state other than
                    // TRANSITIONING.
                    updateProgressBarState(true);
                    enableControls();
                    break;
                case PAUSED_PLAYBACK:
                    // Hide the loading view unless the previous state was TRANSITIONING.
                    if(oldTransportState != TransportState.TRANSITIONING) {
                        updateProgressBarState(false);
                    }
                    enableControls();
                    break;
                // These states leave every view unchanged.
                case PAUSED_RECORDING:
                case RECORDING:
                case NO_MEDIA_PRESENT:
                case CUSTOM:
                default:
                    break;
            }
        }
    }

    final void updateRendererName(boolean checkDevice) 
    {
        String deviceName = ZappoTVController2.getInstance().getDeviceName();
        // A null name closes the screen only when checkDevice is true; otherwise it becomes the
        // label text.
        if (checkDevice && deviceName == null) {
            finishActivity();
        } else {
            rendererLabel.setText(deviceName);
        }
    }

    final void updateTimeText() 
    {
        // Nothing is written while showPosition is false, so the last text stays.
        if(showPosition) {
            PlaybackController pc = ZappoTVController2.getInstance().controller;
            String displayText = MediaUtils.formatTime(pc.getTimeElapsed());
            if (hasDuration) {
                // Without a duration, only the elapsed time is shown, with no " / " part.
                displayText += " / " + durationText;
            }
            // The shadow view gets the same text, so the two stay aligned.
            timeTextShadow.setText(displayText);
            timeText.setText(displayText);
        }
    }

    final void updateControlVisibility()
    {
        final PlaybackController playbackController = ZappoTVController2.getInstance().controller;
        final DidlItem item = playbackController.getCurrentItem();
        // Features are checked in enum order, each inside its own try, so one failing lookup skips
        // only that feature.
        final AudioControl.Feature[] events = AudioControl.Feature.values();

        for(AudioControl.Feature event : events)
        {
            try
            {
                // SHOW_POSITION uses the flag cached by onCurrentItemUpdate instead of asking the
                // renderer again.
                final boolean showView = (event == AudioControl.Feature.SHOW_POSITION) ?
                        showPosition : ZappoTVController2.getInstance().getSelectedRenderer().supports(item, event);
                switch (event)
                {
                    case MUTE:
                        volumeIndicator.setVisibility(showView?View.VISIBLE:View.INVISIBLE);
                    case SEEK:
                        seekBar.setEnabled(showView && hasDuration);
                    case SHOW_POSITION:
                        timeText.setVisibility(showView?View.VISIBLE:View.INVISIBLE);
                        timeTextShadow.setVisibility(showView?View.VISIBLE:View.INVISIBLE);
                        seekBar.setVisibility(showView?View.VISIBLE:View.INVISIBLE);
                    case VOLUME:
                        volumeLayout.setVisibility(showView?View.VISIBLE:View.INVISIBLE);
                        break;
                    default:
                        break;
                }
            }
            catch (NullPointerException e)
            {
                /*
                May not have a controller, may not have a playback controller etc, etc...
                 */
            }
        }
        // Video streams cannot be seeked
        if(item != null && item.getMediaType() == ZappoTVMediaItem.MediaType.VIDEOSTREAM)
        {
            // Runs after the loop, so it overrides whatever the loop set for the seek bar.
            seekBar.setEnabled(false);
            seekBar.setVisibility(View.INVISIBLE);
        }
    }

    public final void finishActivity()
    {
        ZappoTVController2.getInstance();
        activity.finish();
    }

    /**
     * Enables every control at once, including any that updatePlaylistControls disabled.
     */
    private void enableControls() 
    {
        seekBar.setEnabled(true);
        volumeBar.setEnabled(true);
        volumeIndicator.setEnabled(true);
        previousButton.setEnabled(true);
        pauseButton.setEnabled(true);
        playButton.setEnabled(true);
        stopButton.setEnabled(true);
        nextButton.setEnabled(true);
        loopButton.setEnabled(true);
    }

    final class SeekBarListener implements SeekBar.OnSeekBarChangeListener
    {
        private ControlsOverlay overlay;
        private SeekBarListener()
        {
            overlay = ControlsOverlay.this;
        }

        SeekBarListener(byte ignored)
        {
            this();
        }

        /**
         * The seek is sent once, on release, with the bar's progress in the item's duration units.
         */
        @Override
        public final void onStopTrackingTouch(SeekBar seekBar)
        {
            ZappoTVController2.getInstance().controller.seek(seekBar.getProgress());
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Also runs for the programmatic setProgress from onTimeElapsedUpdate, which keeps the
            // text in step with the bar.
            overlay.updateTimeText();
        }
    }

    final class LoopClickListener extends ClickDebounce.ViewClickDebounce
    {
        private ControlsOverlay overlay;
        private LoopClickListener()
        {
            super();
            overlay = ControlsOverlay.this;
        }

        LoopClickListener(byte ignored)
        {
            this();
        }

        @Override
        public final void onDebouncedClick()
        {
            // Pushes whatever state the loop button now holds to the controller.
            overlay.applyLoopMode();
        }
    }

    final class VolumeCheckListener implements CompoundButton.OnCheckedChangeListener
    {
        private VolumeCheckListener() {}

        VolumeCheckListener(byte ignored)
        {
            this();
        }

        @Override
        public final void onCheckedChanged(CompoundButton compoundButton, boolean checked)
        {
            // Checked means sound on, so the mute value sent is its inverse.
            ZappoTVController2.getInstance().controller.setMute(!checked);
        }
    }

    final class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener
    {
        private VolumeSeekListener() {}

        VolumeSeekListener(byte ignored)
        {
            this();
        }

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar)
        {
            // The volume is sent only on release, so dragging sends nothing; progress runs from 0
            // to 100, as set in setupViews.
            int volume = seekBar.getProgress();
            ZappoTVController2.getInstance().controller.setVolume(volume);
        }
    }
}
