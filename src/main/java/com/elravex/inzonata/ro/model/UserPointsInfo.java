/*
 * Holds one immutable points entry for a user, built either from a JSON object returned by the web
 * API or from a Parcel when passed between Android components. The JSON constructor reads each
 * field by key and fills in a default when the key is missing. writeToParcel and the Parcel
 * constructor must keep exactly the same field order, because Parcel values are read back by
 * position rather than by name.
 */
package com.elravex.inzonata.ro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class UserPointsInfo implements Parcelable {
	private static final String JSON_KEY_USER_POINTS_ID = "user_puncte_id";
	private static final String JSON_KEY_PERSON_ID = "pers_fizica_id";
	private static final String JSON_KEY_EMAIL_CAMPAIGN_ID = "campanie_email_id";
	private static final String JSON_KEY_POINTS_COUNT = "nr_puncte";
	private static final String JSON_KEY_USERNAME = "username";
	private static final String JSON_KEY_DATE = "data";
	private static final String JSON_KEY_HAS_ORDER = "has_order";
	private static final String JSON_KEY_POINTS_TYPE = "tip_puncte";
	private static final String JSON_KEY_POINTS_TYPE_DESCRIPTION = "tip_puncte_descr";
	private static final String JSON_KEY_REASON = "motiv";
	private static final String JSON_KEY_EXTRA = "extra";
	
	/**
	 * Shared by every JSON parse. It reads year-month-day text in the device's default locale and
	 * time zone, so a parsed date is midnight local time on that day.
	 */
	private static final SimpleDateFormat DATE_FORMAT_YYYY_MM_DD = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Lets Android rebuild instances from a Parcel by delegating to the Parcel constructor.
	 */
	public static final Creator<UserPointsInfo> CREATOR = new Creator<UserPointsInfo>() {
		@Override
		public UserPointsInfo createFromParcel(Parcel source) {
			return new UserPointsInfo(source);
		}

		@Override
		public UserPointsInfo[] newArray(int size) {
			return new UserPointsInfo[size];
		}
	};

	private final long mUserPointsId;
	private final String mPersonId;
	private final String mEmailCampaignId;
	private final int mPointsCount;
	private final String mUsername;
	private final Date mDate;
	private final String mHasOrder;
	private final String mPointsType;
	private final String mPointsTypeDescription;
	private final String mReason;
	private final String mExtra;
	
	public UserPointsInfo(JSONObject userPointsInfo) throws ParseException {
		// A missing id defaults to Integer.MIN_VALUE widened to long (-2147483648), which is a
		// different value from the Long.MIN_VALUE used for a missing date in the Parcel form.
		mUserPointsId = userPointsInfo.optLong(JSON_KEY_USER_POINTS_ID, Integer.MIN_VALUE);
		// Missing string keys give null rather than an empty string, and a missing point count
		// gives 0.
		mPersonId = userPointsInfo.optString(JSON_KEY_PERSON_ID, null);
		mEmailCampaignId = userPointsInfo.optString(JSON_KEY_EMAIL_CAMPAIGN_ID, null);
		mPointsCount = userPointsInfo.optInt(JSON_KEY_POINTS_COUNT, 0);
		mUsername = userPointsInfo.optString(JSON_KEY_USERNAME, null);
		String date = userPointsInfo.optString(JSON_KEY_DATE, null);
		// The date is parsed only when present. A malformed date throws ParseException out of the
		// constructor, so no partly built object is returned. Extra text after a valid leading
		// date is ignored by parse.
		mDate = (date != null) ? DATE_FORMAT_YYYY_MM_DD.parse(date) : null;
		mHasOrder = userPointsInfo.optString(JSON_KEY_HAS_ORDER, null);
		mPointsType = userPointsInfo.optString(JSON_KEY_POINTS_TYPE, null);
		mPointsTypeDescription = userPointsInfo.optString(JSON_KEY_POINTS_TYPE_DESCRIPTION, null);
		mReason = userPointsInfo.optString(JSON_KEY_REASON, null);
		mExtra = userPointsInfo.optString(JSON_KEY_EXTRA, null);
	}
	
	/**
	 * Reads fields in the exact order writeToParcel writes them. Adding or reordering a field in
	 * one method without the other shifts every later value.
	 */
	public UserPointsInfo(Parcel source) {
		mUserPointsId = source.readLong();
		mPersonId = source.readString();
		mEmailCampaignId = source.readString();
		mPointsCount = source.readInt();
		mUsername = source.readString();
		long timestamp = source.readLong();
		// Long.MIN_VALUE is the value writeToParcel writes for a null date, so a null date comes
		// back as null after the round trip.
		mDate = (timestamp != Long.MIN_VALUE) ? new Date(timestamp) : null;
		mHasOrder = source.readString();
		mPointsType = source.readString();
		mPointsTypeDescription = source.readString();
		mReason = source.readString();
		mExtra = source.readString();
	}
	
	public long getUserPointsId() {
		return mUserPointsId;
	}

	public String getPersonId() {
		return mPersonId;
	}

	public String getEmailCampaignId() {
		return mEmailCampaignId;
	}

	public int getPointsCount() {
		return mPointsCount;
	}

	public String getUsername() {
		return mUsername;
	}

	public Date getDate() {
		return mDate;
	}

	public String getHasOrder() {
		return mHasOrder;
	}

	public String getPointsType() {
		return mPointsType;
	}

	public String getPointsTypeDescription() {
		return mPointsTypeDescription;
	}

	public String getReason() {
		return mReason;
	}

	public String getExtra() {
		return mExtra;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mUserPointsId);
		dest.writeString(mPersonId);
		dest.writeString(mEmailCampaignId);
		dest.writeInt(mPointsCount);
		dest.writeString(mUsername);
		// Parcel has no null long, so a missing date is written as Long.MIN_VALUE.
		dest.writeLong((mDate != null) ? mDate.getTime() : Long.MIN_VALUE);
		dest.writeString(mHasOrder);
		dest.writeString(mPointsType);
		dest.writeString(mPointsTypeDescription);
		dest.writeString(mReason);
		dest.writeString(mExtra);
	}
}
