// Stand-in for the GCM client library's broadcast receiver: starts the app's GCM intent service
// (getGCMIntentServiceClassName, by default <package>.GCMIntentService) with the received intent.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		context = context.getApplicationContext();
		// No wake lock is held here, unlike the library's receiver.
		context.startService(new Intent(intent).setClassName(context, getGCMIntentServiceClassName(context)));
	}

	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
