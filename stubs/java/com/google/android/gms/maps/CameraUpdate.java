// Stand-in for a Google Maps camera update: a new position, a point and zoom, or bounds to fit
// in a size (the map view's size when none is given).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private final CameraPosition mPosition;
	private final LatLngBounds mBounds;
	private final int mWidth, mHeight, mPadding;

	CameraUpdate(CameraPosition position, LatLngBounds bounds, int width, int height, int padding) {
		mPosition = position;
		mBounds = bounds;
		mWidth = width;
		mHeight = height;
		mPadding = padding;
	}

	/** The zoom fitting the bounds is worked out in Web Mercator pixels (256 at zoom 0). */
	CameraPosition apply(int viewWidth, int viewHeight) {
		if (mPosition != null) {
			return mPosition;
		}
		LatLng sw = mBounds.southwest, ne = mBounds.northeast;
		// The view counts as at least 256 pixels each way, so a map that has not been laid out
		// still gets a zoom. Google Maps throws IllegalStateException for newLatLngBounds on a map
		// of size zero.
		double w = Math.max(1, (mWidth > 0 ? mWidth : Math.max(viewWidth, 256)) - 2 * mPadding);
		double h = Math.max(1, (mHeight > 0 ? mHeight : Math.max(viewHeight, 256)) - 2 * mPadding);
		double lngSpan = (ne.longitude - sw.longitude + 360) % 360;
		double ySpan = mercatorY(ne.latitude) - mercatorY(sw.latitude);
		double zoom = Math.min(log2(w * 360 / (256 * lngSpan)), log2(h * 2 * Math.PI / (256 * ySpan)));
		return new CameraPosition.Builder()
			.target(new LatLng((sw.latitude + ne.latitude) / 2, sw.longitude + lngSpan / 2))
			.zoom((float)Math.max(2, Math.min(21, zoom))).build();
	}

	private static double mercatorY(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
