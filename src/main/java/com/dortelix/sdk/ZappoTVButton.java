/*
 * Image button that, when clicked, opens a renderer picker for the playlist it holds. Construction
 * stores a one-item video playlist with an empty URL, fixes the icon and a transparent background,
 * installs the button as its own click listener and registers it with ZappoTVController2. Every
 * setMedia overload ends in the list-and-position form. Clicks are debounced and logged, then
 * either warn about a missing network or show the picker.
 */
package com.dortelix.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dortelix.R;
import com.dortelix.sdk.dlna.ClickDebounce;
import com.dortelix.sdk.dlna.RendererPicker;
import com.dortelix.sdk.dlna.Scanner;
import com.dortelix.sdk.dlna.XmlUtils;
import com.dortelix.sdk.dlna.ZappoTVController2;

import java.util.ArrayList;
import java.util.List;

/*
 * ZappoTVButton is a simple button that toggles the ZappoTV picker
 */
public class ZappoTVButton extends ImageButton implements View.OnClickListener {
	/**
	 * media types
	 */
	@Deprecated
	public static enum MediaType {
		VIDEO, AUDIO, IMAGE
	}

	/**
	 * Playlist handed to RendererPicker on click, and the start index into it; position is never
	 * checked against the list size.
	 */
	private List<ZappoTVMediaItem> mediaItems;
	private int position;
	private static Class<?> loggerClass = ZappoTVButton.class;
	private Context context = null;

	public ZappoTVButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		position = 0;
		init(context);
	}

	public ZappoTVButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		position = 0;
		init(context);
	}

	public ZappoTVButton(Context context) {
		super(context);
		position = 0;
		init(context);
	}

	/**
	 * The super calls are needed because this class overrides setImageResource and
	 * setOnClickListener to discard their arguments.
	 */
	private void init(Context context) {
		this.context = context;
		// Starts with a one-item video playlist with an empty URL, so mediaItems is not null right
		// after construction.
		setMedia("", null, MediaType.VIDEO);
		super.setImageResource(R.drawable.ztv_button);
		super.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		super.setOnClickListener(this);
		ZappoTVController2.registerButton(this);
	}

	/**
	 * Wraps the item in a new list at position 0; a null item still yields a one-element list
	 * holding null.
	 */
	public final void setMedia(ZappoTVMediaItem media) {
		List<ZappoTVMediaItem> list = new ArrayList<ZappoTVMediaItem>();
		list.add(media);
		setMedia(list);
	}

	public final void setMedia(List<ZappoTVMediaItem> playlist) {
		setMedia(playlist, 0);
	}

	/**
	 * Keeps the caller's list reference, so changes the caller makes to that list later are seen
	 * on the next click.
	 */
	public final void setMedia(List<ZappoTVMediaItem> playlist, int position) {
		this.mediaItems = playlist;
		this.position = position;
	}

	@Deprecated
	public final void setMedia(String url, String mime, MediaType type) {
		ZappoTVMediaItem item = new ZappoTVMediaItem(url, mime);
		// Maps the button's MediaType onto ZappoTVMediaItem's; a null type makes the switch throw
		// NullPointerException.
		switch (type) {
		case AUDIO:
			item.setType(ZappoTVMediaItem.MediaType.AUDIO);
			break;
		case IMAGE:
			item.setType(ZappoTVMediaItem.MediaType.IMAGE);
			break;
		case VIDEO:
			item.setType(ZappoTVMediaItem.MediaType.VIDEO);
			break;
		default:
			item.setType(ZappoTVMediaItem.MediaType.UNKNOWN);
		}
		setMedia(item);
	}

	@Deprecated
	public final void setMedia(String url, MediaType type) {
		setMedia(url, null, type);
	}

	@Deprecated
	public final void setMedia(String url) {
		setMedia(url, null, MediaType.VIDEO);
	}

	@Override
	public final void onClick(View v) {
		if (ClickDebounce.acceptClick()) {

			// log
			StringBuilder playlistLogEntry = new StringBuilder();
			playlistLogEntry.append("playlist: ");
			// A three-item list at position 1 logs "playlist: 3items; pos: 1; url: " followed by
			// that item's URI.
			playlistLogEntry.append(mediaItems == null ? "null"
					: (mediaItems.size() + "items"));
			playlistLogEntry.append("; pos: " + position);
			// A null playlist, a position outside it or a null item there throws here, and the entry
			// is then logged without a URL.
			try {
				playlistLogEntry.append("; url: "
						+ mediaItems.get(position).getURI());
			} catch (NullPointerException | IndexOutOfBoundsException e) {
			}
			XmlUtils.getLogger(loggerClass).log(
					"ZappoTVButton clicked for url: "
							+ playlistLogEntry.toString());

			// With no network connection the picker is not shown, and a short toast appears
			// instead.
			if (!Scanner.isNetworkConnected(context))
				Toast.makeText(context, "Not connected to WiFi network",
						Toast.LENGTH_SHORT).show();
			else
				RendererPicker.show(context, mediaItems);
			ClickDebounce.resetClickDebounce();
		}
	}

	// Do not let the user fiddle around with this view

	@Override
	public final void setOnClickListener(OnClickListener l) {
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * These setters are final and discard their arguments, so the icon, padding and colour filter
	 * set up in init stay as they are.
	 */
	@Override
	public final void setImageBitmap(Bitmap bm) {
	}

	@Override
	public final void setImageDrawable(Drawable drawable) {
	}

	@Override
	public final void setImageResource(int resId) {
	}

	@Override
	public final void setImageURI(Uri uri) {
	}

	@Override
	public final void setPadding(int left, int top, int right, int bottom) {
	}

	@Override
	public final void setWillNotDraw(boolean willNotDraw) {
	}

	@Override
	public final void setColorFilter(ColorFilter cf) {
	}
}
