/*
 * Builds a form-encoded POST that edits the profile's cities and zones. It sends an edit flag,
 * then one repeated array field per city id and one per zone id. The server's JSON envelope is
 * reduced to a status code and message with no payload.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class EditProfileLocationsRequest extends SecureFormEncodedPostRequest<Void> {
	
	private static final String API_PATH = "/api/execute/edit_locations";
	private static final String PARAM_EDIT = "edit";
	private static final String PARAM_CITY_ID_ARR = "oferta_oras[]";
	private static final String PARAM_ZONE_ID_ARR = "oferta_zona[]";
	
	private final List<Integer> mCities;
	private final List<Integer> mZones;

	public EditProfileLocationsRequest(List<Integer> cities, List<Integer> zones) {
		super(API_PATH);
		
		mCities = cities;
		mZones = zones;
	}

	@Override
	protected HttpRequest.Parameter[] getFormParametersSecure() {
		final List<HttpRequest.Parameter> parameters = new ArrayList<HttpRequest.Parameter>();
		
		parameters.add(new HttpRequest.Parameter(PARAM_EDIT, "1"));
		
		// A null or empty list still sends its array field once with an empty value, and the zone
		// branch below does the same. For example, cities [] and zones [5] give oferta_oras[]= and
		// oferta_zona[]=5, so both array names are always present in the body.
		if (mCities != null && mCities.size() > 0) {
			for (Integer city : mCities) {
				parameters.add(new HttpRequest.Parameter(PARAM_CITY_ID_ARR, String.valueOf(city)));
			}
		} else {
			parameters.add(new HttpRequest.Parameter(PARAM_CITY_ID_ARR, ""));
		}
		
		if (mZones != null && mZones.size() > 0) {
			for (Integer zone : mZones) {
				parameters.add(new HttpRequest.Parameter(PARAM_ZONE_ID_ARR, String.valueOf(zone)));
			}
		} else {
			parameters.add(new HttpRequest.Parameter(PARAM_ZONE_ID_ARR, ""));
		}
		
		return parameters.toArray(new HttpRequest.Parameter[parameters.size()]);
	}

	@Override
	protected Map<String, String> getFormRequestHeaders() {
		return null;
	}

	@Override
	protected HttpResponse<Void> handleResponseSecure(HttpURLConnection request, byte[] payload) throws Throwable {
		int code = request.getResponseCode();
		String message = request.getResponseMessage();
		
		// A 200 body's JSON "code" overrides the HTTP status, and "message" wins over "response".
		// Because the fallback is computed first, a body without "response" throws even when
		// "message" exists. Any other HTTP status returns the connection's own code and message.
		if (code == HttpURLConnection.HTTP_OK) {
			final JSONObject response = new JSONObject(new String(payload));
			code = response.getInt("code");
			message = response.optString("message", response.getString("response"));
		}
		
		return new HttpResponse<Void>(code, message, null);
	}

}
