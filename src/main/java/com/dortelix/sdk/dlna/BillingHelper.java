package com.dortelix.sdk.dlna;

import android.content.Context;

import com.android.billingclient.api.BillingClient;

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

    /** A paid purchase goes on to verifying; anything else fails the registration. */
    public static void purchase(Context context, String productType, String productId) {
        int response = client.launchBillingFlow(productId);
        if (task != null) {
            if (response == BillingClient.BillingResponseCode.OK) {
                task.setBillingVerifying();
            } else {
                task.setBillingFailed();
            }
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
