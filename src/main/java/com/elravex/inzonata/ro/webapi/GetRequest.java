/*
 * Base for plain GET requests: prefixes each API path with WebApi.API_URL and checks each request
 * against one shared validator.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpGetRequest;
import com.elravex.android.http.HttpRequest.Parameter;

public abstract class GetRequest<T> extends HttpGetRequest<T> {

	private static RequestValidator sRequestValidator;
	
	public GetRequest(String apiRequest, Parameter[] parameters) {
		super(WebApi.API_URL + apiRequest, parameters);
	}

	@Override
	protected boolean validateRequest() {
		// With no validator set, every request counts as valid.
		return sRequestValidator != null ? sRequestValidator
				.validateRequest(this) : true;
	}
	
	protected static final void setRequestValidator(
			RequestValidator connectionVerifier) {
		// The field is static, so this replaces the validator for all GetRequest subclasses at
		// once.
		sRequestValidator = connectionVerifier;
	}

}
