/*
 * Lists the movies at a URL the caller supplies, sent as a Volley POST. parseNetworkResponse
 * decodes the reply into a MoviesListResponse and turns the JSON object under data into the movies
 * list, each item tagged with its property name under "key". deliverResponse hands the result to
 * the listener.
 */
package com.dorsaria.cinematix.service.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.dorsaria.cinematix.model.SubGenre;
import com.dorsaria.cinematix.service.response.MoviesListResponse;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetMoviesServiceRequest extends Request<MoviesListResponse> {

	/**
	 * Gson instance used only by parseNetworkResponse.
	 */
	private final Gson mGson = new Gson();
	private Response.ErrorListener errorListener;
	private Response.Listener<MoviesListResponse> mListener;
	private static String URL = "https://api.videoservice.example/portal/v4/api_native2/listVideosForGenre.php?api_key=DEV&genre_id=";

	public GetMoviesServiceRequest(String URL,SubGenre subGenre, Context context,
			Response.Listener<MoviesListResponse> listener, Response.ErrorListener errorListener) {
		// The URL argument goes to Volley exactly as given, so any genre id must already be in it.
		super(Request.Method.POST, URL, errorListener);

		this.mListener = listener;
	}

	@Override
	protected Response<MoviesListResponse> parseNetworkResponse(NetworkResponse networkResponse) {

		// Parse the network response data
		String jsonString =
				new String(networkResponse.data);

		MoviesListResponse getMoviesListResponse = mGson.fromJson(jsonString, MoviesListResponse.class);
		// Filled only when data is a JSON object; otherwise movies keeps the value Gson decoded.
		ArrayList<LinkedTreeMap> movieList = new ArrayList<LinkedTreeMap>();

		//to convert data to map
		List<String> keys = new ArrayList<String>();
		if (getMoviesListResponse.data instanceof Map) {
			Map data = (Map) getMoviesListResponse.data;
			keys.addAll(data.keySet());

			LinkedTreeMap movie;
			// Keeps JSON order. Example: data {"101":{..},"102":{..}} becomes two maps carrying
			// "key"="101" and "key"="102". A non-object value makes the cast throw
			// ClassCastException.
			for (Object key : keys) {
				movie = (LinkedTreeMap) data.get(key);
				movie.put("key", key);
				movieList.add(movie);
			}

			// Overwrites the movies field Gson produced with the flattened list.
			getMoviesListResponse.movies = movieList;
		}



		// Reuses the request's existing cache entry rather than one computed from the response
		// headers.
		return Response.success(getMoviesListResponse,
				getCacheEntry());
	}

	@Override
	protected void deliverResponse(MoviesListResponse moviesListResponse) {
		this.mListener.onResponse(moviesListResponse);
	}

}
