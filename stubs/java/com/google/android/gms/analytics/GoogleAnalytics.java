// Stand-in for Google Analytics' entry point: one instance, one Tracker per tracking id; nothing
// is sent over the network.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();
	private final Logger mLogger = new Logger();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public synchronized Tracker newTracker(String trackingId) {
		Tracker tracker = mTrackers.get(trackingId);
		if (tracker == null) {
			mTrackers.put(trackingId, tracker = new Tracker(trackingId));
		}
		return tracker;
	}

	public Logger getLogger() {
		return mLogger;
	}
}
