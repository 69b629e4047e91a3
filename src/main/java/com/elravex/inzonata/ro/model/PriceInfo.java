/*
 * Holds an offer's price data, read from JSON or a Parcel, as two strings and one int. It writes
 * them back to a Parcel in the same order the Parcel constructor reads them, which both sides must
 * keep.
 */
package com.elravex.inzonata.ro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public final class PriceInfo implements Parcelable {

	private static final String JSON_KEY_PRICE_EUR = "price_sms_eur";
	private static final String JSON_KEY_POINTS = "points";
	private static final String JSON_KEY_INSTALLMENTS_MINIMUM_AMOUNT = "installments_minimum_ammount";
	
	public static final Parcelable.Creator<PriceInfo> CREATOR = new Parcelable.Creator<PriceInfo>() {
		@Override
		public PriceInfo createFromParcel(final Parcel source) {
			return new PriceInfo(source);
		}
		@Override
		public PriceInfo[] newArray(final int size) {
			return new PriceInfo[size];
		}
	};

	private final String mPriceSmsEur;
	private final String mPoints;
	private final int mInstallmentsMinimumAmount;
	
	public PriceInfo(final JSONObject json) {
		// optString with one argument returns an empty string, not null, when the key is missing,
		// so after JSON parsing neither string field is null.
		mPriceSmsEur	 			= json.optString(JSON_KEY_PRICE_EUR);
		mPoints						= json.optString(JSON_KEY_POINTS);
		// A missing value, or one that cannot be read as a number, falls back to
		// Integer.MAX_VALUE, the largest int.
		mInstallmentsMinimumAmount	= json.optInt(JSON_KEY_INSTALLMENTS_MINIMUM_AMOUNT, Integer.MAX_VALUE);
	}
	
	public PriceInfo(final Parcel source) {
		mPriceSmsEur		 		= source.readString();
		mPoints						= source.readString();
		mInstallmentsMinimumAmount	= source.readInt();
	}
	
	//region GET
	public String getPriceSmsEur() {
		return mPriceSmsEur;
	}
	public String getPoints() {
		return mPoints;
	}
	public int getInstallmentsMinimumAmount() {
		return mInstallmentsMinimumAmount;
	}
	//endregion
	
	//region Parcelable
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(mPriceSmsEur);
		dest.writeString(mPoints);
		dest.writeInt(mInstallmentsMinimumAmount);
	}
	//endregion

}
