package com.dortelix.sdk.dlna;

import android.os.SystemClock;

import com.dortelix.sdk.ZappoTVMediaItem;
import com.dortelix.sdk.ui.UIBackend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The AirPlay renderers found by mDNS (AirPlayDevices), the one selected, and the commands to it through
 * AirPlayClient. A 401 asks the clients for the password (MSG_AIRPLAY_INPUT_REQUEST).
 */
public final class AirPlay {
    private static final Class<?> logClass = AirPlay.class;
    public static boolean airPlayFound = false;
    /** The AirPlay password the user gave, or null. */
    public static String credentials = null;
    private static final List<AirPlayDevice> roots = new ArrayList<AirPlayDevice>();
    private static AirPlayDevice selected = null;
    private static PlayState playState = PlayState.STOPPED;
    /** Whether the TV has reported a duration for the item last played. */
    private static boolean loaded = false;

    public enum PlayState { PLAYING, PAUSED, STOPPED }

    /** AirPlay HTTP paths; Rate and Seek take the value appended. */
    public enum Action {
        Play("/play"), Rate("/rate?value="), Seek("/scrub?position="), State("/scrub"), Stop("/stop"), Photo("/photo");

        public final String path;

        Action(String path) {
            this.path = path;
        }
    }

    private AirPlay() {}

    /** An AirPlay device already known by its id is not added twice. */
    public static void addDevice(AirPlayDevice root) {
        synchronized (roots) {
            for (AirPlayDevice known : roots) {
                if (known.getId().equals(root.getId())) {
                    return;
                }
            }
            roots.add(root);
        }
        DlnaController.notifyRendererList(1);
    }

    public static void removeDevice(String id) {
        boolean removed = false;
        synchronized (roots) {
            for (int i = 0; i < roots.size(); i++) {
                if (roots.get(i).getId().equals(id)) {
                    roots.remove(i);
                    removed = true;
                    break;
                }
            }
            if (selected != null && selected.getId().equals(id)) {
                selected = null;
            }
        }
        if (removed) {
            DlnaController.notifyRendererList(-1);
        }
    }

    public static List<AirPlayDevice> getAll() {
        synchronized (roots) {
            return new ArrayList<AirPlayDevice>(roots);
        }
    }

    public static AirPlayDevice getSelected() {
        return selected;
    }

    /** Selects the AirPlay device with that id; an unknown id or null clears the AirPlay selection. */
    public static void setSelected(String id) {
        AirPlayDevice found = null;
        synchronized (roots) {
            for (AirPlayDevice root : roots) {
                if (root.getId().equals(id)) {
                    found = root;
                }
            }
        }
        if (found != selected) {
            // the shared AirPlay connection belongs to the TV selected before
            AirPlayClient.closeSocket();
        }
        selected = found;
        if (found != null) {
            // true marks an AirPlay renderer as the one commands go to
            BRecv.setDeviceSelected(true);
        }
    }

    public static void initialize() {
    }

    /** The workaround keys AirPlay renderers have: none. */
    public static Set<String> getAllowedKeys() {
        return new HashSet<String>();
    }

    /** The capabilities by media type name, read by AudioControl.supports. */
    public static java.util.Map<String, Object> getProperties() {
        return new HashMap<String, Object>(RendererProfiles.getDefaultCapabilities());
    }

    public static PlayState getPlayState() {
        return playState;
    }

    /** Plays the playlist item at index: images go up as photos, anything else by its URL. */
    public static void setTransportUri(int index, int retries, PlaybackSequence sequence) {
        DidlItem item = new DidlItem(BRecv.getPlaylist().get(index));
        // The TV fetches the media itself; only video streams go through the phone's proxy.
        String uri = BRecv.resolveUri(item, false);
        item.setURI(uri);
        BRecv.setCurrentItem(item);
        BRecv.setPosition(index);
        BRecv.notifyCurrentItem();
        AirPlayResponse reply = null;
        try {
            reply = item.getMediaType() == ZappoTVMediaItem.MediaType.IMAGE ? AirPlayClient.showPhoto(uri) : AirPlayClient.play(uri);
        } catch (Exception e) {
            XmlUtils.getLogger(logClass).warn("AirPlay play: " + e.getMessage());
        }
        if (answered(reply)) {
            playState = PlayState.PLAYING;
            loaded = false;
            sequence.onPlay();
            sequence.onComplete();
        } else if (retry(reply, retries, sequence)) {
            setTransportUri(index, retries - 1, sequence);
        }
    }

