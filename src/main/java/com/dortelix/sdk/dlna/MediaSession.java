/*
 * Holds one renderer session's state: its id and title, a play history, lowercased tags, allowed
 * key codes, extras and playback sequences. The constructor sets the id, then passes the session
 * to RendererProfiles.applyWorkarounds. The allowed-key, extras and sequence fields stay null
 * until their setters or initialize() fill them. getPlaybackSequence picks a sequence string from
 * the sequences map using the transport state and the media type.
 */
package com.dortelix.sdk.dlna;

import com.dortelix.sdk.ZappoTVMediaItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaSession implements Serializable
{
	private final static Class<?> logClass = MediaSession.class;
	private List<String> history;
	private Set<String> tags;
	private String id;
	private String title;
	private boolean sticky;
	private List<String> allowedKeys;
	private boolean locked;
	private java.util.Map<String, Object> extras;
	private java.util.Map<String, Object> sequences;

	public MediaSession(final String id)
	{
		this.history = new ArrayList<String>();
		this.tags = new HashSet<String>();
		this.id = null;
		this.title = null;
		this.id = id;
		RendererProfiles.applyWorkarounds(this);
	}

	public final String getId()
	{
		return this.id;
	}

	public final void setTitle(final String title)
	{
		this.title = title;
	}

	public final String getTitle()
	{
		return this.title;
	}

	public final void setAllowedKeys(final List<String> allowedKeys)
	{
		this.allowedKeys = allowedKeys;
	}

	/**
	 * Reads allowedKeys directly, so initialize or setAllowedKeys must run first; the match is
	 * exact and case-sensitive.
	 */
	public final boolean isAllowed(final String keycode)
	{
		return this.allowedKeys.contains(keycode);
	}

	public final void setExtras(final java.util.Map<String, Object> extras)
	{
		this.extras = extras;
	}

	public final java.util.Map<String, Object> getExtras()
	{
		return this.extras;
	}

	public final void setSequences(final java.util.Map<String, Object> sequences)
	{
		this.sequences = sequences;
	}

	/**
	 * Falls back to the "Default" entry when the type is null, is "unknown", or has no map for the
	 * current state.
	 */
	@SuppressWarnings("unchecked")
	public final String getPlaybackSequence(final ZappoTVMediaItem.MediaType type)
	{
		java.util.Map<String, Object> typeMap = null;
		String result;
		try
		{
			if (type != null && !type.name.equals("unknown"))
			{
				// With type name "video", a paused renderer reads the "Pausedvideo" map and any
				// other state reads "Playingvideo".
				if (BRecv.getTransportState() == TransportState.PAUSED_PLAYBACK)
				{
					typeMap = (java.util.Map<String, Object>) this.sequences.get("Paused" + type.name);
				}
				else
				{
					typeMap = (java.util.Map<String, Object>) this.sequences.get("Playing" + type.name);
				}
				XmlUtils.getLogger(MediaSession.logClass).info("current name " + type.name);
				if (typeMap != null)
				{
					// Inside the chosen map, the sequence is keyed by the bare type name.
					result = (String) typeMap.get(type.name);
				}
				else
				{
					result = (String) this.sequences.get("Default");
				}
			}
			else
			{
				result = (String) this.sequences.get("Default");
			}
		}
		catch (Exception e)
		{
			// Any exception ends here and yields null, such as sequences never being set or a
			// value of the wrong type.
			XmlUtils.getLogger(MediaSession.logClass).error("getPlaybackSequence fail");
			result = null;
		}
		return result;
	}

	public final void setSticky(final boolean sticky)
	{
		this.sticky = sticky;
	}

	public final boolean getSticky()
	{
		return this.sticky;
	}

	public static void noOp()
	{
	}

	public final boolean isLocked()
	{
		return this.locked;
	}

	public final void setLocked(final boolean locked)
	{
		this.locked = locked;
	}

	/**
	 * Returns the live list, so callers' changes alter the session's history.
	 */
	public final List<String> getHistory()
	{
		return this.history;
	}

	public final void addHistory(final String movie)
	{
		this.history.add(movie);
	}

	/**
	 * "A,b,a" adds "a" and "b" once each; parts are not trimmed, so "a, b" keeps " b" with its
	 * space.
	 */
	public final void addTags(final String tagString)
	{
		for (final String tag : tagString.split(","))
		{
			this.tags.add(tag.toLowerCase());
		}
	}

	public final Set<String> getTags()
	{
		return this.tags;
	}

	/**
	 * Makes the session ready to be read: allowed keys, extras and sequences are never null after it.
	 */
	public final void initialize()
	{
		if (this.allowedKeys == null) this.allowedKeys = new ArrayList<String>();
		if (this.extras == null) this.extras = new java.util.HashMap<String, Object>();
		if (this.sequences == null) this.sequences = new java.util.HashMap<String, Object>();
	}

	/**
	 * Returns a new set, so duplicate keys collapse and changes to it leave the session untouched.
	 */
	public final Set<String> getAllowedKeys()
	{
		return new HashSet<String>(this.allowedKeys);
	}

	/**
	 * The directory's "registered" value is kept as locked: a registered renderer is live, it can play.
	 */
	public final boolean isLive()
	{
		return this.locked;
	}
}
