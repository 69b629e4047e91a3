/*
 * Pairs a session id and server with the authentication that created them. isValid counts a
 * session as usable only if it has an id and authentication, and both of that authentication's
 * expiry times are more than five minutes away.
 */
package com.elravex.android.yahoo.messenger.model;

import com.elravex.android.yahoo.messenger.YMAuthentication;

import org.json.JSONObject;

public class YMSession {

	private static final String JSON_KEY_SESSION_ID = "sessionId";
	private static final String JSON_KEY_SERVER = "server";

	private final String mSessionId;
	private final String mServer;
	private final YMAuthentication mYmAuthentication;

	public YMSession(YMAuthentication authentication, JSONObject session) {
		// optString turns a missing key into an empty string, so a session built from JSON never
		// has a null id.
		this(authentication, session.optString(JSON_KEY_SESSION_ID), session.optString(JSON_KEY_SERVER));
	}

	public YMSession(YMAuthentication authentication, String sessionId, String server) {

		super();
		mYmAuthentication = authentication;
		mSessionId = sessionId;
		mServer = server;
	}

	public YMAuthentication getAuthentication() {
		return mYmAuthentication;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public String getServer() {
		return mServer;
	}

	/**
	 * Example: if now is 1,000,000 ms, the limit is 1,300,000, and the session is valid only if
	 * both expiry times are later than that.
	 */
	public final boolean isValid() {
		final long now = System.currentTimeMillis();
		final long addition = 1000 * 60 * 5;// 5 minutes margin before expiry
		final long timeLimit = now + addition;

		// The null checks come first and short-circuit, so the expiry dates are read only when
		// both the id and the authentication are present.
		return mSessionId != null && mYmAuthentication != null && timeLimit < mYmAuthentication.getAccessTokenExpiryDate().getTime()
				&& timeLimit < mYmAuthentication.getSessionHandleExpiryDate().getTime();
	}
}
