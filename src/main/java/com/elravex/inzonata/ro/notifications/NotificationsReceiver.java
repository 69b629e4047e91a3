/*
 * Routes incoming GCM broadcasts to NotificationsService by giving its class name to the GCM
 * library.
 */
package com.elravex.inzonata.ro.notifications;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public final class NotificationsReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return NotificationsService.class.getName();
	}
}
