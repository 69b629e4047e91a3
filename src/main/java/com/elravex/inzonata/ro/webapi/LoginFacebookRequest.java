/*
 * Logs in through the fb_login endpoint by posting email, Facebook id, first name and last name as
 * form fields, then turns a successful JSON reply into a SessionInfo. The form base class asks
 * getFormParameters for the body and passes the raw reply to handleResponse. The four constructor
 * values are kept in fields so they can be passed into SessionInfo. SecureGetRequest and
 * SecureFormEncodedPostRequest later read them back through its getters to log in again after a
 * 401.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.SessionInfo;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

final class LoginFacebookRequest extends FormEncodedPostRequest<SessionInfo> {

	private static final String API_PATH = "/api/execute/fb_login";
	private static final String PARAM_EMAIL = "email";
	private static final String PARAM_FACEBOOK_ID = "fb_id";
	private static final String PARAM_FIRST_NAME = "first_name";
	private static final String PARAM_LAST_NAME = "last_name";
	
	private final String mEmail;
	private final String mFacebookId;
	private final String mFirstName;
	private final String mLastName;
	
	public LoginFacebookRequest(String email, String facebookId, String firstName, String lastName) {
		super(API_PATH);
		
		this.mEmail = email;
		this.mFacebookId = facebookId;
		this.mFirstName = firstName;
		this.mLastName = lastName;
	}
	
	@Override
	protected Map<String, String> getFormRequestHeaders() {
		return null;
	}

	@Override
	protected HttpRequest.Parameter[] getFormParameters() {
		return new HttpRequest.Parameter[] {
			new HttpRequest.Parameter(PARAM_EMAIL, mEmail),
			new HttpRequest.Parameter(PARAM_FACEBOOK_ID, mFacebookId),
			new HttpRequest.Parameter(PARAM_FIRST_NAME, mFirstName),
			new HttpRequest.Parameter(PARAM_LAST_NAME, mLastName),
		};
	}
	
	@Override
	protected HttpResponse<SessionInfo> handleResponse(HttpURLConnection connection, byte[] data) throws Throwable {
		// The status is read at two levels: the HTTP status comes first, and when it is 200 the
		// JSON "code" and "response" replace it. For example, HTTP 200 with body code 401 yields a
		// 401 response with null data. A non-200 HTTP status keeps the connection's values and
		// leaves the body unparsed.
		int responseCode = connection.getResponseCode();
		String responseMessage = connection.getResponseMessage();
		SessionInfo loginInfo = null;
		
		if(responseCode==HttpURLConnection.HTTP_OK){
			// getInt and getString throw a JSONException when a key is missing, and handleResponse
			// passes that exception on to its caller.
			JSONObject jso = new JSONObject(new String(data));
			responseCode = jso.getInt("code");
			responseMessage = jso.getString("response");
			if(responseCode==HttpURLConnection.HTTP_OK){
				loginInfo = new SessionInfo(mEmail, mFacebookId, mFirstName, mLastName, jso);
			}
		}
		
		return new HttpResponse<SessionInfo>(responseCode, responseMessage, loginInfo);
	}

}
