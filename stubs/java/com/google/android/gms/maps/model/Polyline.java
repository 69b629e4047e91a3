// Stand-in for a Google Maps polyline: keeps its points, kept in its map's polyline list until
// remove(); draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final List<Polyline> mMapPolylines;
	private final List<LatLng> mPoints;

	public Polyline(PolylineOptions options, List<Polyline> mapPolylines) {
		mMapPolylines = mapPolylines;
		mPoints = new ArrayList<LatLng>(options.mPoints);
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(mPoints);
	}

	public void remove() {
		mMapPolylines.remove(this);
	}
}
