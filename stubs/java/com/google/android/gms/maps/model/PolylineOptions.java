// Stand-in for Google Maps' polyline options.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
	final List<LatLng> mPoints = new ArrayList<LatLng>();
	/**
	 * Colour, width and geodesic never reach the Polyline, unlike in Google Maps.
	 */
	int mColor;
	float mWidth;
	boolean mGeodesic;

	public PolylineOptions add(LatLng point) { mPoints.add(point); return this; }

	public PolylineOptions color(int color) { mColor = color; return this; }

	public PolylineOptions width(float width) { mWidth = width; return this; }

	public PolylineOptions geodesic(boolean geodesic) { mGeodesic = geodesic; return this; }
}
