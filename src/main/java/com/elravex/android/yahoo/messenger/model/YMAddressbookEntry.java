/*
 * Builds an immutable address-book record from one JSON object. Every text field is read with
 * optString, so a missing key gives an empty string rather than null. The last-modified value is
 * the only typed field: it is read as whole seconds since the epoch and turned into a Date, or
 * left null when the key is absent.
 */
package com.elravex.android.yahoo.messenger.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class YMAddressbookEntry {

	private static final String JSON_KEY_ID = "id";
	private static final String JSON_KEY_NICKNAME = "nickname";
	private static final String JSON_KEY_FIRST_NAME = "firstname";
	private static final String JSON_KEY_LAST_NAME = "lastname";
	private static final String JSON_KEY_MOBILENO = "mobileno";
	private static final String JSON_KEY_HOMENO = "homeno";
	private static final String JSON_KEY_WORKNO = "workno";
	private static final String JSON_KEY_EMAIL = "email";
	private static final String JSON_KEY_LAST_MODIFIED = "lastModified";

	private final String mId;
	private final String mNickname;
	private final String mFirstName;
	private final String mLastName;
	private final String mMobileNo;
	private final String mHomeNo;
	private final String mWorkNo;
	private final String mEmail;
	private final Date mLastModified;

	public YMAddressbookEntry(JSONObject entry) throws JSONException {

		super();

		// optString never returns null, so callers of these getters can rely on a non-null string.
		mId = entry.optString(JSON_KEY_ID);
		mNickname = entry.optString(JSON_KEY_NICKNAME);
		mFirstName = entry.optString(JSON_KEY_FIRST_NAME);
		mLastName = entry.optString(JSON_KEY_LAST_NAME);
		mMobileNo = entry.optString(JSON_KEY_MOBILENO);
		mHomeNo = entry.optString(JSON_KEY_HOMENO);
		mWorkNo = entry.optString(JSON_KEY_WORKNO);
		mEmail = entry.optString(JSON_KEY_EMAIL);

		// This key decides whether mLastModified is set, and getInt is the only call here that can
		// throw the declared JSONException, which happens when the value is not a number. For
		// example, 1300000000 seconds becomes new Date(1300000000000).
		if (entry.has(JSON_KEY_LAST_MODIFIED)) {
			// seconds to milliseconds, in long arithmetic
			mLastModified = new Date(entry.getInt(JSON_KEY_LAST_MODIFIED) * 1000L);
		} else {
			mLastModified = null;
		}
	}

	public String getId() {
		return mId;
	}

	public String getNickname() {
		return mNickname;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getMobileNo() {
		return mMobileNo;
	}

	public String getHomeNo() {
		return mHomeNo;
	}

	public String getWorkNo() {
		return mWorkNo;
	}

	public String getEmail() {
		return mEmail;
	}

	/**
	 * Null when the JSON had no lastModified key.
	 */
	public Date getLastModified() {
		return mLastModified;
	}
}
