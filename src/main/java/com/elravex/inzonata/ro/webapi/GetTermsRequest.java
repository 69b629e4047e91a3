/*
 * Fetches the terms and conditions in the request language and parses each entry of the "data"
 * array into a TermsInfo. Status and message come from the body's "code" and "response" once the
 * HTTP call returns 200.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.TermsInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class GetTermsRequest extends LocalizedGetRequest<List<TermsInfo>> {

	private static final String API_PATH = "/api/execute/get_terms_and_conditions";
			
	public GetTermsRequest() {
		// Has no parameters of its own; the localized base still adds "lang_id".
		super(API_PATH, null);
	}

	@Override
	protected HttpResponse<List<TermsInfo>>
			handleResponse(HttpURLConnection connection, byte[] data)
					throws Throwable {
		int statusCode = connection.getResponseCode();
		String message = connection.getResponseMessage();
		List<TermsInfo> result = null;
		if (HttpURLConnection.HTTP_OK == statusCode) {
			JSONObject jsonObject = new JSONObject(new String(data));
			statusCode = jsonObject.getInt("code");
			message = jsonObject.getString("response");
			if (HttpURLConnection.HTTP_OK == statusCode) {
				if (jsonObject.has("data")) {
					JSONArray jsonTerms = jsonObject.getJSONArray("data");
					int termsCount = jsonTerms.length();
					// An empty "data" array leaves the result null rather than an empty list.
					if (termsCount > 0) {
						result = new ArrayList<TermsInfo>(termsCount);
						for (int i = 0; i < termsCount; i++) {
							jsonObject = jsonTerms.getJSONObject(i);
							TermsInfo item = new TermsInfo(jsonObject);
							result.add(item);
						}
					}
				}
			}
		}
		return new HttpResponse<List<TermsInfo>>(statusCode, message, result);
	}
}
