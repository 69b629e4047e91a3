/*
 * Loads a page of national offers, with paging plus an optional search string and category filter,
 * and returns them as a PagedResponse of OfferInfo. The two-argument constructor forwards to the
 * four-argument one with a null search string and null categories. handleResponse lets the JSON
 * body's code and response replace the HTTP status once the connection returns 200. It builds the
 * page only from a non-empty data.items array.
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

final class GetOffersNationalRequest extends FilteredGetRequest<PagedResponse<List<OfferInfo>>> {

    private static final String API_PATH = "/api/execute/get_national_offers";
    private static final String PARAM_START = "start"; /* offset */
    private static final String PARAM_LIMIT = "limit";
    private static final String PARAM_SEARCH_STRING = "search_string";
    private static final String PARAM_CATEGORIES = "categorii";

    public GetOffersNationalRequest(int offset, int limit) {
        // Only offset and limit are supplied, so the remaining parameters are sent with null
        // values.
        this(offset, limit, null, null);
    }

    public GetOffersNationalRequest(int offset, int limit, String searchString, int[] filterCategories) {
        super(API_PATH, new HttpRequest.Parameter[]{
                new HttpRequest.Parameter(PARAM_START, String.valueOf(offset)),
                new HttpRequest.Parameter(PARAM_LIMIT, limit == 0 ? null : String.valueOf(limit)),
                new HttpRequest.Parameter(PARAM_SEARCH_STRING, searchString),
                new HttpRequest.Parameter(PARAM_CATEGORIES, filterCategories != null ? buildCategoryFilterParam(filterCategories) : null, null)});
    }

    @Override
    protected HttpResponse<PagedResponse<List<OfferInfo>>> handleResponse(HttpURLConnection response, byte[] responseData)
            throws Throwable {

        int statusCode = response.getResponseCode();
        String statusMessage = response.getResponseMessage();
        PagedResponse<List<OfferInfo>> result = null;
        JSONObject jsonResponse;
        if (statusCode == HttpURLConnection.HTTP_OK) {
            // Any JSON error, such as a missing code or response field, throws out of the method
            // rather than returning a status.
            jsonResponse = new JSONObject(new String(responseData));
            statusCode = jsonResponse.getInt("code");
            statusMessage = jsonResponse.getString("response");
            if (statusCode == HttpURLConnection.HTTP_OK) {
                if (jsonResponse.has("data")) {
                    jsonResponse = jsonResponse.getJSONObject("data");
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
                        result.setData(offers);
                    }
                }
            }
        }
        return new HttpResponse<>(statusCode, statusMessage, result);
    }
}
