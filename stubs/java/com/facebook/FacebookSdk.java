// Stand-in for the Facebook SDK's entry point: sdkInitialize only records the application context (and logs).
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
	private static Context sContext;

	public static void sdkInitialize(Context context) {
		sContext = context;
		Log.i("FacebookSdk", "sdkInitialize " + context.getPackageName());
	}
}
