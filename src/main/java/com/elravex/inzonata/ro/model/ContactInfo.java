/*
 * Holds the address, phone, email and map coordinates of a company, all as raw strings, built
 * either from a server JSON object or from a Parcel. The JSON keys are read from the same flat
 * object that CompanyInfo parses, and CompanyInfo nests this class inside its own Parcel.
 * writeToParcel and the Parcel constructor must list the 21 fields in the same order, because the
 * Parcel stores only values.
 */
package com.elravex.inzonata.ro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public final class ContactInfo implements Parcelable {

	private final static String JSON_KEY_COUNTY_ID = "judet_id";
	private final static String JSON_KEY_AREA_ID = "zona_id";
	private final static String JSON_KEY_CITY_ID = "oras_id";
	private final static String JSON_KEY_ADDRESS_ID = "adresa_id";
	private final static String JSON_KEY_CAMPAIGN_EMAIL_ID = "campanie_email_id";
	private final static String JSON_KEY_COUNTY = "nume_judet";
	private final static String JSON_KEY_AREA = "nume_zona";
	private final static String JSON_KEY_CITY = "nume_oras";
	private final static String JSON_KEY_STREET = "strada";
	private final static String JSON_KEY_STREET_NUMBER = "numar";
	private final static String JSON_KEY_BUILDING = "bloc";
	private final static String JSON_KEY_ENTRY = "scara";
	private final static String JSON_KEY_FLOOR = "etaj";
	private final static String JSON_KEY_APPARTMENT = "apartament";
	private final static String JSON_KEY_SECTOR = "sector";
	private final static String JSON_KEY_FAX = "fax";
	private final static String JSON_KEY_TELEPHONE = "telefon";
	/**
	 * Has no field of its own; it only serves as the fallback source for the telephone number.
	 */
	private final static String JSON_KEY_MOBILE_PHONE = "tel_mobil";
	private final static String JSON_KEY_INTERCOM = "interfon";
	private final static String JSON_KEY_EMAIL = "email";
	private final static String JSON_KEY_LATITUDE = "latitudine";
	private final static String JSON_KEY_LONGITUDE = "longitudine";
	
	/**
	 * These three ids repeat values that CompanyInfo also reads from the same JSON object.
	 */
	private final String mCountyId;
	private final String mAreaId;
	private final String mCityId;
	private final String mAddressId;
	private final String mCampaignEmailId;
	private final String mCounty;
	private final String mArea;
	private final String mCity;
	private final String mStreet;
	private final String mStreetNumber;
	private final String mBuilding;
	private final String mEntry;
	private final String mFloor;
	private final String mAppartment;
	private final String mSector;
	private final String mFax;
	private final String mTelephone;
	private final String mIntercom;
	private final String mEmail;
	/**
	 * Coordinates stay as text, so callers must parse them, and a missing key leaves them null.
	 */
	private final String mLatitude;
	private final String mLongitude;
	
	/**
	 * Any key absent from the JSON leaves its field null; values are stored as optString returns
	 * them, with no further checks.
	 */
	public ContactInfo(final JSONObject jsonObject) {
		
		mCountyId = jsonObject.optString(JSON_KEY_COUNTY_ID, null);
		mAreaId = jsonObject.optString(JSON_KEY_AREA_ID, null);
		mCityId = jsonObject.optString(JSON_KEY_CITY_ID, null);
		mAddressId = jsonObject.optString(JSON_KEY_ADDRESS_ID, null);
		mCampaignEmailId = jsonObject.optString(JSON_KEY_CAMPAIGN_EMAIL_ID, null);
		mCounty = jsonObject.optString(JSON_KEY_COUNTY, null);
		mArea = jsonObject.optString(JSON_KEY_AREA, null);
		mCity = jsonObject.optString(JSON_KEY_CITY, null);
		mStreet = jsonObject.optString(JSON_KEY_STREET, null);
		mStreetNumber = jsonObject.optString(JSON_KEY_STREET_NUMBER, null);
		mBuilding = jsonObject.optString(JSON_KEY_BUILDING, null);
		mEntry = jsonObject.optString(JSON_KEY_ENTRY, null);
		mFloor = jsonObject.optString(JSON_KEY_FLOOR, null);
		mAppartment = jsonObject.optString(JSON_KEY_APPARTMENT, null);
		mSector = jsonObject.optString(JSON_KEY_SECTOR, null);
		mFax = jsonObject.optString(JSON_KEY_FAX, null);
		// Prefers the landline key and falls back to the mobile key: {"telefon":"A"} gives "A",
		// {"tel_mobil":"B"} alone gives "B", and neither gives null. The mobile lookup runs every
		// time as the fallback argument, but its result is used only when the landline key is
		// missing.
		mTelephone = jsonObject.optString(JSON_KEY_TELEPHONE, jsonObject.optString(JSON_KEY_MOBILE_PHONE, null));
		mIntercom = jsonObject.optString(JSON_KEY_INTERCOM, null);
		mEmail = jsonObject.optString(JSON_KEY_EMAIL, null);
		mLatitude = jsonObject.optString(JSON_KEY_LATITUDE, null);
		mLongitude = jsonObject.optString(JSON_KEY_LONGITUDE, null);
	}
	
	/**
	 * Reads the 21 strings in the order writeToParcel writes them; changing either method alone
	 * shifts every later field into the wrong member.
	 */
	public ContactInfo(final Parcel parcel) {
		
		mCountyId = parcel.readString();
		mAreaId = parcel.readString();
		mCityId = parcel.readString();
		mAddressId = parcel.readString();
		mCampaignEmailId = parcel.readString();
		mCounty = parcel.readString();
		mArea = parcel.readString();
		mCity = parcel.readString();
		mStreet = parcel.readString();
		mStreetNumber = parcel.readString();
		mBuilding = parcel.readString();
		mEntry = parcel.readString();
		mFloor = parcel.readString();
		mAppartment = parcel.readString();
		mSector = parcel.readString();
		mFax = parcel.readString();
		mTelephone = parcel.readString();
		mIntercom = parcel.readString();
		mEmail = parcel.readString();
		mLatitude = parcel.readString();
		mLongitude = parcel.readString();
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

	public String getAddressId() {
		return mAddressId;
	}

	public String getCampaignEmailId() {
		return mCampaignEmailId;
	}

	public String getCounty() {
		return mCounty;
	}

	public String getArea() {
		return mArea;
	}

	public String getCity() {
		return mCity;
	}

	public String getStreet() {
		return mStreet;
	}

	public String getStreetNumber() {
		return mStreetNumber;
	}

	public String getBuilding() {
		return mBuilding;
	}

	public String getEntry() {
		return mEntry;
	}

	public String getFloor() {
		return mFloor;
	}

	public String getAppartment() {
		return mAppartment;
	}

	public String getSector() {
		return mSector;
	}

	public String getFax() {
		return mFax;
	}

	public String getTelephone() {
		return mTelephone;
	}

	public String getIntercom() {
		return mIntercom;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getLatitude() {
		return mLatitude;
	}

	public String getLongitude() {
		return mLongitude;
	}

	@Override
	public int describeContents() {
		
		// Only strings are written, with no file descriptors, so no content flags apply.
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, int flags) {
		
		// Null fields are written as null strings and read back as null, so absent JSON keys
		// survive the round trip.
		out.writeString(mCountyId);
		out.writeString(mAreaId);
		out.writeString(mCityId);
		out.writeString(mAddressId);
		out.writeString(mCampaignEmailId);
		out.writeString(mCounty);
		out.writeString(mArea);
		out.writeString(mCity);
		out.writeString(mStreet);
		out.writeString(mStreetNumber);
		out.writeString(mBuilding);
		out.writeString(mEntry);
		out.writeString(mFloor);
		out.writeString(mAppartment);
		out.writeString(mSector);
		out.writeString(mFax);
		// The merged telephone value is written, so the mobile number is not kept separately after
		// parceling.
		out.writeString(mTelephone);
		out.writeString(mIntercom);
		out.writeString(mEmail);
		out.writeString(mLatitude);
		out.writeString(mLongitude);
	}
	
	/**
	 * Lets CompanyInfo's readParcelable and the Android framework rebuild instances and arrays; it
	 * must stay public, static and named CREATOR.
	 */
	public static final Parcelable.Creator<ContactInfo> CREATOR = new Parcelable.Creator<ContactInfo>() {
		
		public ContactInfo createFromParcel(final Parcel parcel) {
			
			return new ContactInfo(parcel);
		}
		
		public ContactInfo[] newArray(final int size) {
			
			return new ContactInfo[size];
		}
	};
}
