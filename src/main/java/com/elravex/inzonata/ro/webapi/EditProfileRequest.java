/*
 * Sends the edited user profile as a form-encoded POST, with every value read from one
 * UserProfileInfo. The three password fields are sent as MD5 digests of their bytes, and an empty
 * password field is sent as an empty string. The reply's JSON envelope is reduced to a code and
 * message with no payload.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;
import com.elravex.android.util.Util;
import com.elravex.inzonata.ro.model.UserProfileInfo;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

final class EditProfileRequest extends SecureFormEncodedPostRequest<Void> {
	
	private static final String API_PATH = "/api/execute/edit";
	private static final String PARAM_EDIT = "edit";
	private static final String PARAM_FIRST_NAME = "prenume";
	private static final String PARAM_LAST_NAME = "nume";
	private static final String PARAM_SEX = "sex";
	private static final String PARAM_EMAIL = "email";
	private static final String PARAM_PASSWORD_CURRENT = "old_password";
	private static final String PARAM_PASSWORD = "password";
	private static final String PARAM_CONFIRM_PASSWORD = "retype_password";
	private static final String PARAM_BOO_API_DAY = "boo_api_day";
	private static final String PARAM_BOO_API_GEO = "boo_api_geo";
	
	private final UserProfileInfo mUserProfileInfo;

	/**
	 * The profile is kept by reference and read only when the form parameters are built. Changes
	 * made to it before that point appear in the request.
	 */
	public EditProfileRequest(UserProfileInfo userProfileInfo) {
		super(API_PATH);
		
		mUserProfileInfo = userProfileInfo;
	}

	@Override
	protected HttpRequest.Parameter[] getFormParametersSecure() {
		// The three password getters must return non-null strings, because length() is called on
		// each. An empty value is sent as empty instead of the digest of zero bytes. For example,
		// current "" and new "abc" give old_password= and password=md5("abc"). getBytes() uses the
		// platform default charset. Name, sex, email and the two boo_api values are passed through
		// unchanged.
		return new HttpRequest.Parameter[] {
				new HttpRequest.Parameter(PARAM_EDIT, "1"),
				new HttpRequest.Parameter(PARAM_FIRST_NAME, mUserProfileInfo.getFirstName()),
				new HttpRequest.Parameter(PARAM_LAST_NAME, mUserProfileInfo.getLastName()),
				new HttpRequest.Parameter(PARAM_SEX, mUserProfileInfo.getSex()),
				new HttpRequest.Parameter(PARAM_EMAIL, mUserProfileInfo.getEmail()),
				new HttpRequest.Parameter(PARAM_PASSWORD_CURRENT, mUserProfileInfo.getPasswordCurrent().length() == 0 ? "" : Util.md5(mUserProfileInfo.getPasswordCurrent().getBytes())),
				new HttpRequest.Parameter(PARAM_PASSWORD, mUserProfileInfo.getPassword().length() == 0 ? "" : Util.md5(mUserProfileInfo.getPassword().getBytes())),
				new HttpRequest.Parameter(PARAM_CONFIRM_PASSWORD, mUserProfileInfo.getPasswordConfirm().length() == 0 ? "" : Util.md5(mUserProfileInfo.getPasswordConfirm().getBytes())),
				new HttpRequest.Parameter(PARAM_BOO_API_DAY, mUserProfileInfo.getBooApiDay()),
				new HttpRequest.Parameter(PARAM_BOO_API_GEO, mUserProfileInfo.getBooApiGeo())
		};
	}

	@Override
	protected Map<String, String> getFormRequestHeaders() {
		return null;
	}

	@Override
	protected HttpResponse<Void> handleResponseSecure(HttpURLConnection request, byte[] payload) throws Throwable {
		int code = request.getResponseCode();
		String message = request.getResponseMessage();
		
		// Only a 200 body is parsed. The JSON "code" replaces the HTTP status, and "message" falls
		// back to "response". The fallback is evaluated eagerly, so "response" must exist.
		if (code == HttpURLConnection.HTTP_OK) {
			final JSONObject response = new JSONObject(new String(payload));
			code = response.getInt("code");
			message = response.optString("message", response.getString("response"));
		}
		
		return new HttpResponse<Void>(code, message, null);
	}

}
