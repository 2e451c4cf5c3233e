/*
 * Turns either a discovered renderer entry or an AirPlay device into one control record that holds
 * a display name, an id, the allowed keys and the capability properties. fromEntry and fromRoot
 * fill the fields and then call appendSuffix, and listAll builds a list with one record for each.
 * supports answers from the item's media-type capability string for renderer-based controls, and
 * from a fixed list for AirPlay-based ones.
 */
package com.dortelix.sdk.dlna;

import com.dortelix.sdk.ZappoTVMediaItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioControl implements Serializable {
	/**
	 * Each label equals its constant name, and supports searches for this label inside a
	 * capability string.
	 */
	public enum Feature {
		SEEK("SEEK"), 
		SHOW_POSITION("SHOW_POSITION"), 
		VOLUME("VOLUME"), 
		MUTE("MUTE");

		private final String label;

		Feature(String label) {
			this.label = label;
		}

		@Override
		public final String toString() { return label; }		
	}
		
	private static Class<?> logClass = AudioControl.class;
	/**
	 * Set only by fromRoot; it makes supports ignore properties and the media type.
	 */
	private boolean rootBased = false;
	
	public AudioControl() { }
	public String displayName = null;
	public String baseName = null;
	public Set<String> supportedModes = null;
	private boolean live = false;

	public String url = null;
	/**
	 * Maps a media type's name to its capability string; it is read as a String in supports.
	 */
	private java.util.Map<String, Object> properties = null;

	public String uuid = null;
	/** The renderer's icon URL, null when the device names none. */
	public String icon = null;
	
	/**
	 * Returns null for a null entry. The session is initialized before keys and extras are read.
	 * The url takes the first dotted quad found in the identity's text, together with the first
	 * endpoint's port.
	 */
	public static AudioControl fromEntry(final RendererEntry<String,DeviceMessage,MediaSession> entry) {
		AudioControl mc = null;
		if (entry!=null) {
			mc = new AudioControl();
			entry.session.initialize();
			mc.supportedModes = entry.session.getAllowedKeys();
			mc.baseName = entry.device.getDescriptor().getFriendlyName();
			mc.uuid = entry.device.getIdentity().udn.value;			
			mc.properties = entry.session.getExtras();
			mc.live = entry.session.isLive();

			// Must follow the uuid assignment, because the suffix is taken from uuid.
			mc.appendSuffix();
			if (entry.device.hasEndpoints()) {
				Pattern ip = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}");
				Matcher matcher = ip.matcher(entry.device.getIdentity().toString());
				String addr = matcher.find() ? matcher.group() : null;
				mc.url = "http://" + addr + ":" + entry.device.getEndpoints()[0].getPort();
			} else {
				mc.url = null;
			}
		}	
		return mc;
	}
	
	/**
	 * AirPlayDevice-based controls take keys and properties from AirPlay, have no url, and answer supports()
	 * from a fixed list.
	 */
	public static AudioControl fromRoot(final AirPlayDevice device) {
		AudioControl mc = null;
		if (device!=null) {
			mc = new AudioControl();
			AirPlay.initialize();
			mc.supportedModes = AirPlay.getAllowedKeys();
			mc.baseName = device.getName();
			mc.uuid = device.getId();			
			mc.properties = AirPlay.getProperties();
			mc.live = device.isEnabled();

			mc.url = null;
			mc.rootBased = true;
			mc.appendSuffix();
		}	
		return mc;
	}
	
	/**
	 * For example, baseName "Hall" with a uuid ending in "9f3c" gives "Hall (9f3c)"; a null uuid,
	 * or one shorter than four characters, throws, and the plain name is kept.
	 */
	private void appendSuffix() {
		this.displayName = this.baseName;
		try {
			String last4 = this.uuid.substring(this.uuid.length()-4);
			this.displayName = this.displayName + " (" + last4 + ")";
		}
		catch (Exception e) {
			// keep the plain name when there is no usable id
		}		
	}
	
	/**
	 * Builds one control for every media server entry and every root.
	 */
	public static List<AudioControl> listAll(final java.util.Map<String,RendererEntry<String,DeviceMessage,MediaSession>> entries, final List<AirPlayDevice> roots) {
		final List<AudioControl> l = new ArrayList<AudioControl>(entries.size()+roots.size());	
		
		// Iterates the map's values while holding the map's own lock; roots are read without
		// locking.
		synchronized (entries) { 
			for (RendererEntry<String,DeviceMessage,MediaSession> entry : entries.values()) {
				l.add(AudioControl.fromEntry(entry));
			}
		}				
		
		for (AirPlayDevice device : roots) {
			l.add(AudioControl.fromRoot(device));
		}
		return l;
	}
	
	/**
	 * Whether this control supports the event for the item's media type.
	 */
	public final boolean supports(final DidlItem mi, final Feature event) {
			
		boolean b = false;
		
		if (mi==null) {
			b = false;
		}
		else if (!this.rootBased) {
		
			final ZappoTVMediaItem.MediaType mt = mi.getMediaType();
			
			if (this.properties==null) {
				XmlUtils.getLogger(logClass).error("capabilities is null");
				b = false;
			}
			else {
				String capabilities = (String)this.properties.get(mt.name);
				if (capabilities==null) {
					b=false;						
				}
				else {
					b=false;
					// Matches when the feature label appears anywhere in the capability string.
					Pattern pt = Pattern.compile(".*" + event + ".*");
					Matcher m = pt.matcher(capabilities);
					if (m.matches()) {
						b=true;
					} 
				}
			}
		}
		else {
			// AirPlayDevice-based controls support only SEEK and SHOW_POSITION, whatever the media type.
			switch (event) {
				case SEEK: 
					b = true;
					break;
				case SHOW_POSITION: 
					b = true;
					break;
				default: b = false;
			}
		}
		return b;
	}
	
	/**
	 * For entries this comes from session.isLive(), and for AirPlay devices from
	 * device.isEnabled().
	 */
	public final boolean isLive() {
		return live;
	}

}
