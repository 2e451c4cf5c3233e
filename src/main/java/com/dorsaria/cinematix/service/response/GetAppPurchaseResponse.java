/*
 * Carries a service reply: count, error, message and result text, untyped data, and subscriptions
 * as a list of Gson key-value maps.
 */
package com.dorsaria.cinematix.service.response;

import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;
import java.util.ArrayList;

public class GetAppPurchaseResponse implements Serializable {
    public int count;
    public String error;
    public String message;
    public String result;
    public Object data;
    public ArrayList<LinkedTreeMap> subscriptions;
}
