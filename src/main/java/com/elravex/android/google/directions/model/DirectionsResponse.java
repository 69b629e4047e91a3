package com.elravex.android.google.directions.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a directions response from the Google Directions API
 * 
 */
public class DirectionsResponse {

	private static final String JSON_KEY_STATUS = "status";

	private static final String JSON_KEY_ROUTES = "routes";

	private final String mStatus;
	private final DirectionsRoute[] mRoutes; // an array of routes from the origin to the
	// destination

	public DirectionsResponse(JSONObject obj) throws JSONException {
		// Status is the only required field here: getString throws JSONException if it is absent.
		this.mStatus = obj.getString(JSON_KEY_STATUS);

		JSONArray auxArray = obj.optJSONArray(JSON_KEY_ROUTES);
		// A missing or empty routes array leaves mRoutes null, so check the status and null before
		// reading routes.
		if(auxArray != null && auxArray.length() > 0) {
			int length = auxArray.length();
			this.mRoutes = new DirectionsRoute[length];
			for(int counter = 0; counter < length; counter++) {
				// Any route that fails to parse throws, and no response object is produced.
				this.mRoutes[counter] = new DirectionsRoute(auxArray.getJSONObject(counter));
			}
		} else {
			this.mRoutes = null;
		}
		
	}

	/**
	 * 
	 * @return the status of the request
	 */
	public final String getStatus() {
		return mStatus;
	}

	/**
	 * an array of routes from the origin to the destination
	 * 
	 * @return
	 */
	public final DirectionsRoute[] getRoutes() {
		return mRoutes;
	}

}
