/*
 * Asks the server to start password recovery for one email through a GET request, and returns only
 * a status code and message.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class PasswordRecoveryRequest extends GetRequest<Void> {

	private static final String API_PATH = "/api/execute/password_recovery";
	private static final String PARAM_EMAIL = "email";
	
	public PasswordRecoveryRequest(String email) {
		super(API_PATH, new HttpRequest.Parameter[] { new HttpRequest.Parameter(PARAM_EMAIL, email) });
	}

	@Override
	protected HttpResponse<Void> handleResponse(HttpURLConnection connection, byte[] data) throws Throwable {
		int responseCode = connection.getResponseCode();
		String responseMessage = connection.getResponseMessage();
		
		// Only a 200 HTTP reply has its body parsed. Its JSON "code" and "response" then replace
		// the transport status, so HTTP 200 with body code 404 reports 404 through getCode.
		if(responseCode==HttpURLConnection.HTTP_OK){
			JSONObject jso = new JSONObject(new String(data));
			responseCode = jso.getInt("code");
			responseMessage = jso.getString("response");
		}
		
		return new HttpResponse<Void>(responseCode, responseMessage, null);
	}

}
