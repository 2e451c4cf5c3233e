package com.dortelix.sdk;

import com.dortelix.sdk.dlna.ZappoTVController2;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a Media Renderer available to playback content
 */
public class ZappoTVRenderer {

	private String uuid;
	private String friendlyName;
	private String displayName;
	private String icon;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * This method plays an image with the ZappoTVRenderer
	 * 
	 * @param itemURI
	 */
	public void playImage(String itemURI) {
		// Image item with no MIME type.
		this.playMediaItem(new ZappoTVMediaItem(itemURI,
				ZappoTVMediaItem.MediaType.IMAGE));
	}

	/**
	 * This method plays a media file with the ZappoTVRenderer
	 * 
	 * @param itemURI
	 */
	public void playMedia(String itemURI) {
		// The URI is always treated as VIDEO with no MIME type.
		this.playMediaItem(new ZappoTVMediaItem(itemURI));
	}

	/**
	 * This method plays a media item with the ZappoTVRenderer
	 * 
	 * @param item
	 */
	public void playMediaItem(ZappoTVMediaItem item) {
		// A single item becomes a one-element playlist played from position 0.
		List<ZappoTVMediaItem> playList = new ArrayList<ZappoTVMediaItem>();
		playList.add(item);
		this.playMediaItems(playList, 0);
	}

	/**
	 * This method plays media items from a playlist with the ZappoTVRenderer
	 * 
	 * @param playList
	 */
	public void playMediaItems(List<ZappoTVMediaItem> playList, int position) {
		// Every command first selects this renderer, so it acts on this device even if another was
		// selected, and changes the SDK-wide selection.
		ZappoTVController2.getInstance().selectRenderer(this.uuid);
		ZappoTVController2.getInstance().controller.watch(playList, position,
				"ZappoTVRenderer");
	}

	/**
	 * This method stops watching media with the ZappoTVRenderer
	 */
	public void stopMedia() {
		// Same select-then-command order as playMediaItems; swapping the two lines would stop
		// whichever renderer was selected before.
		ZappoTVController2.getInstance().selectRenderer(this.uuid);
		ZappoTVController2.getInstance().controller.stop();
	}

	/**
	 * This method pauses playback of Media
	 */
	public void pauseMedia() {
		ZappoTVController2.getInstance().selectRenderer(this.uuid);
		ZappoTVController2.getInstance().controller.pause();
	}

	/**
	 * This method seeks the media to a chosen time
	 * 
	 * @param time
	 */
	public void seekMedia(int time) {
		ZappoTVController2.getInstance().selectRenderer(this.uuid);
		ZappoTVController2.getInstance().controller.seek(time);
	}

	/**
	 * This method set the volume
	 * 
	 */
	public void setVolume(int volume) {
		ZappoTVController2.getInstance().selectRenderer(this.uuid);
		ZappoTVController2.getInstance().controller.setVolume(volume);
	}

	/**
	 * This method mutes or unmutes the renderer
	 * 
	 * @param enabled
	 */
	public void setMute(boolean enabled) {
		ZappoTVController2.getInstance().selectRenderer(this.uuid);
		ZappoTVController2.getInstance().controller.setMute(enabled);
	}

}
