package com.dorsaria.cinematix.service.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.dorsaria.cinematix.model.Genre;
import com.dorsaria.cinematix.service.response.GetSubgenresResponse;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @Description : Genres particular sub genre service request
 */
public class GetSubgenresServiceRequest extends Request<GetSubgenresResponse> {


    private final Gson mGson = new Gson();
    private Response.ErrorListener errorListener;
    private Response.Listener<GetSubgenresResponse> mListener;
    private static String URL = "https://api.videoservice.example/portal/v4/api_native2/listSubgenresForGenre.php?api_key=DEV";

    /**
     * @param context          : context
     * @param url              : Url
     * @param genre            : details about the genre
     * @param listener         : Listener for the response
     * @param errorListener    : Listener for error
     */
    public GetSubgenresServiceRequest(Context context, String url, Genre genre,
                                      Response.Listener<GetSubgenresResponse> listener,
                                      Response.ErrorListener errorListener) {

        // Register the request to POST method
        super(Method.POST, url+"&genre_id="+genre.genreId, errorListener);

        // Set the listener
        this.mListener = listener;
    }

    /**
     * Runs on a Volley worker thread. The body is decoded with the platform default charset.
     */
    @Override
    protected Response<GetSubgenresResponse> parseNetworkResponse(NetworkResponse response) {

        // Parse the network response data
        String jsonString =
                new String(response.data);

        // Malformed JSON makes Gson throw, which aborts parsing before deliverResponse.
        GetSubgenresResponse getSubGenresResponse = mGson.fromJson(jsonString, GetSubgenresResponse.class);

        //to convert data to map
        List<String> keys = new ArrayList<String>();
        // Only an object under data is unpacked. An array or null leaves subGenres unset by this
        // method.
        if (getSubGenresResponse.data instanceof Map) {
            Map data = (Map) getSubGenresResponse.data;
            keys.addAll(data.keySet());

            // Values keep JSON property order, since Gson builds objects as LinkedTreeMap.
            // Property names are not kept, so {"3":{...},"1":{...}} yields the "3" entry first.
            ArrayList<LinkedTreeMap> subGenreList = new ArrayList<LinkedTreeMap>(data.values());
            getSubGenresResponse.subGenres = subGenreList;
        }

        // Reuses the request's cache entry rather than one built from the response headers.
        return Response.success(getSubGenresResponse,
                getCacheEntry());
    }

    @Override
    protected void deliverResponse(GetSubgenresResponse response) {
        // The listener must not be null.
        mListener.onResponse(response);
    }

}
