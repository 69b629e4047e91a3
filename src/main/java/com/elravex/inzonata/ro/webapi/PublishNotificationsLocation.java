/*
 * Sends latitude, longitude, an os value, an application id and a notification key to the
 * push_location endpoint as a POST. It returns only the HTTP status and message and never reads
 * the reply body.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;

import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Map;

final class PublishNotificationsLocation extends PostRequest<Void> {

	private static final String API_PATH = "/api/execute/push_location";
	private static final String PARAM_LATITUDE = "lat";
	private static final String PARAM_LONGITUDE = "long";
	private static final String PARAM_OS = "os";
	private static final String PARAM_VALUE_OS = "2";
	private static final String PARAM_APPLICATION_ID = "app_id";
	private static final String PARAM_NOTIFICATIONS_KEY = "key";

	public PublishNotificationsLocation(double latitude, double longitude, String applicationId, String notificationsKey) {
		super(API_PATH, new HttpRequest.Parameter[] {
			new HttpRequest.Parameter(PARAM_LATITUDE, Double.isNaN(latitude) ? null : String.format(Locale.US, "%1$.6f", latitude)),
			new HttpRequest.Parameter(PARAM_LONGITUDE, Double.isNaN(longitude) ? null : String.format(Locale.US, "%1$.6f", longitude)),
			new HttpRequest.Parameter(PARAM_OS, PARAM_VALUE_OS),
			new HttpRequest.Parameter(PARAM_APPLICATION_ID, applicationId),
			new HttpRequest.Parameter(PARAM_NOTIFICATIONS_KEY, notificationsKey != null ? notificationsKey : ""),
		});
	}
	
	/**
	 * No headers and no explicit body are supplied, so the constructor's parameters are the only
	 * request data handed to the base class.
	 */
	@Override
	public Map<String, String> getHeaders() {
		return null;
	}

	@Override
	public byte[] getPostData() {
		return null;
	}

	@Override
	protected HttpResponse<Void> handleResponse(HttpURLConnection connection, byte[] data) throws Throwable {
		int responseCode = connection.getResponseCode();
		String responseMessage = connection.getResponseMessage();

		// The JSON "code" is never consulted, so an HTTP 200 is reported as 200 whatever the body
		// says.
		return new HttpResponse<Void>(responseCode, responseMessage, null);
	}
}
