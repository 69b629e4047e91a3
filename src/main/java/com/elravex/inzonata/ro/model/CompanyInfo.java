/*
 * Holds one company record, built either from a server JSON object or from a Parcel so it can be
 * passed between Android components. The JSON constructor also builds the nested ContactInfo from
 * the same JSON object, so address and contact keys sit at the same level as the company keys.
 * Parcel reading and writing must list the fields in the same order, since a Parcel carries no
 * field names.
 */
package com.elravex.inzonata.ro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public final class CompanyInfo implements Parcelable {

	private final static String JSON_KEY_ID = "id";
	private final static String JSON_KEY_OBJECT_ID = "id_obiect";
	private final static String JSON_KEY_COUNTY_ID = "judet_id";
	private final static String JSON_KEY_AREA_ID = "zona_id";
	private final static String JSON_KEY_CITY_ID = "oras_id";
	private final static String JSON_KEY_COMPANY_ID = "companie_id";
	private final static String JSON_KEY_OBJECT_TYPE = "tip_obiect";
	private final static String JSON_KEY_TITLE = "title";
	private final static String JSON_KEY_NAME = "nume";
	private final static String JSON_KEY_DESCRIPTION = "descriere";
	private final static String JSON_KEY_LOGO = "logo";
	private final static String JSON_KEY_WEBSITE = "url";
	private final static String JSON_KEY_ACTIVE = "activ";
	private final static String JSON_KEY_DELETED = "deleted";
	private final static String JSON_KEY_COMMENTS_COUNT = "comments";
	
	private final String mId;
	private final String mObjectId;
	private final String mCountyId;
	private final String mAreaId;
	private final String mCityId;
	private final String mCompanyId;
	private final String mObjectType;
	private final String mTitle;
	private final String mName;
	private final String mDescription;
	private final String mLogo;
	private final String mWebsite;
	private final boolean mActive;
	private final boolean mDeleted;
	/**
	 * Kept as the raw string from the server rather than as a number.
	 */
	private final String mCommentsCount;
	
	private final ContactInfo mContactInfo;
	
	/**
	 * Keys missing from the JSON leave the matching field null, except the two flags, which
	 * default to false.
	 */
	public CompanyInfo(final JSONObject jsonObject) {
		
		mId = jsonObject.optString(JSON_KEY_ID, null);
		mObjectId = jsonObject.optString(JSON_KEY_OBJECT_ID, null);
		mCountyId = jsonObject.optString(JSON_KEY_COUNTY_ID, null);
		mAreaId = jsonObject.optString(JSON_KEY_AREA_ID, null);
		mCityId = jsonObject.optString(JSON_KEY_CITY_ID, null);
		mCompanyId = jsonObject.optString(JSON_KEY_COMPANY_ID, null);
		mObjectType = jsonObject.optString(JSON_KEY_OBJECT_TYPE, null);
		mTitle = jsonObject.optString(JSON_KEY_TITLE, null);
		mName = jsonObject.optString(JSON_KEY_NAME, null);
		mDescription = jsonObject.optString(JSON_KEY_DESCRIPTION, null);
		mLogo = jsonObject.optString(JSON_KEY_LOGO, null);
		mWebsite = jsonObject.optString(JSON_KEY_WEBSITE, null);
		// Only the string "1" means true: "activ":"1" gives true, while "0", a missing key or any
		// other text gives false.
		mActive = jsonObject.optString(JSON_KEY_ACTIVE, "0").equals("1");
		mDeleted = jsonObject.optString(JSON_KEY_DELETED, "0").equals("1");
		mCommentsCount = jsonObject.optString(JSON_KEY_COMMENTS_COUNT, null);
		// ContactInfo reads its own keys from this same object, including the county, area and
		// city ids that this class also reads.
		mContactInfo = new ContactInfo(jsonObject);
	}
	
	/**
	 * Must read exactly the sequence writeToParcel writes: twelve strings, two flag bytes, the
	 * comments count, then the nested ContactInfo.
	 */
	public CompanyInfo(final Parcel parcel) {
		
		mId = parcel.readString();
		mObjectId = parcel.readString();
		mCountyId = parcel.readString();
		mAreaId = parcel.readString();
		mCityId = parcel.readString();
		mCompanyId = parcel.readString();
		mObjectType = parcel.readString();
		mTitle = parcel.readString();
		mName = parcel.readString();
		mDescription = parcel.readString();
		mLogo = parcel.readString();
		mWebsite = parcel.readString();
		mActive = parcel.readByte() == 1;
		mDeleted = parcel.readByte() == 1;
		mCommentsCount = parcel.readString();
		// The class loader is passed so the Parcel can find ContactInfo's CREATOR when rebuilding
		// the nested object.
		mContactInfo = parcel.readParcelable(getClass().getClassLoader());
	}
	
	public String getId() {
		return mId;
	}

	public String getObjectId() {
		return mObjectId;
	}

	public String getCountyId() {
		return mCountyId;
	}

	public String getAreaId() {
		return mAreaId;
	}

	public String getCityId() {
		return mCityId;
	}

	public String getCompanyId() {
		return mCompanyId;
	}

	public String getObjectType() {
		return mObjectType;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getName() {
		return mName;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getLogo() {
		return mLogo;
	}

	public String getWebsite() {
		return mWebsite;
	}

	public boolean isActive() {
		return mActive;
	}

	public boolean isDeleted() {
		return mDeleted;
	}

	public String getCommentsCount() {
		return mCommentsCount;
	}

	public ContactInfo getContactInfo() {
		return mContactInfo;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		
		out.writeString(mId);
		out.writeString(mObjectId);
		out.writeString(mCountyId);
		out.writeString(mAreaId);
		out.writeString(mCityId);
		out.writeString(mCompanyId);
		out.writeString(mObjectType);
		out.writeString(mTitle);
		out.writeString(mName);
		out.writeString(mDescription);
		out.writeString(mLogo);
		out.writeString(mWebsite);
		// Booleans are written as a byte, 1 for true and 0 for false, matching the == 1 checks in
		// the Parcel constructor.
		out.writeByte((byte)(mActive ? 1 : 0));
		out.writeByte((byte)(mDeleted ? 1 : 0));
		out.writeString(mCommentsCount);
		out.writeParcelable(mContactInfo, 0);
	}

	/**
	 * Used by the Android framework to rebuild instances and arrays from a Parcel; it must stay
	 * public, static and named CREATOR.
	 */
	public static final Parcelable.Creator<CompanyInfo> CREATOR = new Parcelable.Creator<CompanyInfo>() {
		
		public CompanyInfo createFromParcel(final Parcel parcel) {
			
			return new CompanyInfo(parcel);
		}
		
		public CompanyInfo[] newArray(final int size) {
			
			return new CompanyInfo[size];
		}
	};
}
