// Stand-in for the GCM client library's registrar: register makes a registration id (kept while
// registered) and delivers it to the app as the c2dm REGISTRATION broadcast, unregister delivers
// the "unregistered" REGISTRATION broadcast, in the place of the push service. The id is kept in
// SharedPreferences as the real library does.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	private static final String PROPERTY_REG_ID = "regId";

	public static void register(Context context, String... senderIds) {
		String regId = getRegistrationId(context);
		// Sender ids are ignored and a kept id is reused unchecked; the library asks the push
		// service and drops a kept id after an app upgrade.
		sendRegistration(context, EXTRA_REGISTRATION_ID, regId.length() > 0 ? regId : "APA91b" + UUID.randomUUID().toString().replace("-", ""));
	}

	public static void unregister(Context context) {
		sendRegistration(context, EXTRA_UNREGISTERED, context.getPackageName());
	}

	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	static String setRegistrationId(Context context, String regId) {
		String oldRegId = getRegistrationId(context);
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
		return oldRegId;
	}

	private static void sendRegistration(Context context, String extra, String value) {
		context.sendBroadcast(new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK)
			.setPackage(context.getPackageName())
			.addCategory(context.getPackageName())
			.putExtra(extra, value));
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
