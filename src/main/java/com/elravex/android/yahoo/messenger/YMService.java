/*
 * Runs a three-step login and then uses the stored session for contact and message requests. The
 * login steps are: get a pre-approved token, exchange it for an access token, then create a
 * session. Each step's result is kept in a field, and getContacts and sendMessage pass mSession
 * on. These two calls therefore depend on a successful login, and before one they pass null. A
 * step that does not answer HTTP 200 ends login early, and fields set by earlier steps stay
 * updated.
 */
package com.elravex.android.yahoo.messenger;

import com.elravex.android.http.HttpResponse;
import com.elravex.android.yahoo.messenger.model.YMContact;
import com.elravex.android.yahoo.messenger.model.YMSession;
import com.elravex.android.yahoo.messenger.requests.YMCreateSessionRequest;
import com.elravex.android.yahoo.messenger.requests.YMGetContacts;
import com.elravex.android.yahoo.messenger.requests.YMGetPreApprovedTokenRequest;
import com.elravex.android.yahoo.messenger.requests.YMGetTokenRequest;
import com.elravex.android.yahoo.messenger.requests.YMSendMessageRequest;

import java.net.HttpURLConnection;
import java.util.List;

public class YMService {

	public static final String LOGIN_SERVER_URL = "https://login.yahoo.com";
	public static final String API_LOGIN_SERVER_URL = "https://api.login.yahoo.com";
	public static final String DEVELOPER_API_SERVER_URL = "https://developer.messenger.yahooapis.com";

	private final String mOAuthConsumerKey;
	private final String mOAuthConsumerSecret;

	/**
	 * Set from step one's reply, before step two runs, so it keeps its new value even when step
	 * two fails.
	 */
	private String mRequestToken;

	/**
	 * Set only when the token exchange answers 200. It is set before session creation, so it
	 * survives a failed third step.
	 */
	private YMAuthentication mAuthentication;
	private YMSession mSession;

	/**
	 * Service constructor
	 * 
	 * @param oAuthConsumerKey
	 * @param oAuthConsumerSecret
	 */
	public YMService(String oAuthConsumerKey, String oAuthConsumerSecret) {

		super();

		mOAuthConsumerKey = oAuthConsumerKey;
		mOAuthConsumerSecret = oAuthConsumerSecret;
	}

	/**
	 * Obtains a pre-approved token, exchanges it for an access token and
	 * creates a session. Without an HMAC-SHA1 signature the PLAINTEXT method
	 * is used.
	 */
	public final HttpResponse<YMSession> login(String username, String password, String hmacSha1Signature, String captchaData, String captchaWord)
			throws Throwable {

		// Each failure branch builds a response that has the failing step's code and message and a
		// null object.
		HttpResponse<YMSession> ret = null;

		HttpResponse<String> getPreApprovedTokenResponse = new YMGetPreApprovedTokenRequest(mOAuthConsumerKey, username, password, captchaData, captchaWord)
				.execute();
		if (getPreApprovedTokenResponse.getCode() != HttpURLConnection.HTTP_OK) {

			ret = new HttpResponse<YMSession>(getPreApprovedTokenResponse.getCode(), getPreApprovedTokenResponse.getMessage(), null);
		} else {

			// Takes the piece after the first '=' and drops anything after a second one: "a=b=c"
			// splits to [a, b, c] and yields "b".
			mRequestToken = getPreApprovedTokenResponse.getObject().split("=")[1];

			HttpResponse<YMAuthentication> getTokenResponse = null;
			if (hmacSha1Signature == null) {
				// The PLAINTEXT signature is the consumer secret plus "&", meaning an empty token
				// secret follows the separator.
				getTokenResponse = new YMGetTokenRequest(mOAuthConsumerKey, YMGetTokenRequest.SignatureMethod.PLAINTEXT, mOAuthConsumerSecret + "&",
						mRequestToken).execute();
			} else {
				getTokenResponse = new YMGetTokenRequest(mOAuthConsumerKey, YMGetTokenRequest.SignatureMethod.HMAC_SHA1, hmacSha1Signature, mRequestToken)
						.execute();
			}
			if (getTokenResponse.getCode() != HttpURLConnection.HTTP_OK) {
				ret = new HttpResponse<YMSession>(getTokenResponse.getCode(), getTokenResponse.getMessage(), null);
			} else {

				mAuthentication = getTokenResponse.getObject();

				HttpResponse<YMSession> createSessionResponse = new YMCreateSessionRequest(mAuthentication).execute();
				if (createSessionResponse.getCode() != HttpURLConnection.HTTP_OK) {
					ret = new HttpResponse<YMSession>(createSessionResponse.getCode(), createSessionResponse.getMessage(), null);
				} else {
					mSession = createSessionResponse.getObject();
					// On success the session response itself is returned, so its object is the
					// same YMSession now held in mSession.
					ret = createSessionResponse;
				}
			}
		}

		return ret;
	}

	/**
	 * Uses whatever session the last successful login stored.
	 */
	public final HttpResponse<List<YMContact>> getContacts() throws Throwable {

		return new YMGetContacts(mSession).execute();
	}

	public final HttpResponse<Void> sendMessage(YMContact contact, String message) throws Throwable {

		return new YMSendMessageRequest(mSession, contact, message).execute();
	}

	public final String getOAuthConsumerKey() {
		return mOAuthConsumerKey;
	}

	public final String getOAuthConsumerSecret() {
		return mOAuthConsumerSecret;
	}

	public YMAuthentication getAuthentication() {
		return mAuthentication;
	}

	public YMSession getSession() {
		return mSession;
	}
}
