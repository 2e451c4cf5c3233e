package com.dortelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dortelix.sdk.dlna.BehindKeyCheck;
import com.dortelix.sdk.ui.UIBackend;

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

        button.performClick();
        button.performClick();
        assertEquals(1, pickersStarted(activity));
        Thread.sleep(350);
        button.performClick();
        assertEquals(1, pickersStarted(activity));
    }

    private static int pickersStarted(Activity activity) {
        int count = 0;
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertEquals(UIBackend.class.getName(), intent.getComponent().getClassName());
            count++;
        }
        return count;
    }
}
