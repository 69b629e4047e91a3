/*
 * Fetches the company list with a parameterless GET. It parses the JSON reply into one CompanyInfo
 * for each element of the "data" array.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.CompanyInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class GetCompaniesRequest extends GetRequest<List<CompanyInfo>> {

	private static final String API_PATH = "/api/execute/get_companies";

	public GetCompaniesRequest() {
		super(API_PATH, null);
	}

	@Override
	protected HttpResponse<List<CompanyInfo>> handleResponse(HttpURLConnection request, byte[] payload) throws Throwable {
		int code = request.getResponseCode();
		String message = request.getResponseMessage();
		List<CompanyInfo> companies = null;
		
		// The body is parsed only on HTTP 200. The JSON "code" and "response" then replace the
		// HTTP status and message.
		if (code == HttpURLConnection.HTTP_OK) {
			final JSONObject response = new JSONObject(new String(payload));
			code = response.getInt("code");
			message = response.getString("response");
			
			// The list stays null when the JSON code is not 200, when "data" is absent, or when
			// the array is empty. Callers must handle null instead of an empty list.
			if (code == HttpURLConnection.HTTP_OK && response.has("data")) {
				final JSONArray companiesJSON = response.getJSONArray("data");
				final int companiesCount = companiesJSON.length();
				
				if (companiesCount > 0) {
					companies = new ArrayList<CompanyInfo>(companiesCount);
					for (int i = 0; i < companiesCount; i++) {
						companies.add(new CompanyInfo(companiesJSON.getJSONObject(i)));
					}
				}
			}
		}
		
		return new HttpResponse<List<CompanyInfo>>(code, message, companies);
	}
}
