/*
 * Searches for videos by appending the keywords to a caller-supplied URL and sending a Volley
 * POST. parseNetworkResponse decodes the reply into a SearchForVideoResponse and collects the
 * values of the JSON object under data into movies. deliverResponse passes the result to the
 * listener.
 */
package com.dorsaria.cinematix.service.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.dorsaria.cinematix.service.response.SearchForVideoResponse;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchForVideoRequest extends Request<SearchForVideoResponse> {

    /**
     * Gson instance used only by parseNetworkResponse.
     */
    private final Gson mGson = new Gson();
    private Response.ErrorListener errorListener;
    private Response.Listener<SearchForVideoResponse> mListener;

    public SearchForVideoRequest(String URL,String keywords, Context context,
                                 Response.Listener<SearchForVideoResponse> listener, Response.ErrorListener errorListener) {
        // Keywords are appended without encoding, so URL must end exactly where the search term
        // belongs, and spaces or '&' in the keywords alter the query.
        super(Request.Method.POST, URL+keywords, errorListener);

        this.mListener = listener;
        // Keeps a reference to the same error listener that was also given to super.
        this.errorListener = errorListener;
    }

    @Override
    protected Response<SearchForVideoResponse> parseNetworkResponse(NetworkResponse networkResponse) {

        // Parse the network response data
        String jsonString =
                new String(networkResponse.data);

        SearchForVideoResponse searchForVideoResponse = mGson.fromJson(jsonString, SearchForVideoResponse.class);
        ArrayList<LinkedTreeMap> movieList = new ArrayList<LinkedTreeMap>();

        //to convert data to map
        List<String> keys = new ArrayList<String>();
        // When data is missing or a JSON array, movies keeps the value Gson decoded.
        if (searchForVideoResponse.data instanceof Map) {
            Map data = (Map) searchForVideoResponse.data;
            keys.addAll(data.keySet());

            LinkedTreeMap movie;
            // Unlike the other list requests, this loop does not copy the property name into each
            // map. For example, {"8":{..}} gives one map with no "key" entry. A non-object value
            // makes the cast throw ClassCastException.
            for (Object key : keys) {
                movie = (LinkedTreeMap) data.get(key);
                movieList.add(movie);
            }

            searchForVideoResponse.movies = movieList;
        }

        // Reuses the request's own cache entry rather than one computed from the response headers.
        return Response.success(searchForVideoResponse,
                getCacheEntry());
    }

    @Override
    protected void deliverResponse(SearchForVideoResponse moviesListResponse) {
        // Runs on Volley's delivery thread, which is the main thread by default, once parsing
        // succeeds.
        this.mListener.onResponse(moviesListResponse);
    }

}