    /** Like a DLNA seek, the task finishes whether or not the TV took it. */
    public static void seek(int seconds, int retries, SeekTask task) {
        try {
            AirPlayClient.seek(seconds);
        } catch (Exception e) {
            XmlUtils.getLogger(logClass).warn("AirPlay seek: " + e.getMessage());
        }
        task.onSeekFinished();
    }

    public static void setPaused(boolean paused, int retries, PauseTask task) {
        AirPlayResponse reply = null;
        try {
            reply = AirPlayClient.setRate(paused ? 0 : 1);
        } catch (Exception e) {
            XmlUtils.getLogger(logClass).warn("AirPlay rate: " + e.getMessage());
        }
        if (answered(reply)) {
            playState = paused ? PlayState.PAUSED : PlayState.PLAYING;
            BRecv.setTransportState(paused ? TransportState.PAUSED_PLAYBACK : TransportState.PLAYING);
            task.onComplete();
        } else if (retry(reply, retries, task)) {
            setPaused(paused, retries - 1, task);
        }
    }

    /** The dispatcher reports STOPPED when the stop task ends. */
    public static void execute(int retries, StopTask task) {
        AirPlayResponse reply = null;
        try {
            reply = AirPlayClient.stop();
        } catch (Exception e) {
            XmlUtils.getLogger(logClass).warn("AirPlay stop: " + e.getMessage());
        }
        if (answered(reply)) {
            playState = PlayState.STOPPED;
            task.onStop();
        } else if (retry(reply, retries, task)) {
            execute(retries - 1, task);
        }
    }

    /**
     * Reads "duration" and "position" (seconds) from the TV. A duration of 0 means nothing is
     * loaded: while a new item loads the state stays as it is; after it has played, it stopped.
     */
    public static void poll(int retries, PollTask task) {
        try {
            AirPlayResponse reply = AirPlayClient.getState();
            if (reply != null && reply.statusCode == 200 && reply.parameters.containsKey("duration")) {
                double duration = Double.parseDouble(reply.parameters.get("duration"));
                double position = Double.parseDouble(reply.parameters.get("position"));
                BRecv.setCurrentTime(MediaUtils.formatTime((int) position));
                DidlItem item = BRecv.getCurrentItem();
                if (duration > 0 && item != null && item.getDuration() != (int) duration) {
                    item.setDuration((int) duration);
                    BRecv.notifyCurrentItem();
                }
                if (duration > 0) {
                    loaded = true;
                    BRecv.ended = position >= duration - 2;
                    BRecv.setTransportState(playState == PlayState.PAUSED ? TransportState.PAUSED_PLAYBACK : TransportState.PLAYING);
                } else if (loaded || playState == PlayState.STOPPED) {
                    loaded = false;
                    playState = PlayState.STOPPED;
                    if (BRecv.ended) {
                        BRecv.notifyEndOfPlayback();
                        BRecv.ended = false;
                    }
                    BRecv.setTransportState(TransportState.STOPPED);
                }
            }
        } catch (Exception e) {
            XmlUtils.getLogger(logClass).warn("AirPlay poll: " + e.getMessage());
        }
        task.stopPolling();
    }

    private static boolean answered(AirPlayResponse reply) {
        return reply != null && reply.statusCode / 100 == 2;
    }

    /**
     * After a call that failed: true, having waited, when another try is due; otherwise the task
     * has failed. A 401 is not tried again: the clients are asked for the password.
     */
    private static boolean retry(AirPlayResponse reply, int retries, RendererTask task) {
        if (reply != null && reply.statusCode == 401) {
            UIBackend.start(ServiceController.context, UIBackend.ElementKind.AIRPLAY_PASSWORD);
            ServiceController.postValue(ZappoTVController2.MessageType.MSG_AIRPLAY_INPUT_REQUEST, 0);
        } else if (retries > 0 && !task.cancelled) {
            AirPlayClient.closeSocket();
            SystemClock.sleep(800);
            return true;
        }
        task.failed = true;
        return false;
    }
}
