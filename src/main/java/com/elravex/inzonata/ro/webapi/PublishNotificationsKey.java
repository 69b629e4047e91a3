/*
 * Registers a notification key for an application id through a GET request that carries the user
 * token, and reports acceptance as a Boolean.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class PublishNotificationsKey extends SecureGetRequest<Boolean> {

	private static final String API_PATH = "/api/execute/set_app_key";
	private static final String PARAM_APPLICATION_ID = "app_id";
	private static final String PARAM_NOTIFICATIONS_KEY = "app_and_key";

	public PublishNotificationsKey(String applicationId, String notificationsKey) {
		super(API_PATH, new HttpRequest.Parameter[] { 
			new HttpRequest.Parameter(PARAM_APPLICATION_ID, applicationId), 
			new HttpRequest.Parameter(PARAM_NOTIFICATIONS_KEY, notificationsKey != null ? notificationsKey : ""), 
		});
	}

	@Override
	protected HttpResponse<Boolean> handleResponseSecure(HttpURLConnection connection, byte[] data) throws Throwable {
		int responseCode = connection.getResponseCode();
		String responseMessage = connection.getResponseMessage();
		boolean successfull = false;

		if(responseCode == HttpURLConnection.HTTP_OK) {
			JSONObject jso = new JSONObject(new String(data));
			responseCode = jso.getInt("code");
			responseMessage = jso.getString("response");
			if(responseCode==HttpURLConnection.HTTP_OK) {
				// The result is true only when the HTTP status and the JSON code are both 200 and
				// "data" holds true. A missing "data" gives false.
				successfull = jso.has("data") ? jso.getBoolean("data") : false;
			}
		}

		// The boolean is boxed, so the payload is never null. It is false on any failure, unlike
		// the other requests, which return null data.
		return new HttpResponse<Boolean>(responseCode, responseMessage, successfull);
	}
}
