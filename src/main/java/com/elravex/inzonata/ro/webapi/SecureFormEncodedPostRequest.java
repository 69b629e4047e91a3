/*
 * Base for form POSTs that need the user token. It puts a "usertoken" field in front of the
 * subclass's fields and, when the reply is 401, logs in once more with the stored credentials and
 * repeats the request. Subclasses supply getFormParametersSecure and handleResponseSecure.
 * handleResponse is final, so the retry check covers every reply.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.SessionInfo;

import java.net.HttpURLConnection;

abstract class SecureFormEncodedPostRequest<T> extends FormEncodedPostRequest<T> {
	
	private static final String PARAM_USER_TOKEN = "usertoken";
	
	private static final int MAX_AUTHORISATION_RETRY_COUNT = 1;
	/**
	 * The counter belongs to one instance and is never reset, so each request object retries at
	 * most once. A second 401 is returned to the caller.
	 */
	private int mAuthorizationRetryCount = 0;
	
	public SecureFormEncodedPostRequest(String apiPath) {
		super(apiPath);
	}
	
	@Override
	protected HttpRequest.Parameter[] getFormParameters() {
		HttpRequest.Parameter[] parameters = getFormParametersSecure();
		int parametersCount = parameters != null ? parameters.length : 0;
		
		parametersCount += 1; //user token
		
		HttpRequest.Parameter[] all = new HttpRequest.Parameter[parametersCount];
		// The token is read from the current session every time the form is built, so a repeated
		// execute picks up a refreshed token with no extra work. A session must exist here,
		// because getSessionInfo() is dereferenced directly. For example, two subclass fields give
		// an array of three with the token at index 0.
		all[0] = new HttpRequest.Parameter(PARAM_USER_TOKEN, WebApi.getInstance().getSessionInfo().getToken());
		
		if(parameters != null) {
			System.arraycopy(parameters, 0, all, 1, parameters.length);
		}
		
		return all;
	}
	
	@Override
	protected final HttpResponse<T> handleResponse(HttpURLConnection connection, byte[] data) throws Throwable {
		HttpResponse<T> response = handleResponseSecure(connection, data);
		
		if(response.getCode() == 401 && mAuthorizationRetryCount < MAX_AUTHORISATION_RETRY_COUNT) {
			mAuthorizationRetryCount++;
			
			WebApi api = WebApi.getInstance();
			SessionInfo sessionInfo = api.getSessionInfo();
			String token = sessionInfo != null ? sessionInfo.getToken() : null;
			
			// A missing or empty token means there is nothing to renew, so the 401 is returned
			// unchanged.
			if(token != null && token.length() > 0) {
				HttpResponse<Void> relogin = null;
				SessionInfo.Type sessionType = sessionInfo.getType();
				
				// Only REGULAR and FACEBOOK sessions can be renewed. Any other type leaves relogin
				// null, and the original 401 stands.
				if(sessionType == SessionInfo.Type.REGULAR) {
					relogin = api.login(sessionInfo.getEmail(), sessionInfo.getPassword());
				} else if(sessionType == SessionInfo.Type.FACEBOOK) {
					relogin = api.loginWithFacebook(sessionInfo.getEmail(), sessionInfo.getFacebookId(), sessionInfo.getFacebookFirstName(), sessionInfo.getFacebookLastName());
				}
				
				if(relogin != null && relogin.getCode() == 200) {
					sessionInfo = api.getSessionInfo();
					token = sessionInfo != null ? sessionInfo.getToken() : null;
					
					if(token != null && token.length() > 0) {
						// The counter is already at its limit when execute runs, so a 401 that
						// reaches this method again skips the retry branch instead of looping.
						response = execute();
					}
				}
			}
		}
		
		return response;
	}
	
	protected abstract HttpRequest.Parameter[] getFormParametersSecure();
	protected abstract HttpResponse<T> handleResponseSecure(HttpURLConnection connection, byte[] data) throws Throwable;
}
