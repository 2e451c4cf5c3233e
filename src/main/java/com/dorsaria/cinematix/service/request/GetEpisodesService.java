/*
 * Loads the episodes of one video as a Volley POST. The constructor appends the movie's
 * getRelatedUrl() value to a fixed endpoint. parseNetworkResponse turns the JSON object under data
 * into a list of item maps, each tagged with its own property name. deliverResponse then passes
 * the filled GetEpisodeResponse to the listener.
 */
package com.dorsaria.cinematix.service.request;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.dorsaria.cinematix.model.Movie;
import com.dorsaria.cinematix.service.response.GetEpisodeResponse;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetEpisodesService extends Request<GetEpisodeResponse> {

	private final Gson mGson = new Gson();
	private Response.ErrorListener errorListener;
	private Response.Listener<GetEpisodeResponse> mListener;
	private static String URL = "https://api.videoservice.example/portal/v4/api_native2/listEpisodesForVideo.php?api_key=DEV&video_id=";

	/**
	 * movie must not be null. Its getRelatedUrl() value is appended unencoded after
	 * video_id=, so it must already be URL-safe.
	 */
	public GetEpisodesService(Movie movie, Context context, Response.Listener<GetEpisodeResponse> listener,
							  Response.ErrorListener errorListener) {
		super(Request.Method.POST, URL + movie.getRelatedUrl(), errorListener);
		this.mListener = listener;
		// Logs the id that was appended, with a null tag.
		Log.i(null, movie.getRelatedUrl());
	}

	@Override
	protected Response<GetEpisodeResponse> parseNetworkResponse(NetworkResponse networkResponse) {

		// Parse the network response data
		String jsonString =
				new String(networkResponse.data);

		GetEpisodeResponse episodeResponse = mGson.fromJson(jsonString, GetEpisodeResponse.class);
		// Starts empty and is assigned to movies only when data is a JSON object; otherwise movies
		// keeps the value Gson gave it.
		ArrayList<LinkedTreeMap> movieList = new ArrayList<LinkedTreeMap>();

		//to convert data to map
		List<String> keys = new ArrayList<String>();
		if (episodeResponse.data instanceof Map) {
			Map data = (Map) episodeResponse.data;
			keys.addAll(data.keySet());

			// Walks the keys in JSON order. For example, data {"31":{..},"32":{..}} yields two
			// maps, the first gaining "key"="31". A value that is not a JSON object makes the cast
			// throw ClassCastException.
			for (Object key : keys) {
				LinkedTreeMap movie;
				movie = (LinkedTreeMap) data.get(key);
				// Writes into the parsed map itself, so each item keeps the id that existed only
				// as a JSON property name.
				movie.put("key", key);
				movieList.add(movie);
			}
			episodeResponse.movies = movieList;
		}



		// Reuses the request's own cache entry rather than one derived from the response headers.
		return Response.success(episodeResponse,
				getCacheEntry());
	}

	@Override
	protected void deliverResponse(GetEpisodeResponse moviesListResponse) {
		this.mListener.onResponse(moviesListResponse);
	}

}
