/*
 * Loads the signed-in user's profile from WebApi and fills an edit form with it: names, gender,
 * email, notification flags and a locally stored route preference. It also marks with icons
 * whether any interest categories and any counties, cities or zones are set. Save validates the
 * form, stores the route preference, then sends a UserProfileInfo to the server on a background
 * task and reports the result in a notification. The form is reloaded on every onResume, so
 * returning from the category or location screens refreshes the icons. Both network calls follow
 * the same pattern: a progress dialog, a background request, then a dismiss and a branch on the
 * error and HTTP code.
 */
package com.elravex.inzonata.ro.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elravex.android.google.directions.Directions;
import com.elravex.android.http.HttpResponse;
import com.elravex.android.managers.PreferencesManager;
import com.elravex.android.util.SafeComparator;
import com.elravex.android.util.Util;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.model.UserInfo;
import com.elravex.inzonata.ro.model.UserProfileInfo;
import com.elravex.inzonata.ro.webapi.WebApi;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.regex.Pattern;

public final class ProfileEditActivity extends AuthBaseActivity {
	/**
	 * Screen name reported through getGoogleAnalyticsTrackingName.
	 */
	private static final String ANALYTICS_NAME = "Edit profile page";
	
	/**
	 * Last profile loaded from the server; set only when initialize gets a non-null value.
	 */
	private UserInfo mUserInfo;
	/**
	 * Parsed ids from the profile strings; they are used only to choose the check or error icon on
	 * the interest buttons.
	 */
	private ArrayList<Integer> mUserInterestedCategoryIds;
	private ArrayList<Integer> mUserInterestedCountyIds;
	private ArrayList<Integer> mUserInterestedCityIds;
	private ArrayList<Integer> mUserInterestedZoneIds;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        setTitle(R.string.KEditAccount);
        setContentView(R.layout.activity_profile_edit);
        findViewById(R.id.button_my_account).setSelected(true);

