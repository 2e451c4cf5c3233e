/*
 * Debounces clicks across the whole app with one shared lock and one shared timestamp. Each
 * wrapper listener calls acceptClick, runs its callback only when the click is accepted, and then
 * calls resetClickDebounce. That call unlocks and refuses further clicks for 300 ms after the
 * callback returns.
 */
package com.dortelix.sdk.dlna;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

public final class ClickDebounce {


	private static long nextClickAllowedAt = 0;

	private static boolean clickLocked = false;


	/**
	 * Accepts only when no callback is in progress and the current time is past the cooldown.
	 * Accepting sets the lock, so a second click that arrives during the callback is refused.
	 */
	public static boolean acceptClick() {
		if (!clickLocked && System.currentTimeMillis() > nextClickAllowedAt) {
			clickLocked = true;
			return true;
		}
		return false;
	}

	public static void resetClickDebounce() {
		// For example, a callback that ends at 10000 ms lets clicks through again only after 10300
		// ms.
		nextClickAllowedAt = (System.currentTimeMillis() + 300);
		clickLocked = false;
	}


	public static abstract class ViewClickDebounce implements View.OnClickListener {
		public abstract void onDebouncedClick();

		@Override
		public final void onClick(View view) {
			if (ClickDebounce.acceptClick()) {
				onDebouncedClick();
				ClickDebounce.resetClickDebounce();
			}
		}
	}


	public static abstract class LongClickDebounce implements View.OnLongClickListener {
		public abstract boolean onDebouncedLongClick();

		@Override
		public final boolean onLongClick(View view) {
			// A refused long click returns false, so the view treats the event as not consumed.
			if (!ClickDebounce.acceptClick()) {
				return false;
			}

			boolean consumed = onDebouncedLongClick();
			ClickDebounce.resetClickDebounce();
			return consumed;
		}
	}


	public static abstract class DialogClickDebounce implements DialogInterface.OnClickListener {
		public abstract void onDebouncedDialogClick(DialogInterface dialogInterface);

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			if (ClickDebounce.acceptClick()) {
				onDebouncedDialogClick(dialog);
				ClickDebounce.resetClickDebounce();
			}
		}
	}


	public static abstract class ItemClickDebounce implements AdapterView.OnItemClickListener {
		public abstract void onDebouncedItemClick(int position);

		@Override
		public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (ClickDebounce.acceptClick()) {
				onDebouncedItemClick(position);
				ClickDebounce.resetClickDebounce();
			}
		}
	}
}
