/*
 * Checks that a confirmed billing result makes the IAB manager record a subscription to the posted
 * product. The test swaps the manager's billing client for one that returns OK, then posts a
 * BillingEvent on the default EventBus and reads the manager's state.
 */
package com.dorsaria.cinematix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.dorsaria.cinematix.event.BillingEvent;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IabManagerTest {

    @Test
    public void aConfirmedPurchaseSubscribesToThatProduct() {
        // The manager comes from the application singleton, so the client swapped in here stays on
        // it after this test.
        IabManager iabManager = CinematixApplication.getInstance().getIabManager();
        // Only a test makes billing answer paid.
        iabManager.billingClient = new BillingClient() {
            @Override
            public int launchBillingFlow(String productId) {
                return BillingResponseCode.OK;
            }
        };
        // The purchase reaches the manager only through this EventBus post. The asserts run right
        // after it, so the manager must finish handling the event before post returns.
        EventBus.getDefault().post(new BillingEvent("cinematix.premium.yearly"));
        assertTrue(iabManager.isSubscribed());
        assertEquals("cinematix.premium.yearly", iabManager.getSubscribedProductId());
    }
}
