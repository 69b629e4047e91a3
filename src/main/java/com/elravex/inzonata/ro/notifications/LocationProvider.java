/*
 * Wraps a Google Play services client for the fused location API around one caller-supplied
 * Listener, which receives connection callbacks, connection failures and location updates. connect
 * builds and starts the client once. startUpdates and stopUpdates act only while the client
 * reports connected, so updates should be requested from the listener's onConnected. disconnect
 * discards the client so that a fresh one can be built.
 */
package com.elravex.inzonata.ro.notifications;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public final class LocationProvider {
	private final Context mContext;
	
	private Listener mListener;
	private GoogleApiClient mLocationClient;
	
	public LocationProvider(Context context) {
		mContext = context;
	}
	
	/**
	 * A second call while a client exists is ignored, including its listener, so the first
	 * listener stays in use until disconnect.
	 */
	public final synchronized void connect(Listener listener) {
		if (mLocationClient == null) {
			mListener = listener;
			mLocationClient = new GoogleApiClient.Builder(mContext).addApi(LocationServices.API)
				.addConnectionCallbacks(mListener)
				.addOnConnectionFailedListener(mListener)
				.build();
			mLocationClient.connect();
		}
	}
	
	/**
	 * Also drops a client that has not finished connecting, so a later connect call builds a new one.
	 */
	public final synchronized void disconnect() {
		if (mLocationClient != null) {
			mLocationClient.disconnect();
			mLocationClient = null;
		}
	}
	
	public final synchronized boolean isConnected() {
		return (mLocationClient != null && mLocationClient.isConnected());
	}
	
	/**
	 * With a distance of 0 there is no displacement filter, and the fastest interval is set equal
	 * to the normal interval.
	 */
	public final void startUpdates(int priority, long interval) {
		startUpdates(priority, interval, 0.0f);
	}
	
	public final void startUpdates(int priority, long interval, float distance) {
		startUpdates(priority, interval, interval, distance);
	}
	
	/**
	 * When the client is not connected this does nothing, so a request made before onConnected is
	 * dropped rather than queued.
	 */
	public final void startUpdates(int priority, long interval, long fastestInterval, float distance) {
		if (mLocationClient != null && mLocationClient.isConnected()) {
			LocationRequest request = LocationRequest.create();
			request.setPriority(priority);
			request.setInterval(interval);
			request.setFastestInterval(fastestInterval);
			request.setSmallestDisplacement(distance);
			LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, request, mListener);
		}
	}
	
	public final void stopUpdates() {
		if (mLocationClient != null && mLocationClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, mListener);
		}
	}

	public interface Listener extends LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	}
}
