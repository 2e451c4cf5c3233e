/*
 * Fetches details for one movie. The constructor joins a caller-supplied base URL with the movie's
 * getRelatedUrl() value. parseNetworkResponse gathers the values of the JSON object under data
 * into the details list. deliverResponse passes the filled GetMovieDetailResponse to the listener.
 */
package com.dorsaria.cinematix.service.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.dorsaria.cinematix.model.Movie;
import com.dorsaria.cinematix.service.response.GetMovieDetailResponse;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetMovieDetailService extends Request<GetMovieDetailResponse> {

	/**
	 * Gson instance used only by parseNetworkResponse.
	 */
	private final Gson mGson = new Gson();
	private Response.ErrorListener errorListener;
	private Response.Listener<GetMovieDetailResponse> mListener;

	/**
	 * URL must already end where the id belongs, because getRelatedUrl() is appended directly and
	 * unencoded. movie must not be null.
	 */
	public GetMovieDetailService(String URL,Movie movie, Context context,
			Response.Listener<GetMovieDetailResponse> listener, Response.ErrorListener errorListener) {
		super(Request.Method.POST, URL + movie.getRelatedUrl(), errorListener);

		this.mListener = listener;
	}

	@Override
	protected Response<GetMovieDetailResponse> parseNetworkResponse(NetworkResponse networkResponse) {

		// Parse the network response data
		String jsonString =
				new String(networkResponse.data);

		GetMovieDetailResponse getMovieDetailResponse = mGson.fromJson(jsonString, GetMovieDetailResponse.class);

		//to convert data to map
		List<String> keys = new ArrayList<String>();
		// Only a JSON object under data is flattened; for anything else, details keeps Gson's
		// value.
		if (getMovieDetailResponse.data instanceof Map) {
			Map data = (Map) getMovieDetailResponse.data;
			keys.addAll(data.keySet());

			// Copies the values in JSON order and drops their property names, so {"x":{..}} gives
			// a one-element list whose map has no "key" entry.
			ArrayList<LinkedTreeMap> movieList = new ArrayList<LinkedTreeMap>(data.values());
			getMovieDetailResponse.details = movieList;
		}

		// Reuses the request's own cache entry instead of building one from the response headers.
		return Response.success(getMovieDetailResponse,
				getCacheEntry());
	}

	@Override
	protected void deliverResponse(GetMovieDetailResponse moviesListResponse) {
		// Runs on Volley's delivery thread, which is the main thread by default.
		this.mListener.onResponse(moviesListResponse);
	}

}
