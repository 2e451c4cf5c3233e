package com.dortelix.sdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageButton;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MultiStateImageButton extends ImageButton {
	
	/**
	 * States that can be switched to with this button are set through setting this! 
	 */
	private Set<Integer> enabledStates = new HashSet<Integer>();
	
	/**
	 * List of Ids of resources of images to be displayed on the Button
	 */
	private List<Integer> stateIcons;
	
	/**
	 * Cache for bitmaps for each state
	 */
	private Map<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();
	
	/**
	 * the currently selected state
	 */
	int currentState = 0;

	public MultiStateImageButton(Context context, AttributeSet attrs, int defStyle, List<Integer> stateIcons) {
		super(context, attrs, defStyle);
		this.stateIcons = stateIcons;
	}

	public MultiStateImageButton(Context context, AttributeSet attrs, List<Integer> stateIcons) {
		super(context, attrs);
		this.stateIcons = stateIcons;
	}

	/**
	 * Call this to set up the enabled other modes, right after constructor if you want
	 * to override default of all modes/ different start state
	 * @param enabledStates
	 * @param defaultSelectedState
	 */
	protected final void setEnabledStates(Set<Integer> enabledStates, int defaultSelectedState) {
		// The set is kept by reference, so callers passing shared sets must not change them
		// afterward.
		this.enabledStates = enabledStates;
		this.currentState = defaultSelectedState;
	}

	/**
	 * set the current mode. Doesn't make a difference between allowed/blocked states
	 * 
	 * @param state
	 */
	protected final void showState(int state) {
		// state must be a valid index into the icon list, or the lookup below throws.
		currentState = state;
		
		Bitmap bitmap = bitmapCache.get(state);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(), stateIcons.get(state));
			bitmapCache.put(state, bitmap);
		}
		setImageBitmap(bitmap);
	}

	@Override
	public boolean performClick() {
		// here we choose the next allowed option in the sequence
		int attemptedOffset = 0;
		
		while (true) {
			// Wraps around the icon list. With 4 icons, state 3 and only {0, 1} enabled, the first
			// try is 4 % 4 = 0. At least one enabled index must lie below the icon count, or this
			// loop never ends.
			int nextId = (currentState + attemptedOffset + 1) % stateIcons.size(); 
			if (enabledStates.contains(nextId)) {
				showState(nextId);
				break;
			}
			// else it is not enabled, we take the next one
			attemptedOffset++;
		}
		// Runs after the state change, so click listeners see the new state.
		return super.performClick();
	}
}
