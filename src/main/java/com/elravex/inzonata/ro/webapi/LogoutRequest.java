/*
 * Ends the session by calling the logout endpoint with only the user token that SecureGetRequest
 * adds, and reports a status with no payload.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpResponse;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class LogoutRequest extends SecureGetRequest<Void> {

	private static final String API_PATH = "/api/execute/logout";
	
	public LogoutRequest() {
		// Null extra parameters mean the token is the only parameter when a session exists, and
		// there are no parameters otherwise.
		super(API_PATH, null);
	}

	@Override
	protected HttpResponse<Void> handleResponseSecure(HttpURLConnection connection, byte[] data) throws Throwable {
		int responseCode = connection.getResponseCode();
		String responseMessage = connection.getResponseMessage();
		
		if(responseCode==HttpURLConnection.HTTP_OK){
			JSONObject jso = new JSONObject(new String(data));
			responseCode = jso.getInt("code");
			responseMessage = jso.getString("response");
		}
		
		// an expired session counts as logged out
		if(responseCode==401){
			// Because 401 is turned into 200 here, the retry check in SecureGetRequest never sees
			// a 401 from logout, so no re-login is attempted.
			responseCode = 200;
		}
		
		return new HttpResponse<Void>(responseCode, responseMessage, null);
	}

}
