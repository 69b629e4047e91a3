/*
 * Fetches user info through the secure GET base and builds a UserInfo from the reply's "data"
 * array. The HTTP status and message are replaced by the body's "code" and "response" when the
 * call returns 200. The result stays null unless that code is also 200 and "data" is present.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.UserInfo;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class GetUserInfoRequest extends SecureGetRequest<UserInfo> {

	private static final String API_PATH = "/api/execute/get_user_info";

	public GetUserInfoRequest() {
		super(API_PATH, null);
	}

	@Override
	protected HttpResponse<UserInfo> handleResponseSecure(
			HttpURLConnection connection, byte[] data) 
					throws Throwable {
		int statusCode = connection.getResponseCode();
		String message = connection.getResponseMessage();
		UserInfo result = null;
		if (HttpURLConnection.HTTP_OK == statusCode) {
			JSONObject jsonObject = new JSONObject(new String(data));
			statusCode = jsonObject.getInt("code");
			message = jsonObject.getString("response");
			if (HttpURLConnection.HTTP_OK == statusCode) {
				// the user info is the first element of the 'data' array
				if (jsonObject.has("data")) {
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					// An empty "data" array makes getJSONObject(0) throw a JSONException out of
					// this method; any entries after the first are ignored.
					jsonObject = jsonArray.getJSONObject(0);
					result = new UserInfo(jsonObject);
				}
			}
		}
		return new HttpResponse<UserInfo>(statusCode, message, result);
	}
}
