package com.elravex.android.yahoo.messenger.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One contact from a JSON object. Id and uri become "" when missing. Presence, groups and address
 * book become null when absent or of the wrong JSON type.
 */
public class YMContact {

	private static final String JSON_KEY_ID = "id";
	private static final String JSON_KEY_URI = "uri";
	private static final String JSON_KEY_PRESENCE = "presence";
	private static final String JSON_KEY_GROUPS = "groups";
	private static final String JSON_KEY_ADDRESSBOOK = "addressbook";

	private final String mId;
	private final String mUri;
	private final YMPresence mPresence;
	private final List<YMGroup> mGroups;
	private final YMAddressbookEntry mAddressbookEntry;

	public YMContact(JSONObject jsonContact) throws JSONException {
		super();
		mId = jsonContact.optString(JSON_KEY_ID);
		mUri = jsonContact.optString(JSON_KEY_URI);

		final JSONObject presence = jsonContact.optJSONObject(JSON_KEY_PRESENCE);
		if (presence != null) {
			mPresence = new YMPresence(presence);
		} else {
			mPresence = null;
		}

		final JSONArray groups = jsonContact.optJSONArray(JSON_KEY_GROUPS);
		// An empty groups array is stored as null, not as an empty list. Callers only ever see
		// null or a non-empty list.
		if (groups != null && groups.length() > 0) {
			final int groupCount = groups.length();
			mGroups = new ArrayList<YMGroup>(groupCount);
			for (int i = 0; i < groupCount; i++) {
				// An element that is not a JSON object throws JSONException, and the whole contact
				// fails to parse.
				mGroups.add(new YMGroup(groups.getJSONObject(i)));
			}
		} else {
			mGroups = null;
		}

		final JSONObject addressbook = jsonContact.optJSONObject(JSON_KEY_ADDRESSBOOK);
		if (addressbook != null) {
			mAddressbookEntry = new YMAddressbookEntry(addressbook);
		} else {
			mAddressbookEntry = null;
		}
	}

	/**
	 * Returns the contact ID.
	 * 
	 * @return contact ID
	 */
	public String getId() {
		return mId;
	}

	/**
	 * Returns the contact URI.
	 * 
	 * @return contact URI
	 */
	public String getUri() {
		return mUri;
	}

	/**
	 * Returns contact presence if available
	 * 
	 * @return contact presence or null
	 */
	public YMPresence getPresence() {
		return mPresence;
	}

	/**
	 * Returns contact groups if any.
	 * 
	 * @return contact groups or null
	 * @see YMGroup
	 */
	public List<YMGroup> getGroups() {
		return mGroups;
	}

	/**
	 * Returns contact address book or null
	 * 
	 * @return contact address book or null
	 */
	public YMAddressbookEntry getAddressbookEntry() {
		return mAddressbookEntry;
	}
}
