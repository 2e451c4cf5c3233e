package com.dortelix.sdk;

import com.dortelix.sdk.dlna.BRecv;

/**
 * A listener for the API callbacks; override the methods of interest
 * 
 */
public class ZappoTVListener {
	/**
	 * When the playlist changed
	 */
	public void onPlaylistUpdate() {
	}

	/**
	 * When the volume level on the renderer changed
	 */
	public void onVolumeUpdate(int currentVolume) {
	}

	/**
	 * When the selected device is muted or unmuted
	 */
	public void onMuteUpdate(boolean currentMuteStatus) {
	}

	/**
	 * When the loop mode changed
	 */
	public void onLoopModeUpdate(BRecv.LoopMode newMode) {
	}

	/**
	 * Whenever the time of playback on the renderer changed
	 */
	public void onTimeElapsedUpdate(int newTime) {
	}

	/**
	 * when the media selected onto the renderer changed (e.g. when switching to
	 * the next song of a playlist)
	 */
	public void onCurrentItemUpdate() {
	}

	/**
	 * when the position within the playlist changed (e.g. when switching to the
	 * next song in a playlist)
	 */
	public void onPlaylistPositionUpdate(int newPosition) {
	}

	/**
	 * When the transport state changed (e.g. when pause started)
	 */
	public void onTransportStateUpdate() {
	}

	/**
	 * When the transport status changed
	 */
	public void onTransportStatusUpdate() {
	}

	/**
	 * When it changed whether the selected renderer is an AirPlay device
	 */
	public void onIsAirPlayDeviceUpdate() {
	}

	/**
	 * When the selected renderer changed
	 */
	public void onSelectedRendererUpdate() {
	}

	/**
	 * Whenever the list of available renderers changed (new devices added, or
	 * old ones removed)
	 */
	public void onRendererListUpdate() {
	}

	/**
	 * Whenever the list of available media servers changed
	 */
	public void onMediaServerListUpdate() {
	}

	/**
	 * When the media playback ended
	 */
	public void onMediaPlaybackEndedUpdate() {
	}

	/**
	 * When the network changed (e.g. when WiFi was enabled or disabled)
	 */
	public void onNetworkUpdate(boolean available) {
	}

	/**
	 * When airplay is selected and a password is needed to play back
	 */
	public void onAirPlayPasswordRequested() {
	}
}
