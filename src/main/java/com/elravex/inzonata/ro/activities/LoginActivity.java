/*
 * Runs the login screen: it checks that an email and password were typed, signs in through the
 * WebApi singleton on a background task, and closes with RESULT_OK once the server answers 200.
 * Taps on the authenticate button and the keyboard's Done action on the password field both go
 * through onButtonAuthenticatePressed. Any other answer shows an error notification chosen by the
 * HTTP status. A link opens the password recovery screen.
 */
package com.elravex.inzonata.ro.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.model.SessionInfo;
import com.elravex.inzonata.ro.webapi.WebApi;

import java.net.HttpURLConnection;

public final class LoginActivity extends ApplicationShareBaseActivity {

	/**
	 * Request code for starting this activity for a result; its value is taken from a string
	 * resource id.
	 */
	public static final int	REQUEST_CODE_LOGIN	= R.string.KLoginToAccount;

	private static final String	ANALYTICS_NAME	= "Log in page";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.KLoginToYourAccount);

		setContentView(R.layout.activity_login);

		findViewById(R.id.button_my_account).setSelected(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		OnClickListener clickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch(v.getId()) {
					case R.id.button_authenticate: {
						onButtonAuthenticatePressed();
					}
						break;
					case R.id.text_recover_password: {
						onButtonRecoverPasswordPressed();
					}
						break;
				}
			}

		};

		EditText editPassword = (EditText)findViewById(R.id.edit_password);
		// Sets the default typeface on the password field, replacing whatever font the layout or
		// the password input type gave it.
		editPassword.setTypeface(Typeface.DEFAULT);

		editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean rezult = false;
				// Only the Done action starts a login and returns true to consume the event; any
				// other action returns false so the default handling still runs.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					onButtonAuthenticatePressed();
					rezult = true;
				}
				return rezult;
			}
		});

		findViewById(R.id.button_authenticate).setOnClickListener(clickListener);
		findViewById(R.id.text_recover_password).setOnClickListener(clickListener);
	}

	private final void onButtonAuthenticatePressed() {
		final String email = ((EditText)findViewById(R.id.edit_email)).getText().toString();
		final String password = ((EditText)findViewById(R.id.edit_password)).getText().toString();

		// The email is checked first, so if both fields are empty only the email error is shown
		// and no request is made.
		if((email == null) || (email.length() == 0)) {
			showErrorNotification(R.string.KErrPleaseEnterEmail, getString(R.string.KErrPleaseEnterEmail));
		} else if((password == null) || (password.length() == 0)) {
			showErrorNotification(R.string.KErrPleaseEnterPassword, getString(R.string.KErrPleaseEnterPassword));
		} else {
			// hide keyboard
			((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(findViewById(R.id.button_authenticate).getWindowToken(), 0);

			// onPreExecute shows a progress dialog on the UI thread, doInBackground runs the
			// blocking login call, and onPostExecute removes the dialog and acts on the result.
			// mError carries an exception from the background thread to onPostExecute.
			new AsyncTask<Void, Void, HttpResponse>() {

				private Throwable			mError			= null;
				private ProgressDialog	mProgressDialog	= null;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Keeps the returned dialog so onPostExecute can dismiss it.
					mProgressDialog = showProgressDialogSafe(null, getString(R.string.KMsgPleaseWait), true, false);
				}

				@SuppressWarnings("rawtypes")
				@Override
				protected HttpResponse doInBackground(Void... voids) {
					HttpResponse response = null;
					try {
						response = WebApi.getInstance().login(email, password);
					} catch(Throwable t) {
						Log.e("InZonaTa.roApp", t.getMessage(), t);
						mError = t;
						response = null;
					}
					return response;
				}

				@SuppressWarnings("rawtypes")
				@Override
				protected void onPostExecute(HttpResponse response) {
					super.onPostExecute(response);

					try {
						// If dismissing fails, the failure is only logged and the result is still
						// handled below.
						mProgressDialog.dismiss();
					} catch(Throwable t) {
						Log.e("InZonaTa.roApp", t.getMessage(), t);
					}

					// A thrown exception or a null response gives the generic authentication
					// error.
					if((mError != null) || (response == null)) {
						Log.e("InZonaTa.roApp", mError.getMessage(), mError);
						showErrorNotification(R.string.KErrAuthentication, getResources().getString(R.string.KErrAuthentication));
					} else if(response.getCode() == HttpURLConnection.HTTP_OK) {
						SessionInfo sessionInfo = WebApi.getInstance().getSessionInfo();
						String accessToken = null;
						if(sessionInfo != null) {
							accessToken = sessionInfo.getToken();
						}

						// Reports success to the activity that started this one for a result, then
						// closes the login screen.
						setResult(RESULT_OK);
						finish();
					} else {
						// 401 means wrong email or password, 403 gets a legal-person message, and
						// any other non-200 code gets the generic authentication error.
						switch(response.getCode()) {
							case HttpURLConnection.HTTP_UNAUTHORIZED:
								showErrorNotification(R.string.KErrAuthenticationInvalidCredentials,
										getString(R.string.KErrAuthenticationInvalidCredentials));
							break;
							case HttpURLConnection.HTTP_FORBIDDEN:
								showErrorNotification(R.string.KErrAuthenticationAsLegalPerson,
										getString(R.string.KErrAuthenticationAsLegalPerson));
							break;
							default:
								showErrorNotification(R.string.KErrAuthentication, getString(R.string.KErrAuthentication));
							break;
						}
					}
				}

			}.execute();
		}
	}

	private final void onButtonRecoverPasswordPressed() {
		Intent showPasswordRecoveryIntent = new Intent(this, PasswordRecoveryActivity.class);
		// NO_HISTORY drops the recovery screen from the back stack once the user leaves it, and
		// EXCLUDE_FROM_RECENTS keeps it out of the recent apps list.
		showPasswordRecoveryIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(showPasswordRecoveryIntent);
	}

	/**
	 * Closing the search filters drawer can change the bottom button selection, so the my account
	 * button is marked selected again.
	 */
	@Override
	protected void onSearchFiltersSlidingDrawerClosed() {
		super.onSearchFiltersSlidingDrawerClosed();
		// show my account button as selected on drawer closed
		findViewById(R.id.button_my_account).setSelected(true);
	}

	/**
	 * Opts this screen into analytics tracking under ANALYTICS_NAME.
	 */
	@Override
	protected boolean isGoogleAnalyticsTrackable() {
		return true;
	}

	@Override
	protected String getGoogleAnalyticsTrackingName() {
		return ANALYTICS_NAME;
	}
}
