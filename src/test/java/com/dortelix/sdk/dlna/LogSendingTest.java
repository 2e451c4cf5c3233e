package com.dortelix.sdk.dlna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.dorsaria.cinematix.Portal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LogSendingTest {

    @Test
    public void aLogThatCannotBeSentTellsTheUserSo() throws Exception {
        System.setProperty("cinematix.logHost", "127.0.0.1:1");
        Activity activity = Robolectric.setupActivity(Activity.class);
        LogManager.sendLog("SDK: no receiver", activity, LogManager.LogSendMode.ML);
        Portal.await(() -> "Sending the log failed".equals(latestTitle()));
    }

    static String latestTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }
}
