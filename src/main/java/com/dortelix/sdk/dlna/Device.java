package com.dortelix.sdk.dlna;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The AirPlay renderers found by mDNS (Roots), the one selected, and the commands to it through
 * AirPlayClient. A 401 asks the clients for the password (MSG_AIRPLAY_INPUT_REQUEST).
 */
public final class Device {
    private static final Class<?> logClass = Device.class;
    public static boolean airPlayFound = false;
    /** The AirPlay password the user gave, or null. */
    public static String credentials = null;
    private static final List<Root> roots = new ArrayList<Root>();
    private static Root selected = null;
    private static PlayState playState = PlayState.STOPPED;

    public enum PlayState { PLAYING, PAUSED, STOPPED }

    /** AirPlay HTTP paths; Rate and Seek take the value appended. */
    public enum Action {
        Play("/play"), Rate("/rate?value="), Seek("/scrub?position="), State("/scrub"), Stop("/stop"), Photo("/photo");

        public final String path;

        Action(String path) {
            this.path = path;
        }
    }

    private Device() {}

    /** A root already known by its id is not added twice. */
    public static void addDevice(Root root) {
        synchronized (roots) {
            for (Root known : roots) {
                if (known.getId().equals(root.getId())) {
                    return;
                }
            }
            roots.add(root);
        }
        Pause.notifyRendererList(1);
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
            Pause.notifyRendererList(-1);
        }
    }

    public static List<Root> getAll() {
        synchronized (roots) {
            return new ArrayList<Root>(roots);
        }
    }

    public static Root getSelected() {
        return selected;
    }

    /** Selects the root with that id; an unknown id or null clears the AirPlay selection. */
    public static void setSelected(String id) {
        Root found = null;
        synchronized (roots) {
            for (Root root : roots) {
                if (root.getId().equals(id)) {
                    found = root;
                }
            }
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

    public static void setTransportUri(int index, int retries, PlaybackSequence sequence) {
        // PHASE2: resolve the playlist item at index (BRecv.resolveUri, through the proxy when
        // needed), AirPlayClient.play or showPhoto for images, set BRecv's current item and
        // position, then sequence.onPlay()/onComplete(); retry on failure, failed when none left;
        // a 401 posts MSG_AIRPLAY_INPUT_REQUEST.
        XmlUtils.getLogger(logClass).info("AirPlay play " + index);
        sequence.failed = true;
    }

    public static void seek(int seconds, int retries, SeekTask task) {
        // PHASE2: AirPlayClient.seek(seconds), then task.onSeekFinished().
        task.onSeekFinished();
    }

    public static void setPaused(boolean paused, int retries, PauseTask task) {
        // PHASE2: AirPlayClient.setRate(paused ? 0 : 1), update playState and BRecv's transport
        // state, then task.onComplete().
        playState = paused ? PlayState.PAUSED : PlayState.PLAYING;
        task.onComplete();
    }

    public static void execute(int retries, Security task) {
        // PHASE2: AirPlayClient.stop(), playState STOPPED, BRecv STOPPED, then task.onStop().
        playState = PlayState.STOPPED;
        task.onStop();
    }

    public static void poll(int retries, PollTask task) {
        // PHASE2: AirPlayClient.getState(): "duration"/"position" parameters into BRecv's time
        // and transport state; then task.stopPolling().
        task.stopPolling();
    }
}
