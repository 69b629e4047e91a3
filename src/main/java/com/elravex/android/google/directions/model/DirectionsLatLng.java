/*
 * Holds one immutable latitude/longitude pair, built either from two doubles or from a JSON
 * object's "lat" and "lng" keys.
 */
package com.elravex.android.google.directions.model;

import org.json.JSONObject;

public class DirectionsLatLng {

	private static final String JSON_KEY_LAT = "lat";

	private static final String JSON_KEY_LNG = "lng";

	private final double mLatitude;

	private final double mLongitude;

	public DirectionsLatLng(double lat, double lng) {
		this.mLatitude = lat;
		this.mLongitude = lng;
	}

	/**
	 * A missing or non-numeric key falls back to 0.0 instead of throwing, so an incomplete object
	 * yields a coordinate of 0 that looks like a real one.
	 */
	public DirectionsLatLng(JSONObject obj) {
		this.mLatitude = obj.optDouble(JSON_KEY_LAT, 0.0);
		this.mLongitude = obj.optDouble(JSON_KEY_LNG, 0.0);
	}

	/**
	 * The latitude value
	 * 
	 * @return
	 */
	public final double getLatitude() {
		return mLatitude;
	}

	/**
	 * The longitude value
	 * 
	 * @return
	 */
	public final double getLongitude() {
		return mLongitude;
	}
}
