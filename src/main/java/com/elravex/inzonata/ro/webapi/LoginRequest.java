/*
 * Logs in with email and password by sending them as the GET parameters "user" and "pass" to the
 * login endpoint. A successful JSON reply is turned into a SessionInfo, using the same two-level
 * status check as the other requests here.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.SessionInfo;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class LoginRequest extends GetRequest<SessionInfo> {

	private static final String API_PATH = "/api/execute/login";
	
	private static final String PARAM_EMAIL = "user";
	private static final String PARAM_PASSWORD = "pass";
	
	private final String mEmail;
	private final String mPassword;
	
	public LoginRequest(String email, String password) {
		// The parameters are fixed at construction. The raw password is also kept so SessionInfo
		// can hold it, which a later re-login reads through getPassword.
		super(API_PATH, new HttpRequest.Parameter[] {
			new HttpRequest.Parameter(PARAM_EMAIL, email),
			new HttpRequest.Parameter(PARAM_PASSWORD, password), 
		});
		this.mEmail = email;
		this.mPassword = password;
	}
	
	@Override
	protected HttpResponse<SessionInfo> handleResponse(HttpURLConnection connection, byte[] data) throws Throwable {
		int responseCode = connection.getResponseCode();
		String responseMessage = connection.getResponseMessage();
		SessionInfo loginInfo = null;
		
		if(responseCode==HttpURLConnection.HTTP_OK){
			JSONObject jso = new JSONObject(new String(data));
			responseCode = jso.getInt("code");
			responseMessage = jso.getString("response");
			if(responseCode==HttpURLConnection.HTTP_OK){
				// A session is built only when both the HTTP status and the JSON code are 200. Any
				// other outcome returns null data with the server's code and message.
				loginInfo = new SessionInfo(mEmail, mPassword, jso);
			}
		}
		
		return new HttpResponse<SessionInfo>(responseCode, responseMessage, loginInfo);
	}

}
