/*
 * Loads one page of daily offers, with paging and an optional search string as query parameters,
 * and wraps the parsed OfferInfo list in a PagedResponse. The connection status is checked first.
 * On 200 the JSON body's code and response replace it, and only a body code of 200 leads on to
 * data.items. The PagedResponse is built from the data object and receives the list afterwards
 * through setData.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.OfferInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class GetOffersDailyRequest extends FilteredGetRequest<PagedResponse<List<OfferInfo>>> {

    private static final String API_PATH = "/api/execute/get_daily_offers";
    private static final String PARAM_START = "start"; /* offset */
    private static final String PARAM_LIMIT = "limit";
    private static final String PARAM_SEARCH_STRING = "search_string";

    public GetOffersDailyRequest(int offset, int limit, String searchString) {
        super(API_PATH, new HttpRequest.Parameter[]{
              new HttpRequest.Parameter(PARAM_START, String.valueOf(offset)),
              new HttpRequest.Parameter(PARAM_LIMIT, limit == 0 ? null : String.valueOf(limit)),
              new HttpRequest.Parameter(PARAM_SEARCH_STRING, searchString)});
    }

    @Override
    protected HttpResponse<PagedResponse<List<OfferInfo>>> handleResponse(HttpURLConnection response, byte[] responseData)
            throws Throwable {

        int statusCode = response.getResponseCode();
        String statusMessage = response.getResponseMessage();
        PagedResponse<List<OfferInfo>> result = null;
        JSONObject jsonResponse;
        if (statusCode == HttpURLConnection.HTTP_OK) {
            jsonResponse = new JSONObject(new String(responseData));
            statusCode = jsonResponse.getInt("code");
            statusMessage = jsonResponse.getString("response");
            if (statusCode == HttpURLConnection.HTTP_OK) {
                if (jsonResponse.has("data")) {
                    jsonResponse = jsonResponse.getJSONObject("data");
                    JSONArray offersJsonArray = jsonResponse.getJSONArray("items");
                    int pageSize = offersJsonArray.length();
                    // An empty items array produces no PagedResponse at all, so the payload is
                    // null rather than an empty page.
                    if (pageSize > 0) {
                        // data.items
                        List<OfferInfo> offers = new ArrayList<>(pageSize);
                        for (int i = 0; i < pageSize; i++) {
                            offers.add(new OfferInfo(offersJsonArray.getJSONObject(i)));
                        }
                        // wrapper
                        result = new PagedResponse<>(jsonResponse);
                        result.setData(offers);
                    }
                }
            }
        }
        return new HttpResponse<>(statusCode, statusMessage, result);
    }
}
