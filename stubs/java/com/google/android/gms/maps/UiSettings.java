// Stand-in for Google Maps' UI settings: keeps the flags only.
package com.google.android.gms.maps;

/**
 * Flags change nothing on screen, unlike a real map.
 */
public final class UiSettings {
	private volatile boolean mAllGestures = true, mCompass = true, mMyLocationButton = true, mZoomControls = true;

	public void setAllGesturesEnabled(boolean enabled) { mAllGestures = enabled; }

	public void setCompassEnabled(boolean enabled) { mCompass = enabled; }

	public void setMyLocationButtonEnabled(boolean enabled) { mMyLocationButton = enabled; }

	public void setZoomControlsEnabled(boolean enabled) { mZoomControls = enabled; }
}
