/*
 * Asks the server to extend the session token's expiry with a form-encoded POST and returns the
 * new expiry as a string. WebApi.updateTokenExpiry runs it and hands the response back unchanged.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

final class UpdateTokenExpiry extends SecureFormEncodedPostRequest<String> {

	private static final String API_PATH = "/api/execute/update_token_expire";
	

	public UpdateTokenExpiry() {
		super(API_PATH);
	}
	
	@Override
	protected HttpRequest.Parameter[] getFormParametersSecure() {
		return null;
	}

	@Override
	protected Map<String, String> getFormRequestHeaders() {
		return null;
	}

	@Override
	protected HttpResponse<String> handleResponseSecure(HttpURLConnection connection, byte[] responseData) throws Throwable {
		
		int responseCode = connection.getResponseCode();
		String responseMessage = connection.getResponseMessage();
		
		String expiry = null;
		
		// The body is parsed only on HTTP 200; any other status is returned with its own message
		// and a null expiry.
		if(responseCode == HttpURLConnection.HTTP_OK) {
			JSONObject jsonObject = new JSONObject(new String(responseData));
			// The JSON "code" and "response" replace the HTTP status and message; getInt or
			// getString throws if either field is missing.
			responseCode = jsonObject.getInt("code");
			responseMessage = jsonObject.getString("response");
			
			if(responseCode == HttpURLConnection.HTTP_OK) {
				JSONObject data = jsonObject.has("data") ? jsonObject.getJSONObject("data") : null;
				// Expiry stays null when "data" or its "expire" field is absent.
				expiry = data != null ? data.optString("expire", null) : null;
			}
		}
		
		return new HttpResponse<String>(responseCode, responseMessage, expiry);
	}
}
