/*
 * Fetches the subscription list from one fixed endpoint as a Volley POST whose parameters are all
 * in the query string, and turns the reply into a GetAppPurchaseResponse. Volley calls
 * parseNetworkResponse on a worker thread. There, Gson fills the response object and the values of
 * its data object are copied into subscriptions. deliverResponse then passes that object to the
 * listener given at construction.
 */
package com.dorsaria.cinematix.service.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.dorsaria.cinematix.service.response.GetAppPurchaseResponse;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @Description : App purchase service request
 */
public class GetAppPurchaseServiceRequest extends Request<GetAppPurchaseResponse> {


    /**
     * Gson instance for this request, read only inside parseNetworkResponse.
     */
    private final Gson mGson = new Gson();
    private Response.ErrorListener errorListener;
    private Response.Listener<GetAppPurchaseResponse> mListener;
    /**
     * Passed unchanged to super, so every instance calls the same address with the same query.
     */
    private static String URL = "https://api.videoservice.example/portal/v4/api_native2/listSubscriptions.php?api_key=DEV&platform=android";


    /**
     * @param context       : context
     * @param listener      : Listener for the response
     * @param errorListener : Listener for error
     */
    public GetAppPurchaseServiceRequest(Context context, Response.Listener<GetAppPurchaseResponse> listener, Response.ErrorListener errorListener) {

        // Register the request to POST method
        super(Request.Method.POST, URL, errorListener);

        // Set the listener
        this.mListener = listener;
    }

    @Override
    protected Response<GetAppPurchaseResponse> parseNetworkResponse(NetworkResponse networkResponse) {

        // Parse the network response data
        String jsonString =
                new String(networkResponse.data);

        GetAppPurchaseResponse getSubGenresResponse = mGson.fromJson(jsonString, GetAppPurchaseResponse.class);

        //to convert data to map
        List<String> keys = new ArrayList<String>();
        if (getSubGenresResponse.data instanceof Map) {
            Map data = (Map) getSubGenresResponse.data;
            keys.addAll(data.keySet());

            // Keeps only the values, in the order Gson's LinkedTreeMap holds them, which is the
            // JSON order. The property names are dropped, so {"a":{..},"b":{..}} becomes a
            // two-element list with no trace of "a" or "b".
            ArrayList<LinkedTreeMap> subGenreList = new ArrayList<LinkedTreeMap>(data.values());
            getSubGenresResponse.subscriptions = subGenreList;
        }

        // Reuses the cache entry already attached to this request instead of building one from the
        // response headers.
        return Response.success(getSubGenresResponse,
                getCacheEntry());
    }

    @Override
    protected void deliverResponse(GetAppPurchaseResponse response) {
        // Runs after a successful parse, on Volley's delivery thread, which is the main thread by
        // default.
        mListener.onResponse(response);
    }

}
