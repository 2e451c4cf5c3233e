/*
 * Checks a promo code by appending it to a fixed verification endpoint and sending a Volley POST.
 * parseNetworkResponse decodes the reply with Gson and sets isValid from the result field.
 * deliverResponse then passes the response to the listener.
 */
package com.dorsaria.cinematix.service.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.dorsaria.cinematix.service.response.GetPromoCodeServiceResponse;
import com.google.gson.Gson;

public class GetPromoCodeServiceRequest extends Request<GetPromoCodeServiceResponse> {

	/**
	 * Gson instance used only by parseNetworkResponse.
	 */
	private final Gson mGson = new Gson();
	private Response.ErrorListener errorListener;
	private Response.Listener<GetPromoCodeServiceResponse> mListener;
	private static String URL = "https://api.videoservice.example/portal/v4/api_native2/verifyPromoCode.php?api_key=DEV&promo_code=";

	public GetPromoCodeServiceRequest(String promo, Context context,
			Response.Listener<GetPromoCodeServiceResponse> listener, Response.ErrorListener errorListener) {
		// The code is appended without encoding, so characters such as '&', '#' or spaces change
		// how the query is read.
		super(Request.Method.POST, URL+promo, errorListener);

		this.mListener = listener;
	}

	@Override
	protected Response<GetPromoCodeServiceResponse> parseNetworkResponse(NetworkResponse networkResponse) {


		// Parse the network response data
		String jsonString =
				new String(networkResponse.data);

		GetPromoCodeServiceResponse getPromoCodeServiceResponse = mGson.fromJson(jsonString, GetPromoCodeServiceResponse.class);

		// Exact string match: "200" sets isValid true, while "201", "404" or " 200" all set it
		// false.
		if(getPromoCodeServiceResponse.result.equals("200")){
			getPromoCodeServiceResponse.isValid = true;
		} else {
			getPromoCodeServiceResponse.isValid = false;
		}
		// Attaches the request's own cache entry rather than one built from the response headers.
		return Response.success(getPromoCodeServiceResponse,
				getCacheEntry());
	}

	@Override
	protected void deliverResponse(GetPromoCodeServiceResponse moviesListResponse) {
		// Runs on Volley's delivery thread, which is the main thread by default, after parsing
		// succeeds.
		this.mListener.onResponse(moviesListResponse);
	}

}
