package com.dorsaria.cinematix.event;

/**
 * Posted on the default EventBus when the user picks a plan; IabManager starts its purchase.
 */
public class BillingEvent {
    public final String subscriptionId;

    public BillingEvent(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }
}
