/*
 * Loads a page of offers for a geographic offers set, sending start, limit, geo_offers_set_id and
 * search_string, and returns a PagedResponse of OfferInfo. It calls the same endpoint path as
 * GetOffersLocalRequest but sends a set id where that class sends coordinates. Parsing follows the
 * shared pattern: connection status, then the body's code and response, then data.items into a
 * list that is attached to a wrapper built from data.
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

final class GetOffersGeoRequest extends FilteredGetRequest<PagedResponse<List<OfferInfo>>> {

    private static final String API_PATH = "/api/execute/get_local_offers";
    private static final String PARAM_START = "start"; /* offset */
    private static final String PARAM_LIMIT = "limit";
    private static final String PARAM_OFFERS_SET_ID = "geo_offers_set_id";
    private static final String PARAM_SEARCH_STRING = "search_string";

    public GetOffersGeoRequest(int offset, int limit, String offersSetId, String searchString) {
        super(API_PATH, new HttpRequest.Parameter[]{
              new HttpRequest.Parameter(PARAM_START, String.valueOf(offset)),
              new HttpRequest.Parameter(PARAM_LIMIT, limit == 0 ? null : String.valueOf(limit)),
              new HttpRequest.Parameter(PARAM_OFFERS_SET_ID, offersSetId),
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
            // The body is decoded into a String with the platform default charset before JSON
            // parsing, and malformed JSON throws out of handleResponse.
            jsonResponse = new JSONObject(new String(responseData));
            statusCode = jsonResponse.getInt("code");
            statusMessage = jsonResponse.getString("response");
            if (statusCode == HttpURLConnection.HTTP_OK) {
                if (jsonResponse.has("data")) {
                    jsonResponse = jsonResponse.getJSONObject("data");
                    JSONArray offersJsonArray = jsonResponse.getJSONArray("items");
                    int pageSize = offersJsonArray.length();
                    // Zero items leaves result null even though the body reported success.
                    if (pageSize > 0) {
                        // data.items
                        List<OfferInfo> offers = new ArrayList<OfferInfo>(pageSize);
                        for (int i = 0; i < pageSize; i++) {
                            offers.add(new OfferInfo(offersJsonArray.getJSONObject(i)));
                        }
                        // wrapper
                        result = new PagedResponse<List<OfferInfo>>(jsonResponse);
                        result.setData(offers);
                    }
                }
            }
        }
        return new HttpResponse<PagedResponse<List<OfferInfo>>>(statusCode, statusMessage, result);
    }
}
