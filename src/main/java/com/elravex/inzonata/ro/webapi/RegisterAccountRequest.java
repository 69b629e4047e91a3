/*
 * Creates an account by posting email and password fields as a form to the register endpoint, and
 * on success returns a SessionInfo just as login does. The passwords are stored as given and
 * transformed only when getFormParameters builds the body, so each call builds the fields afresh.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;
import com.elravex.android.util.Util;
import com.elravex.inzonata.ro.model.SessionInfo;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

final class RegisterAccountRequest extends FormEncodedPostRequest<SessionInfo> {

	private static final String API_PATH = "/api/execute/register";
	private static final String PARAM_EMAIL = "email";
	private static final String PARAM_PASSWORD = "password";
	private static final String PARAM_CONFIRM_PASSWORD = "confirm_password";
	private static final String PARAM_PLAIN_PASSWORD = "cpassword";
	
	private final String mEmail;
	private final String mPassword;
	private final String mPasswordConfirm;
	
	public RegisterAccountRequest(String email, String password, String passwordConfirm) {
		super(API_PATH);
		
		this.mEmail =  email;
		this.mPassword = password;
		this.mPasswordConfirm = passwordConfirm;
	}
	
	@Override
	protected Map<String, String> getFormRequestHeaders() {
		return null;
	}
	
	@Override
	protected HttpRequest.Parameter[] getFormParameters() {
		// "password" and "confirm_password" carry Util.md5 of the inputs, and "cpassword" carries
		// mPassword unchanged. A null input stays null in every field.
		return new HttpRequest.Parameter[] {
			new HttpRequest.Parameter(PARAM_EMAIL, mEmail),
			new HttpRequest.Parameter(PARAM_PASSWORD, mPassword != null ? Util.md5(mPassword) : null),
			new HttpRequest.Parameter(PARAM_CONFIRM_PASSWORD, mPasswordConfirm != null ? Util.md5(mPasswordConfirm) : null),
			new HttpRequest.Parameter(PARAM_PLAIN_PASSWORD, mPassword),
		};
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
				// SessionInfo receives the untransformed password, the same form LoginRequest
				// stores. A later automatic login through api.login therefore sends it exactly as
				// it was given here.
				loginInfo = new SessionInfo(mEmail, mPassword, jso);
			}
		}
		
		return new HttpResponse<SessionInfo>(responseCode, responseMessage, loginInfo);
	}

}
