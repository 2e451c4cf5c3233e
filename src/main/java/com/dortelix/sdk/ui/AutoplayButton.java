/*
 * A button that shows and cycles loop modes for playback. Each LoopMode maps, by ordinal, to an
 * icon and a toast message. The base button steps clicks through the enabled ordinals.
 * setPlaylistLength narrows which modes can be reached for the given track count, and
 * setStateAndShowToast shows a toast only when the mode actually changes.
 */
package com.dortelix.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import com.dortelix.R;
import com.dortelix.sdk.dlna.BRecv;
import com.dortelix.sdk.dlna.BRecv.LoopMode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AutoplayButton extends MultiStateImageButton {
	
	/**
	 * Built in LoopMode.values() order, so index i holds the icon for ordinal i, which is how
	 * showState looks icons up. Any other mode gets the off icon.
	 */
	private static final ArrayList<Integer> loopButtonIcons = new ArrayList<Integer>() {{
		for (LoopMode mode: BRecv.LoopMode.values()) {
			final int resourceId;
			switch (mode) {
			case LOOP_1:            resourceId = R.drawable.ztv_playback_loop_1; break;
			case LOOP_PLAYLIST:     resourceId = R.drawable.ztv_playback_loop_all; break;
			case SHUFFLE:           resourceId = R.drawable.ztv_playback_loop_shuffle; break;
			case OFF:
			default:                resourceId = R.drawable.ztv_playback_loop_off; break;
			}
			add(resourceId);
		}
	}};
	
	/**
	 * Holds ordinals, not LoopMode values, because the base class works with int states.
	 */
	private final static Set<Integer> singleTrackModes = new HashSet<Integer>() {{
			add(LoopMode.OFF.ordinal());
			add(LoopMode.LOOP_1.ordinal());
			}};

	private final static Set<Integer> playlistModes = new HashSet<Integer>() {{
			add(LoopMode.OFF.ordinal());
			add(LoopMode.LOOP_1.ordinal());
			add(LoopMode.LOOP_PLAYLIST.ordinal());
			}};
	
	private final static Set<Integer> allModes = new HashSet<Integer>() {{
			add(LoopMode.OFF.ordinal());
			add(LoopMode.LOOP_1.ordinal());
			add(LoopMode.LOOP_PLAYLIST.ordinal());
			add(LoopMode.SHUFFLE.ordinal());
			}};
	
	public AutoplayButton(Context context, AttributeSet attrs) {
		super(context, attrs, loopButtonIcons);
		// Enables every mode and selects loop-playlist. This only sets currentState; no icon is
		// drawn until a state is shown.
		resetModes();
	}

	public AutoplayButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, loopButtonIcons);
		resetModes();
	}
	
	private void resetModes() {
		setEnabledStates(allModes, LoopMode.LOOP_PLAYLIST.ordinal());
	}
	
	public final void setPlaylistLength(int length) {
		// For example, length 1 allows off and loop-one, length 2 adds loop-playlist, and any
		// other length (0, negative, 3 or more) also allows shuffle.
		switch (length) {
		// Like the other cases, this resets the current state without redrawing the icon.
		case 1: setEnabledStates(singleTrackModes, LoopMode.OFF.ordinal()); break;
		case 2: setEnabledStates(playlistModes, LoopMode.LOOP_PLAYLIST.ordinal()); break;
		default: setEnabledStates(allModes, LoopMode.LOOP_PLAYLIST.ordinal()); break;
		}
	}

	public final void setState(LoopMode state) {
		showState(state.ordinal());
	}
	
	public final void setStateAndShowToast(LoopMode state) {
		// Taken before setState overwrites currentState, so a repeated mode can be detected and no
		// toast is shown.
		final int previousState = currentState;
		setState(state);
		
		if (state.ordinal() != previousState) {
			final Context ctx = getContext();
			
			final int messageResource;
			switch (state) {
			case LOOP_1: messageResource = R.string.ztv_ap_loop_1; break;
			case LOOP_PLAYLIST: messageResource = R.string.ztv_ap_loop_all; break;
			case SHUFFLE: messageResource = R.string.ztv_ap_random; break;
			case OFF:
			default: messageResource = R.string.ztv_ap_off; break;
			}
			Toast.makeText(ctx, messageResource, Toast.LENGTH_SHORT).show();
		}
	}
	
	public final LoopMode getState() { return LoopMode.fromOrdinal(currentState); }
}
