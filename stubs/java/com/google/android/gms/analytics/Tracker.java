// Stand-in for a Google Analytics tracker: logs each hit (android.util.Log) with the current
// screen name, and keeps the last screen name (get("&cd")); nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final Map<String, String> mParams = new HashMap<String, String>();

	Tracker(String trackingId) {
		mParams.put("&tid", trackingId);
	}

	public synchronized void setScreenName(String screenName) {
		mParams.put("&cd", screenName);
	}

	public synchronized String get(String key) {
		return mParams.get(key);
	}

	public synchronized void send(Map<String, String> hit) {
		Map<String, String> params = new HashMap<String, String>(mParams);
		params.putAll(hit);
		Log.i("GoogleAnalytics", "hit " + params);
	}
}
