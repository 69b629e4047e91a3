// Stand-in for Google Play services' availability helper: services always report SUCCESS, and the
// open-source licence text is a short fixed notice.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		// Always false; Play services answers true for codes such as SERVICE_MISSING.
		return false;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new Dialog(activity);
	}

	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return "Map display stand-in.\nNo third-party open source software is bundled.";
	}
}
