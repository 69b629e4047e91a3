/*
 * Fetches the county list for filters from a parameterless GET endpoint and turns the reply into a
 * list of FilterCountyInfo. The HTTP status is checked first, then the code and message inside the
 * JSON body replace it, so callers see the body's status whenever the HTTP call succeeded.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.FilterCountyInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class GetFilterCountiesRequest extends GetRequest<List<FilterCountyInfo>> {

    private static final String API_PATH = "/api/execute/get_counties";

    public GetFilterCountiesRequest() {
        super(API_PATH, null /* params */);
    }

    @Override
    protected HttpResponse<List<FilterCountyInfo>> handleResponse(HttpURLConnection response, byte[] responseData) throws Throwable {
        int statusCode = response.getResponseCode();
        String statusMessage = response.getResponseMessage();
        // Stays null unless the body reports success and carries a non-empty data array. An empty
        // array also yields null rather than an empty list.
        List<FilterCountyInfo> filterCounties = null;
        if (statusCode == HttpURLConnection.HTTP_OK) {
            JSONObject responseJsonObject = new JSONObject(new String(responseData));
            // The body's code overrides the HTTP one: an HTTP 200 whose JSON holds code 404 is
            // returned as 404, with the body's response text and no data.
            statusCode = responseJsonObject.getInt("code");
            statusMessage = responseJsonObject.getString("response");
            if (statusCode == HttpURLConnection.HTTP_OK) {
                if (responseJsonObject.has("data")) {
                    JSONArray filterCountiesJsonArray = responseJsonObject.getJSONArray("data");
                    int filterCountiesCount = filterCountiesJsonArray.length();
                    if (filterCountiesCount > 0) {
                        filterCounties = new ArrayList<>(filterCountiesCount);
                        for (int i = 0; i < filterCountiesCount; i++) {
                            filterCounties.add(new FilterCountyInfo(filterCountiesJsonArray.getJSONObject(i)));
                        }
                    }
                }
            }
        }
        return new HttpResponse<>(statusCode, statusMessage, filterCounties);
    }
}
