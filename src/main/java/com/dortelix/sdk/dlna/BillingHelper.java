package com.dortelix.sdk.dlna;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

/**
 * In-app billing for renderer registration, through the billing stand-in (which answers unpaid):
 * the task it reports to, whether billing is supported, the purchase, stop.
 */
public final class BillingHelper {
    private static RendererRegistration.RegistrationTask task = null;
    /** The billing connection RService opens; null while none is open. */
    static BillingClient client = null;

    private BillingHelper() {}

    public static void setTask(RendererRegistration.RegistrationTask registration) {
        task = registration;
    }

    public static boolean isSupported() {
        return client != null;
    }

    /**
     * A paid purchase goes on to verifying, and its receipt to the directory, whose answer ends the
     * registration; the user's cancel cancels it, anything else fails it. The answer reaches the task
     * on the main thread once the task's onProgressUpdate, which asked for the purchase, has returned.
     */
    public static void purchase(Context context, String productType, final String productId) {
        final int response = client.launchBillingFlow(productId);
        final Purchase purchase = response == BillingClient.BillingResponseCode.OK ? client.queryPurchase(productId) : null;
        final RendererRegistration.RegistrationTask registration = task;
        if (registration != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public final void run() {
                    if (response == BillingClient.BillingResponseCode.OK) {
                        registration.setBillingVerifying();
                        new Thread() {
                            public final void run() {
                                registration.registerRenderer(productId, purchase.getSignature(), purchase.getOriginalJson());
                            }
                        }.start();
                    } else if (response == BillingClient.BillingResponseCode.USER_CANCELED) {
                        registration.setBillingCanceled();
                    } else {
                        registration.setBillingFailed();
                    }
                }
            });
        }
    }

    public static void stop() {
        client = null;
    }

    /** Called by RService once billing is connected. */
    static RendererRegistration.RegistrationTask getTask() {
        return task;
    }
}
