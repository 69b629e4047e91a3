// Stand-in for a Google Maps marker: a plain object with position, title, snippet, icon and
// visibility, kept in its map's marker list until remove(); draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> mMapMarkers;
	private final LatLng mPosition;
	private final String mTitle, mSnippet;
	private final BitmapDescriptor mIcon;
	private volatile boolean mVisible = true;

	public Marker(MarkerOptions options, List<Marker> mapMarkers) {
		mMapMarkers = mapMarkers;
		mPosition = options.mPosition;
		mTitle = options.mTitle;
		mSnippet = options.mSnippet;
		mIcon = options.mIcon;
	}

	public LatLng getPosition() { return mPosition; }

	public String getTitle() { return mTitle; }

	public String getSnippet() { return mSnippet; }

	public void setVisible(boolean visible) { mVisible = visible; }

	public boolean isVisible() { return mVisible; }

	public void remove() {
		mMapMarkers.remove(this);
	}
}
