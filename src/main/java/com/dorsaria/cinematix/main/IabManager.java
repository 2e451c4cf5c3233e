package com.dorsaria.cinematix.main;

import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.dorsaria.cinematix.event.BillingEvent;

import de.greenrobot.event.EventBus;

/**
 * In-app billing state: the user is subscribed only once the billing service confirms a purchase
 * or the portal accepts a promo code.
 */
public class IabManager {

    private String subscribedProductId;
    private boolean validPromoCode;
    BillingClient billingClient = new BillingClient();

    public IabManager() {
        EventBus.getDefault().register(this);
    }

    /** A plan picked on the premium screen: buys it, or tells the user the purchase failed. */
    public void onEventMainThread(BillingEvent event) {
        if (billingClient.launchBillingFlow(event.subscriptionId) == BillingClient.BillingResponseCode.OK) {
            subscribedProductId = event.subscriptionId;
        } else {
            Toast.makeText(CinematixApplication.getInstance(), "Purchase not completed", Toast.LENGTH_LONG).show();
        }
    }

    public boolean isSubscribed() {
        return subscribedProductId != null || validPromoCode;
    }

    public String getSubscribedProductId() {
        return subscribedProductId;
    }

    public void setValidPromoCode(boolean valid) {
        validPromoCode = valid;
    }
}
