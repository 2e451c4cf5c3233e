/*
 * Fetches the movies of a subgenre from a URL the caller supplies, sent as a Volley POST.
 * parseNetworkResponse decodes the reply into a GetSubgenreMoviesResponse and turns the JSON
 * object under data into the movies list, writing each property name into its item under "key".
 * deliverResponse gives the result to the listener.
 */
package com.dorsaria.cinematix.service.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.dorsaria.cinematix.model.SubGenre;
import com.dorsaria.cinematix.service.response.GetSubgenreMoviesResponse;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetSubgenreMovieService extends Request<GetSubgenreMoviesResponse> {

	/**
	 * Gson instance used only by parseNetworkResponse.
	 */
	private final Gson mGson = new Gson();
	private Response.ErrorListener errorListener;
	private Response.Listener<GetSubgenreMoviesResponse> mListener;

	public GetSubgenreMovieService(String URL, SubGenre subGenre, Context context,
			Response.Listener<GetSubgenreMoviesResponse> listener, Response.ErrorListener errorListener) {
		// The URL goes to Volley exactly as passed, so it must already hold any subgenre id.
		super(Request.Method.POST, URL, errorListener);

		this.mListener = listener;
	}

	@Override
	protected Response<GetSubgenreMoviesResponse> parseNetworkResponse(NetworkResponse networkResponse) {

		// Parse the network response data
		String jsonString =
				new String(networkResponse.data);

		GetSubgenreMoviesResponse getSubgenreMoviesResponse = mGson.fromJson(jsonString, GetSubgenreMoviesResponse.class);
		// Assigned only when data is a JSON object; otherwise movies keeps Gson's value.
		ArrayList<LinkedTreeMap> movieList = new ArrayList<LinkedTreeMap>();

		//to convert data to map
		List<String> keys = new ArrayList<String>();
		if (getSubgenreMoviesResponse.data instanceof Map) {
			Map data = (Map) getSubgenreMoviesResponse.data;
			keys.addAll(data.keySet());

            LinkedTreeMap movie;
			// Keeps JSON order. For example, data {"3":{..}} yields one map with "key"="3". A
			// value that is not an object makes the cast throw ClassCastException.
			for (Object key : keys) {
				movie = (LinkedTreeMap) data.get(key);
				movie.put("key", key);
				movieList.add(movie);
			}

			getSubgenreMoviesResponse.movies = movieList;
		}

		// Reuses the request's cache entry instead of one built from the response headers.
		return Response.success(getSubgenreMoviesResponse,
				getCacheEntry());
	}

	@Override
	protected void deliverResponse(GetSubgenreMoviesResponse moviesListResponse) {
		// Runs on Volley's delivery thread, which is the main thread by default.
		this.mListener.onResponse(moviesListResponse);
	}

}
