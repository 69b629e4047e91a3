/*
 * Builds an immutable map pin for an offer, either from a server JSON object or from a Parcel, and
 * writes it back to a Parcel in the same field order that the Parcel constructor reads it. The
 * JSON must hold the campaign email id and both coordinates. Title, short description, pin image
 * and category ids are optional and may end up null. Category ids arrive as one ';'-separated
 * string and are kept as integers, dropping parts that do not parse. Equality and hash code depend
 * only on the campaign email id.
 */
package com.elravex.inzonata.ro.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.elravex.android.util.Util;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfferPinInfo implements Parcelable {

	private static final String JSON_KEY_CAMPAIGN_EMAIL_ID = "campanie_email_id";
	private static final String JSON_KEY_LATITUDE = "latitudine";
	private static final String JSON_KEY_LONGITUDE = "longitudine";
	private static final String JSON_KEY_TITLE = "titlu";
	private static final String JSON_KEY_SHORT_DESCRIPTION = "scurta_descriere";
	private static final String JSON_KEY_PIN_IMAGE = "img_pin";
	private static final String JSON_KEY_CATEGORY_ID = "categorie_id";
	
	public static final Parcelable.Creator<OfferPinInfo> CREATOR = new Parcelable.Creator<OfferPinInfo>() {
		@Override
		public OfferPinInfo createFromParcel(final Parcel source) {
			return new OfferPinInfo(source);
		}
		@Override
		public OfferPinInfo[] newArray(final int size) {
			return new OfferPinInfo[size];
		}
	};
	
	private final String mCampaignEmailId;
	private final double mLatitude;
	private final double mLongitude;
	private final String mTitle;
	private final String mShortDescription;
	private final String mPinImage;
	private final ArrayList<Integer> mCategoryIds;
	
	public OfferPinInfo(final JSONObject json) throws JSONException {
		// getString and getDouble throw JSONException when a key is absent, so no pin is built
		// without a campaign email id and both coordinates.
		mCampaignEmailId	= json.getString(JSON_KEY_CAMPAIGN_EMAIL_ID);
		mLatitude			= json.getDouble(JSON_KEY_LATITUDE);
		mLongitude  		= json.getDouble(JSON_KEY_LONGITUDE);
		mTitle				= json.optString(JSON_KEY_TITLE, null);
		mShortDescription 	= json.optString(JSON_KEY_SHORT_DESCRIPTION, null);
		mPinImage 			= json.optString(JSON_KEY_PIN_IMAGE, null);
		
		final String categoryIdsString = json.optString(JSON_KEY_CATEGORY_ID, null);
		ArrayList<String> categoryIdsStringList = null;
		// When the key is absent, categoryIdsStringList stays null, which later leaves
		// mCategoryIds null rather than empty.
		if (categoryIdsString != null) {
			categoryIdsStringList = new ArrayList<String>();
			Util.fromCharacterSeparatedValues(categoryIdsString, ';', true, categoryIdsStringList);
		}

		if (categoryIdsStringList == null) {
			mCategoryIds = null;
		} else {
			mCategoryIds = new ArrayList<Integer>(categoryIdsStringList.size());
			// Each part that Integer.parseInt rejects is logged and skipped. If the parts are 3, x
			// and 7, the list holds 3 and 7. If every part fails, the list is empty but not null.
			for (final String s : categoryIdsStringList) {
				try {
					mCategoryIds.add(Integer.parseInt(s));
				} catch (final Throwable e) {
					Log.e("InZonaTa.roApp", e.getMessage(), e);
				}
			}
		}
	}
	
	public OfferPinInfo(final Parcel source) {
		mCampaignEmailId	= source.readString();
		mLatitude			= source.readDouble();
		mLongitude  		= source.readDouble();
		mTitle				= source.readString();
		mShortDescription 	= source.readString();
		mPinImage			= source.readString();
		
		// A count of zero covers both a null list and an empty one, so an empty list written here
		// comes back as null.
		final int nbCategories =  source.readInt();
		if (nbCategories > 0) {
			mCategoryIds = new ArrayList<Integer>(nbCategories);
			for (int i = 0; i < nbCategories; ++i) {
				mCategoryIds.add(source.readInt());
			}
		} else {
			mCategoryIds = null;
		}
	}
	
	//region GET
	public String getCampaignEmailId() {
		return mCampaignEmailId;
	}
	public double getLatitude() {
		return mLatitude;
	}
	public double getLongitude() {
		return mLongitude;
	}
	public String getTitle() {
		return mTitle;
	}
	public String getShortDescription() {
		return mShortDescription;
	}
	public String getPinImage() {
		return mPinImage;
	}
	public ArrayList<Integer> getCategoryIds() {
		return mCategoryIds;
	}
	//endregion
	
	//region Parcelable
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mCampaignEmailId);
		dest.writeDouble(mLatitude);
		dest.writeDouble(mLongitude);
		dest.writeString(mTitle);
		dest.writeString(mShortDescription);
		dest.writeString(mPinImage);

		// The count goes first so the Parcel constructor knows how many ints follow. A null list
		// is written as 0 with no ids after it.
		dest.writeInt(mCategoryIds != null ? mCategoryIds.size() : 0);
		if ((mCategoryIds != null) && (mCategoryIds.size() > 0)) {
			for (final int id : mCategoryIds) {
				dest.writeInt(id);
			}
		}
	}
	//endregion

	@Override
	public boolean equals(final Object o) {
		boolean result = false;
		
		if ((o != null) && (o instanceof OfferPinInfo)) {
			final OfferPinInfo info = (OfferPinInfo) o;
			// Only campaign email ids are compared, so two pins with different coordinates or
			// titles are still equal when their ids match.
			result = mCampaignEmailId.equals(info.getCampaignEmailId());
		}
		
		return result;
	}

	@Override
	public int hashCode() {
		// Hashes the same single field that equals compares, so equal pins always share a hash
		// code in sets and maps.
		return mCampaignEmailId.hashCode();
	}

}
