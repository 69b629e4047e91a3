/*
 * Loads a page of offers near a coordinate, optionally narrowed by a search string and a set of
 * category ids, and returns them as a PagedResponse of OfferInfo. The short constructor delegates
 * to the full one with no search string and no categories. Both coordinates go out with six
 * decimals in US format, and buildCategoryFilterParam turns the categories array into one
 * parameter value. The reply is checked at the HTTP level and then by the JSON body's code, before
 * data.items is parsed and attached to a wrapper built from data.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.OfferInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class GetOffersLocalRequest extends FilteredGetRequest<PagedResponse<List<OfferInfo>>> {

    private static final String API_PATH = "/api/execute/get_local_offers";
    private static final String PARAM_START      = "start"; /* offset */
    private static final String PARAM_LIMIT      = "limit";
    private static final String PARAM_LATITUDE   = "lat";
    private static final String PARAM_LONGITUDE  = "lon";
    private static final String PARAM_SEARCH_STRING = "search_string";
    private static final String PARAM_CATEGORIES = "categorii";

    public GetOffersLocalRequest(int offset, int limit, double latitude, double longitude) {
        // Passing null for both extras means the search and category parameters get null values.
        this(offset, limit, latitude, longitude, null, null);
    }

    public GetOffersLocalRequest(int offset, int limit, double latitude, double longitude,
                                 String searchString, int[] filterCategories) {
        super(API_PATH, new HttpRequest.Parameter[]{
              new HttpRequest.Parameter(PARAM_START, String.valueOf(offset)),
              new HttpRequest.Parameter(PARAM_LIMIT, limit == 0 ? null : String.valueOf(limit)),
              new HttpRequest.Parameter(PARAM_LATITUDE,  Double.isNaN(latitude)  ? null : String.format(Locale.US, "%1$.6f", latitude)),
              new HttpRequest.Parameter(PARAM_LONGITUDE, Double.isNaN(longitude) ? null : String.format(Locale.US, "%1$.6f", longitude)),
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
            jsonResponse = new JSONObject(new String(responseData));
            statusCode = jsonResponse.getInt("code");
            statusMessage = jsonResponse.getString("response");
            if (statusCode == HttpURLConnection.HTTP_OK) {
                if (jsonResponse.has("data")) {
                    jsonResponse = jsonResponse.getJSONObject("data");
                    JSONArray offersJsonArray = jsonResponse.getJSONArray("items");
                    int pageSize = offersJsonArray.length();
                    // A successful reply with an empty items array still returns a null payload.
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
