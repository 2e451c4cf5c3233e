/*
 * Stand-in for the Play billing library (com.android.billingclient, not served by any registry):
 * only what IabManager and the SDK's BillingHelper call. It charges no one: every purchase answers
 * unpaid (USER_CANCELED), and no product is bought.
 */
package com.android.billingclient.api;

public class BillingClient {

    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    /** Starts the purchase of the product and returns its response code. */
    public int launchBillingFlow(String productId) {
        return BillingResponseCode.USER_CANCELED;
    }

    /** The product's purchase, null while it is not bought. */
    public Purchase queryPurchase(String productId) {
        return null;
    }
}
