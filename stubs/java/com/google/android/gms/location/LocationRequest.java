// Stand-in for Google Play services' location request: keeps the interval and smallest
// displacement that the fused location stand-in passes to Android's LocationManager.
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	/**
	 * This stub defaults to high accuracy, while Play services' LocationRequest defaults to
	 * balanced power accuracy.
	 */
	int mPriority = PRIORITY_HIGH_ACCURACY;
	long mInterval = 3600000, mFastestInterval = 600000;
	float mSmallestDisplacement;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) { mPriority = priority; return this; }

	public LocationRequest setInterval(long millis) { mInterval = millis; return this; }

	public LocationRequest setFastestInterval(long millis) { mFastestInterval = millis; return this; }

	public LocationRequest setSmallestDisplacement(float meters) { mSmallestDisplacement = meters; return this; }
}
