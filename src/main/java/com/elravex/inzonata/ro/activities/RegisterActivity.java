/*
 * Collects an e-mail address and a password typed twice and validates them on the UI thread. It
 * then sends the registration on a background thread behind a modal progress dialog. Validation
 * stops at the first failing rule, so each press shows at most one error. On HTTP 200 the activity
 * returns RESULT_OK; on any other outcome it stays open with an error so the user can correct the
 * fields.
 */
package com.elravex.inzonata.ro.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.webapi.WebApi;

import java.net.HttpURLConnection;

/**
 * Registration screen. A successful registration finishes it with RESULT_OK, once the session of
 * the new account is stored, so the screen that started it for a result can carry on.
 */
public final class RegisterActivity extends ApplicationShareBaseActivity {

	/**
	 * Name reported to analytics through getGoogleAnalyticsTrackingName.
	 */
	private static final String	ANALYTICS_NAME	= "Register page";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.KRegister);

		setContentView(R.layout.activity_register);

		// Marks the my-account button as the current section; the drawer-close override restores
		// it.
		findViewById(R.id.button_my_account).setSelected(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// After the base setup, both password fields are given Typeface.DEFAULT, replacing
		// whatever face the layout or input type set, before the register button is wired.
		super.onPostCreate(savedInstanceState);

		((EditText)findViewById(R.id.edit_password)).setTypeface(Typeface.DEFAULT);
		((EditText)findViewById(R.id.edit_password_confirm)).setTypeface(Typeface.DEFAULT);

		findViewById(R.id.button_register).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onButtonRegisterPressed();
			}

		});
	}

	/**
	 * Checks the fields in order, so only one error shows at a time. The register call runs off the
	 * UI thread.
	 */
	private final void onButtonRegisterPressed() {
		// The e-mail is trimmed, but both passwords are taken exactly as typed, so leading or
		// trailing spaces count toward length and matching.
		final String email = ((EditText)findViewById(R.id.edit_email)).getText().toString().trim();
		final String password = ((EditText)findViewById(R.id.edit_password)).getText().toString();
		final String passwordConfirm = ((EditText)findViewById(R.id.edit_password_confirm)).getText().toString();
		// Minimum length read from an integer resource, used both for the check and in the error
		// text.
		final int MIN_PASSWORD_LENGTH = getResources().getInteger(R.integer.KMinPasswordLength);

		// Rules run in this order: e-mail present, e-mail format on the upper-cased text, password
		// present, password long enough, confirmation present, confirmation equal. Example: with a
		// minimum of 6, "abc12" fails the length rule and the message is formatted with 6.
		if(email.length() == 0) {
			showErrorNotification(R.string.KErrPleaseEnterEmail, getString(R.string.KErrPleaseEnterEmail));
		} else if(!email.toUpperCase().matches("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}")) {
			showErrorNotification(R.string.KErrPleaseEnterValidEmail, getString(R.string.KErrPleaseEnterValidEmail));
		} else if(password.length() == 0) {
			showErrorNotification(R.string.KErrPleaseEnterPassword, getString(R.string.KErrPleaseEnterPassword));
		} else if(password.length() < MIN_PASSWORD_LENGTH) {
			showErrorNotification(R.string.KErrPasswordTooShort, String.format(getString(R.string.KErrPasswordTooShort), MIN_PASSWORD_LENGTH));
		} else if(passwordConfirm.length() == 0) {
			showErrorNotification(R.string.KErrPleaseEnterPasswordConfirm, getString(R.string.KErrPleaseEnterPasswordConfirm));
		} else if(!password.equals(passwordConfirm)) {
			showErrorNotification(R.string.KErrPleaseEnterPasswordConfirmMismatch, getString(R.string.KErrPleaseEnterPasswordConfirmMismatch));
		} else {
			// hide keyboard
			((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(findViewById(R.id.button_register).getWindowToken(), 0);

			// The register call must stay off the UI thread; the dialog and the result handling
			// run on the UI thread.
			new AsyncTask<Void, Void, HttpResponse<Void>>() {

				private ProgressDialog	mProgressDialog	= null;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Shown before the request and dismissed first thing in onPostExecute.
					mProgressDialog = showProgressDialogSafe(null, getString(R.string.KMsgPleaseWait), true, false);
				}

				@Override
				protected HttpResponse<Void> doInBackground(Void... voids) {
					HttpResponse<Void> response = null;
					try {
						// Sends the password and its confirmation as separate values; they are
						// already known to be equal.
						response = WebApi.getInstance().register(email, password, passwordConfirm);
					} catch(Throwable t) {
						// Any failure is logged and leaves response null, reported below as a
						// generic registration error.
						Log.e("InZonaTa.roApp", t.getMessage(), t);
					}
					return response;
				}

				@Override
				protected void onPostExecute(HttpResponse<Void> response) {
					super.onPostExecute(response);

					try {
						// A failed dismiss is only logged, so the outcome is still shown.
						mProgressDialog.dismiss();
					} catch(Throwable t) {
						Log.e("InZonaTa.roApp", t.getMessage(), t);
					}

					// No response at all means nothing server-specific to show, so the fixed
					// registration error is used.
					if(response == null) {
						showErrorNotification(R.string.KErrRegistration, getString(R.string.KErrRegistration));
					} else if(response.getCode() == HttpURLConnection.HTTP_OK) {
						// The result is set before finish so the starting screen receives
						// RESULT_OK.
						setResult(RESULT_OK);
						finish();
					} else {
						// The server's own message, e.g. for an address already registered.
						showErrorNotification(R.string.KErrRegistration, response.getMessage() != null ? response.getMessage() : getString(R.string.KErrRegistration));
					}
				}

			}.execute();
		}
	}

	@Override
	protected void onSearchFiltersSlidingDrawerClosed() {
		// The base drawer handling can change the selected navigation button, so the my-account
		// button is selected again.
		super.onSearchFiltersSlidingDrawerClosed();
		// show my account button as selected on drawer closed
		findViewById(R.id.button_my_account).setSelected(true);
	}

	@Override
	protected boolean isGoogleAnalyticsTrackable() {
		// This screen always reports a page view under ANALYTICS_NAME.
		return true;
	}

	@Override
	protected String getGoogleAnalyticsTrackingName() {
		return ANALYTICS_NAME;
	}
}
