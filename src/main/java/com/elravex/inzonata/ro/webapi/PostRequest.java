/*
 * Base for POST calls. It puts WebApi.API_URL in front of an endpoint path and routes
 * validateRequest through one validator shared by all instances.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpPostRequest;
import com.elravex.android.http.HttpRequest;

public abstract class PostRequest<T> extends HttpPostRequest<T> {

	/**
	 * The field is static, so a single validator applies to every PostRequest. While none is set,
	 * validateRequest returns true.
	 */
	private static RequestValidator sRequestValidator;
	
	public PostRequest(String apiPath) {
		super(WebApi.API_URL + apiPath, null);
	}

	public PostRequest(String apiPath, HttpRequest.Parameter[] parameters) {
		super(WebApi.API_URL + apiPath, parameters);
	}
	
	@Override
	protected boolean validateRequest() {
		return sRequestValidator!=null ? sRequestValidator.validateRequest(this) : true;
	}
	
	final protected static void setRequestValidator(RequestValidator requestValidator) {
		PostRequest.sRequestValidator = requestValidator;
	}
}
