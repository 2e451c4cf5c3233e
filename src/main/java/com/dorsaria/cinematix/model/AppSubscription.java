package com.dorsaria.cinematix.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A premium plan from the portal's listSubscriptions; subscriptionId is its store product id.
 */
public class AppSubscription implements Serializable {
    public String subscriptionId;
    public String desc;
    public String price;

    public void populateJSONObject(JSONObject object) throws JSONException {
        subscriptionId = object.getString("subscription_id");
        desc = object.getString("desc");
        price = object.getString("price");
    }
}
