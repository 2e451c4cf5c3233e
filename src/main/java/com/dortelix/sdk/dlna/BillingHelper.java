package com.dortelix.sdk.dlna;

import android.content.Context;

/**
 * In-app billing for renderer registration, through the billing stand-in (which answers unpaid):
 * the task it reports to, whether billing is supported, the purchase, stop.
 */
public final class BillingHelper {
    private static RendererRegistration.RegistrationTask task = null;

    private BillingHelper() {}

    public static void setTask(RendererRegistration.RegistrationTask registration) {
        task = registration;
    }

    public static boolean isSupported() {
        // PHASE2: ask the billing stand-in whether in-app billing is supported.
        return false;
    }

    public static void purchase(Context context, String productType, String productId) {
        // PHASE2: buy productId through the billing stand-in; unpaid gives task.setBillingFailed(),
        // a cancel task.setBillingCanceled().
        if (task != null) {
            task.setBillingFailed();
        }
    }

    public static void stop() {
        // PHASE2: end the billing connection.
    }

    /** Called by RService once billing is connected. */
    static RendererRegistration.RegistrationTask getTask() {
        return task;
    }
}
