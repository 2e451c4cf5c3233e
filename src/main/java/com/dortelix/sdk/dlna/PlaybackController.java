/*
 * Mirrors the renderer's playback state in memory and turns UI calls into outbound service
 * messages. Inbound updates arrive through handleMessage, which stores each value and then tells
 * every listener whose weak reference is still live; the getters read the stored values back. Most
 * state is static, so all instances share one copy, while the previous transport state and
 * transport status are kept per instance. Command methods only hand a message to the controller
 * passed in, and reset puts most shared fields back to their start values.
 */
package com.dortelix.sdk.dlna;

import android.os.Message;

import com.dortelix.sdk.ZappoTVListener;
import com.dortelix.sdk.ZappoTVMediaItem;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlaybackController {

	private ZappoTVController2 handler = null;
	/**
	 * Listeners are held weakly, so one that nothing else references can be collected. This class
	 * only iterates the set and never adds to it or removes from it.
	 */
	private Set<WeakReference<ZappoTVListener>> listeners;
	/**
	 * Starts as an item with an empty URI rather than null, and reset restores that.
	 */
	private static DidlItem currentItem = new DidlItem("");
	private static List<DidlItem> playlist;
	/**
	 * Stays at -1 until the first position update arrives, and reset does not change it.
	 */
	private static int position = -1;
	private static int timeElapsed = 0;
	/**
	 * Start value is 50, which reset restores.
	 */
	private static int volume = 50;
	private static boolean muted = false;
	private static BRecv.LoopMode loopMode = BRecv.LoopMode.OFF;
	private static TransportState transportState;
	private TransportState previousTransportState;
	private TransportStatus transportStatus;
	private static final Class<?> logClass = PlaybackController.class;

	PlaybackController(ZappoTVController2 handler, Set<WeakReference<ZappoTVListener>> listeners) {
		this.handler = handler;
		this.listeners = listeners;
	}

	/**
	 * Builds a fresh set of the listeners that are still reachable. Cleared references are skipped
	 * but stay in the shared set.
	 */
	private Set<ZappoTVListener> liveListeners() {
		Set<ZappoTVListener> liveListeners = new HashSet<ZappoTVListener>();
		for (WeakReference<ZappoTVListener> listenerRef : listeners) {
			ZappoTVListener listener = listenerRef.get();
			if (listener != null) {
				liveListeners.add(listener);
			}
		}

		return liveListeners;
	}

	/**
	 * Expects msg.what to be a MessageType ordinal; when fromOrdinal gives null, the message is
	 * dropped without effect.
	 */
	final void handleMessage(Message msg) {
		msg.getData();
		final ZappoTVController2.MessageType msgType = ZappoTVController2.MessageType.fromOrdinal(msg.what);

		if (msgType != null) {

			try {
				switch (msgType) {
					case MSG_UPDATE_MUTE:
						// Only an arg1 of exactly 1 means muted; 0 or any other value unmutes,
						// which matches setMute sending 1 or 0.
						boolean isMuted = msg.arg1 == 1;
						muted = isMuted;
						for (ZappoTVListener listener : liveListeners()) {
							listener.onMuteUpdate(isMuted);
						}

						XmlUtils.getLogger(logClass).debug("currentMute=" + isMuted);

						break;
					case MSG_UPDATE_VOLUME:
						volume = msg.arg1;
						for (ZappoTVListener listener : liveListeners()) {
							listener.onVolumeUpdate(msg.arg1);
						}

						XmlUtils.getLogger(logClass).debug("currentVolume=" + volume);

						break;
					case MSG_UPDATE_TIME:
						timeElapsed = msg.arg1;
						for (ZappoTVListener listener : liveListeners()) {
							listener.onTimeElapsedUpdate(msg.arg1);
						}

						break;
					case MSG_UPDATE_POSITION:
						position = msg.arg1;
						for (ZappoTVListener listener : liveListeners()) {
							listener.onPlaylistPositionUpdate(msg.arg1);
						}

						XmlUtils.getLogger(logClass).debug("currentPosition=" + position);

						break;
					case MSG_UPDATE_LOOPMODE:
						// If NetUtils.getObject throws while reading the payload, the catch below
						// logs it and neither the stored field nor the listeners are touched.
						BRecv.LoopMode loopMode = (BRecv.LoopMode) NetUtils.getObject(msg);
						PlaybackController.loopMode = loopMode;
						for (ZappoTVListener listener : liveListeners()) {
							listener.onLoopModeUpdate(loopMode);
						}

						XmlUtils.getLogger(logClass).debug("airPlayDevice=" + null);

						break;
					case MSG_UPDATE_TRANSPORT_STATE:
						// Saved before the overwrite, so getPreviousTransportState returns the
						// state that held before this update.
						previousTransportState = transportState;
						transportState = (TransportState) NetUtils.getObject(msg);
						for (ZappoTVListener listener : liveListeners()) {
							listener.onTransportStateUpdate();
						}

						// For CUSTOM the log text is CUSTOM: followed by getCustomValue(); other
						// states print just their name.
						String state = "" + transportState
								+ ((transportState == TransportState.CUSTOM) ? ": " + transportState.getCustomValue() : "");

						XmlUtils.getLogger(logClass).debug("transportState=" + state);

						break;
					case MSG_UPDATE_TRANSPORT_STATUS:
						transportStatus = (TransportStatus) NetUtils.getObject(msg);
						for (ZappoTVListener listener : liveListeners()) {
							listener.onTransportStatusUpdate();
						}

						String status = "" + transportStatus
								+ ((transportStatus == TransportStatus.CUSTOM) ? ": " + transportStatus.getCustomValue() : "");

						XmlUtils.getLogger(logClass).debug("transportStatus=" + status);

						break;
					case MSG_UPDATE_PLAYLIST:
						// Keeps the received list itself, and reset later clears this same list in
						// place.
						playlist = (List<DidlItem>) NetUtils.getObject(msg);
						for (ZappoTVListener listener : liveListeners()) {
							listener.onPlaylistUpdate();
						}

						XmlUtils.getLogger(logClass).debug("currentList=" + playlist);

						break;
					case MSG_UPDATE_CURRENT_MEDIAITEM:
						currentItem = (DidlItem) NetUtils.getObject(msg);
						for (ZappoTVListener listener : liveListeners()) {
							listener.onCurrentItemUpdate();
						}

						XmlUtils.getLogger(logClass).debug("currentItem=" + currentItem + ((currentItem == null) ? ""
								: "\t" + currentItem.getURI()));

						break;
					case MSG_UPDATE_END_OF_PLAYBACK:
						for (ZappoTVListener listener : liveListeners()) {
							listener.onMediaPlaybackEndedUpdate();
						}
						break;
					default:
						break;
				}
			} catch (ClassNotFoundException e) {
				// Either exception comes from reading the payload object; it is logged and this
				// update is skipped.
				XmlUtils.getLogger(logClass).error("handlePlaybackMessage", e);
			} catch (IOException e) {
				XmlUtils.getLogger(logClass).error("handlePlaybackMessage", e);
			}
		}
	}

	public static DidlItem getCurrentItem() {
		return currentItem;
	}

	public static List<DidlItem> getPlaylist() {
		return playlist;
	}

	public static int getPosition() {
		return position;
	}

	public static TransportState getTransportState() {
		return transportState;
	}

	public static String getTransportStateName() {
		return (transportState != null) ? transportState.toString() : null;
	}

	public final TransportState getPreviousTransportState() {
		return previousTransportState;
	}

	public final TransportStatus getTransportStatus() {
		return transportStatus;
	}

	public final String getTransportStatusName() {
		return (transportStatus != null) ? transportStatus.toString() : null;
	}

	public static int getVolume() {
		return volume;
	}

	public static boolean isMuted() {
		return muted;
	}

	public static BRecv.LoopMode getLoopMode() {
		return loopMode;
	}

	public static int getTimeElapsed() {
		return timeElapsed;
	}

	/**
	 * Resets elapsed time to 0 before sending, so getTimeElapsed reads 0 until the first time
	 * update; customTag is only logged.
	 */
	public final void watch(List<ZappoTVMediaItem> list, int index, String customTag) {
		XmlUtils.getLogger(logClass).debug("Watch command from: " + customTag);
		timeElapsed = 0;
		this.handler.sendToServers(ServiceMessages.OutboundMessage.MSG_PLAYBACK_WATCH, list, index);
	}


	/**
	 * Selects the renderer from mediaUrl through the singleton controller first, then sends the
	 * test message with no payload.
	 */
	public final void test(String mediaUrl) {
		timeElapsed = 0;
		ZappoTVController2.getInstance().selectRenderer(mediaUrl);
		this.handler.sendMessageType(ServiceMessages.OutboundMessage.MSG_PLAYBACK_TEST.ordinal());
	}


	/**
	 * Command methods change no local state; the shared fields change only when matching updates
	 * come back through handleMessage.
	 */
	public final void play() {
		this.handler.sendMessageType(ServiceMessages.OutboundMessage.MSG_PLAYBACK_PLAY.ordinal());
	}

	public final void stop() {
		this.handler.sendMessageType(ServiceMessages.OutboundMessage.MSG_PLAYBACK_STOP.ordinal());
	}

	public final void pause() {
		this.handler.sendMessageType(ServiceMessages.OutboundMessage.MSG_PLAYBACK_PAUSE.ordinal());
	}

	public final void previous() {
		this.handler.sendMessageType(ServiceMessages.OutboundMessage.MSG_PLAYBACK_PREV.ordinal());
	}

	public final void next() {
		this.handler.sendMessageType(ServiceMessages.OutboundMessage.MSG_PLAYBACK_NEXT.ordinal());
	}

	public final void seek(int position) {
		this.handler.sendMessageToServer(ServiceMessages.OutboundMessage.MSG_PLAYBACK_SEEK.ordinal(), position);
	}

	public final void setVolume(int volume) {
		this.handler.sendMessageToServer(ServiceMessages.OutboundMessage.MSG_PLAYBACK_SET_VOLUME.ordinal(), volume);
	}

	public final void setMute(boolean mute) {
		this.handler.sendMessageToServer(ServiceMessages.OutboundMessage.MSG_PLAYBACK_SET_MUTE.ordinal(), mute ? 1 : 0);
	}

	/**
	 * Unlike the other setters, this goes through sendToServers with the mode object and an index
	 * of 0.
	 */
	public final void setLoopMode(BRecv.LoopMode mode) {
		this.handler.sendToServers(ServiceMessages.OutboundMessage.MSG_PLAYBACK_SET_MODE, mode, 0);
	}

	/**
	 * Restores the start values of the item, elapsed time, volume, mute flag and transport state,
	 * and empties the playlist if one was received. Position, loop mode and the per-instance
	 * fields keep their values.
	 */
	public static void reset() {
		currentItem = new DidlItem("");
		if (playlist != null) playlist.clear();
		timeElapsed = 0;
		volume = 50;
		muted = false;
		transportState = null;
	}

	/** The overlay stopped showing; the service goes on posting state, which the listeners ignore. */
	public final void stopUpdates() {
	}
}
