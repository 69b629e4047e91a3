/*
 * Handles replies the same way as the general offer search, against the tourism offer path and
 * with only start, limit and search text as parameters. The HTTP status is read first and then
 * replaced by the body's "code" and "response". A PagedResponse is built only when that code is
 * 200 and "data.items" has at least one entry.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest.Parameter;
import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.OfferInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class GetOffersTourismRequest extends FilteredGetRequest<PagedResponse<List<OfferInfo>>> {

	private static final String API_PATH = "/api/execute/get_tourism_offers";

	private static final String PARAM_START = "start";

	private static final String PARAM_LIMIT = "limit";

	private static final String PARAM_SEARCH_STRING = "search_string";

	public GetOffersTourismRequest(int itemsStart, int itemsLimit,
			String searchString) {
		super(API_PATH, new Parameter[] { 
				new Parameter(PARAM_START, String.valueOf(itemsStart)),
				new Parameter(PARAM_LIMIT, itemsLimit != 0 ? String.valueOf(itemsLimit) : null),
				new Parameter(PARAM_SEARCH_STRING, searchString)
				});
	}

	@Override
	protected HttpResponse<PagedResponse<List<OfferInfo>>>
			handleResponse(HttpURLConnection connection, byte[] data)
					throws Throwable {
		int statusCode = connection.getResponseCode();
		String message = connection.getResponseMessage();
		PagedResponse<List<OfferInfo>> result = null;
		if (HttpURLConnection.HTTP_OK == statusCode) {
			JSONObject jsonObject = new JSONObject(new String(data));
			statusCode = jsonObject.getInt("code");
			message = jsonObject.getString("response");
			if (HttpURLConnection.HTTP_OK == statusCode) {
				if (jsonObject.has("data")) {
					JSONObject paginationDataObject = jsonObject.getJSONObject("data");
					// A "data" object without "items" makes getJSONArray throw rather than yield
					// an empty list.
					JSONArray jsonOffers = paginationDataObject.getJSONArray("items");
					int offersCount = jsonOffers.length();
					// With no items the result stays null: an HTTP 200 body with code 200 and
					// "items": [] still returns status 200 and no page.
					if (offersCount > 0) {
						List<OfferInfo> offers = new ArrayList<OfferInfo>(offersCount);
						for (int i = 0; i < offersCount; i++) {
							jsonObject = jsonOffers.getJSONObject(i);
							OfferInfo item = new OfferInfo(jsonObject);
							offers.add(item);
						}
						result = new PagedResponse<List<OfferInfo>>(
								paginationDataObject);
						result.setData(offers);
					}
				}
			}
		}
		return new HttpResponse<PagedResponse<List<OfferInfo>>>(
				statusCode, message, result);
	}

}
