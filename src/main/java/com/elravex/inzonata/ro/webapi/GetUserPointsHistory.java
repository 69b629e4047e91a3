/*
 * Fetches the points history through the secure, localized GET base and wraps the "data" object of
 * the reply in one UserPointsHistoryInfo. The HTTP status and message are replaced by the body's
 * "code" and "response" when the call returns 200. The result stays null unless that code is also
 * 200 and "data" is present.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.UserPointsHistoryInfo;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class GetUserPointsHistory extends LocalizedSecureGetRequest<UserPointsHistoryInfo> {

	private static final String API_PATH = "/api/execute/points_history";
			
	public GetUserPointsHistory() {
		super(API_PATH, null);
	}

	@Override
	protected HttpResponse<UserPointsHistoryInfo>
		handleResponseSecure(HttpURLConnection connection, byte[] data)
			throws Throwable {
		int statusCode = connection.getResponseCode();
		String message = connection.getResponseMessage();
		UserPointsHistoryInfo result = null;
		if (HttpURLConnection.HTTP_OK == statusCode) {
			JSONObject jsonObject = new JSONObject(new String(data));
			statusCode = jsonObject.getInt("code");
			message = jsonObject.getString("response");
			if (HttpURLConnection.HTTP_OK == statusCode) {
				if (jsonObject.has("data")) {
					jsonObject = jsonObject.getJSONObject("data");
					result = new UserPointsHistoryInfo(jsonObject);
				}
			}
		}
		return new HttpResponse<UserPointsHistoryInfo>(statusCode, message, result);
	}
}
