/*
 * Requests a genre list from a URL the caller supplies and turns the reply into a
 * GenresListResponse. On Volley's worker thread, parseNetworkResponse decodes the body with Gson.
 * It then flattens the JSON object under data into the genres list, copying each property name
 * into its item under "key". deliverResponse hands the result to the listener stored by the
 * constructor.
 */
package com.dorsaria.cinematix.service.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.dorsaria.cinematix.service.response.GenresListResponse;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @Description : Genres service request
 */
public class GetGenresServiceRequest extends Request<GenresListResponse> {


    /**
     * Gson instance used only by parseNetworkResponse.
     */
    private final Gson mGson = new Gson();
    private Response.ErrorListener errorListener;
    private Response.Listener<GenresListResponse> mListener;

    /**
     * @param context       : context
     * @param listener      : Listener for the response
     * @param errorListener : Listener for error
     * @param URL           : Genre URL
     */
    public GetGenresServiceRequest(Context context, String URL, Response.Listener<GenresListResponse> listener,
                                   Response.ErrorListener errorListener) {

        // Register the request to POST method
        super(Request.Method.POST, URL, errorListener);

        // Set the listener
        this.mListener = listener;
    }

    @Override
    protected Response<GenresListResponse> parseNetworkResponse(NetworkResponse networkResponse) {

        // Parse the network response data
        String jsonString =
                new String(networkResponse.data);

        // Decodes the body with the platform default charset, because new String(byte[]) is given
        // no charset. A body Gson cannot parse makes fromJson throw out of this method.
        GenresListResponse getGenresListResponse = mGson.fromJson(jsonString, GenresListResponse.class);
        ArrayList<LinkedTreeMap> genreList = new ArrayList<LinkedTreeMap>();

        //to convert data to map
        List<String> keys = new ArrayList<String>();
        // False when data is missing or is a JSON array; genres is then left as Gson set it.
        if (getGenresListResponse.data instanceof Map) {
            Map data = (Map) getGenresListResponse.data;
            keys.addAll(data.keySet());

            LinkedTreeMap genre;
            // Example: data {"7":{"name":..},"9":{..}} becomes a two-element list in that order,
            // with "key" set to "7" and then "9" inside the maps themselves.
            for (Object key : keys) {
                genre = (LinkedTreeMap) data.get(key);
                genre.put("key", key);
                genreList.add(genre);
            }

            // Replaces any genres value Gson produced with the flattened list.
            getGenresListResponse.genres = genreList;
        }


        // Attaches the request's existing cache entry, not one computed from the response headers.
        return Response.success(getGenresListResponse,
                getCacheEntry());
    }

    @Override
    protected void deliverResponse(GenresListResponse response) {
        // Called on Volley's delivery thread, which is the main thread by default, only after
        // parsing succeeds.
        mListener.onResponse(response);
    }

}
