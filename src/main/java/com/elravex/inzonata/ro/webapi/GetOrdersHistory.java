/*
 * Fetches a page of order history through the secure, localized GET base and parses "data.orders"
 * into OrderInfo objects. Status and message start as the HTTP values and are replaced by the
 * body's "code" and "response" once the HTTP call returns 200.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest.Parameter;
import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.OrderInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class GetOrdersHistory extends LocalizedSecureGetRequest<List<OrderInfo>> {

	private static final String API_PATH = "/api/execute/order_history";
	
	private static final String PARAM_START = "start";

	private static final String PARAM_LIMIT = "limit";

	public GetOrdersHistory(int itemsStart, int itemsLimit) {
		// Unlike the offer requests, a limit of 0 is sent as the text "0" rather than as a null
		// value.
		super(API_PATH, new Parameter[]{
				new Parameter(PARAM_START, String.valueOf(itemsStart)),
				new Parameter(PARAM_LIMIT, String.valueOf(itemsLimit))});
	}

	@Override
	protected HttpResponse<List<OrderInfo>>
		handleResponseSecure(HttpURLConnection connection, byte[] data)
			throws Throwable {
		int statusCode = connection.getResponseCode();
		String message = connection.getResponseMessage();
		List<OrderInfo> result = null;
		if (HttpURLConnection.HTTP_OK == statusCode) {
			JSONObject jsonObject = new JSONObject(new String(data));
			statusCode = jsonObject.getInt("code");
			message = jsonObject.getString("response");
			if (HttpURLConnection.HTTP_OK == statusCode) {
				if (jsonObject.has("data")) {
					jsonObject = jsonObject.getJSONObject("data");
					JSONArray jsonOrders = jsonObject.getJSONArray("orders");
					int ordersCount = jsonOrders.length();
					// The list is created before the count check, so an empty "orders" array
					// yields an empty list, while a body without "data" or with a non-200 code
					// yields null.
					result = new ArrayList<OrderInfo>(ordersCount);
					if (ordersCount > 0) {
						for (int i = 0; i < ordersCount; i++) {
							jsonObject = jsonOrders.getJSONObject(i);
							OrderInfo item = new OrderInfo(jsonObject);
							result.add(item);
						}
					}
				}
			}
		}
		return new HttpResponse<List<OrderInfo>>(statusCode, message, result);
	}

}
