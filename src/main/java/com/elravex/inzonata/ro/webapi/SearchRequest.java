/*
 * Searches offers by a phrase, category, subcategory, county and city, paged by start and limit,
 * and turns the JSON "offers" array into a list of OfferInfo. All query parameters are built in
 * the constructor, and handleResponse parses the reply after the usual two-level status check.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.OfferInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class SearchRequest extends GetRequest<List<OfferInfo>> {

	private static final String API_PATH = "/api/execute/search";
	private static final String PARAM_START = "start";
	private static final String PARAM_LIMIT = "limit";
	private static final String PARAM_SEARCH_STRING = "fraza";
	private static final String PARAM_CATEGORY_ID = "categorie_id";
	private static final String PARAM_SUBCATEGORY_ID = "subcategorie_id";
	private static final String PARAM_COUNTY_ID = "judet_id";
	private static final String PARAM_AREA_ID = "zona_id";
	private static final String PARAM_CITY_ID = "oras_id";

	/**
	 * Integer.MIN_VALUE in any id argument, and 0 in limit, turn that parameter's value into null.
	 * For example, categoryId Integer.MIN_VALUE gives categorie_id null, while start 0 still sends
	 * "0".
	 */
	public SearchRequest(int start, int limit, String searchString, int categoryId, int subcategoryId, int countyId, int cityId) {
		super(API_PATH, new HttpRequest.Parameter[] {
			new HttpRequest.Parameter(PARAM_START, String.valueOf(start)),
			new HttpRequest.Parameter(PARAM_LIMIT, limit != 0 ? String.valueOf(limit) : null),
			new HttpRequest.Parameter(PARAM_SEARCH_STRING, searchString),
			new HttpRequest.Parameter(PARAM_CATEGORY_ID, categoryId != Integer.MIN_VALUE ? String.valueOf(categoryId) : null),
			new HttpRequest.Parameter(PARAM_SUBCATEGORY_ID, subcategoryId != Integer.MIN_VALUE ? String.valueOf(subcategoryId) : null),
			new HttpRequest.Parameter(PARAM_COUNTY_ID, countyId != Integer.MIN_VALUE ? String.valueOf(countyId) : null),
			new HttpRequest.Parameter(PARAM_AREA_ID, null),
			new HttpRequest.Parameter(PARAM_CITY_ID, cityId != Integer.MIN_VALUE ? String.valueOf(cityId) : null),
		});
	}

	@Override
	protected HttpResponse<List<OfferInfo>> handleResponse(HttpURLConnection connection, byte[] data) throws Throwable {
		int responseCode = connection.getResponseCode();
		String responseMessage = connection.getResponseMessage();
		List<OfferInfo> offers = null;

		if(responseCode==HttpURLConnection.HTTP_OK) {
			JSONObject jso = new JSONObject(new String(data));
			responseCode = jso.getInt("code");
			responseMessage = jso.getString("response");

			if(responseCode==HttpURLConnection.HTTP_OK && jso.has("data")) {
				jso = jso.getJSONObject("data");
				// The loop count comes from offersNo, not from the array length, and it defaults
				// to 0. If offersNo is larger than the array, getJSONObject throws. If it is
				// smaller, the extra entries are ignored.
				int offersCount = jso.optInt("offersNo", 0);
				
				// Whenever the JSON code is 200 and "data" is present, the list is non-null, even
				// if empty; offersNo 0 gives an empty list. In every other case the payload is
				// null.
				offers = new ArrayList<OfferInfo>(offersCount);
				
				if(offersCount > 0 && jso.has("offers")) {
					JSONArray items = jso.getJSONArray("offers");

					for(int i = 0; i < offersCount; i++) {
						offers.add(new OfferInfo(items.getJSONObject(i)));
					}
				}
			}
		}

		return new HttpResponse<List<OfferInfo>>(responseCode, responseMessage, offers);
	}
}
