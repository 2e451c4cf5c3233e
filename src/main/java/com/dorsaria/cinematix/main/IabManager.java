package com.dorsaria.cinematix.main;

/**
 * In-app billing state: the user is subscribed only once the billing service confirms a purchase
 * or the portal accepts a promo code.
 */
public class IabManager {

    private String subscribedProductId;
    private boolean validPromoCode;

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
