/*
 * Shows the signed-in user's account screen: buttons open profile editing, vouchers, points
 * history and terms, send a feedback email, or log out. On every resume, if the network is up and
 * the cached UserInfo is missing or incomplete, a background task fetches the user's profile. When
 * that profile is incomplete, the task then fetches the profile completion bonus server variable
 * and shows it in the bonus container. Logout signs out of the Facebook SDK and then the WebApi
 * session, clears the selected filters and returns to OffersMapActivity.
 */
package com.elravex.inzonata.ro.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.elravex.android.http.HttpResponse;
import com.elravex.android.managers.NetworkManager;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.model.UserInfo;
import com.elravex.inzonata.ro.webapi.GetServerVariables;
import com.elravex.inzonata.ro.webapi.WebApi;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public final class MyAccountActivity extends AuthApplicationShareBaseActivity {

	private static final String	ANALYTICS_NAME			= "My account page";
	
	private static final String	SUPPORT_EMAIL			= "support@app.example";
	private static final String	SUPPORT_EMAIL_SUBJECT	= "InZonaTa Android feedback";
	
	private static final boolean	CONFIRM_LOGOUT	= false;
	
	/**
	 * Profile fetched in onResume; it is assigned on the background thread. Once it reports
	 * complete, later resumes make no network calls.
	 */
	private UserInfo				mUserInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.KMyAccount);
		
		setContentView(R.layout.activity_my_account);
		
		// Starts with the start-shopping bonus text; onResume may replace it with the
		// complete-profile bonus.
		findViewById(R.id.button_my_account).setSelected(true);
		
		((TextView)findViewById(R.id.text_bonus)).setText(Html.fromHtml(getString(R.string.KStartShoppingBonus)));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		OnClickListener clickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch(v.getId()) {
					case R.id.button_edit_profile: {
						onButtonEditProfilePressed();
					} break;
					case R.id.button_my_vouchers: {
						onButtonMyVouchersPressed();
					} break;
					case R.id.button_fidelity_points: {
						onButtonFidelityPointsPressed();
					} break;
					case R.id.button_terms_conditions: {
						onButtonTermsPressed();
					} break;
					case R.id.button_feedback: {
						onButtonFeedbackPressed();
					} break;
					case R.id.button_logout: {
						onButtonLogoutPressed();
					} break;
				}
			}
			
		};
		
		findViewById(R.id.button_edit_profile).setOnClickListener(clickListener);
		findViewById(R.id.button_my_vouchers).setOnClickListener(clickListener);
		findViewById(R.id.button_fidelity_points).setOnClickListener(clickListener);
		findViewById(R.id.button_terms_conditions).setOnClickListener(clickListener);
		findViewById(R.id.button_feedback).setOnClickListener(clickListener);
		findViewById(R.id.button_logout).setOnClickListener(clickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The bonus container is hidden on each resume and only shown again when the fetch below
		// yields the bonus variable.
		findViewById(R.id.container_view_account_bonus).setVisibility(View.GONE);
		
		if(NetworkManager.getInstance().isConnected() && ((mUserInfo == null) || !mUserInfo.isComplete())) {
			// check if user's profile is complete or not
			new AsyncTask<Void, Void, HttpResponse>() {
			
				private Throwable	mError;
				
				@Override
				protected HttpResponse doInBackground(Void... params) {
					WebApi webApi = null;
					HttpResponse response = null;
					try {
						webApi = WebApi.getInstance();
						
						// try first to retrieve the user personal information from the server
						response = webApi.getUserInfo();
						// The response object is cast to UserInfo, so getUserInfo must return a
						// response that carries a UserInfo.
						mUserInfo = (response != null) ? ((UserInfo)response.getObject()) : null;
						
						// if the profile is not marked as complete, retrieve the
						// profile completion bonus server variable
						if((response != null) && (response.getCode() == HttpURLConnection.HTTP_OK) && (mUserInfo != null) && !mUserInfo.isComplete()) {
							// Replaces the user info response, so onPostExecute sees the server
							// variables response only when the profile is incomplete.
							response = webApi.getServerVariables(new GetServerVariables.Variable[]{GetServerVariables.Variable.POINT_PROFILE_COMPLETE_FULL});
						}
					} catch(Throwable t) {
						Log.e("InZonaTa.roApp", t.getMessage(), t);
						mError = t;
						response = null;
					}
					return response;
				}
				
				@Override
				protected void onPostExecute(HttpResponse response) {
					if((mError == null) && (response != null) && (response.getCode() == HttpURLConnection.HTTP_OK)) {
						Object responseObject = response.getObject();
						// Only the server variables response carries a JSONObject. When the
						// profile is already complete, the response still holds a UserInfo, this
						// check fails and the container stays hidden. optInt gives 0 if
						// "profile_complete_full" is absent.
						if((responseObject != null) && (responseObject instanceof JSONObject)) {
							((TextView)findViewById(R.id.text_bonus)).setText(Html.fromHtml(String.format(getString(R.string.KCompleteProfileBonus), Integer.valueOf(((JSONObject)responseObject).optInt("profile_complete_full")))));
							findViewById(R.id.container_view_account_bonus).setVisibility(View.VISIBLE);
						}
					}
				}				
			
			}.execute();
		}
	}
	
	private final void onButtonEditProfilePressed() {
		Intent showEditProfileActivityIntent = new Intent(this, ProfileEditActivity.class);
		// SINGLE_TOP with REORDER_TO_FRONT brings an existing ProfileEditActivity in the task to
		// the front instead of stacking a new one. The other navigation handlers below use the
		// same flags.
		showEditProfileActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(showEditProfileActivityIntent);
	}

	private final void onButtonMyVouchersPressed() {
		Intent showMyVouchersActivityIntent = new Intent(this, VouchersActivity.class);
		showMyVouchersActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(showMyVouchersActivityIntent);
	}
	
	private final void onButtonTermsPressed() {
		Intent showTermsActivityIntent = new Intent(this, TermsActivity.class);
		showTermsActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(showTermsActivityIntent);
	}
	
	private final void onButtonFidelityPointsPressed() {
		Intent showFidelityPointsIntent = new Intent(this, PointsHistoryActivity.class);
		showFidelityPointsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(showFidelityPointsIntent);
	}
	
	private final void onButtonFeedbackPressed() {
		// Builds a plain-text send intent addressed to the support address, with a fixed subject.
		// If no installed app handles it, a toast is shown instead of crashing.
		Intent sendFeedbackIntent = new Intent(Intent.ACTION_SEND);
		sendFeedbackIntent.setType("text/plain");
		sendFeedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ SUPPORT_EMAIL });
		sendFeedbackIntent.putExtra(Intent.EXTRA_SUBJECT, SUPPORT_EMAIL_SUBJECT);
		try {
			startActivity(sendFeedbackIntent);
		} catch(ActivityNotFoundException e) {
			Toast.makeText(this, R.string.KErrApplicationNotFound, Toast.LENGTH_LONG).show();
			Log.e("InZonaTa.roApp", e.getMessage(), e);
		}
	}
	
	private final void onButtonLogoutPressed() {
		logout();
	}
	
	private final void logout() {
		// Runs both sign-outs off the UI thread behind a progress dialog.
		new AsyncTask<Void, Void, HttpResponse<Void>>() {

			private Throwable mError;
			private ProgressDialog mProgressDialog;

			@Override
			protected void onPreExecute() {
				mProgressDialog = showProgressDialogSafe(null, getString(R.string.KMsgPleaseWait), true, false);
			}

			@Override
			protected HttpResponse<Void> doInBackground(Void... voids) {
				HttpResponse<Void> response;
				try {
					// Facebook logout runs first. If it throws, the server logout is never
					// attempted and the error branch below is taken.
					LoginManager.getInstance().logOut();	// first log out from facebook
					response = WebApi.getInstance().logout();
				} catch(Throwable t) {
					Log.e("InZonaTa.roApp", t.getMessage(), t);
					mError = t;
					response = null;
				}
				return response;
			}

			@Override
			protected void onPostExecute(HttpResponse<Void> response) {
				try {
					// If dismissing throws, the method returns early: no error is shown and no
					// navigation happens.
					mProgressDialog.dismiss();
				} catch(Throwable t) {
					Log.e("InZonaTa.roApp", t.getMessage(), t);
					return;
				}

				if(mError != null) {
					showErrorNotification(R.string.KErrLogout, getResources().getString(R.string.KErrLogout));
				} else if((response != null) && (response.getCode() != HttpURLConnection.HTTP_OK)) {
					showErrorNotification(R.string.KErrLogout, getResources().getString(R.string.KErrLogout));
				} else {
					// Clears the stored search filters, then opens OffersMapActivity with
					// CLEAR_TOP. If that activity is already in the stack, everything above it,
					// including this screen, is finished.
					clearSelectedFilters();
					Intent showStartupActivity = new Intent(MyAccountActivity.this, OffersMapActivity.class);
					showStartupActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(showStartupActivity);
				}
			}

		}.execute();
	}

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
	protected boolean isGoogleAnalyticsTrackable(){
		return true;
	}
	
	@Override
	protected String getGoogleAnalyticsTrackingName(){
		return ANALYTICS_NAME;
	}
}
