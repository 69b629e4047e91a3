/*
 * Requests offer pins for a coordinate and returns them in a map rather than a typed object. The
 * map holds a range value under one key and, when there are pins, a list of OfferPinInfo under the
 * other; callers read both through the public key constants. Status handling follows the pattern
 * of the other requests, with the JSON body's code replacing the HTTP one.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.model.OfferPinInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetOfferPinsRequest extends FilteredGetRequest<Map<String, Object>> {

    private static final String API_PATH = "/api/execute/get_pin_offers";
    
    private static final String PARAM_LATITUDE  = "lat";
    private static final String PARAM_LONGITUDE = "lon";
    
    /**
     * Present only when items is non-empty, so a reply with no pins yields a map holding just the
     * range key.
     */
    public static final String RESPONSE_KEY_OFFER_PINS       = "offer_pins";       // List<OfferPinInfo>
    /**
     * Holds Integer.MIN_VALUE when data has no usable range value, because optInt falls back to
     * that default.
     */
    public static final String RESPONSE_KEY_OFFER_PINS_RANGE = "offer_pins_range"; // int

    public GetOfferPinsRequest(double latitude, double longitude) {
        // Coordinates are written with six decimals and Locale.US, so the separator is always a
        // dot: 44.4268 becomes 44.426800. NaN becomes a null parameter value.
        super(API_PATH, new HttpRequest.Parameter[]{
              new HttpRequest.Parameter(PARAM_LATITUDE,  Double.isNaN(latitude)  ? null : String.format(Locale.US, "%1$.6f", latitude)),
              new HttpRequest.Parameter(PARAM_LONGITUDE, Double.isNaN(longitude) ? null : String.format(Locale.US, "%1$.6f", longitude))});
    }

    @Override
    protected HttpResponse<Map<String, Object>> handleResponse(HttpURLConnection response, byte[] responseData)
            throws Throwable {

        int statusCode = response.getResponseCode();
        String statusMessage = response.getResponseMessage();
        Map<String, Object> result = null;
        JSONObject responseJsonObject;
        if (statusCode == HttpURLConnection.HTTP_OK) {
            responseJsonObject = new JSONObject(new String(responseData));
            statusCode = responseJsonObject.getInt("code");
            statusMessage = responseJsonObject.getString("response");
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // data
                if (responseJsonObject.has("data")) {
                    result = new HashMap<String, Object>();
                    responseJsonObject = responseJsonObject.getJSONObject("data");
                    result.put(RESPONSE_KEY_OFFER_PINS_RANGE,
                               responseJsonObject.optInt("range", Integer.MIN_VALUE));
                    // Unlike range, items is required: getJSONArray throws if it is absent, and
                    // the exception propagates out of handleResponse.
                    JSONArray offerPinsJsonArray = responseJsonObject.getJSONArray("items");
                    int offerPinsCount = offerPinsJsonArray.length();
                    if (offerPinsCount > 0) {
                        List<OfferPinInfo> offerPins = new ArrayList<OfferPinInfo>(offerPinsCount);
                        for (int i = 0; i < offerPinsCount; i++) {
                            offerPins.add(new OfferPinInfo(offerPinsJsonArray.getJSONObject(i)));
                        }
                        result.put(RESPONSE_KEY_OFFER_PINS, offerPins);
                    }
                }
            }
        }
        return new HttpResponse<Map<String, Object>>(statusCode, statusMessage, result);
    }
}
