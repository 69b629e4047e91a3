/*
 * Holds three text values of a contact group, each read with optString, which gives an empty
 * string for a missing key. Nothing in the constructor throws the declared JSONException.
 */
package com.elravex.android.yahoo.messenger.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class YMGroup {

	private static final String JSON_KEY_GROUP = "group";
	private static final String JSON_KEY_URI = "uri";
	private static final String JSON_KEY_NAME = "name";

	private final String mGroup;
	private final String mUri;
	private final String mName;

	public YMGroup(JSONObject group) throws JSONException {
		super();
		mGroup = group.optString(JSON_KEY_GROUP);
		mUri = group.optString(JSON_KEY_URI);
		mName = group.optString(JSON_KEY_NAME);
	}

	public String getGroup() {
		return mGroup;
	}

	public String getUri() {
		return mUri;
	}

	public String getName() {
		return mName;
	}
}
