// Stand-in for the Facebook SDK's login manager: a login signs in the Facebook account that the run
// names in the system properties facebook.email, facebook.id, facebook.first_name and
// facebook.last_name, or reports a cancelled login when neither e-mail nor id is named. The result
// goes, on the main thread, to the callback registered last; logOut clears the account.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
	private static final LoginManager INSTANCE = new LoginManager();

	private FacebookCallback<LoginResult> mCallback;
	private AccessToken mAccessToken;

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		mCallback = callback;
	}

	/**
	 * The activity and permissions are ignored and no login screen opens; the SDK starts its own
	 * login activity and returns the result through the callback manager.
	 */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String email = System.getProperty("facebook.email"), id = System.getProperty("facebook.id");
				if (email == null && id == null) {
					mAccessToken = null;
					Log.i("LoginManager", "no Facebook account named: login cancelled");
					if (mCallback != null) mCallback.onCancel();
					return;
				}
				JSONObject user = new JSONObject();
				try {
					user.put("id", id).put("email", email)
						.put("first_name", System.getProperty("facebook.first_name"))
						.put("last_name", System.getProperty("facebook.last_name"));
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				mAccessToken = new AccessToken(user);
				Log.i("LoginManager", "signed in " + user);
				if (mCallback != null) mCallback.onSuccess(new LoginResult(mAccessToken));
			}
		});
	}

	public void logOut() {
		mAccessToken = null;
	}
}
