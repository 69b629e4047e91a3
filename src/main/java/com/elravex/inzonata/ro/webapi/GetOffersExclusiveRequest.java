/*
 * Loads one page of exclusive offers using start, limit and search_string query parameters and
 * returns them as a PagedResponse of OfferInfo. The result passes two gates: the connection must
 * answer 200, and the JSON body's own code, which replaces the returned status, must also be 200.
 * Paging details come from the data object handed to the PagedResponse constructor, while the
 * offers themselves are attached afterwards with setData.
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

public final class GetOffersExclusiveRequest extends FilteredGetRequest<PagedResponse<List<OfferInfo>>> {

    private static final String API_PATH = "/api/execute/get_exclusive_offers";
    private static final String PARAM_START = "start"; /* offset */
    private static final String PARAM_LIMIT = "limit";
    private static final String PARAM_SEARCH_STRING = "search_string";

    public GetOffersExclusiveRequest(int offset, int limit, String searchString) {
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
                    // getJSONArray throws when data has no items key, ending handleResponse with
                    // an exception instead of a null payload.
                    JSONArray offersJsonArray = jsonResponse.getJSONArray("items");
                    int pageSize = offersJsonArray.length();
                    if (pageSize > 0) {
                        // data.items
                        List<OfferInfo> offers = new ArrayList<>(pageSize);
                        for (int i = 0; i < pageSize; i++) {
                            offers.add(new OfferInfo(offersJsonArray.getJSONObject(i)));
                        }
                        // wrapper
                        result = new PagedResponse<>(jsonResponse);
                        // Must follow construction. The wrapper is returned only when at least one
                        // offer was parsed.
                        result.setData(offers);
                    }
                }
            }
        }
        return new HttpResponse<>(statusCode, statusMessage, result);
    }
}
