/*
 * Fetches one contest by id with a GET and parses the reply's "data" object into a ContestInfo.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.ContestInfo;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class GetContestRequest extends GetRequest<ContestInfo> {

	private static final String API_PATH = "/api/execute/get_contest";

	public GetContestRequest(String id) {
		// The id is appended as a path segment without escaping. For example, id "17" gives
		// /api/execute/get_contest/17, and a null id becomes the text "null".
		super(String.format("%1$s/%2$s", API_PATH, id), null);
	}

	@Override
	protected HttpResponse<ContestInfo> handleResponse(HttpURLConnection request, byte[] payload) throws Throwable {
		int code = request.getResponseCode();
		String message = request.getResponseMessage();
		ContestInfo contest = null;
		
		if (code == HttpURLConnection.HTTP_OK) {
			final JSONObject response = new JSONObject(new String(payload));
			code = response.getInt("code");
			message = response.getString("response");
			
			// The contest stays null unless both the HTTP and JSON codes are 200 and "data"
			// exists.
			if (code == HttpURLConnection.HTTP_OK && response.has("data")) {
				contest = new ContestInfo(response.getJSONObject("data"));
			}
		}
		
		return new HttpResponse<ContestInfo>(code, message, contest);
	}

}
