/*
 * Turns the "points" string of a JSON object into coordinates; the constructor passes it to the
 * static decode and stores null when the key is absent.
 */
package com.elravex.android.google.directions.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DirectionsPolyline {

	private static final String JSON_KEY_POINTS = "points";

    private final DirectionsLatLng[] mPoints;
    
	public DirectionsPolyline(JSONObject obj) {
		String encodedPoints = obj.optString(JSON_KEY_POINTS, null);
		this.mPoints = encodedPoints != null ? decode(encodedPoints) : null;
	}

	public final DirectionsLatLng[] getPoints() {
		return mPoints;
	}

	/**
	 * Decode an encoded polyline string.
	 * 
	 * @param encoded
	 *            The encoded polyline to be decoded.
	 * @return The decoded polyline.
	 */
	public static DirectionsLatLng[] decode(final String encoded) {
		final List<DirectionsLatLng> path = new ArrayList<DirectionsLatLng>();
		int index = 0;
		final int len = encoded.length();
		int lat = 0;
		int lng = 0;

		while (index < len) {
			int result = 0;
			int shift = 0;
			int b;
			// Each value is read in 5-bit chunks, one character minus 63 per chunk, and a chunk of
			// 0x20 or more means another follows; e.g. 'A' (65) gives 2, a single chunk.
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// An odd result is negative: 2 gives 1, while 3 gives ~1, which is -2.
			final int dLat = (((result & 1) == 1) ? ~(result >> 1) : (result >> 1));
			lat += dLat;

			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			final int dLng = (((result & 1) == 1) ? ~(result >> 1) : (result >> 1));
			lng += dLng;

			// The deltas accumulate, so each point is the previous one plus its delta, scaled down
			// by 1E5.
			path.add(new DirectionsLatLng(lat / 1E5, lng / 1E5));
		}

		return path.toArray(new DirectionsLatLng[path.size()]);

	}

}
