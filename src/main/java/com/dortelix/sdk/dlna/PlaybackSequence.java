/*
 * Starts playback of one playlist item as a chain of asynchronous commands, each passing this task
 * as the callback that triggers the next step. run picks the path: when a device is selected the
 * URI goes through a separate controller, otherwise the profile's sequence for the media type
 * decides whether to set the URI at once (Standard), stop first (Stop), or stop then reset
 * (Reset). The callbacks afterStop, afterReset and onTransportUriSet continue the chain until play
 * is sent. The sequence field is written by run and read by afterStop, so run must come first.
 */
package com.dortelix.sdk.dlna;

import android.os.SystemClock;

import com.dortelix.sdk.ZappoTVMediaItem;

import java.util.List;

public class PlaybackSequence extends RendererTask {
	private static final Class<?> logClass = PlaybackSequence.class;
	
	private String sequence;
	protected int index;
	protected DidlItem current,active;
	private int count;
	
	public PlaybackSequence(int index) {
		List<DidlItem> playlist = BRecv.getPlaylist();
		count = playlist.size();
		// Clamps an out-of-range index to the last item: index 7 with 5 items becomes 4.
		index = (index >= count) ? count - 1 : index;
		this.index = index;
		current = playlist.get(index); 
		active = BRecv.getCurrentItem();
	}
	
	protected PlaybackSequence() {}
	
	@Override
	public void run()
	{
		BRecv.setTransportState(TransportState.TRANSITIONING);
		
		// Play specified media item from the playlist
		try {
			// The sequence is chosen from the media type of the item about to play.
			ZappoTVMediaItem.MediaType mediaType = current.getMediaType();
			String mime = current.getMIMEType();
			// Fills in a missing MIME type before any command sends the URI.
			if (mime == null || mime.length() == 0) 
				current.setMIMEType(MediaUtils.getMimeType(current,true));
			if (BRecv.getDeviceSelected()) {
				AirPlay.setTransportUri(this.index,5,this);
			}
			else {
				sequence = RendererProfiles.getUpnpClass(mediaType);
				if (sequence != null) {
					XmlUtils.getLogger(logClass).info("Starting " + sequence + " sequence");
					if (sequence.equals("Standard")) 
						DlnaController.setTransportUri(index,5,this);
					else
					if (sequence.equals("Stop") || sequence.equals("Reset")) { 
						// With this flag, the stop command is skipped and the sequence continues
						// from afterStop().
						if (RendererProfiles.isFlagSet("DontStopWhenAlreadyStopped")) 
							afterStop();
						else 
							DlnaController.stopPlayback(5,this);
					}
				}
				else {
					XmlUtils.getLogger(logClass).error("Unknown sequence, failing!");
					failed = true;
				}
			}
		}
		catch (Exception e) { failed = true; cancelled = true; }
	}
	
	@Override
	public final void afterStop() 
	{
		throttle();
		if (sequence.equals("Stop")) 
			DlnaController.setTransportUri(index,5,this);
		else
		if (sequence.equals("Reset")) 
			DlnaController.reset(this);
	}

	@Override
	public final void onTransportUriSet() 
	{ 
		throttle();
		DlnaController.play(5,this); 
	}

	@Override
	public final void cancel() 
	{	
		cancelled = true; 
	}

	@Override
	public final void afterReset() 
	{ 
		throttle();
		DlnaController.setTransportUri(index,5,this); 
	}
	
	/**
	 * Sleeps the calling thread for one second between chained commands when the profile sets this
	 * flag.
	 */
	private static void throttle() 
	{
		if (RendererProfiles.isFlagSet("WaitBetweenUPnPCommands")) {
			XmlUtils.getLogger(logClass).info("Delaying 1000ms");
			SystemClock.sleep(1000);	// Wait
		}
	}
	
	@Override
	public String toString() { return("Playback"); }
}
