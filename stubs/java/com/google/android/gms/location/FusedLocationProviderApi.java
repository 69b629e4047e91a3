// Stand-in for Google Play services' fused location provider: hands on the fixes of Android's
// LocationManager (gps and network providers) to the app's listener, on the main thread.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final Map<LocationListener, android.location.LocationListener> mRelays =
		new HashMap<LocationListener, android.location.LocationListener>();

	FusedLocationProviderApi() {
	}

	public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(client, listener);
		LocationManager locationManager = (LocationManager)client.getContext().getSystemService(Context.LOCATION_SERVICE);
		android.location.LocationListener relay = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		List<String> providers = locationManager.getAllProviders();
		for (String provider : PROVIDERS) {
			if (providers.contains(provider)) {
				// Only the fastest interval and the smallest displacement reach LocationManager,
				// and the request's interval and priority are ignored, where Play services' fused
				// provider uses them. Updates always arrive on the main thread, not on the
				// caller's looper as in Play services.
				locationManager.requestLocationUpdates(provider, request.mFastestInterval, request.mSmallestDisplacement, relay, Looper.getMainLooper());
			}
		}
		mRelays.put(listener, relay);
	}

	public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener relay = mRelays.remove(listener);
		if (relay != null) {
			((LocationManager)client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(relay);
		}
	}
}
