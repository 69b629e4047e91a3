// Stand-in for Google Maps' initializer: nothing to prepare.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	public static void initialize(Context context) {
	}
}
