/*
 * Receives Google Cloud Messaging callbacks and passes them to the shared NotificationsHelper
 * singleton. A new registration id is handed on, an unregistration sends null in its place,
 * incoming message intents are forwarded whole, and errors are only logged.
 */
package com.elravex.inzonata.ro.notifications;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.elravex.inzonata.ro.Application;
import com.elravex.inzonata.ro.R;

public final class NotificationsService extends GCMBaseIntentService {
	
	private final NotificationsHelper mNotificationsHelper;
	
	public NotificationsService() {
		// The sender project id is read from string resources through Application.getInstance(),
		// so that instance must already be available when the service is constructed.
		super(Application.getInstance().getString(R.string.KGoogleApiProjectId));
		
		mNotificationsHelper = NotificationsHelper.getInstance();
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		mNotificationsHelper.onNotificationsKeyUpdated(registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// Null tells the helper that no registration key is held any more.
		mNotificationsHelper.onNotificationsKeyUpdated(null);
	}

	@Override
	protected void onMessage(Context context, Intent data) {
		mNotificationsHelper.onNotification(data);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("InZonaTa.roApp", String.format("%1$s.onError(%2$s)", getClass().getName(), errorId));
	}

}
