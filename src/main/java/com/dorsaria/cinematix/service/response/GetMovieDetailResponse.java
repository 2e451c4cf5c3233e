/*
 * Carries a service reply: result, error and message text, a count, untyped data, and details as a
 * list of Gson key-value maps.
 */
package com.dorsaria.cinematix.service.response;

import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;
import java.util.ArrayList;

public class GetMovieDetailResponse implements Serializable {


    public String result;
    public String error;
    public String message;
    public int count;
    public Object data;
    public ArrayList<LinkedTreeMap> details;
}
