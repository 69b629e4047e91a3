/*
 * Builds a form-encoded POST, through the secure form base class, that edits the profile's
 * categories. It sends an edit flag and then one repeated array field per category id. The reply
 * is reduced to a status code and message with no payload.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class EditProfileCategoriesRequest extends SecureFormEncodedPostRequest<Void> {

	private static final String API_PATH = "/api/execute/edit_categories";
	private static final String PARAM_EDIT = "edit";
	private static final String PARAM_CATEGORY_ID = "categorie_id[]";

	private final List<Integer> mCategories;

	public EditProfileCategoriesRequest(List<Integer> categories) {
		super(API_PATH);
		
		mCategories = categories;
	}

	@Override
	protected HttpRequest.Parameter[] getFormParametersSecure() {
		final List<HttpRequest.Parameter> parameters = new ArrayList<HttpRequest.Parameter>();
		
		parameters.add(new HttpRequest.Parameter(PARAM_EDIT, "1"));
		
		// A null list and an empty list both send only the edit flag. Ids go out in list order, so
		// [3, 7] yields categorie_id[]=3 then categorie_id[]=7. A null element is sent as the text
		// "null" by String.valueOf.
		if (mCategories != null) {
			for (Integer category : mCategories) {
				parameters.add(new HttpRequest.Parameter(PARAM_CATEGORY_ID, String.valueOf(category)));
			}
		}
		
		return parameters.toArray(new HttpRequest.Parameter[parameters.size()]);
	}

	@Override
	protected Map<String, String> getFormRequestHeaders() {
		// Null means this request adds no headers of its own.
		return null;
	}

	@Override
	protected HttpResponse<Void> handleResponseSecure(HttpURLConnection request, byte[] payload) throws Throwable {
		int code = request.getResponseCode();
		String message = request.getResponseMessage();
		
		// The body is parsed only on HTTP 200. The JSON "code" then replaces the HTTP status.
		// "message" is preferred over "response", but the fallback getString("response") is
		// evaluated first, so "response" must be present either way.
		if (code == HttpURLConnection.HTTP_OK) {
			final JSONObject response = new JSONObject(new String(payload));
			code = response.getInt("code");
			message = response.optString("message", response.getString("response"));
		}
		
		return new HttpResponse<Void>(code, message, null);
	}

}
