/*
 * A media item for DLNA playback that holds a title, a duration and raw metadata. parseMetadata
 * fills the title and type from DIDL-Lite tags in that metadata. getMetadataForPlayback uses the
 * type, the MIME type and the renderer profile flags to choose between generated DIDL-Lite and an
 * empty string.
 */
package com.dortelix.sdk.dlna;

import com.dortelix.sdk.ZappoTVMediaItem;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DidlItem
extends ZappoTVMediaItem
implements Serializable
{

/** Stream title. */
private String title;

/** Stream metadata. */
private String metadata;
private int duration = 0;

public DidlItem(ZappoTVMediaItem mediaItem)
{
	super(mediaItem);
	
	// Only video streams have their MIME type replaced, taking it from VideoStreams instead of the
	// copied item.
	if ((ZappoTVMediaItem.MediaType.VIDEOSTREAM == this.type))
	this.mimeType = VideoStreams.getMimeType();
}

public DidlItem(String uri)
{
	super(uri);
}

public DidlItem(String uri, ZappoTVMediaItem.MediaType type)
{
	super(uri, type);
}

public void setTitle(String title)
{
	// Null and empty titles are both stored as null, so parseMetadata can later apply its default
	// title.
	this.title = ((title != null) && (title.length() > 0) ? title : null);
}

public void setDuration(int duration)
{
	this.duration = duration;
}

@Override
public int getDuration()
{
	return this.duration;
}

public void parseMetadata(String metadata)
{
	this.metadata = metadata;
	if (this.metadata != null)
	{
		// These defaults apply only when metadata is non-null, and any matching tag below
		// overwrites them.
		if (this.title == null) {
			this.title = "No title";
		}
		if (this.type == null) {
			this.type = ZappoTVMediaItem.MediaType.UNKNOWN;
		}
		Matcher matcher = Pattern.compile("(<dc:title>)(.+)(</dc:title>)").matcher(this.metadata);
		if (matcher.find()) {
			this.title = matcher.group(2);
		}
		matcher = Pattern.compile("(<upnp:class>)(.+)(</upnp:class>)").matcher(this.metadata);
		if (matcher.find())
		{
			String upnpClass = matcher.group(2);
			// The checks run in the order audio, image, video, so the last match wins; for
			// example, object.item.audioItem.musicTrack gives AUDIO.
			if (Pattern.compile("audioItem").matcher(upnpClass).find()) {
				this.type = ZappoTVMediaItem.MediaType.AUDIO;
			}
			if (Pattern.compile("imageItem").matcher(upnpClass).find()) {
				this.type = ZappoTVMediaItem.MediaType.IMAGE;
			}
			if (Pattern.compile("videoItem").matcher(upnpClass).find()) {
				this.type = ZappoTVMediaItem.MediaType.VIDEO;
			}
		}
	}
}

public String getMetadata()
{
	return this.metadata;
}

public String getMetadataForPlayback()
{
	// Video streams always get DIDL-Lite. Other items get it when SimpleMetadata is set, or when
	// SimpleMetadataMusicOnly is set and the item is audio in audio/mpeg or audio/mp3. Every other
	// case gets an empty string.
	if (ZappoTVMediaItem.MediaType.VIDEOSTREAM != this.type) {
		if (!RendererProfiles.isFlagSet("SimpleMetadata"))
		{
			if ((getMediaType() != ZappoTVMediaItem.MediaType.AUDIO) || (!RendererProfiles.isFlagSet("SimpleMetadataMusicOnly"))) {
				return "";
			}
			if ((!"audio/mpeg".equals(getMIMEType())) && (!"audio/mp3".equals(getMIMEType()))) {
				return "";
			}
		}
	}
	return RendererProfiles.buildDidlLite(getURI(), getMIMEType(), getMediaType());
}
}
