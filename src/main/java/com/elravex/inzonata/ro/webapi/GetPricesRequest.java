/*
 * Asks the server for the price of a package at a given quantity and wraps the "data" object of
 * the reply in a PriceInfo. The HTTP status is overridden by the body's "code" and "response". The
 * result is built only when that code is 200 and "data" is present.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest.Parameter;
import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.PriceInfo;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class GetPricesRequest extends GetRequest<PriceInfo> {

	private static final String API_PATH = "/api/execute/get_prices";

	private static final String PARAM_PACKAGE_ID = "package_id";

	private static final String PARAM_QUANTITY = "quantity";

	public GetPricesRequest(String id, int quantity) {
		// The id is passed through unchanged, while the quantity becomes its decimal text, so 3 is
		// sent as "3".
		super(API_PATH, new Parameter[] { 
				new Parameter(PARAM_PACKAGE_ID, id),
				new Parameter(PARAM_QUANTITY, String.valueOf(quantity))
				});
	}

	@Override
	protected HttpResponse<PriceInfo> handleResponse(
			HttpURLConnection connection, byte[] data)
			throws Throwable {
		int statusCode = connection.getResponseCode();
		String message = connection.getResponseMessage();
		PriceInfo result = null;
		if (HttpURLConnection.HTTP_OK == statusCode) {
			JSONObject jsonObject = new JSONObject(new String(data));
			statusCode = jsonObject.getInt("code");
			message = jsonObject.getString("response");
			if (HttpURLConnection.HTTP_OK == statusCode) {
				if (jsonObject.has("data")) {
					jsonObject = jsonObject.getJSONObject("data");
					result = new PriceInfo(jsonObject);
				}
			}
		}
		return new HttpResponse<PriceInfo>(statusCode, message, result);
	}

}
