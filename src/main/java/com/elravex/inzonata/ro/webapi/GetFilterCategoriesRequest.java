/*
 * Fetches the filter categories through the localized GET base class. It parses the "data" array
 * into FilterCategoryInfo objects.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.FilterCategoryInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class GetFilterCategoriesRequest extends LocalizedGetRequest<List<FilterCategoryInfo>> {

	private static final String API_PATH = "/api/execute/get_categories";

	public GetFilterCategoriesRequest() {
		super(API_PATH, null);
	}

	@Override
	protected HttpResponse<List<FilterCategoryInfo>> handleResponse(HttpURLConnection request, byte[] payload) throws Throwable {
		int code = request.getResponseCode();
		String message = request.getResponseMessage();
		List<FilterCategoryInfo> categories = null;
		
		// Only a 200 reply is parsed, and the JSON code and "response" then replace the HTTP
		// values. For any other status, the connection's own code and message are returned with no
		// data.
		if (code == HttpURLConnection.HTTP_OK) {
			final JSONObject response = new JSONObject(new String(payload));
			code = response.getInt("code");
			message = response.getString("response");
			
			// The list stays null for a non-200 JSON code, a missing "data" key or an empty array.
			// Each element must be a JSON object, or getJSONObject throws and the whole response
			// fails.
			if (code == HttpURLConnection.HTTP_OK && response.has("data")) {
				final JSONArray categoriesJSON = response.getJSONArray("data");
				final int categoriesCount = categoriesJSON.length();
				
				if (categoriesCount > 0) {
					categories = new ArrayList<FilterCategoryInfo>(categoriesCount);
					for (int i = 0; i < categoriesCount; i++) {
						categories.add(new FilterCategoryInfo(categoriesJSON.getJSONObject(i)));
					}
				}
			}
		}
		
		return new HttpResponse<List<FilterCategoryInfo>>(code, message, categories);
	}

}
