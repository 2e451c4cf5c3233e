package com.dortelix.sdk.dlna;

import com.dortelix.sdk.ZappoTVMediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Playback controller holding the current playlist and the player state.
 */

public class BRecv {
	
	/**
	 * Tasks queued here run autoplay, next, previous and stop; it must be set before any playback
	 * method is called.
	 */
	public static TaskManager dispatcher;
	public static long startTime;
	public static long elapsedTime;
	
    /** Current playlist */
    private static List<DidlItem> playlist;
    /** Position of the currently playing item in the playlist */
    private static int position = -1;
    /** Currently playing item */
    private static DidlItem currentItem;
    /** Current transport status */
    private static TransportStatus transportStatus;
    /** Current transport state */
    private static TransportState transportState = null;
    private static TransportState previousTransportState = null;
    /** Current time, only valid when a device is selected */
    private static String currentTime = "00:00:00";
    /** Current volume */
    private static int volume = 50;
    /** Current mute status */
    private static boolean muted = false;
    /** Current loop mode, only valid when a device is selected */
    private static LoopMode loopMode = LoopMode.OFF;
    /** When shuffle mode is on, store the generated position list */
    private static List<Integer> shuffleOrder;
    /** Curent position in shuffle order */
    private static int shuffleIndex = 0;
    /** Random object to pick next shuffled media */
    private static Random random = new Random();

    /**
     * Whether we're currently playing on a device
     */
    private static Boolean deviceSelected = null;
    /**
     * Used only as the logger key.
     */
    private static final Class<?> ownClass = BRecv.class;
    public static boolean proxyActive = false;
    public static boolean ended = false;

    /**
     * Builds an URI suitable for passing to a media player based on the
     * resource object and whether playback is local or remote.
     *
     * @param video
     *            ZappoTVMediaItem to be played
     * @param remote
     *            Whether the player is remote or local
     *
     * @return Properly formatted URI
     */
    public static String resolveUri(final ZappoTVMediaItem video, final boolean remote) {
        return resolveUriWithCheck(video, remote, null);
    }

    /**
     * Builds an URI suitable for passing to a media player based on the
     * resource object and whether playback is local or remote.
     *
     * @param video
     *            ZappoTVMediaItem to be played
     * @param remote
     *            Whether the player is remote or local
     * @param dict
     *            Device map with device parameters, can be null
     *
     * @return Properly formatted URI
     */
    public static String resolveUriWithCheck(final ZappoTVMediaItem video, final boolean remote,
            final RendererEntry<String, DeviceMessage, MediaSession> dict) {
    	// Dereferences video at once, so a null item throws before any state changes.
    	XmlUtils.getLogger(ownClass).debug("Uri0: " + video.getURI());
        String uri = video.getURI();
        boolean videoStream = video.getMediaType() == ZappoTVMediaItem.MediaType.VIDEOSTREAM;

        String hostPort = Scanner.getLocalIp();
        // Redirects are resolved first so that the DLNA check and the local-host prefix test see
        // the final URI.
        String cleanedUri = Scanner.resolveRedirects(uri);
        
        XmlUtils.getLogger(ownClass).debug("Uri1: " + cleanedUri);
        
        // Proxy video streams, and remote playback unless the device checks
        // DLNA support and the resource passes that check
        if (videoStream
                || (remote && (dict == null
                        || !dict.session.isAllowed("CheckHTTPServerDLNASupport")
                        || !Scanner.isDlnaResource(cleanedUri)))) {
            XmlUtils.getLogger(ownClass).debug("Using proxy");
            proxyActive = true;
            // The server may be absent; the proxied URI is still built and returned.
            if (ServiceController.server != null) {
            	ServiceController.server.prepare();
            }
            String mediaRelativeUri = String.format("http://%1$s", hostPort);
            // Remote URIs that already point at this host are left unchanged, but video streams
            // are always rewritten.
            if (videoStream || !cleanedUri.startsWith(mediaRelativeUri)) {
                String streamKey;
                if (videoStream) {
                    streamKey = VideoStreams.cacheUrl(cleanedUri);
                } else {
                    streamKey = ProxyConnection.createStreamKey(cleanedUri,
                            video.getMediaType());
                }
                cleanedUri = String.format("%1$s:%2$s/%3$s", mediaRelativeUri, ProxyServer.port,
                        streamKey);
            }
        }
        XmlUtils.getLogger(ownClass).debug("uri2: " + cleanedUri);
        return cleanedUri;
    }

