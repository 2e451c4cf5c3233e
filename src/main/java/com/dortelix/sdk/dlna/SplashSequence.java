/*
 * Plays one splash image. It builds a one-item image playlist and installs it through BRecv, then
 * records BRecv's current item as active and the splash item as current at index 0.
 */
package com.dortelix.sdk.dlna;

import com.dortelix.sdk.ZappoTVMediaItem;

import java.util.ArrayList;

public final class SplashSequence extends PlaybackSequence {


	public enum SplashImage {
		// The splash image host is a setting (runs and tests point it at this machine).
		DEFAULT("http://" + System.getProperty("cinematix.splashHost", "203.0.113.10:4242") + "/VDR_1_20100621.jpg"),
		RESET("");

		public String url;

		SplashImage(String url) {
			this.url = url;
		}

	}

	public SplashSequence(SplashImage splashImage) {

		DidlItem didlItem = new DidlItem(splashImage.url);
		didlItem.setTitle("Vidora");
		didlItem.setType(ZappoTVMediaItem.MediaType.IMAGE);

		ArrayList<DidlItem> playlist = new ArrayList<>();
		playlist.add(didlItem);
		BRecv.setPlaylist(playlist);

		this.active = BRecv.getCurrentItem();
		this.current = didlItem;

		this.index = 0;
	}

	@Override
	public final void run() {
		// The null check avoids unboxing a null selection flag. Only an explicit true prepares the
		// local media server before the base sequence runs.
		if (BRecv.getDeviceSelected() != null && BRecv.getDeviceSelected()) {
			LocalMediaServer.prepare();
		}
		super.run();
	}

	@Override
	public final String toString() {
		return "Splash";
	}
}
