/*
 * Loads videos related to one movie. The constructor appends the movie's getRelatedUrl() value to
 * a fixed endpoint. parseNetworkResponse converts the JSON object under data into a list of maps,
 * each tagged with its property name under "key". deliverResponse hands the
 * GetRelatedVideoResponse to the listener.
 */
package com.dorsaria.cinematix.service.request;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.dorsaria.cinematix.model.Movie;
import com.dorsaria.cinematix.service.response.GetRelatedVideoResponse;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetRelatedVideoServiceRequest extends Request<GetRelatedVideoResponse> {

	/**
	 * Gson instance used only by parseNetworkResponse.
	 */
	private final Gson mGson = new Gson();
	private Response.ErrorListener errorListener;
	private Response.Listener<GetRelatedVideoResponse> mListener;
	private static String URL = "https://api.videoservice.example/portal/v4/api_native2/listRelatedForVideo.php?api_key=DEV&video_id=";

	/**
	 * movie must not be null. Its getRelatedUrl() value is appended unencoded as the
	 * video_id value.
	 */
	public GetRelatedVideoServiceRequest(Movie movie, Context context,
			Response.Listener<GetRelatedVideoResponse> listener, Response.ErrorListener errorListener) {
		super(Request.Method.POST, URL + movie.getRelatedUrl(), errorListener);
		this.mListener = listener;
		// Logs the appended id with a null tag.
		Log.i(null, movie.getRelatedUrl());
	}

	@Override
	protected Response<GetRelatedVideoResponse> parseNetworkResponse(NetworkResponse networkResponse) {

		// Parse the network response data
		String jsonString =
				new String(networkResponse.data);

		GetRelatedVideoResponse relatedResponse = mGson.fromJson(jsonString, GetRelatedVideoResponse.class);
		// Assigned to movies only inside the branch below, so a non-object data leaves movies as
		// Gson decoded it.
		ArrayList<LinkedTreeMap> movieList = new ArrayList<LinkedTreeMap>();

		//to convert data to map
		List<String> keys = new ArrayList<String>();
		if (relatedResponse.data instanceof Map) {
			Map data = (Map) relatedResponse.data;
			keys.addAll(data.keySet());

			LinkedTreeMap movie;
			// Iterates in JSON order. For example, {"55":{..},"60":{..}} gives two maps whose
			// "key" entries are "55" and "60". Any non-object value makes the cast throw
			// ClassCastException.
			for (Object key : keys) {
				movie = (LinkedTreeMap) data.get(key);
				// Mutates the parsed map in place so the id, otherwise only a property name, stays
				// with the item.
				movie.put("key", key);
				movieList.add(movie);
			}

			relatedResponse.movies = movieList;
		}



		// Reuses the request's cache entry rather than one derived from the response headers.
		return Response.success(relatedResponse,
				getCacheEntry());
	}

	@Override
	protected void deliverResponse(GetRelatedVideoResponse moviesListResponse) {
		this.mListener.onResponse(moviesListResponse);
	}

}