    /**
     * Update the mute status and notify observers.
     *
     * @param muted
     *            New mute status to be used
     */
    public static void setMuted(final boolean muted) {
        BRecv.muted = muted;
        ServiceController.postValue(ZappoTVController2.MessageType.MSG_UPDATE_MUTE,
                muted ? 1 : 0);
    }

    public static DidlItem getCurrentItem() {
		return currentItem;
	}

	public static void setCurrentItem(DidlItem currentItem) {
		BRecv.currentItem = currentItem;
	}

	public static List<DidlItem> getPlaylist() {
		return playlist;
	}

	public static void setPlaylist(final List<DidlItem> playlist) {
        BRecv.playlist = playlist;
        ServiceController.postMessage(ZappoTVController2.MessageType.MSG_UPDATE_PLAYLIST,
                playlist, 0);
    }

    /**
     * A stored position is reported as -1 while the playlist is null or empty.
     */
    public static int getPosition() {
        // Position isn't valid if there's nothing in the playlist
        return playlist != null && playlist.size() > 0 ? position : -1;
    }

    public static void setPosition(final int position) {
        BRecv.position = position;
        ServiceController.postValue(ZappoTVController2.MessageType.MSG_UPDATE_POSITION,
                position);
    }

    /**
     * Set the current transport state and notify observers when it changes.
     *
     * @param newState
     *            New transport state
     */
    public static void setTransportState(final TransportState newState) {
        // previousTransportState is overwritten even when the state is unchanged, so after a
        // repeated report it equals the current state.
        final TransportState oldState = transportState; // used for change
                                                                  // detect
        previousTransportState = transportState;
        BRecv.transportState = newState;

        // Repeated reports of the same state post nothing and never trigger autoplay twice.
        if (oldState == newState) {
            return;
        }

        XmlUtils.getLogger(ownClass).debug("+++++++++ State: " + newState);
    	switch (newState) {
        case STOPPED:
            // Autoplay, except after an image or when just starting up
            try {
                // A null previous state means this is the first state since startup or reset().
                // Any exception here, such as a null current item, is ignored so that media
                // release and the notification still run.
                if (currentItem.getMediaType() != ZappoTVMediaItem.MediaType.IMAGE && previousTransportState != null) {
                    advance(0);
                }
            } catch (Exception e) { }
            releaseMediaIfNeeded();
            break;
    	default:
    		break;
    	}

        ServiceController.postMessage(ZappoTVController2.MessageType.MSG_UPDATE_TRANSPORT_STATE,
                newState, 0);
    }

    public static void notifyEndOfPlayback(){
        ServiceController.postMessage(ZappoTVController2.MessageType.MSG_UPDATE_END_OF_PLAYBACK,
                null, 0);
    }
    
    /**
     * Gets the last transport state reported by a player
     */
    public static TransportState getTransportState() {
        return transportState;
    }

    /**
     * Set the current transport status and notify observers when it changes.
     *
     * @param status
     *            New transport status
     */
    public static void setTransportStatus(final TransportStatus status) {
        final TransportStatus oldStatus = transportStatus;
        transportStatus = status;

        if (oldStatus != status) {
            ServiceController.postMessage(ZappoTVController2.MessageType.MSG_UPDATE_TRANSPORT_STATUS, status, 0);
        }
    }

    /**
     * Set the current volume and notify observers when it changes.
     *
     * @param volume
     *            New volume
     */
    public static void setVolume(final int volume) {
        final int oldVolume = BRecv.volume;
        BRecv.volume = volume;

        if (oldVolume != volume) {
            ServiceController.postValue(ZappoTVController2.MessageType.MSG_UPDATE_VOLUME,
                    volume);
        }
    }

    /**
     * Set the current playback time and notify observers when it changes.
     *
     * @param time
     *            New playback time
     */
    public static void setCurrentTime(final String time) {
        final String oldTime = currentTime;
        currentTime = time;

        // Times are compared as text, so "0:00:05" and "00:00:05" count as a change.
        if (!oldTime.equals(time)) {
            ServiceController.postValue(ZappoTVController2.MessageType.MSG_UPDATE_TIME,
                    MediaUtils.parseTime(time));
        }
    }

    public static String getCurrentTime() {
        return currentTime;
    }

    private static void playFromPlaylist(final List<DidlItem> playlist, final int position){
    	// Playlist and position must be set before the shuffle rebuild, which reads both.
    	BRecv.setPlaylist(playlist);
    	BRecv.setPosition(position);
        
        if (loopMode == LoopMode.SHUFFLE) {
            rebuildShuffleOrder();
        }
        XmlUtils.getLogger(ownClass).debug("play " + position + " from " + playlist.size()); 
        dispatcher.addTask(new PlaybackSequence(position), "Playback Controller - watch");
    }

