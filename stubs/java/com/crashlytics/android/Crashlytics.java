// Stand-in for the Crashlytics crash-report client: start only logs; no report is sent.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {
	public static void start(Context context) {
		Log.i("Crashlytics", "start " + context.getPackageName());
	}
}
