/*
 * Robolectric check of ZappoTVButton. A new button is disabled and has a transparent background,
 * and a burst of taps starts the UIBackend picker only once. pickersStarted drains every intent
 * started so far, so each call counts only the pickers since the previous call. The 350 ms sleeps
 * separate one burst of taps from the next. The test also checks that
 * ClickDebounce.LongClickDebounce passes on a false result from its handler.
 */
package com.dortelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.dortelix.sdk.dlna.BehindKeyCheck;
import com.dortelix.sdk.dlna.ClickDebounce;
import com.dortelix.sdk.ui.UIBackend;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastButtonTest {

    @Test
    public void aButtonStartsDisabledAndQuickRepeatedTapsOpenOnePicker() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        BehindKeyCheck.onWifi(activity);
        ZappoTVButton button = new ZappoTVButton(activity);
        assertFalse(button.isEnabled());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) button.getBackground()).getColor());

        button.performClick();
        button.performClick();
        // The second of two back-to-back taps is dropped.
        assertEquals(1, pickersStarted(activity));
        Thread.sleep(350);
        button.performClick();
        assertEquals(1, pickersStarted(activity));

        // An empty playlist opens the picker too.
        button.setMedia(new ArrayList<ZappoTVMediaItem>());
        Thread.sleep(350);
        button.performClick();
        assertEquals(1, pickersStarted(activity));

        // A long click its handler did not consume is reported as not consumed.
        Thread.sleep(350);
        assertFalse(new ClickDebounce.LongClickDebounce() {
            @Override public boolean onDebouncedLongClick() { return false; }
        }.onLongClick(button));
    }

    private static int pickersStarted(Activity activity) {
        int count = 0;
        // Pops started intents until none are left, so a later call sees only new ones.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Every intent started must be for UIBackend.
            assertEquals(UIBackend.class.getName(), intent.getComponent().getClassName());
            count++;
        }
        return count;
    }
}