        // Sets the default result to canceled; nothing in this class sets another result.
        setResult(RESULT_CANCELED);
    }

	@Override
    protected void onResume() {
        super.onResume();
        
        // Fetches again on every resume, not only on first creation, so changes made in the
        // category or location screens show up when the user comes back.
        setup();
    }

    private final void setup() {
    	// The task returns the whole HttpResponse so that onPostExecute can check the status code
    	// as well as the body.
    	new AsyncTask<Void, Void, HttpResponse<UserInfo>>() {
        	private Throwable mError;
        	private ProgressDialog mProgressDialog;
    		
            @Override
            protected void onPreExecute() {
    			// Shown in onPreExecute and dismissed in onPostExecute, so it covers exactly the
    			// network call.
    			mProgressDialog = showProgressDialogSafe(null, getString(R.string.KMsgPleaseWait), true, false);
            }

            @Override
            protected HttpResponse<UserInfo> doInBackground(Void... args) {
            	HttpResponse<UserInfo> response = null;
            	
                try {
                	response = WebApi.getInstance().getUserInfo();
                }
                catch (Throwable t) {
    				Log.e("InZonaTa.roApp", t.getMessage(), t);
    				mError = t;
                }
                
                return response;
            }

            @Override
            protected void onPostExecute(HttpResponse<UserInfo> response) {
            	try {
            		// A failure to dismiss is only logged, so the response is still handled below.
            		mProgressDialog.dismiss();
            	}
            	catch (Throwable t) {
            		Log.e("InZonaTa.roApp", t.getMessage(), t);
            	}
            	
            	// The form is filled only when there was no exception, a response exists, its code
            	// is 200 and it carries a body; any other case shows the retrieval error and
            	// leaves the form unfilled with no save listener attached.
            	if (mError == null && response != null && response.getCode() == HttpURLConnection.HTTP_OK && response.getObject() != null)
            		initialize(response.getObject());
            	else
					showErrorNotification(R.string.KErrProfileDataRetrieving, getResources().getString(R.string.KErrProfileDataRetrieving));
            }
    	}.execute();
    }
    
    /**
     * Reads the form, stops at the first failing check with a specific error notification, and
     * otherwise saves the route preference and submits the profile.
     */
    private final void onButtonSaveClicked() {
    	// get user inserted data
    	String firstName = ((TextView)findViewById(R.id.text_profile_first_name)).getText().toString();
    	String lastName = ((TextView)findViewById(R.id.text_profile_last_name)).getText().toString();
    	// Gender is sent as a code: "1" when the male radio is checked, otherwise "2".
    	String sex = ((RadioButton)findViewById(R.id.radio_button_male)).isChecked() ? "1" : "2";
    	String email = ((TextView)findViewById(R.id.text_profile_email)).getText().toString();
    	String passwordCurrent = ((TextView)findViewById(R.id.text_profile_current_password)).getText().toString();
    	String password = ((TextView)findViewById(R.id.text_profile_new_password)).getText().toString();
    	String passwordConfirm = ((TextView)findViewById(R.id.text_profile_password_confirm)).getText().toString();
    	String booApiDay = ((CheckBox)findViewById(R.id.checkbox_daily_notifications)).isChecked() ? "1" : "0";
    	String booApiGeo = ((CheckBox)findViewById(R.id.checkbox_geo_notifications)).isChecked() ? "1" : "0";
    	
    	// validate first name
    	if (firstName.length() == 0 || !Pattern.matches("[\\p{L}\\s'-]*", firstName)) {
			// Reached when the name is empty or contains any character other than a letter,
			// whitespace, apostrophe or hyphen: "Ana-Maria" passes, "Ana2" fails.
			showErrorNotification(R.string.KErrPleaseEnterFirstName, getString(R.string.KErrPleaseEnterFirstName));
			return;
    	}
    	
    	// validate last name
    	if (lastName.length() == 0 || !Pattern.matches("[\\p{L}\\s'-]*", lastName)) {
			showErrorNotification(R.string.KErrPleaseEnterLastName, getString(R.string.KErrPleaseEnterLastName));
			return;
    	}
    	
    	// Joins the three password fields; for example "", "abc" and "" give "abc", which is
    	// non-empty.
    	String passwordCheckString = String.format("%1$s%2$s%3$s", passwordCurrent, password, passwordConfirm);
    	
    	// All password checks run only when at least one password field is filled; with all three
    	// empty, the profile is sent without a password change.
    	if (!Util.isNullOrEmpty(passwordCheckString)) {
	    	// validate password current
	    	if (Util.isNullOrEmpty(passwordCurrent)) {
				showErrorNotification(R.string.KErrPleaseEnterPasswordCurrent, getString(R.string.KErrPleaseEnterPasswordCurrent));
				return;
	    	}
	    	
	    	// validate password new
	    	if (Util.isNullOrEmpty(password)) {
				showErrorNotification(R.string.KErrPleaseEnterPassword, getString(R.string.KErrPleaseEnterPassword));
				return;
	    	}
	    	
	    	// validate password new length
			final int MIN_PASSWORD_LENGTH = getResources().getInteger(R.integer.KMinPasswordLength);
			
			// The minimum length comes from an integer resource and is also inserted into the
			// error text.
			if (password.length() < MIN_PASSWORD_LENGTH) {
				showErrorNotification(R.string.KErrPasswordTooShort, String.format(getString(R.string.KErrPasswordTooShort), MIN_PASSWORD_LENGTH));
				return;
			}
	    	
	    	// validate password confirm
	    	if (Util.isNullOrEmpty(passwordConfirm)) {
				showErrorNotification(R.string.KErrPleaseEnterPasswordConfirm, getString(R.string.KErrPleaseEnterPasswordConfirm));
				return;
	    	} 
			
	    	// check that passwords match
	    	if (!password.equals(passwordConfirm)) {
				// Checked last, after both the new password and the confirmation are known to be
				// non-empty.
				showErrorNotification(R.string.KErrPleaseEnterPasswordConfirmMismatch, getString(R.string.KErrPleaseEnterPasswordConfirmMismatch));
				return;
			}
    	}
    	
    	// Stored locally as the TravelMode ordinal before the request is sent, so it persists even
    	// if the server rejects the edit.
    	PreferencesManager.getInstance().set("PREFERENCE_ROUTE_METHOD", ((RadioButton)findViewById(R.id.radio_route_driving)).isChecked() ? Directions.TravelMode.DRIVING.ordinal() : Directions.TravelMode.WALKING.ordinal());
    	
    	// send data to web api
    	final UserProfileInfo userProfileInfo = new UserProfileInfo(firstName, lastName, sex, email, passwordCurrent, 
    																password, passwordConfirm, booApiDay, booApiGeo);
    	
    	// Submits the profile off the UI thread; the fields were validated above and are captured
    	// in the final userProfileInfo.
    	new AsyncTask<Void, Void, HttpResponse<Void>>() {
    		private ProgressDialog mProgressDialog;
    		private Throwable mError = null;
    		
			@Override
			protected void onPreExecute() {
				mProgressDialog = showProgressDialogSafe(null, getString(R.string.KMsgPleaseWait), true, false);
			}

			@Override
			protected HttpResponse<Void> doInBackground(Void... params) {
				HttpResponse<Void> editProfileResponse = null;
	    		
	    		try {
					// An exception here is stored in mError; a non-200 reply comes back in the
					// response instead.
					editProfileResponse = WebApi.getInstance().requestEditProfile(userProfileInfo);
	    		}
	    		catch (Throwable t) {
    				Log.e("InZonaTa.roApp", t.getMessage(), t);
    				mError = t;
	    		}
	    		
	    		return editProfileResponse;
			}

			@Override
			protected void onPostExecute(HttpResponse<Void> response) {
				try {
					mProgressDialog.dismiss();
				}
				catch (Throwable t) {
					Log.e("InZonaTa.roApp", t.getMessage(), t);
				}
				
				// Branches in order: an exception gives the generic edit error, a 200 code gives
				// the success message, and any other reply gives an error carrying the response's
				// own message.
				if (mError != null) {
					Log.e("InZonaTa.roApp", mError.getMessage(), mError);
					showErrorNotification(R.string.KErrProfileEdit, getResources().getString(R.string.KErrProfileEdit));
				}
				else if (response != null && response.getCode() == HttpURLConnection.HTTP_OK)
					showInfoNotification(R.string.KMsgProfileEditSuccessfull, getResources().getString(R.string.KMsgProfileEditSuccessfull));
				else
					showErrorNotification(R.string.KErrProfileEdit, response.getMessage());
			}
    	}.execute();
    }
    
    /**
     * Parses the four semicolon-separated id strings, sets the interest button icons and
     * listeners, fills the form fields, and always attaches the save listener.
     */
    private final void initialize(UserInfo result) {
    	if (result != null) {
    		mUserInfo = result;
        	
    		// parsed data for domains
    		mUserInterestedCategoryIds = new ArrayList<Integer>();
    		String[] userInterestedCategoryIds = null;
    		// Items are parsed with Integer.parseInt; empty items are skipped and non-numeric ones
    		// are logged and dropped, so "3", "", "12" and "x" yield [3, 12].
    		String userInterestedCategoryIdsS = result.getCategoryInterests();
    		
    		if (userInterestedCategoryIdsS != null)
    			userInterestedCategoryIds = Util.fromCharacterSeparatedValues(userInterestedCategoryIdsS, ';', true);
    		
    		// A null or empty split leaves the list empty, which selects the error icon below.
    		if (userInterestedCategoryIds != null && userInterestedCategoryIds.length > 0) {
    			for (String item : userInterestedCategoryIds) {
    				try {
	    				if (item != null && item.length() > 0)
	    					mUserInterestedCategoryIds.add(Integer.parseInt(item));
    				}
    				catch (NumberFormatException e) {
    					Log.e("InZonaTa.roApp", e.getMessage(), e);
    				}
    			}
    		}
    		
    		// parsed data for counties
    		mUserInterestedCountyIds = new ArrayList<Integer>();
    		String[] userInterestedCountyIds = null;
    		String userInterestedCountyIdsS = result.getOffersCountiesCities();
    		
    		if (userInterestedCountyIdsS != null)
    			userInterestedCountyIds = Util.fromCharacterSeparatedValues(userInterestedCountyIdsS, ';', true);

    		if (userInterestedCountyIds != null && userInterestedCountyIds.length > 0) {
    			for (String item : userInterestedCountyIds) {
    				try {
	    				if (item != null && item.length() > 0)
	    					mUserInterestedCountyIds.add(Integer.parseInt(item));
    				}
    				catch (NumberFormatException e) {
    					Log.e("InZonaTa.roApp", e.getMessage(), e);
    				}
    			}
    		}
    		
    		// parsed data for cities
    		mUserInterestedCityIds = new ArrayList<Integer>();
    		String[] userInterestedCityIds = null;
    		String userInterestedCityIdsS = result.getOffersCityId();
    		
    		if (userInterestedCityIdsS != null)
    			userInterestedCityIds = Util.fromCharacterSeparatedValues(userInterestedCityIdsS, ';', true);
    		
    		if (userInterestedCityIds != null && userInterestedCityIds.length > 0) {
    			for (String item : userInterestedCityIds) {
    				try {
	    				if (item != null && item.length() > 0)
	    					mUserInterestedCityIds.add(Integer.parseInt(item));
    				}
    				catch (NumberFormatException e) {
    					Log.e("InZonaTa.roApp", e.getMessage(), e);
    				}
    			}
    		}
    		
    		// parsed data for zones
    		mUserInterestedZoneIds = new ArrayList<Integer>();
    		String[] userInterestedZoneIds = null;
    		String userInterestedZoneIdsS = result.getOffersZoneId();
    		
    		if (userInterestedZoneIdsS != null)
    			userInterestedZoneIds = Util.fromCharacterSeparatedValues(userInterestedZoneIdsS, ';', true);
    		
    		if (userInterestedZoneIds != null && userInterestedZoneIds.length > 0) {
    			for (String item : userInterestedZoneIds) {
    				try {
	    				if (item != null && item.length() > 0)
	    					mUserInterestedZoneIds.add(Integer.parseInt(item));
    				}
    				catch (NumberFormatException e) {
    					Log.e("InZonaTa.roApp", e.getMessage(), e);
    				}
    			}
    		}
    		
    		// Two shared drawables: the check marks a section that has at least one id, the error
    		// icon one that has none.
    		Drawable errorIcon = getResources().getDrawable(R.drawable.icon_error_orange_round_white);
    		Drawable correctIcon = getResources().getDrawable(R.drawable.icon_checkmark_green_round_white);
    		
    		// domains
    		Button correctInterestsButton = (Button)findViewById(R.id.button_interest_domains);
    		
    		// The category button shows the check only when at least one category id parsed.
    		correctInterestsButton.setCompoundDrawablesWithIntrinsicBounds(mUserInterestedCategoryIds != null && mUserInterestedCategoryIds.size() > 0 ? 
    																	 	   correctIcon : errorIcon, null, null, null);
    		
    		correctInterestsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(ProfileEditActivity.this, SelectProfileCategoriesActivity.class));
				}
			});
    		
    		// geographical zones
    		Button correctInterestedLocationsButon = (Button)findViewById(R.id.button_interest_locations);
    		
    		// Any one non-empty list among counties, cities and zones is enough for the locations
    		// button to show the check.
    		boolean geoZonesOk = mUserInterestedCountyIds != null && mUserInterestedCountyIds.size() > 0 ||
    							 mUserInterestedCityIds != null && mUserInterestedCityIds.size() > 0 ||
    							 mUserInterestedZoneIds != null && mUserInterestedZoneIds.size() > 0;
    		
    		// Location ids are shown only as this icon; changing them happens in
    		// SelectProfileLocationsActivity.
    		correctInterestedLocationsButon.setCompoundDrawablesWithIntrinsicBounds(geoZonesOk ? correctIcon : errorIcon, null, null, null);
    		correctInterestedLocationsButon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(ProfileEditActivity.this, SelectProfileLocationsActivity.class));
				}
			});
    		
    		// general info
    		((TextView)findViewById(R.id.text_profile_last_name)).setText(mUserInfo.getLastName());
        	((TextView)findViewById(R.id.text_profile_first_name)).setText(mUserInfo.getFirstName());
        	((RadioGroup)findViewById(R.id.radio_group_gender)).check(new SafeComparator<String>().compare("1", mUserInfo.getSex()) == 0 ? R.id.radio_button_male : R.id.radio_button_female);
        	((TextView)findViewById(R.id.text_profile_email)).setText(mUserInfo.getEmail());
        	
        	((RadioGroup)findViewById(R.id.radio_group_route_options)).check(PreferencesManager.getInstance().get("PREFERENCE_ROUTE_METHOD", Directions.TravelMode.DRIVING.ordinal()) == Directions.TravelMode.DRIVING.ordinal() ? R.id.radio_route_driving : R.id.radio_route_walking);
        	
        	((CheckBox)findViewById(R.id.checkbox_daily_notifications)).setChecked(mUserInfo.getBooApiDay());
        	((CheckBox)findViewById(R.id.checkbox_geo_notifications)).setChecked(mUserInfo.getBooApiGeo());
    	}
    	
    	// Attached only when initialize runs, which happens only after a successful load.
    	findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonSaveClicked();
			}
		});
    }

    @Override
    protected void onSearchFiltersSlidingDrawerClosed() {
    	super.onSearchFiltersSlidingDrawerClosed();
    	// Re-selects the account tab when the search drawer closes, matching onCreate.
    	findViewById(R.id.button_my_account).setSelected(true);
    }

    @Override
    protected boolean isGoogleAnalyticsTrackable() {
    	return true;
    }
	
	@Override
    protected String getGoogleAnalyticsTrackingName() {
		return ANALYTICS_NAME;
	}
}