    /**
     * Build the playlist with the resources passed and start playing at the
     * given position, if a device is selected
     *
     * @param playlistRes
     *            List of resources to be set in the playlist
     */
    public static void watchPlaylist(final List<DidlItem> playlistRes, final int position, String from) {
    	XmlUtils.getLogger(ownClass).debug("Watch command from: " + from);
        // deviceSelected is three-valued: null means no device, while both true and false allow
        // playback.
        if (deviceSelected != null) {
            playFromPlaylist(playlistRes, position);
        }
    }
    
    //this is used to test the events
	public static void playTestItem() {
		XmlUtils.getLogger(ownClass).debug("Test play command"); 
		BRecv.setLoopMode(LoopMode.OFF);
		DidlItem resData = new DidlItem(ServiceController.testMediaUri);
		resData.setMIMEType("video/mp4");
		resData.setType(ZappoTVMediaItem.MediaType.VIDEO);
		resData.setDuration(0);
		List<DidlItem> playl = new ArrayList<DidlItem>(1);
    	playl.add(resData);
        if (deviceSelected != null) {
        	playFromPlaylist(playl, 0);
        }
    }
    
    public static Boolean getDeviceSelected() {
		return deviceSelected;
	}

	/**
	 * On deselect, media is released before the current device is cleared, because
	 * releaseMediaIfNeeded reads that device and the old deviceSelected value.
	 */
	public static void setDeviceSelected(final Boolean selected) {
        if (selected == null) {
            releaseMediaIfNeeded();
            XmlUtils.getLogger(ownClass).debug("Deselecting device.");
            DlnaController.setCurrentDevice(null);
            AirPlay.setSelected(null);
        }
        BRecv.deviceSelected = selected;
        // Idle processing is suppressed only while no device is selected.
        dispatcher.setIdleSuppressed(selected == null);
    }

    
    /**
     * Clears deviceSelected directly, without the release and device clearing done by
     * setDeviceSelected(null). The stored position is kept, but getPosition() reports -1.
     */
    public static void clearPlaylist() {
        setPlaylist(null);
        deviceSelected = null;
    }

    public static void notifyAllState() {
        ServiceController.postMessage(ZappoTVController2.MessageType.MSG_UPDATE_TRANSPORT_STATE, transportState, 0);
        ServiceController.postMessage(ZappoTVController2.MessageType.MSG_UPDATE_TRANSPORT_STATUS, transportStatus, 0);
        ServiceController.postValue(ZappoTVController2.MessageType.MSG_UPDATE_VOLUME, volume);
        ServiceController.postValue(ZappoTVController2.MessageType.MSG_UPDATE_MUTE, muted ? 1 : 0);
        ServiceController.postValue(ZappoTVController2.MessageType.MSG_UPDATE_TIME, MediaUtils.parseTime(currentTime));
        ServiceController.postMessage(ZappoTVController2.MessageType.MSG_UPDATE_PLAYLIST, playlist, 0);
        ServiceController.postValue(ZappoTVController2.MessageType.MSG_UPDATE_POSITION, position);
        ServiceController.postMessage(ZappoTVController2.MessageType.MSG_UPDATE_LOOPMODE, loopMode, 0);
    }

    public static void notifyCurrentItem(){
        ServiceController.postMessage(ZappoTVController2.MessageType.MSG_UPDATE_CURRENT_MEDIAITEM, currentItem, 1);
    }

    public enum LoopMode
    {
        OFF, LOOP_1, LOOP_PLAYLIST, SHUFFLE;

        /**
         * Maps by declaration order, so reordering the constants changes stored values. Unknown
         * ordinals fall back to OFF.
         */
        public static LoopMode fromOrdinal(final int ordinal) {
            for (final LoopMode state : LoopMode.values()) {
                if (state.ordinal() == ordinal) {
                    return state;
                }
            }
            return OFF;
        }
    }

    /**
     * Set the loop mode and notify observers.
     *
     * Shuffle list is built every time shuffle is set. Ensures the current
     * track is at the beginning of the list
     *
     * @param mode
     *            Loop mode selected
     */
    public static void setLoopMode(LoopMode mode) {
    	BRecv.loopMode = mode;
        if (mode == LoopMode.SHUFFLE && playlist != null) {
            // The rebuild puts the current position at shuffleIndex 0; with no playlist yet,
            // playFromPlaylist builds the order.
            rebuildShuffleOrder();
        }             
        ServiceController.postMessage(ZappoTVController2.MessageType.MSG_UPDATE_LOOPMODE,
                mode, 0);
    }
    
