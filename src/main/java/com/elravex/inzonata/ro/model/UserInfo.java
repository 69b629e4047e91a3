/*
 * Models a user account delivered as a JSON object and carries it between Android components as a
 * Parcelable. The JSON constructor maps text fields with optString, turns "1" flags into booleans,
 * parses three yyyy-MM-dd dates with one shared formatter and builds a nested ContactInfo from the
 * same object. The Parcel constructor and writeToParcel then visit every field in the same order,
 * storing null dates as Long.MIN_VALUE and booleans as single bytes. Every field is final, so an
 * instance does not change after construction.
 */
package com.elravex.inzonata.ro.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elravex.android.util.SafeComparator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class UserInfo
  implements Parcelable
{
  // ------------------------

  private static final String JSON_KEY_USERNAME = "username"; // Username
  private static final String JSON_KEY_EMAIL = "email"; // E-mail
  private static final String JSON_KEY_PASSWORD = "password"; // Password
  private static final String JSON_KEY_CATEGORY_INTERESTS = "categorii_interes"; // Categories of interest
  private static final String JSON_KEY_DOMAIN_INTERESTS = "domenii_interes"; // Business fields of interest
  private static final String JSON_KEY_OFFERS_ZONE_ID = "oferta_zona"; // Zone
  private static final String JSON_KEY_OFFERS_CITY_ID = "oferta_oras"; // City
  private static final String JSON_KEY_OFFERS_COUNTY_ID = "oferta_judet_id"; // County Id
  private static final String JSON_KEY_OFFERS_COUNTY_NAME = "oferta_nume_judet"; // County Name
  private static final String JSON_KEY_OFFERS_COUNTY_CITIES = "judete_orase"; // Counties Cities
  private static final String JSON_KEY_LAST_NAME = "nume"; // Last Name
  private static final String JSON_KEY_FIRST_NAME = "prenume"; // First Name
  private static final String JSON_KEY_SEX = "sex"; // Sex
  private static final String JSON_KEY_BIRTH_DATE = "data_nastere"; // Birth Date
  private static final String JSON_KEY_HOME_PHONE = "tel_fix"; // Home phone
  private static final String JSON_KEY_MOBILE_PHONE = "tel_mobil"; // Mobile Phone
  private static final String JSON_KEY_USED = "used"; // Used
  private static final String JSON_KEY_ACTIVE = "activ"; // Active
  private static final String JSON_KEY_DELETED = "deleted"; // Deleted
  private static final String JSON_KEY_NEWSLETTER_SUBSCRIPTION = "inscriere_newsletter"; // Newsletter Subscription
  private static final String JSON_KEY_ACTIVATION_KEY = "activation_key"; // Activation KEY
  private static final String JSON_KEY_CONFIRMATION = "confirmare"; // Confirmation
  private static final String JSON_KEY_POINTS_COUNT = "nr_puncte"; // Number of Points
  private static final String JSON_KEY_PRIZE_CODE = "cod_premiu"; // Prize Code
  private static final String JSON_KEY_RECOMANDATION_CODE = "cod_recomandare"; // Recomandation Code
  private static final String JSON_KEY_CONTEST_ID = "concurs_id"; // ID Contest
  private static final String JSON_KEY_PERSON_ID = "pers_fizica_id"; // ID Individual
  private static final String JSON_KEY_FACEBOOK_ID = "fb_id"; // FB ID
  private static final String JSON_KEY_DOWNLOADED = "downloaded"; // Downloaded
  private static final String JSON_KEY_WI_UPDATED = "wi_updated"; // WI Updated
  private static final String JSON_KEY_SOURCE = "source"; // Source
  private static final String JSON_KEY_REGISTRATION_CODE = "cod_inregistrare"; // Code Registration
  private static final String JSON_KEY_REGISTRATION_DATE = "data_adaugare"; // Date Addition
  private static final String JSON_KEY_LAST_LOGIN = "last_login"; // Last Login Date
  private static final String JSON_KEY_IS_COMPLETE = "is_completed"; // Is Registration Completed
  private static final String JSON_KEY_BOO_API_DAY    = "boo_api_day";
  private static final String JSON_KEY_BOO_API_GEO    = "boo_api_geo";

  // ------------------------

  private static final SimpleDateFormat DATE_FORMAT_YYYY_MM_DD = new SimpleDateFormat("yyyy-MM-dd");

  // ------------------------

  private final String mLastName;
  private final String mFirstName;
  private final String mUsername;
  private final String mEmail;
  private final String mPassword;
  private final String mSex;
  /**
   * Date fields keep only the day, as midnight in the default time zone at parse time.
   */
  private final Date mBirthDate;
  private final String mHomePhone;
  private final String mMobilePhone;
  private final String mOffersCountyName;
  private final String mOffersCountyId;
  private final String mOffersCountiesCities;
  private final String mOffersCityId;
  private final String mOffersZoneId;
  private final String mDomainInterests;
  private final String mCategoryInterests;
  /**
   * Boolean fields are true only when the JSON value reads exactly "1" in string form.
   */
  private final boolean mNewsletterSubscription;
  private final String mPrizeCode;
  private final String mRecomandationCode;
  private final String mContestId;
  /**
   * Kept as text, so a caller that needs a number must parse it.
   */
  private final String mPointsCount;
  private final String mPersonId;
  private final String mFacebookId;
  private final boolean mUsed;
  private final boolean mActive;
  private final boolean mDeleted;
  private final boolean mDownloaded;
  private final boolean mWiUpdated;
  private final String mSource;
  private final String mActivationKey;
  private final boolean mConfirmation;
  private final String mRegistrationCode;
  private final Date mRegistrationDate;
  private final Date mLastLogin;
  private final boolean mIsComplete;
  /**
   * Built from the same JSON object as the user itself, not from a nested key read here.
   */
  private final ContactInfo mContactInfo;
  private final boolean mBooApiDay;
  private final boolean mBooApiGeo;

  // ------------------------

  public UserInfo(JSONObject jsonUserInfo)
    throws ParseException
  {
    // Reused for all three date keys, each parsed before the next read overwrites it.
    String dateValue;
    
    // A missing key leaves a field null; a JSON null value arrives as the text "null", not as
    // null.
    mLastName = jsonUserInfo.optString(JSON_KEY_LAST_NAME, null);
    mFirstName = jsonUserInfo.optString(JSON_KEY_FIRST_NAME, null);
    mUsername = jsonUserInfo.optString(JSON_KEY_USERNAME, null);
    mEmail = jsonUserInfo.optString(JSON_KEY_EMAIL, null);
    mPassword = jsonUserInfo.optString(JSON_KEY_PASSWORD, null);
    mSex = jsonUserInfo.optString(JSON_KEY_SEX, null);
    // isNull runs first because optString would pass a JSON null to the parser as "null", which
    // would throw; isNull is also true for a missing key, so both cases give a null date.
    dateValue = jsonUserInfo.isNull(JSON_KEY_BIRTH_DATE) ? null : jsonUserInfo.optString(JSON_KEY_BIRTH_DATE, null);
    // A missing key or a JSON null gives a null date. A present value that does not start with a yyyy-MM-dd date
    // throws ParseException out of the constructor, so the whole user fails to load. Trailing text
    // is ignored: "2015-03-01 10:20:00" becomes 2015-03-01 00:00.
    mBirthDate = dateValue != null ? DATE_FORMAT_YYYY_MM_DD.parse(dateValue) : null;
    mHomePhone = jsonUserInfo.optString(JSON_KEY_HOME_PHONE, null);
    mMobilePhone = jsonUserInfo.optString(JSON_KEY_MOBILE_PHONE, null);
    mOffersCountyName = jsonUserInfo.optString(JSON_KEY_OFFERS_COUNTY_NAME, null);
    mOffersCountyId = jsonUserInfo.optString(JSON_KEY_OFFERS_COUNTY_ID, null);
    mOffersCountiesCities = jsonUserInfo.optString(JSON_KEY_OFFERS_COUNTY_CITIES, null);
    mOffersCityId = jsonUserInfo.optString(JSON_KEY_OFFERS_CITY_ID, null);
    mOffersZoneId = jsonUserInfo.optString(JSON_KEY_OFFERS_ZONE_ID, null);
    mDomainInterests = jsonUserInfo.optString(JSON_KEY_DOMAIN_INTERESTS, null);
    mCategoryInterests = jsonUserInfo.optString(JSON_KEY_CATEGORY_INTERESTS, null);
    // Compares the text form of the value, so the number 1 and the string "1" give true, while
    // "0", true, JSON null and a missing key (default "") give false.
    mNewsletterSubscription = jsonUserInfo.optString(JSON_KEY_NEWSLETTER_SUBSCRIPTION, "").equals("1");
    mPrizeCode = jsonUserInfo.optString(JSON_KEY_PRIZE_CODE, null);
    mRecomandationCode = jsonUserInfo.optString(JSON_KEY_RECOMANDATION_CODE, null);
    mContestId = jsonUserInfo.optString(JSON_KEY_CONTEST_ID, null);
    mPointsCount = jsonUserInfo.optString(JSON_KEY_POINTS_COUNT, null);
    mPersonId = jsonUserInfo.optString(JSON_KEY_PERSON_ID, null);
    mFacebookId = jsonUserInfo.optString(JSON_KEY_FACEBOOK_ID, null);
    mUsed = jsonUserInfo.optString(JSON_KEY_USED, "").equals("1");
    mActive = jsonUserInfo.optString(JSON_KEY_ACTIVE, "").equals("1");
    mDeleted = jsonUserInfo.optString(JSON_KEY_DELETED, "").equals("1");
    mDownloaded = jsonUserInfo.optString(JSON_KEY_DOWNLOADED, "").equals("1");
    mWiUpdated = jsonUserInfo.optString(JSON_KEY_WI_UPDATED, "").equals("1");
    mSource = jsonUserInfo.optString(JSON_KEY_SOURCE, null);
    mActivationKey = jsonUserInfo.optString(JSON_KEY_ACTIVATION_KEY, null);
    mConfirmation = jsonUserInfo.optString(JSON_KEY_CONFIRMATION, "").equals("1");
    mRegistrationCode = jsonUserInfo.optString(JSON_KEY_REGISTRATION_CODE, null);
    // Same null handling and parse rules as the birth date, so a malformed registration date also
    // aborts the whole constructor.
    dateValue = jsonUserInfo.isNull(JSON_KEY_REGISTRATION_DATE) ? null : jsonUserInfo.optString(JSON_KEY_REGISTRATION_DATE, null);
    mRegistrationDate = dateValue != null ? DATE_FORMAT_YYYY_MM_DD.parse(dateValue) : null;
    // Parsed last; if it throws, everything assigned above is lost with the unfinished object.
    dateValue = jsonUserInfo.isNull(JSON_KEY_LAST_LOGIN) ? null : jsonUserInfo.optString(JSON_KEY_LAST_LOGIN, null);
    mLastLogin = dateValue != null ? DATE_FORMAT_YYYY_MM_DD.parse(dateValue) : null;
    mIsComplete = jsonUserInfo.optString(JSON_KEY_IS_COMPLETE, "").equals("1");
    // ContactInfo is given the whole user object rather than a nested one.
    mContactInfo = new ContactInfo(jsonUserInfo);
    // These two flags go through SafeComparator instead of equals, with "0" supplied when the key
    // is absent; a flag is true only when the comparison against "1" returns 0.
    mBooApiDay = SafeComparator.STRING.compare("1", jsonUserInfo.optString(JSON_KEY_BOO_API_DAY, "0")) == 0;
    mBooApiGeo = SafeComparator.STRING.compare("1", jsonUserInfo.optString(JSON_KEY_BOO_API_GEO, "0")) == 0;
  }

  /**
   * Mirrors writeToParcel field by field; adding, removing or reordering a field on one side only
   * shifts every later read and corrupts the rest of the object.
   */
  public UserInfo(Parcel source)
  {
    mLastName = source.readString();
    mFirstName = source.readString();
    mUsername = source.readString();
    mEmail = source.readString();
    mPassword = source.readString();
    mSex = source.readString();
    // Long.MIN_VALUE marks a null date, so a date whose time is exactly that value would also come
    // back null.
    long dateValue = source.readLong();
    mBirthDate = (dateValue != Long.MIN_VALUE) ? new Date(dateValue) : null;
    mHomePhone = source.readString();
    mMobilePhone = source.readString();
    mOffersCountyName = source.readString();
    mOffersCountyId = source.readString();
    mOffersCountiesCities = source.readString();
    mOffersCityId = source.readString();
    mOffersZoneId = source.readString();
    mDomainInterests = source.readString();
    mCategoryInterests = source.readString();
    // Any byte other than 1 reads as false; writeToParcel writes only 0 or 1.
    mNewsletterSubscription = source.readByte() == 1;
    mPrizeCode = source.readString();
    mRecomandationCode = source.readString();
    mContestId = source.readString();
    mPointsCount = source.readString();
    mPersonId = source.readString();
    mFacebookId = source.readString();
    mUsed = source.readByte() == 1;
    mActive = source.readByte() == 1;
    mDeleted = source.readByte() == 1;
    mDownloaded = source.readByte() == 1;
    mWiUpdated = source.readByte() == 1;
    mSource = source.readString();
    mActivationKey = source.readString();
    mConfirmation = source.readByte() == 1;
    mRegistrationCode = source.readString();
    dateValue = source.readLong();
    mRegistrationDate = (dateValue != Long.MIN_VALUE) ? new Date(dateValue) : null;
    dateValue = source.readLong();
    mLastLogin = (dateValue != Long.MIN_VALUE) ? new Date(dateValue) : null;
    mIsComplete = source.readByte() == 1;
    // UserInfo's class loader is passed so the framework can resolve ContactInfo's creator; a null
    // written on the other side reads back as null.
    mContactInfo = source.readParcelable(getClass().getClassLoader());
    mBooApiDay = source.readByte() == 1;
    mBooApiGeo = source.readByte() == 1;
  }

  // ------------------------

  public String getLastName()
  {
    return mLastName;
  }
  
  
  public String getFirstName()
  {
    return mFirstName;
  }
  
  
  public String getUsername()
  {
    return mUsername;
  }

  public String getEmail()
  {
    return mEmail;
  }
  
  
  /**
   * Returns the password text exactly as it came in the JSON or Parcel.
   */
  public String getPassword()
  {
    return mPassword;
  }

  /**
   * Null when the JSON had no last-login value or it was JSON null.
   */
  public Date getLastLogin()
  {
    return mLastLogin;
  }

  public String getSex()
  {
    return mSex;
  }

  public Date getBirthDate()
  {
    // Midnight of the birth day in the default time zone, or null.
    return mBirthDate;
  }

  public String getPersonId()
  {
    return mPersonId;
  }
  
  
  public String getHomePhone()
  {
    return mHomePhone;
  }
  
  
  public String getMobilePhone()
  {
    return mMobilePhone;
  }
  
    public String getDomainInterests()
    {
        return mDomainInterests;
    }
    public String getCategoryInterests()
    {
        return mCategoryInterests;
    }

  public boolean isUsed()
  {
    return mUsed;
  }

  public boolean isActive()
  {
    return mActive;
  }

  public boolean isDeleted()
  {
    return mDeleted;
  }

  public boolean isNewsletterSubscription()
  {
    return mNewsletterSubscription;
  }

  public String getActivationKey()
  {
    return mActivationKey;
  }

  public boolean isConfirmation()
  {
    return mConfirmation;
  }

  /**
   * A string, as sent, not a parsed number.
   */
  public String getPointsCount()
  {
    return mPointsCount;
  }

  /**
   * The JSON constructor always creates one; after a Parcel round trip it is whatever was written.
   */
  public ContactInfo getContactInfo()
  {
    return mContactInfo;
  }

  public String getOffersCountyName()
  {
    return mOffersCountyName;
  }
  
  
  public String getOffersCountyId()
  {
    return mOffersCountyId;
  }
  
  
  public String getOffersCountiesCities()
  {
    return mOffersCountiesCities;
  }
  
  
  public String getOffersCityId()
  {
    return mOffersCityId;
  }
  
  
  public String getOffersZoneId()
  {
    return mOffersZoneId;
  }
  
  
  public String getPrizeCode()
  {
    return mPrizeCode;
  }
  
  
  public String getRecomandationCode()
  {
    return mRecomandationCode;
  }

  public String getContestId()
  {
    return mContestId;
  }

  public String getFacebookId()
  {
    return mFacebookId;
  }

  public boolean isDownloaded()
  {
    return mDownloaded;
  }

  public boolean isWiUpdated()
  {
    return mWiUpdated;
  }

  public String getSource()
  {
    return mSource;
  }
  
  
  public String getRegistrationCode()
  {
    return mRegistrationCode;
  }

  public Date getRegistrationDate()
  {
    return mRegistrationDate;
  }

  public boolean isComplete()
  {
    return mIsComplete;
  }

  /**
   * Named with get rather than is, but returns the flag parsed from boo_api_day.
   */
  public boolean getBooApiDay()
  {
    return mBooApiDay;
  }

  public boolean getBooApiGeo()
  {
    return mBooApiGeo;
  }

  // ------------------------

  @Override
  public int describeContents()
  {
    // Returns 0: no file descriptors are written.
    return 0;
  }

  /**
   * Each date becomes one long, Long.MIN_VALUE when null, and each boolean one byte of 0 or 1;
   * this order is the layout the Parcel constructor expects.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(mLastName);
    dest.writeString(mFirstName);
    dest.writeString(mUsername);
    dest.writeString(mEmail);
    dest.writeString(mPassword);
    dest.writeString(mSex);
    dest.writeLong(mBirthDate != null ? mBirthDate.getTime() : Long.MIN_VALUE);
    dest.writeString(mHomePhone);
    dest.writeString(mMobilePhone);
    dest.writeString(mOffersCountyName);
    dest.writeString(mOffersCountyId);
    dest.writeString(mOffersCountiesCities);
    dest.writeString(mOffersCityId);
    dest.writeString(mOffersZoneId);
    dest.writeString(mDomainInterests);
    dest.writeString(mCategoryInterests);
    dest.writeByte((byte)(mNewsletterSubscription ? 1 : 0));
    dest.writeString(mPrizeCode);
    dest.writeString(mRecomandationCode);
    dest.writeString(mContestId);
    dest.writeString(mPointsCount);
    dest.writeString(mPersonId);
    dest.writeString(mFacebookId);
    dest.writeByte((byte)(mUsed ? 1 : 0));
    dest.writeByte((byte)(mActive ? 1 : 0));
    dest.writeByte((byte)(mDeleted ? 1 : 0));
    dest.writeByte((byte)(mDownloaded ? 1 : 0));
    dest.writeByte((byte)(mWiUpdated ? 1 : 0));
    dest.writeString(mSource);
    dest.writeString(mActivationKey);
    dest.writeByte((byte)(mConfirmation ? 1 : 0));
    dest.writeString(mRegistrationCode);
    dest.writeLong(mRegistrationDate != null ? mRegistrationDate.getTime() : Long.MIN_VALUE);
    dest.writeLong(mLastLogin != null ? mLastLogin.getTime() : Long.MIN_VALUE);
    dest.writeByte((byte)(mIsComplete ? 1 : 0));
    // The nested ContactInfo is written with flags 0 rather than the incoming flags.
    dest.writeParcelable(mContactInfo, 0);
    dest.writeByte((byte)(mBooApiDay ? 1 : 0));
    dest.writeByte((byte)(mBooApiGeo ? 1 : 0));
  }

  // ------------------------

  public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>()
  {
    // Framework entry point for unmarshalling; all reading happens in the Parcel constructor.
    public UserInfo createFromParcel(Parcel source)
    {
      return new UserInfo(source);
    }

    // Returns an array of nulls for the framework to fill.
    public UserInfo[] newArray(int size)
    {
      return new UserInfo[size];
    }
  };

  // ------------------------

}
