// Stand-in for Google Play services' map view: a plain FrameLayout (usable in XML layouts) that
// hands out its GoogleMap at once; its life-cycle calls do nothing and it draws only a plain
// background.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap mMap = new GoogleMap(this);

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getBackground() == null) {
			setBackgroundColor(0xFFE5E3DF);
		}
	}

	public final GoogleMap getMap() {
		return mMap;
	}

	/**
	 * The map works here without these calls, which Google's MapView needs forwarded to it.
	 */
	public final void onCreate(Bundle savedInstanceState) {
	}

	public final void onResume() {
	}

	public final void onPause() {
	}

	public final void onDestroy() {
	}

	public final void onSaveInstanceState(Bundle outState) {
	}

	public final void onLowMemory() {
	}
}
