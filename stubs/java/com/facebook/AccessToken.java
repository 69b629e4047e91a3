// Stand-in for a Facebook access token: carries the fields of the signed-in account
// (id, email, first_name, last_name) that the "me" request answers.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
	final JSONObject mUser;

	public AccessToken(JSONObject user) {
		mUser = user;
	}
}
