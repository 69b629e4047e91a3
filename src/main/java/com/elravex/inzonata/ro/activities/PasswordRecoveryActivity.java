/*
 * Validates the typed e-mail address on the UI thread, then sends the recovery request on a
 * background thread behind a modal progress dialog. It reports the server's message as an info or
 * error notification. The screen stays open afterwards in every case, so the user can retry.
 */
package com.elravex.inzonata.ro.activities;

import android.app.Activity;
import android.app.ProgressDialog;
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
 * Password recovery screen, started by the login screen. Asks the server to send a recovery
 * e-mail and shows the server's answer.
 */
public final class PasswordRecoveryActivity extends ApplicationShareBaseActivity {

	/**
	 * Name reported to analytics through getGoogleAnalyticsTrackingName.
	 */
	private static final String	ANALYTICS_NAME	= "Password recovery page";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.KPasswordRecovery);

		setContentView(R.layout.activity_password_recovery);

		// Marks the my-account button as the current section; the drawer-close override below
		// restores this.
		findViewById(R.id.button_my_account).setSelected(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Set in onPostCreate, after setContentView in onCreate, so the button already exists.
		findViewById(R.id.button_send).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onButtonSendPressed();
			}

		});
	}

	private final void onButtonSendPressed() {
		// Only surrounding whitespace is removed; the trimmed value is what gets validated and
		// sent.
		final String email = ((EditText)findViewById(R.id.edit_email)).getText().toString().trim();

		if(email.length() == 0) {
			showErrorNotification(R.string.KErrPleaseEnterEmail, getString(R.string.KErrPleaseEnterEmail));
		} else if(!email.toUpperCase().matches("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}")) {
			showErrorNotification(R.string.KErrPleaseEnterValidEmail, getString(R.string.KErrPleaseEnterValidEmail));
		} else {
			// hide keyboard
			((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(findViewById(R.id.button_send).getWindowToken(), 0);

			// The network call must stay off the UI thread. onPreExecute and onPostExecute run on
			// the UI thread, so they may touch the dialog and notifications.
			new AsyncTask<Void, Void, HttpResponse<Void>>() {

				private ProgressDialog	mProgressDialog	= null;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Shown before the request starts and dismissed in onPostExecute.
					mProgressDialog = showProgressDialogSafe(null, getString(R.string.KMsgPleaseWait), true, false);
				}

				@Override
				protected HttpResponse<Void> doInBackground(Void... voids) {
					HttpResponse<Void> response = null;
					try {
						// Captures the email local, which is final, so the background thread sees
						// the validated value.
						response = WebApi.getInstance().requestPasswordRecovery(email);
					} catch(Throwable t) {
						// Any failure is logged and leaves response null, which onPostExecute
						// reports as an unknown error.
						Log.e("InZonaTa.roApp", t.getMessage(), t);
					}
					return response;
				}

				@Override
				protected void onPostExecute(HttpResponse<Void> response) {
					super.onPostExecute(response);

					try {
						// A failed dismiss is logged but does not stop the result from being
						// shown.
						mProgressDialog.dismiss();
					} catch(Throwable t) {
						Log.e("InZonaTa.roApp", t.getMessage(), t);
					}

					// With no response, or a response without a message, nothing server-specific
					// can be shown, so the generic error is used even for a 200 reply.
					if((response == null) || (response.getMessage() == null)) {
						showErrorNotification(R.string.KErrUnknown, getString(R.string.KErrUnknown));
					} else if(response.getCode() == HttpURLConnection.HTTP_OK) {
						// A 200 reply shows the server's own text as information.
						showInfoNotification(R.string.KPasswordRecovery, response.getMessage());
					} else {
						// Any other status shows the server's text as an error, titled with the
						// recovery string id.
						showErrorNotification(R.string.KPasswordRecovery, response.getMessage());
					}
				}

			}.execute();
		}
	}

	@Override
	protected void onSearchFiltersSlidingDrawerClosed() {
		// The base drawer handling can change the selected navigation button, so this screen's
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
