/*
 * Checks log sending from the device test's failure dialog against a LogReceiver on port 8044. A
 * tap on the dialog's positive button must deliver a body whose last line names the failed TV, and
 * the dialog title must turn to "Log sent". sendLog with null text posts an empty last line, and
 * once the receiver is stopped the title reads "Sending the log failed". A second test formats
 * times for a full second and expects three-digit milliseconds every time.
 */
package com.dortelix.sdk.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dorsaria.cinematix.Portal;
import com.dortelix.sdk.ui.UIBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import logs.LogReceiver;

/** S10: "Send log" on the device test's failure dialog posts the log; the user sees whether it went. */
@RunWith(RobolectricTestRunner.class)
public class LogSendingTest {

    @After
    public void tearDown() {
        BehindKeyCheck.stop();
    }

    @Test
    public void aSentLogReachesTheLogServerAndOneThatCannotBeSentSaysSo() throws Exception {
        LogReceiver receiver = new LogReceiver().start(8044);
        Activity activity = Robolectric.setupActivity(Activity.class);
        BehindKeyCheck.start(activity);
        // UIBackend.start only fires an intent, so the next line builds the activity from the
        // intent Robolectric recorded.
        UIBackend.start(activity, UIBackend.ElementKind.DEVICE_TEST);
        UIBackend backend = Robolectric.buildActivity(UIBackend.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        AudioControl tv = new AudioControl();
        tv.displayName = "Living Room (0010)";

        sendLog(backend, tv);
        Portal.await(() -> "Log sent".equals(title()));
        // The greedy (?s).*\n pattern strips everything up to and including the last newline,
        // leaving only the body's last line for comparison.
        assertEquals("SDK: Failed to play test file on: Living Room (0010)", receiver.bodies.get(0).replaceAll("(?s).*\n", ""));
        // ML_SILENT sends without any dialog, so the wait is on the receiver's body count instead
        // of a title.
        LogManager.sendLog(null, backend, LogManager.LogSendMode.ML_SILENT); // no text: sent with an empty one
        Portal.await(() -> receiver.bodies.size() == 2);
        assertEquals("", receiver.bodies.get(1).replaceAll("(?s).*\n", ""));

        receiver.stop();
        // With the receiver stopped, the same tap can reach no server, and the title reports the
        // failure.
        sendLog(backend, tv);
        Portal.await(() -> "Sending the log failed".equals(title()));
    }

    @Test
    public void aLogLinesTimeGivesItsMillisecondsInThreeDigits() {
        TimestampFormatter time = new TimestampFormatter();
        // A full second lets the milliseconds pass values below 100 and below 10, which must still
        // be padded, e.g. 7 ms as 007.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) { // a whole second
            String at = time.format("tag", "message", 0, LogLevel.INFO, null, null);
            assertTrue(at, at.matches("\\d\\d:\\d\\d:\\d\\d,\\d\\d\\d"));
        }
    }

    private static void sendLog(UIBackend backend, AudioControl tv) throws Exception {
        DeviceTestDialogs.showPlaybackFailure(backend, null, tv);
        Thread.sleep(350); // the debounce's pause
        // The positive button is the dialog's "Send log".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String title() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null title into "null", so callers can compare with equals
        // without a null check.
        return String.valueOf(shadowOf(dialog).getTitle());
    }
}
