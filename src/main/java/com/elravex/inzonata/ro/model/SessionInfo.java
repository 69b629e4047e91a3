/*
 * Holds the credentials and tokens of a user session, fixed at construction. Type records which
 * kind of session it is. The constructors taking a password set REGULAR, and the ones taking a
 * Facebook id and names set FACEBOOK. The JSON constructors pull the token and four OAuth values
 * from a server response and delegate to the matching plain constructor, so both kinds carry the
 * same token fields. Unlike the Parcelable models beside it, this class has no Parcel form.
 */
package com.elravex.inzonata.ro.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionInfo {
	
	private static final String JSON_KEY_TOKEN = "token";
	private static final String JSON_KEY_OAUTH_CONSUMER_SECRET = "oauth_consumer_secret";
	private static final String JSON_KEY_OAUTH_CONSUMER_KEY = "oauth_consumer_key";
	private static final String JSON_KEY_OAUTH_ACCESS_SECRET = "oauth_access_secret";
	private static final String JSON_KEY_OAUTH_ACCESS_TOKEN = "oauth_access_token";
	
	public static enum Type {
		REGULAR,
		FACEBOOK
	}
	
	private final Type mType;
	private final String mEmail;
	private final String mPassword;
	private final String mFacebookId;
	private final String mFacebookFirstName;
	private final String mFacebookLastName;
	private final String mToken;
	private final String mOAuthConsumerSecret;
	private final String mOAuthConsumerKey;
	private final String mOAuthAccessSecret;
	private final String mOAuthAccessToken;
	
	/**
	 * An empty session with every field null. Its type is still REGULAR, so getType alone does not
	 * tell whether any login is held.
	 */
	public SessionInfo() {
		mType = Type.REGULAR;
		mEmail = null;
		mPassword = null;
		mFacebookId = null;
		mFacebookFirstName = null;
		mFacebookLastName = null;
		mToken = null;
		mOAuthConsumerSecret = null;
		mOAuthConsumerKey = null;
		mOAuthAccessSecret = null;
		mOAuthAccessToken = null;
	}
	
	/**
	 * All five keys are required, and getString throws JSONException if any is missing, so a
	 * partly filled session is never built. The Facebook JSON constructor reads the same five
	 * keys.
	 */
	public SessionInfo(final String email, final String password, final JSONObject json) throws JSONException {
		this(email, password, json.getString(JSON_KEY_TOKEN),
				json.getString(JSON_KEY_OAUTH_CONSUMER_SECRET),
				json.getString(JSON_KEY_OAUTH_CONSUMER_KEY),
				json.getString(JSON_KEY_OAUTH_ACCESS_SECRET),
				json.getString(JSON_KEY_OAUTH_ACCESS_TOKEN)
		);
	}
	
	/**
	 * Regular login: the three Facebook fields stay null.
	 */
	public SessionInfo(final String email, final String password, final String token, final String oauthConsumerSecret,
			final String oauthConsumerKey, final String oauthAccessSecret, final String oauthAccessToken) {
		mType = Type.REGULAR;
		mEmail = email;
		mPassword = password;
		mFacebookId = null;
		mFacebookFirstName = null;
		mFacebookLastName = null;
		mToken = token;
		mOAuthConsumerSecret = oauthConsumerSecret;
		mOAuthConsumerKey = oauthConsumerKey;
		mOAuthAccessSecret = oauthAccessSecret;
		mOAuthAccessToken = oauthAccessToken;
	}
	
	/**
	 * Told apart from the regular JSON constructor only by argument count: five here against three
	 * there.
	 */
	public SessionInfo(final String email, final String facebookId, final String firstName, final String lastName,
			final JSONObject json) throws JSONException {
		this(email, facebookId, firstName, lastName, json.getString(JSON_KEY_TOKEN),
				json.getString(JSON_KEY_OAUTH_CONSUMER_SECRET),
				json.getString(JSON_KEY_OAUTH_CONSUMER_KEY),
				json.getString(JSON_KEY_OAUTH_ACCESS_SECRET),
				json.getString(JSON_KEY_OAUTH_ACCESS_TOKEN)
		);
	}

	/**
	 * Facebook login: the password stays null, since the session is identified by the Facebook id
	 * and names instead.
	 */
	public SessionInfo(final String email, final String facebookId, final String firstName, final String lastName,
			final String token, final String oauthConsumerSecret,
			final String oauthConsumerKey, final String oauthAccessSecret, final String oauthAccessToken) {
		mType = Type.FACEBOOK;
		mEmail = email;
		mPassword = null;
		mFacebookId = facebookId;
		mFacebookFirstName = firstName;
		mFacebookLastName = lastName;
		mToken = token;
		mOAuthConsumerSecret = oauthConsumerSecret;
		mOAuthConsumerKey = oauthConsumerKey;
		mOAuthAccessSecret = oauthAccessSecret;
		mOAuthAccessToken = oauthAccessToken;
	}
	
	public final Type getType() {
		return mType;
	}
	public final String getEmail() {
		return mEmail;
	}
	public final String getPassword() {
		return mPassword;
	}
	public final String getFacebookId() {
		return mFacebookId;
	}
	public final String getFacebookFirstName() {
		return mFacebookFirstName;
	}
	public final String getFacebookLastName() {
		return mFacebookLastName;
	}
	public final String getToken() {
		return mToken;
	}
	public final String getOAuthConsumerSecret() {
		return mOAuthConsumerSecret;
	}
	public final String getOAuthConsumerKey() {
		return mOAuthConsumerKey;
	}
	public final String getOAuthAccessSecret() {
		return mOAuthAccessSecret;
	}
	public final String getOAuthAccessToken() {
		return mOAuthAccessToken;
	}
	
}
