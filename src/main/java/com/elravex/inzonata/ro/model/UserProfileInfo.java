/*
 * Carries the fields of a profile update as immutable strings with no validation: first and last
 * name, sex, email, the current password, a new password and its confirmation, and the values
 * booApiDay and booApiGeo.
 */
package com.elravex.inzonata.ro.model;

public class UserProfileInfo {
	private final String mEmail;
	private final String mPasswordCurrent;
	private final String mPassword;
	private final String mPasswordConfirm;
	private final String mFirstName;
	private final String mLastName;
	private final String mSex;
	private final String mBooApiDay;
	private final String mBooApiGeo;

	/**
	 * Arguments come in a different order from the fields, with names and sex first, then email
	 * and the three passwords. Nothing is checked, so any of them may be null.
	 */
	public UserProfileInfo(String firstName, String lastName, String sex, String email, String passwordCurrent, String password, String passwordConfirm, String booApiDay, String booApiGeo) {
		mFirstName = firstName;
		mLastName = lastName;
		mSex = sex;
		mEmail = email;
		mPasswordCurrent = passwordCurrent;
		mPassword = password;
		mPasswordConfirm = passwordConfirm;
		mBooApiDay = booApiDay;
		mBooApiGeo = booApiGeo;
	}

	public String getEmail() {
		return mEmail;
	}
	
	public String getPasswordCurrent() {
		return mPasswordCurrent;
	}
	
	public String getPassword() {
		return mPassword;
	}
	
	public String getPasswordConfirm() {
		return mPasswordConfirm;
	}
	
	public String getFirstName() {
		return mFirstName;
	}
	
	public String getLastName() {
		return mLastName;
	}
	
	public String getSex() {
		return mSex;
	}

	public String getBooApiDay() {
		return mBooApiDay;
	}
	
	public String getBooApiGeo() {
		return mBooApiGeo;
	}
}
