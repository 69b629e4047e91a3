/*
 * Immutable holder for the OAuth credentials and session-handle data produced by the token
 * exchange. The constructor stores each argument unchanged, with no checks, and each getter
 * returns its field as stored. YMService.login keeps one from the token response and passes it to
 * YMCreateSessionRequest. YMSession keeps it and reads both expiry dates in isValid.
 */
package com.elravex.android.yahoo.messenger;

import java.util.Date;

public class YMAuthentication {

	private final String mOAuthConsumerKey;
	private final String mOAuthSignatureMethod;
	private final String mOAuthSignature;
	private final String mOAuthToken;
	private final String mOAuthTokenSecret;
	private final String mSessionHandle;
	private final String mOAuthNonce;
	/**
	 * The Date objects passed to the constructor are kept and returned by reference, so a caller
	 * who changes one changes what YMSession.isValid sees.
	 */
	private final Date mSessionHandleExpiryDate;
	private final Date mAccessTokenExpiryDate;
	private final String mXOAuthYahooGUID;

	/**
	 * Arguments are stored in the order given, and null is accepted for any of them.
	 */
	public YMAuthentication(String oAuthConsumerKey, String oAuthSignatureMethod, String oAuthSignature, String oAuthToken, String oAuthTokenSecret,
			String sessionHandle, String oAuthNonce, Date sessionHandleExpiryDate, Date accessTokenExpiryDate, String xOAuthYahooGUID) {

		super();
		mOAuthConsumerKey = oAuthConsumerKey;
		mOAuthSignatureMethod = oAuthSignatureMethod;
		mOAuthSignature = oAuthSignature;
		mOAuthToken = oAuthToken;
		mOAuthTokenSecret = oAuthTokenSecret;
		mSessionHandle = sessionHandle;
		mOAuthNonce = oAuthNonce;
		mSessionHandleExpiryDate = sessionHandleExpiryDate;
		mAccessTokenExpiryDate = accessTokenExpiryDate;
		mXOAuthYahooGUID = xOAuthYahooGUID;
	}

	public final String getOAuthConsumerKey() {
		return mOAuthConsumerKey;
	}

	public final String getOAuthSignatureMethod() {
		return mOAuthSignatureMethod;
	}

	public final String getOAuthSignature() {
		return mOAuthSignature;
	}

	public final String getOAuthToken() {
		return mOAuthToken;
	}

	public final String getOAuthTokenSecret() {
		return mOAuthTokenSecret;
	}

	public final String getSessionHandle() {
		return mSessionHandle;
	}

	public final String getOAuthNonce() {
		return mOAuthNonce;
	}

	public final Date getSessionHandleExpiryDate() {
		return mSessionHandleExpiryDate;
	}

	public final Date getAccessTokenExpiryDate() {
		return mAccessTokenExpiryDate;
	}

	public final String getXOAuthYahooGUID() {
		return mXOAuthYahooGUID;
	}
}
