/*
 * Builds the paged offer search call and turns its JSON reply into a PagedResponse of OfferInfo
 * items. The constructors pack paging, search text and four id filters into a Parameter array for
 * the superclass. handleResponse first reads the HTTP status, then lets the body's own "code" and
 * "response" replace it. Only when that code is 200 and the "items" array of "data" is non-empty
 * does it build a result.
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

final class GetOffersRequest extends FilteredGetRequest<PagedResponse<List<OfferInfo>>> {

	private static final String API_PATH = "/api/execute/get_offers";

	private static final String PARAM_START = "start";

	private static final String PARAM_LIMIT = "limit";

	private static final String PARAM_SEARCH_STRING = "search_string";

	private static final String PARAM_CATEGORIES = "categorii";

	private static final String PARAM_COUNTIES = "judete";

	private static final String PARAM_CITIES = "orase";

	private static final String PARAM_ZONES = "zone";

	public GetOffersRequest(int itemsStart, int itemsLimit) {
		// Paging-only form: the five nulls leave the search text and every filter unset.
		this(itemsStart, itemsLimit,
				null, 
				null, 
				null, 
				null, 
				null);
	}

	public GetOffersRequest(int itemsStart, int itemsLimit,
			String searchString,
			int[] filterCategories,
			int[] filterCounties,
			int[] filterCities,
			int[] filterZones) {
		// A limit of 0 is sent as a null value, and each null filter array becomes a null value
		// instead of being passed to its build helper.
		super(API_PATH, new Parameter[] { 
				new Parameter(PARAM_START, String.valueOf(itemsStart)),
				new Parameter(PARAM_LIMIT, itemsLimit != 0 ? String.valueOf(itemsLimit) : null),
				new Parameter(PARAM_SEARCH_STRING, searchString),
				new Parameter(PARAM_CATEGORIES, filterCategories != null ? buildCategoryFilterParam(filterCategories) : null, null),
				new Parameter(PARAM_COUNTIES, filterCounties != null ? buildCountiesFilterParam(filterCounties) : null, null),
				new Parameter(PARAM_CITIES, filterCities != null ? buildCitiesFilterParam(filterCities) : null, null),
				new Parameter(PARAM_ZONES, filterZones != null ? buildCitiesFilterParam(filterZones) : null, null)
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
			// The body is decoded with the platform default charset; a body that is not a JSON
			// object, or lacks "code" or "response", makes org.json throw out of this method.
			JSONObject jsonObject = new JSONObject(new String(data));
			statusCode = jsonObject.getInt("code");
			message = jsonObject.getString("response");
			if (HttpURLConnection.HTTP_OK == statusCode) {
				if (jsonObject.has("data")) {
					JSONObject paginationDataObject = jsonObject.getJSONObject("data");
					JSONArray jsonOffers = paginationDataObject.getJSONArray("items");
					int offersCount = jsonOffers.length();
					// An empty "items" array leaves result null, so callers see status 200 with no
					// data rather than an empty page.
					if (offersCount > 0) {
						List<OfferInfo> offers = new ArrayList<OfferInfo>(offersCount);
						for (int i = 0; i < offersCount; i++) {
							jsonObject = jsonOffers.getJSONObject(i);
							OfferInfo item = new OfferInfo(jsonObject);
							offers.add(item);
						}
						// Pagination fields are read from the same "data" object that held
						// "items".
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
