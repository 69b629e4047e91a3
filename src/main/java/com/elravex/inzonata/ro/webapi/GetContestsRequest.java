/*
 * Fetches a page of contests, optionally filtered by type and sorted randomly. It parses
 * data.contests into a list of ContestInfo, with the same code and message envelope as the other
 * requests.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.ContestInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class GetContestsRequest extends GetRequest<List<ContestInfo>> {

	private static final String API_PATH = "/api/execute/get_contests";
	private static final String PARAM_TYPE = "type";
	private static final String PARAM_START = "start";
	private static final String PARAM_LIMIT = "limit";
	private static final String PARAM_SORT = "sort";

	/**
	 * offset is always sent as start. A null kind or a limit of 0 passes null as that parameter's
	 * value. For example, (null, 20, 10, true) gives type=null, start=20, limit=10, sort=1.
	 * random=false sends sort=0.
	 */
	public GetContestsRequest(ContestInfo.Type kind, int offset, int limit, boolean random) {
		super(API_PATH, new HttpRequest.Parameter[] {
				new HttpRequest.Parameter(PARAM_TYPE, kind != null ? kind.name : null),
				new HttpRequest.Parameter(PARAM_START, String.valueOf(offset)),
				new HttpRequest.Parameter(PARAM_LIMIT, limit != 0 ? String.valueOf(limit) : null),
				new HttpRequest.Parameter(PARAM_SORT, random ? "1" : "0")
		});
	}

	@Override
	protected HttpResponse<List<ContestInfo>> handleResponse(HttpURLConnection request, byte[] payload) throws Throwable {
		int code = request.getResponseCode();
		String message = request.getResponseMessage();
		List<ContestInfo> contests = null;
		
		if (code == HttpURLConnection.HTTP_OK) {
			final JSONObject response = new JSONObject(new String(payload));
			code = response.getInt("code");
			message = response.getString("response");
			
			// Inside "data", the list sits under "contests". getJSONArray throws if that key is
			// missing even when "data" exists. An empty array leaves the result null.
			if (code == HttpURLConnection.HTTP_OK && response.has("data")) {
				final JSONObject data = response.getJSONObject("data");
				final JSONArray contestsJSON = data.getJSONArray("contests");
				final int contestsCount = contestsJSON.length();
				if (contestsCount > 0) {
					contests = new ArrayList<ContestInfo>(contestsCount);
					for (int i = 0; i < contestsCount; i++) {
						contests.add(new ContestInfo(contestsJSON.getJSONObject(i)));
					}
				}
			}
		}
		
		return new HttpResponse<List<ContestInfo>>(code, message, contests);
	}

}
