/*
 * Fetches subcategories for filters, optionally limited to one category, through a localized GET
 * request, and parses them into FilterSubcategoryInfo objects. One constructor sends category_id
 * and the other sends an empty parameter array. The response handler applies the same two-step
 * status check as the other requests: the connection status first, then the code and response
 * fields of the JSON body.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.FilterSubcategoryInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class GetFilterSubcategoriesRequest extends LocalizedGetRequest<List<FilterSubcategoryInfo>> {

    private static final String API_PATH = "/api/execute/get_subcategories";
    private static final String PARAM_CATEGORY_ID = "category_id";

    /**
     * The id is sent as decimal text, so 12 becomes category_id=12.
     */
    public GetFilterSubcategoriesRequest(int categoryId) {
        super(API_PATH, new HttpRequest.Parameter[]{
                new HttpRequest.Parameter(PARAM_CATEGORY_ID, String.valueOf(categoryId))});
    }

    public GetFilterSubcategoriesRequest() {
        // An empty array rather than null is passed here, unlike the parameterless requests, which
        // pass null.
        super(API_PATH, new HttpRequest.Parameter[0] /* no params */);
    }

    @Override
    protected HttpResponse<List<FilterSubcategoryInfo>> handleResponse(HttpURLConnection response, byte[] responseData)
            throws Throwable {
        int statusCode = response.getResponseCode();
        String statusMessage = response.getResponseMessage();
        List<FilterSubcategoryInfo> filterSubcategories = null;
        if (statusCode == HttpURLConnection.HTTP_OK) {
            // Decodes the bytes with the platform default charset before parsing.
            JSONObject responseJsonObject = new JSONObject(new String(responseData));
            statusCode = responseJsonObject.getInt("code");
            statusMessage = responseJsonObject.getString("response");
            if (statusCode == HttpURLConnection.HTTP_OK) {
                if (responseJsonObject.has("data")) {
                    JSONArray filterSubcategoriesJsonArray = responseJsonObject.getJSONArray("data");
                    int filterSubcategoriesCount = filterSubcategoriesJsonArray.length();
                    // With zero elements the list is never created, so callers must treat a null
                    // payload as no subcategories.
                    if (filterSubcategoriesCount > 0) {
                        JSONObject filterSubcategoriesJsonObject;
                        filterSubcategories = new ArrayList<FilterSubcategoryInfo>(filterSubcategoriesCount);
                        for (int i = 0; i < filterSubcategoriesCount; i++) {
                            filterSubcategoriesJsonObject = filterSubcategoriesJsonArray.getJSONObject(i);
                            filterSubcategories.add(new FilterSubcategoryInfo(filterSubcategoriesJsonObject));
                        }
                    }
                }
            }
        }
        return new HttpResponse<List<FilterSubcategoryInfo>>(statusCode, statusMessage, filterSubcategories);
    }
}
