/*
 * Turns a POST request into a form-encoded one. Subclasses supply the parameters and any extra
 * headers. This class encodes the parameters as UTF-8 bytes for the body and sets the content type
 * and charset headers.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.util.Util;

import java.util.HashMap;
import java.util.Map;

abstract class FormEncodedPostRequest<T> extends PostRequest<T> {

	private static final String CONTENT_TYPE_FORM_ENCODED = "application/x-www-form-urlencoded";
	private static final String HEADER_CONTENT_TYPE = "Content-Type";
	private static final String HEADER_CHARSET = "Charset";
	private static final String CHARSET_UTF8 = "UTF-8";

	public FormEncodedPostRequest(String apiPath) {
		super(apiPath);
	}

	@Override
	public Map<String, String> getHeaders() {
		// Subclass headers are copied into a new map, so their map is never modified, and null
		// means there are none. Content-Type and Charset are put afterwards, so they override any
		// subclass entries with the same names.
		final Map<String, String> formRequestHeaders = getFormRequestHeaders();
		final Map<String, String> headers;
		
		if (formRequestHeaders != null) {
			headers = new HashMap<String, String>(formRequestHeaders);
		} else {
			headers = new HashMap<String, String>();
		}
		
		headers.put(HEADER_CONTENT_TYPE, CONTENT_TYPE_FORM_ENCODED);
		headers.put(HEADER_CHARSET, CHARSET_UTF8);
		
		return headers;
	}

	@Override
	public byte[] getPostData() {
		// buildUrlParams comes from a superclass. Its text is encoded as UTF-8, which matches the
		// Charset header set above.
		return Util.utf8bytes(buildUrlParams(getFormParameters()));
	}
	
	protected abstract HttpRequest.Parameter[] getFormParameters();
	
	protected abstract Map<String, String> getFormRequestHeaders();

}
