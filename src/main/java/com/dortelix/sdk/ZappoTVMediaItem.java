package com.dortelix.sdk;

import java.io.Serializable;

/**
 * This class represents a media item of a playlist
 */
public class ZappoTVMediaItem implements Serializable {
	/**
	 * VIDEO and VIDEOSTREAM share the name "Video", so toString cannot tell them apart; compare
	 * the constants instead.
	 */
	public enum MediaType {
		VIDEO("Video"), VIDEOSTREAM("Video"), AUDIO("Audio"), AUDIOSTREAM(
				"AudioStream"), IMAGE("Image"), UNKNOWN("Unknown");
		public final String name;

		private MediaType(String s) {
			name = s;
		}

		public final String toString() {
			return name;
		}
	}

	private String uri;
	protected MediaType type;
	protected String mimeType = null;

	/**
	 * Creates a new media item from its uri, media type and MIME type
	 */
	public ZappoTVMediaItem(String uri, MediaType type, String mimeType) {
		// Goes through the setters so MIME normalization also applies to items built by
		// constructors.
		this.setURI(uri);
		this.setType(type);
		this.setMIMEType(mimeType);
	}

	/**
	 * Creates a new media item based on another one
	 */
	public ZappoTVMediaItem(ZappoTVMediaItem media) {
		// Copies the three fields; the URI string itself is shared with the source item.
		this(media.getURI(), media.getMediaType(), media.getMIMEType());
	}

	/**
	 * Construct a video media item (without knowing mime type)
	 */
	public ZappoTVMediaItem(String uri) {
		this(uri, MediaType.VIDEO);
	}

	/**
	 * Construct a media item (without knowing mime type)
	 */
	public ZappoTVMediaItem(String uri, MediaType type) {
		this(uri, type, null);
	}

	/**
	 * Construct a video media item with the given mime type
	 */
	public ZappoTVMediaItem(String uri, String mimeType) {
		this(uri, MediaType.VIDEO, mimeType);
	}

	/**
	 * Sets the type of this media item
	 * 
	 * @param type
	 *            The type of this media item
	 */
	public void setType(MediaType type) {
		this.type = type;
	}

	/**
	 * Return the type of this media item
	 * 
	 * @return The media type
	 */
	public ZappoTVMediaItem.MediaType getMediaType() {
		return type;
	}

	/**
	 * Sets the uri of this media item
	 * 
	 * @param uri
	 *            The uri of this media item
	 */
	public void setURI(String uri) {
		this.uri = uri;
	}

	/**
	 * Get the uri of this media item
	 * 
	 * @return The uri of this media item
	 */
	public String getURI() {
		return uri;
	}

	/**
	 * Sets the MIME type of this media item; empty values are stored as null
	 * 
	 * @param mimeType
	 */
	public void setMIMEType(String mimeType) {
		// Exact, case-sensitive matches only: "audio/mp3" becomes "audio/mpeg", "video/mkv"
		// becomes "video/x-matroska". A null mimeType falls through unchanged.
		if ("audio/mp3".equals(mimeType)) {
			mimeType = "audio/mpeg";
		} else if ("video/mkv".equals(mimeType)) {
			mimeType = "video/x-matroska";
		}
		// Empty and null both end up as null, so callers only need a null check.
		if (mimeType == null || mimeType.length() <= 0)
			mimeType = null;
		this.mimeType = mimeType;
	}

	/**
	 * Gets the MIME type of this media item
	 * 
	 * @return String of the mime category and the extension, i.e
	 *         "video/x-matroska"
	 */
	public String getMIMEType() {
		return mimeType;
	}

	/**
	 * get the duration of this Media item; always 0 here
	 */
	public int getDuration() {
		return 0;
	}
}