    /**
     * Type 0 is autoplay and follows the loop mode. Type 1 is an explicit next, where every mode
     * except SHUFFLE wraps through the playlist, even OFF and LOOP_1.
     */
    private static void advance(int type){
    	int newPosition = position;
        LoopMode mode = loopMode;
        switch (type){
        case 0:
            break;
        case 1:
        	if (loopMode != LoopMode.SHUFFLE) {
            	mode = LoopMode.LOOP_PLAYLIST;
            }
        	break;
        }
        switch (mode) {
        case LOOP_1:
            newPosition = position;
            break;
        case LOOP_PLAYLIST:
        	// Wraps to the start, for example position 4 of 5 gives 0.
        	newPosition = (position + 1) % playlist.size();
        	break;
        case OFF:
            // Stops instead of advancing; no playback task is queued.
            dispatcher.addTask(new StopTask(), "Playback Controller - stop");
            return;
        case SHUFFLE:
            shuffleIndex = (shuffleIndex + 1) % shuffleOrder.size();
            newPosition = shuffleOrder.get(shuffleIndex);
            break;
        }
        dispatcher.addTask(new PlaybackSequence(newPosition), "Playback Controller - " + (type == 0 ? "autoplay" : "next"));
    }
    
    public static void next() {
    	advance(1);
    }

    public static void previous() {
    	int newPosition;
        switch (loopMode){
        case SHUFFLE:
            // Adding the size keeps the result non-negative, since Java's % can return negative
            // values. For example, index 0 of 10 gives 9.
            shuffleIndex = (shuffleIndex + shuffleOrder.size() - 1) % shuffleOrder.size();
            newPosition = shuffleOrder.get(shuffleIndex);
            break;
        default:
        	// For example, position 0 in a 5-item playlist gives 4.
        	newPosition = (position + playlist.size() - 1) % playlist.size();
        	break;
        }
        dispatcher.addTask(new PlaybackSequence(newPosition), "Playback Controller - prev");
    }
    
    /**
     * Clearing previousTransportState means the next STOPPED will not autoplay. Volume, mute, loop
     * mode and playlist are kept.
     */
    public static void reset(){
        transportState = null;
        previousTransportState = null;
        transportStatus = null;
        currentTime = "00:00:00";
    }
    
    private static void rebuildShuffleOrder() {
        // Starts with the current position and appends shuffled passes, each
        // excluding the last index of the previous pass, until the order is long enough
        int keep = position;
        final ArrayList<Integer> idxList = new ArrayList<Integer>();
        idxList.add(position);
        int passes = 1;
        // Each pass adds size-1 indices. For 5 items, passes continue past ten until the order
        // exceeds 300 entries, 301 in all. 5000 entries is the hard cap.
        while ((idxList.size() <= 5000) && (passes <= 10 || idxList.size() <= 300)) {
            final List<Integer> pass = shuffleExcluding(keep);
            // A pass is empty when the playlist holds only the excluded index, or nothing.
            if (pass.isEmpty()) {
                break;
            }
            idxList.addAll(pass);
            // Excluding the last index in the next pass prevents the same item from playing twice
            // in a row across a pass boundary.
            keep = idxList.get(idxList.size() - 1);
            passes++;
        }

        // Final pass without the starting position
        final List<Integer> lastPass = shuffleExcluding(keep);
        // Passing an Integer object removes by value. An int argument would remove by index.
        lastPass.remove(new Integer(position));
        idxList.addAll(lastPass);
        shuffleOrder = idxList;
        shuffleIndex = 0;
    }

    /**
     * Returns all indices in random order except omitted. An out-of-range omitted value excludes
     * nothing.
     */
    private static List<Integer> shuffleExcluding(final int omitted) {
        final int listSize = playlist.size();
        final List<Integer> pendingIdx = new ArrayList<Integer>(listSize);
        for (int x = 0; x < listSize; x++) {
            if (x != omitted) {
                pendingIdx.add(x);
            }
        }
        Collections.shuffle(pendingIdx, random);
        return pendingIdx;
    }
    
    private static void releaseMediaIfNeeded(){
        // Release the served media for video streams, or for sticky sessions
        // while deviceSelected is false
        try{
        	// Any failure, such as no current item or no current device, is ignored.
        	if (currentItem.getMediaType() == ZappoTVMediaItem.MediaType.VIDEOSTREAM
                || (deviceSelected != null && !deviceSelected
                    && DlnaController.getCurrentDevice().session.getSticky())) {
        		ServiceController.server.release(currentItem);
        	}
        }catch(Exception e){}
    }
}
