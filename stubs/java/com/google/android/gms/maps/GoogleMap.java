// Stand-in for Google Play services' map client: keeps markers, polylines, camera and listeners as
// plain objects; draws nothing. A camera move updates the camera position at once and calls the
// camera-change listener on the main thread; the my-location layer hands on Android's
// LocationManager last fix (gps, then network). getMarkers, getPolylines and clickMarker let a run
// see the map and tap a marker.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
	private final View mView;
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = Collections.synchronizedList(new ArrayList<Marker>());
	private final List<Polyline> mPolylines = Collections.synchronizedList(new ArrayList<Polyline>());
	private volatile CameraPosition mCameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
	private volatile boolean mMyLocationEnabled;
	private volatile OnMarkerClickListener mOnMarkerClickListener;
	private volatile OnCameraChangeListener mOnCameraChangeListener;
	private volatile OnInfoWindowClickListener mOnInfoWindowClickListener;
	/**
	 * The adapter and the info-window click listener are only stored. Nothing here calls them,
	 * while Google Maps calls them when an info window is shown or tapped.
	 */
	private volatile InfoWindowAdapter mInfoWindowAdapter;

	GoogleMap(View view) {
		mView = view;
	}

	public UiSettings getUiSettings() { return mUiSettings; }

	public CameraPosition getCameraPosition() { return mCameraPosition; }

	public void setMyLocationEnabled(boolean enabled) { mMyLocationEnabled = enabled; }

	public void setOnMarkerClickListener(OnMarkerClickListener listener) { mOnMarkerClickListener = listener; }

	public void setOnCameraChangeListener(OnCameraChangeListener listener) { mOnCameraChangeListener = listener; }

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { mOnInfoWindowClickListener = listener; }

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) { mInfoWindowAdapter = adapter; }

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, mMarkers);
		mMarkers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, mPolylines);
		mPolylines.add(polyline);
		return polyline;
	}

	/**
	 * Any thread may call this here. Google Maps throws IllegalStateException off the main thread.
	 */
	public void moveCamera(CameraUpdate update) {
		final CameraPosition position = mCameraPosition = update.apply(mView.getWidth(), mView.getHeight());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				OnCameraChangeListener listener = mOnCameraChangeListener;
				if (listener != null) {
					listener.onCameraChange(position);
				}
			}
		});
	}

	/**
	 * This jumps straight to the end position, where Google Maps animates the move.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/** Null unless the my-location layer is on and Android's LocationManager has a fix. */
	public Location getMyLocation() {
		// Google Maps throws IllegalStateException here when the layer is off, instead of
		// returning null.
		if (!mMyLocationEnabled) {
			return null;
		}
		LocationManager locationManager = (LocationManager)mView.getContext().getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return location != null ? location : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(mPolylines);
	}

	/** A tap on the marker: the marker-click listener's answer (false when none is set). */
	public boolean clickMarker(Marker marker) {
		// When the answer is false nothing more happens here, while Google Maps then centres the
		// camera on the marker and opens its info window.
		OnMarkerClickListener listener = mOnMarkerClickListener;
		return listener != null && listener.onMarkerClick(marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}
}
