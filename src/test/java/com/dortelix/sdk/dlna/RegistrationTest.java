/*
 * Drives the registration screen, opened for uuid:tv-1, down three paths: the directory refusing
 * the registration once the screen resumes, a billing purchase left unpaid or paid, and a free
 * registration that skips billing. The last three tests reach into the screen's registration
 * controller by reflection and install a new RegistrationTask there. The test then calls
 * onProgressUpdate and the billing steps on that task itself. Outcomes are read from the ztv_text
 * label, from the calls and parameters the directory recorded, and from the results the caller's
 * onFinish collected.
 */
package com.dortelix.sdk.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dorsaria.cinematix.Portal;
import com.dortelix.R;
import com.dortelix.sdk.RendererRegistrationMethod;
import com.dortelix.sdk.ui.UIBackend;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /** What a caller's own Google Play registration method hears from onFinish. */
    private final List<RendererRegistrationMethod.RegVerification> heard = new ArrayList<>();
    /**
     * decide always answers USE_GOOGLE_PLAY, so any task that consults this method takes the
     * billing path.
     */
    private final RendererRegistrationMethod caller = new RendererRegistrationMethod() {
        @Override
        public void onFinish(RegVerification result) {
            heard.add(result);
        }

        @Override
        public Result decide() {
            return Result.USE_GOOGLE_PLAY;
        }
    };

    @After
    public void tearDown() {
        BehindKeyCheck.stop();
    }

    @Test
    public void theDirectoryRefusesTheRegistrationAndTheScreenSaysSo() throws Exception {
        ActivityController<UIBackend> screen = open();
        // Resuming starts the screen's own task, which opens a registration with the directory;
        // the directory refuses it.
        screen.resume();
        TextView text = (TextView) screen.get().findViewById(R.id.ztv_text);
        Portal.await(() -> "The registration failed.".equals(text.getText().toString()));
        assertTrue(BehindKeyCheck.directory().calls.contains("DeveloperDirectory/openRegistration2"));
        View close = screen.get().findViewById(R.id.ztv_closebutton);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // The close button, shown once the registration has failed, finishes the screen.
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void withGooglePlayTheUnpaidPurchaseCancelsTheRegistrationAndLateBillingNewsIsIgnored() throws Exception {
        UIBackend screen = open().get();
        RendererRegistration.setRegistrationMethod(caller); // after the SDK's initialize, which sets its own
        RegistrationTask task = task(screen);
        // Where USE_GOOGLE_PLAY leads once a registration is open (the directory stand-in opens none).
        task.onProgressUpdate(RendererRegistration.RegistrationState.INAPP_BILLING_SETUP);
        // The billing state must start RService.
        assertTrue(billingStarted(screen));
        // Running RService's start command with the default BillingClient, whose launchBillingFlow
        // answers USER_CANCELED, must lead the screen to report a cancel.
        Robolectric.buildService(RService.class).create().startCommand(0, 1);
        TextView text = (TextView) screen.findViewById(R.id.ztv_text);
        Portal.await(() -> "The registration was canceled.".equals(text.getText().toString()));

        // Billing news arriving after the cancel must change neither the label nor what the caller
        // heard.
        task.setBillingReady();
        task.setBillingVerifying();
        // Runs anything those calls posted before the label and the heard results are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("The registration was canceled.", text.getText().toString());
        // Exactly one result, CANCELED, must have reached onFinish.
        assertEquals(Arrays.asList(RendererRegistrationMethod.RegVerification.CANCELED), heard);
    }

    @Test
    public void aPaidPurchaseTakesItsReceiptToTheDirectoryWhoseAnswerEndsTheRegistration() throws Exception {
        UIBackend screen = open().get();
        RendererRegistration.setRegistrationMethod(caller); // after the SDK's initialize, which sets its own
        RegistrationTask task = task(screen);
        // The session id must come back unchanged as the directory's sessionID parameter "7".
        task.sessionId = 7;
        task.onProgressUpdate(RendererRegistration.RegistrationState.INAPP_BILLING_SETUP);
        // The receipt's JSON names the product uuid:tv-1, the renderer the screen was opened for.
        final Purchase receipt = new Purchase("{\"productId\":\"uuid:tv-1\"}", "c2lnbmVk");
        BillingHelper.client = new BillingClient() { // paid: only here, in the tests
            @Override
            public int launchBillingFlow(String productId) {
                return BillingResponseCode.OK;
            }

            @Override
            public Purchase queryPurchase(String productId) {
                return receipt;
            }
        };
        task.setBillingReady(); // as RService does once billing is connected
        TextView text = (TextView) screen.findViewById(R.id.ztv_text);
        // The directory refuses registerDeviceAndroid, so the label shows a failure; the
        // parameters it recorded must still carry the receipt as sent.
        Portal.await(() -> "The registration failed.".equals(text.getText().toString()));
        Map<String, String> asked = BehindKeyCheck.directory().params.get("registerDeviceAndroid");
        assertEquals("7", asked.get("sessionID"));
        assertEquals(receipt.getSignature(), asked.get("signature"));
        assertEquals(receipt.getOriginalJson(), asked.get("signedData"));
        // The FAILED result reaches onFinish only after the main looper runs.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(RendererRegistrationMethod.RegVerification.FAILED), heard);
    }

    @Test
    public void aFreeRegistrationAsksTheDirectoryWithoutBillingAndItsRefusalFailsIt() throws Exception {
        UIBackend screen = open().get();
        RegistrationTask task = task(screen);
        // This test keeps the SDK's own registration method, and its FREE method answers ALLOW.
        assertEquals(RendererRegistrationMethod.Result.ALLOW, RendererRegistrationMethod.FREE.decide());
        task.sessionId = 7;
        task.onProgressUpdate(RendererRegistration.RegistrationState.OPENING);
        // allowRegistration takes the task straight to the directory, so no billing service may
        // have been started.
        KeyLoader.allowRegistration(task);
        TextView text = (TextView) screen.findViewById(R.id.ztv_text);
        Portal.await(() -> "The registration failed.".equals(text.getText().toString()));
        assertEquals("7", BehindKeyCheck.directory().params.get("registerDeviceAndroid").get("sessionID"));
        assertFalse(billingStarted(screen));
    }

    /** The purchase progress screen for a renderer, created but not resumed (its own task not started). */
    private static ActivityController<UIBackend> open() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        BehindKeyCheck.start(activity);
        UIBackend.startRegistration(activity, "uuid:tv-1", "Lumen DMR-100");
        // create and start without resume, so the screen's own registration task does not run.
        return Robolectric.buildActivity(UIBackend.class, shadowOf(activity).getNextStartedActivity()).create().start();
    }

    private static boolean billingStarted(UIBackend screen) {
        boolean started = false;
        // Drains every recorded service start; with |= a single RService start anywhere in the
        // queue is enough. The queue is consumed, so a later call sees only later starts.
        for (Intent intent; (intent = shadowOf(screen).getNextStartedService()) != null; ) {
            started |= intent.getComponent().getClassName().equals(RService.class.getName());
        }
        return started;
    }

    private static RegistrationTask task(UIBackend screen) throws Exception {
        Field field = UIBackend.class.getDeclaredField("registrationController");
        field.setAccessible(true);
        Send send = (Send) field.get(screen);
        // The controller's session is replaced by a new task built from its own url and name, and
        // that task is returned for the test to drive.
        send.active = false;
        return send.session = new RegistrationTask(send, send.url, send.name);
    }
}
