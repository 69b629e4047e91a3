/*
 * Fetches the city entries listed under sectors for one fixed county id and maps them into
 * FilterCityInfo objects. The constructor always sends county_id with the constant value.
 * handleResponse reads the HTTP status, lets the JSON body's code and response replace it, and
 * only then parses the sectors array.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.FilterCityInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class GetFilterSectorsRequest extends GetRequest<List<FilterCityInfo>> {

    private static final String API_PATH = "/api/execute/get_cities";
    private static final String PARAM_COUNTY_ID = "county_id";
    /**
     * Every instance sends this same value, since the class has no constructor that takes another
     * county.
     */
    private static final String PARAM_VALUE_BUCHAREST_COUNTY_ID = "1";

    public GetFilterSectorsRequest() {
        super(API_PATH, new HttpRequest.Parameter[]{
                new HttpRequest.Parameter(PARAM_COUNTY_ID, PARAM_VALUE_BUCHAREST_COUNTY_ID)});
    }

    @Override
    protected HttpResponse<List<FilterCityInfo>> handleResponse(HttpURLConnection response, byte[] responseData) throws Throwable {
        int statusCode = response.getResponseCode();
        String statusMessage = response.getResponseMessage();
        List<FilterCityInfo> filterCities = null;
        if (statusCode == HttpURLConnection.HTTP_OK) {
            JSONObject responseJsonObject = new JSONObject(new String(responseData));
            statusCode = responseJsonObject.getInt("code");
            statusMessage = responseJsonObject.getString("response");
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // The list is read from sectors, not from data as in the other filter calls. A
                // missing key or an empty array leaves the result null.
                if (responseJsonObject.has("sectors")) {
                    JSONArray filterCitiesJsonArray = responseJsonObject.getJSONArray("sectors");
                    int filterCitiesCount = filterCitiesJsonArray.length();
                    if (filterCitiesCount > 0) {
                        filterCities = new ArrayList<>(filterCitiesCount);
                        for (int i = 0; i < filterCitiesCount; i++) {
                            // Each element must be a JSON object; otherwise getJSONObject throws
                            // and the exception leaves handleResponse.
                            filterCities.add(new FilterCityInfo(filterCitiesJsonArray.getJSONObject(i)));
                        }
                    }
                }
            }
        }
        return new HttpResponse<>(statusCode, statusMessage, filterCities);
    }
}
