/*
 * Fetches one offer by id, placing the id as a path segment after the API path, and parses the
 * data object into an OfferInfo once both the HTTP status and the JSON body's code are 200.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.OfferInfo;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class GetOfferRequest extends GetRequest<OfferInfo> {

    private static final String API_PATH = "/api/execute/get_offer";

    public GetOfferRequest(String offerId) {
        // For offerId 123 the request path becomes /api/execute/get_offer/123, and no query
        // parameters are added.
        super(String.format("%1$s/%2$s", API_PATH, offerId)
            , null /* params */);
    }

    @Override
    protected HttpResponse<OfferInfo> handleResponse(HttpURLConnection response, byte[] responseData) throws Throwable {
        int statusCode = response.getResponseCode();
        String statusMessage = response.getResponseMessage();
        OfferInfo offerInfo = null;
        if (statusCode == HttpURLConnection.HTTP_OK) {
            JSONObject responseJsonObject = new JSONObject(new String(responseData));
            statusCode = responseJsonObject.getInt("code");
            statusMessage = responseJsonObject.getString("response");
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // Without data the payload stays null while the status remains 200.
                if (responseJsonObject.has("data")) {
                    offerInfo = new OfferInfo(responseJsonObject.getJSONObject("data"));
                }
            }
        }
        return new HttpResponse<>(statusCode, statusMessage, offerInfo);
    }
}
