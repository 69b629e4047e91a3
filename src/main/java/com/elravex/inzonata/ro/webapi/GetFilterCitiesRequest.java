/*
 * Fetches the cities of one county with a GET carrying county_id. It parses the reply's "data"
 * array into FilterCityInfo objects.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.FilterCityInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class GetFilterCitiesRequest extends GetRequest<List<FilterCityInfo>> {

	private static final String API_PATH = "/api/execute/get_cities";
	private static final String PARAM_COUNTY_ID = "county_id";

	public GetFilterCitiesRequest(int countyId) {
		// The county id is always sent, including zero or negative values. For example, 12 gives
		// county_id=12.
		super(API_PATH, new HttpRequest.Parameter[] {
				new HttpRequest.Parameter(PARAM_COUNTY_ID, String.valueOf(countyId))
		});
	}

	@Override
	protected HttpResponse<List<FilterCityInfo>> handleResponse(HttpURLConnection request, byte[] payload) throws Throwable {
		int code = request.getResponseCode();
		String message = request.getResponseMessage();
		List<FilterCityInfo> cities = null;
		
		// The body is parsed only on HTTP 200. The JSON "code" and "response" then replace the
		// status and message, and a missing key throws.
		if (code == HttpURLConnection.HTTP_OK) {
			final JSONObject response = new JSONObject(new String(payload));
			code = response.getInt("code");
			message = response.getString("response");
			
			// The cities list stays null when the JSON code is not 200, "data" is absent or the
			// array is empty. Otherwise it holds one FilterCityInfo per element, in array order.
			if (code == HttpURLConnection.HTTP_OK && response.has("data")) {
				final JSONArray citiesJSON = response.getJSONArray("data");
				final int citiesCount = citiesJSON.length();
				
				if (citiesCount > 0) {
					cities = new ArrayList<FilterCityInfo>(citiesCount);
					for (int i = 0; i < citiesCount; i++) {
						cities.add(new FilterCityInfo(citiesJSON.getJSONObject(i)));
					}
				}
			}
		}
		
		return new HttpResponse<List<FilterCityInfo>>(code, message, cities);
	}

}
