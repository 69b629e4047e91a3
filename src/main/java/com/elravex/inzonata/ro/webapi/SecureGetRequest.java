/*
 * Base for GET calls that need the user token. buildSecureParameters puts "usertoken" first when a
 * session exists, and handleResponse retries once after a fresh login if the reply is 401. The
 * parameters are fixed at construction, so before calling execute again the retry has to overwrite
 * the stored token entry in place.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.SessionInfo;

import java.net.HttpURLConnection;

abstract class SecureGetRequest<T> extends GetRequest<T> {

	private static final String PARAM_TOKEN = "usertoken";
	
	private static final int MAX_AUTHORISATION_RETRY_COUNT = 1;
	/**
	 * The counter belongs to one instance and is never reset, so each request object gets a single
	 * retry.
	 */
	private int mAuthorizationRetryCount = 0;
	
	public SecureGetRequest(String apiPath, HttpRequest.Parameter[] params) {
		super(apiPath, buildSecureParameters(params));
	}

	/**
	 * The token is read once, here. With no session the array is returned as it came in, possibly
	 * null, and no token is sent. With a session, two parameters become three, with the token at
	 * index 0 and the rest shifted to 1 and 2.
	 */
	public static HttpRequest.Parameter[] buildSecureParameters(HttpRequest.Parameter[] params) {
		SessionInfo sessionInfo = WebApi.getInstance().getSessionInfo();

		if(sessionInfo != null) {
			int sourceParamsLen = params != null ? params.length : 0;
			int targetParamsLen = sourceParamsLen + 1;
			HttpRequest.Parameter[] target = new HttpRequest.Parameter[targetParamsLen];
			target[0] = new HttpRequest.Parameter(PARAM_TOKEN, sessionInfo.getToken());

			if(params != null) {
				System.arraycopy(params, 0, target, 1, sourceParamsLen);
			}
			
			params = target;
		}
		
		return params;
	}
	
	@Override
	protected final HttpResponse<T> handleResponse(HttpURLConnection connection, byte[] data) throws Throwable {
		HttpResponse<T> response = handleResponseSecure(connection, data);
		
		if(response.getCode() == 401 && mAuthorizationRetryCount < MAX_AUTHORISATION_RETRY_COUNT) {
			mAuthorizationRetryCount++;
			
			WebApi api = WebApi.getInstance();
			SessionInfo sessionInfo = api.getSessionInfo();
			String token = sessionInfo != null ? sessionInfo.getToken() : null;
			
			if(token != null && token.length() > 0) {
				HttpResponse<Void> relogin = null;
				SessionInfo.Type sessionType = sessionInfo.getType();
				
				// Only REGULAR and FACEBOOK sessions are renewed. For other types relogin stays
				// null and the 401 is returned.
				if(sessionType == SessionInfo.Type.REGULAR) {
					relogin = api.login(sessionInfo.getEmail(), sessionInfo.getPassword());
				} else if(sessionType == SessionInfo.Type.FACEBOOK) {
					relogin = api.loginWithFacebook(sessionInfo.getEmail(), sessionInfo.getFacebookId(), sessionInfo.getFacebookFirstName(), sessionInfo.getFacebookLastName());

				}
				
				if(relogin != null && relogin.getCode() == 200) {
					sessionInfo = api.getSessionInfo();
					token = sessionInfo != null ? sessionInfo.getToken() : null;
					
					if(token != null && token.length() > 0) {
						// The new token is written into the array returned by getParams. If the
						// request was built while no session existed, there is no usertoken entry,
						// and the retry goes out without one.
						HttpRequest.Parameter[] params = getParams();
						
						// swap in the refreshed token before retrying
						if(params != null) {
							for(int i = 0; i < params.length; ++i) {
								// Only the first usertoken entry is replaced.
								if(params[i].name.equals(PARAM_TOKEN)) {
									params[i] = new HttpRequest.Parameter(PARAM_TOKEN, token);
									break;
								}
							}
						}
						
						// The counter has already reached its limit, so a further 401 passing
						// through this method returns without another attempt.
						response = execute();
					}
				}
			}
		}
		
		return response;
	}
	
	protected abstract HttpResponse<T> handleResponseSecure(HttpURLConnection connection, byte[] data) throws Throwable;
}
