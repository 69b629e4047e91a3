package com.elravex.inzonata.ro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.elravex.android.util.SafeComparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model object for an offer.
 */
public final class OfferInfo implements Parcelable, Comparable<OfferInfo> {

    // public constant fields.
    /** {@code Creator} for {@code OfferInfo} objects. */
    public static final Creator<OfferInfo> CREATOR = new Creator<OfferInfo>() {

        // Delegates to the Parcel constructor, whose read order must mirror writeToParcel.
        @Override
        public OfferInfo createFromParcel(Parcel in) {
            return new OfferInfo(in);
        }

        @Override
        public OfferInfo[] newArray(int size) {
            return new OfferInfo[size];
        }
    };

    // private constant fields.
    /** JSON key. Offer ID. */
    private static final String JSON_KEY_ID = "id";
    /** JSON key. Offer object ID. */
    private static final String JSON_KEY_OBJECT_ID = "id_obiect";
    /** JSON key. Campaing email ID. */
    private static final String JSON_KEY_CAMPAIGN_EMAIL_ID = "campanie_email_id";
    /** JSON key. Category ID. */
    private static final String JSON_KEY_CATEGORY_ID = "categorie_id";
    /** JSON key. Country ID. */
    private static final String JSON_KEY_COUNTRY_ID = "tara_id";
    /** JSON key. County ID. */
    private static final String JSON_KEY_COUNTY_ID = "judet_id";
    /** JSON key. Area ID. */
    private static final String JSON_KEY_AREA_ID = "zone_id";
    /** JSON key. City ID. */
    private static final String JSON_KEY_CITY_ID = "oras_id";
    /** JSON key. Legal person ID. */
    private static final String JSON_KEY_LEGAL_PERSON_ID = "pers_juridica_id";
    /** JSON key. Object type. */
    private static final String JSON_KEY_OBJECT_TYPE = "tip_obiect";
    /** JSON key. Campaign type. */
    private static final String JSON_KEY_CAMPAIGN_TYPE = "tip_campanie";
    /** JSON key. Order type. */
    private static final String JSON_KEY_ORDER_TYPE = "order_type";
    /** JSON key. Ordering. */
    private static final String JSON_KEY_ORDERING = "ordering";
    /** JSON key. Title (fallback). */
    private static final String JSON_KEY_FALLBACK_TITLE = "title";
    /** JSON key. Title. */
    private static final String JSON_KEY_TITLE = "titlu";
    /** JSON key. Description. */
    private static final String JSON_KEY_DESCRIPTION = "descriere";
    /** JSON key. Short description. */
    private static final String JSON_KEY_SHORT_DESCRIPTION = "scurta_descriere";
    /** JSON key. Alias. */
    private static final String JSON_KEY_ALIAS = "alias";
    /** JSON key. (Offer) Images. */
    private static final String JSON_KEY_IMAGES = "imagini_slide";
    /** JSON key. Pin (map marker) image. */
    private static final String JSON_KEY_PIN_IMAGE = "img_pin";
    /** JSON key. (Offer) Video. */
    private static final String JSON_KEY_VIDEO = "video";
    /** JSON key. Logo. */
    private static final String JSON_KEY_LOGO = "logo";
    /** JSON key. Extra text. */
    private static final String JSON_KEY_EXTRA_TEXT = "extra_text";
    /** JSON key. Canonical. */
    private static final String JSON_CANONICAL = "canonical";
    /** JSON key. Creation date. */
    private static final String JSON_KEY_CREATION_DATE = "data_adaugare";
    /** JSON key. Start date. */
    private static final String JSON_KEY_START_DATE = "data_start";
    /** JSON key. End date. */
    private static final String JSON_KEY_END_DATE = "data_stop";
    /** JSON key. Old price. */
    private static final String JSON_KEY_OLD_PRICE = "pret_vechi";
    /** JSON key. New price. */
    private static final String JSON_KEY_NEW_PRICE = "pret_nou";
    /** JSON key. Active flag. */
    private static final String JSON_KEY_ACTIVE = "activ";
    /** JSON key. Deleted flag. */
    private static final String JSON_KEY_DELETED = "deleted";
    /** JSON key. View count. */
    private static final String JSON_KEY_VIEW_COUNT = "nr_vizualizari";
    /** JSON key. Rating. */
    private static final String JSON_KEY_RATING = "rating";
    /** JSON key. Limit. */
    private static final String JSON_KEY_LIMIT = "nr_limita";
    /** JSON key. Points count. */
    private static final String JSON_KEY_POINTS_COUNT = "nr_puncte";
    /** JSON key. Bonus points. */
    private static final String JSON_KEY_BONUS_POINTS = "puncte_bonus";
    /** JSON key. Voucher terms. */
    private static final String JSON_KEY_VOUCHER_TERMS = "conditii_voucher";
    /** JSON key. Company name. */
    private static final String JSON_KEY_COMPANY_NAME = "nume_societate";
    /** JSON key. Company description. */
    private static final String JSON_KEY_COMPANY_DESCRIPTION = "descriere_companie";
    /** JSON key. Company url. */
    private static final String JSON_KEY_WEBSITE = "url_companie";
    /** JSON key. Schedule (Monday-Friday). */
    private static final String JSON_KEY_SCHEDULE_MONDAY_FRIDAY = "program_l_v";
    /** JSON key. Schedule (Saturday). */
    private static final String JSON_KEY_SCHEDULE_SATURDAY = "program_s";
    /** JSON key. Schedule (Sunday). */
    private static final String JSON_KEY_SCHEDULE_SUNDAY = "program_d";
    /** JSON key. Contact info. */
    private static final String JSON_KEY_ADDRESSES = "addresses";
    /** JSON key. Packages. */
    private static final String JSON_KEY_PACKAGES = "packages";

    /** Date format: YYYY-MM-DD. */
    private static final SimpleDateFormat DATE_FORMAT_YYYY_MM_DD = new SimpleDateFormat("yyyy-MM-dd");
    private static final SafeComparator<Date> START_DATES = new SafeComparator<Date>();

    // private fields.
    /** Offer ID. */
    private final String mId;
    /** Offer object ID. */
    private final String mObjectId;
    /** Campaing email ID. */
    private final int mCampaignEmailId;
    /** Category ID. */
    private final String mCategoryId;
    /** Country ID. */
    private final String mCountryId;
    /** County ID. */
    private final String mCountyId;
    /** Area ID. */
    private final String mAreaId;
    /** City ID. */
    private final String mCityId;
    /** Legal person ID. */
    private final String mLegalPersonId;
    /** Object type. */
    private final String mObjectType;
    /** Campaign type. */
    private final String mCampaignType;
    /** Order type. */
    private final int mOrderType;
    /** Ordering. */
    private final int mOrdering;
    /** Title. */
    private final String mTitle;
    /** Description. */
    private final String mDescription;
    /** Short description. */
    private final String mShortDescription;
    /** Alias. */
    private final String mAlias;
    /** (Offer) Images. */
    private final String[] mImages;
    /** Pin (map marker) image. */
    private final String mPinImage;
    /** (Offer) Video. */
    private final String mVideo;
    /** Logo. */
    private final String mLogo;
    /** Extra text. */
    private final String mExtraText;
    /** Canonical. */
    private final String mCanonical;
    /** Creation date. */
    private final Date mCreationDate;
    /** Start date. */
    private final Date mStartDate;
    /** End date. */
    private final Date mEndDate;
    /** Old price. */
    private final float mOldPrice;
    /** New price. */
    private final float mNewPrice;
    /** Active flag. */
    private final boolean mActive;
    /** Deleted flag. */
    private final boolean mDeleted;
    /** View count. */
    private final String mViewCount;
    /** Rating. */
    private final String mRating;
    /** Limit. */
    private final String mLimit;
    /** Points count. */
    private final String mPointsCount;
    /** Bonus points. */
    private final String mBonusPoints;
    /** Voucher terms. */
    private final String mVoucherTerms;
    /** Company name. */
    private final String mCompanyName;
    /** Company description. */
    private final String mCompanyDescription;
    /** Company url. */
    private final String mWebsite;
    /** Schedule (Monday-Friday). */
    private final String mScheduleMondayFriday;
    /** Schedule (Saturday). */
    private final String mScheduleSaturday;
    /** Schedule (Sunday). */
    private final String mScheduleSunday;
    /** Contact info. */
    private final ContactInfo[] mContactInfo;
    /** Packages. */
    private final OfferPackageInfo[] mPackages;

    /**
     * Instantiates a new {@code OfferInfo} object.
     * 
     * @param jsonObject
     *        a JSON object with offer data.
     * @throws ParseException
     *         if there is a date parsing error.
     * @throws JSONException
     *         if there is a JSON error.
     */
    public OfferInfo(final JSONObject jsonObject) throws ParseException, JSONException {
        // Almost every field is optional. Absent strings become null, ints become
        // Integer.MIN_VALUE, prices become 0 and flags become false, so callers must check for
        // these markers. The whole offer fails on a date that does not parse or on a package
        // missing its required keys.
        String str;
        mId = jsonObject.optString(JSON_KEY_ID, null);
        mObjectId = jsonObject.optString(JSON_KEY_OBJECT_ID, null);
        // Integer.MIN_VALUE marks an absent or non-numeric campaign email ID.
        mCampaignEmailId = jsonObject.optInt(JSON_KEY_CAMPAIGN_EMAIL_ID, Integer.MIN_VALUE);
        mCategoryId = jsonObject.optString(JSON_KEY_CATEGORY_ID, null);
        mCountryId = jsonObject.optString(JSON_KEY_COUNTRY_ID, null);
        mCountyId = jsonObject.optString(JSON_KEY_COUNTY_ID, null);
        mAreaId = jsonObject.optString(JSON_KEY_AREA_ID, null);
        mCityId = jsonObject.optString(JSON_KEY_CITY_ID, null);
        mLegalPersonId = jsonObject.optString(JSON_KEY_LEGAL_PERSON_ID, null);
        mObjectType = jsonObject.optString(JSON_KEY_OBJECT_TYPE, null);
        mCampaignType = jsonObject.optString(JSON_KEY_CAMPAIGN_TYPE, null);
        // Both ordering keys use the same Integer.MIN_VALUE marker, and compareTo sorts on them
        // first.
        mOrderType = jsonObject.optInt(JSON_KEY_ORDER_TYPE, Integer.MIN_VALUE);
        mOrdering = jsonObject.optInt(JSON_KEY_ORDERING, Integer.MIN_VALUE);
        // "titlu" wins when present. Otherwise "title" is used, and the result is null when
        // neither exists. The fallback lookup runs every time, even when it is not needed.
        mTitle = jsonObject.optString(JSON_KEY_TITLE, jsonObject.optString(JSON_KEY_FALLBACK_TITLE, null));
        mDescription = jsonObject.optString(JSON_KEY_DESCRIPTION, null);
        mShortDescription = jsonObject.optString(JSON_KEY_SHORT_DESCRIPTION, null);
        mAlias = jsonObject.optString(JSON_KEY_ALIAS, null);
        // Images arrive as one string separated by a semicolon and a space. For example, "a.jpg;
        // b.jpg" gives {"a.jpg", "b.jpg"}, while a semicolon without the space is not split.
        str = jsonObject.optString(JSON_KEY_IMAGES, null);
        // An empty or missing value yields null rather than a one-element array holding an empty
        // string.
        mImages = (str != null && str.length() > 0) ? str.split("; ") : null;
        mPinImage = jsonObject.optString(JSON_KEY_PIN_IMAGE, null);
        mVideo = jsonObject.optString(JSON_KEY_VIDEO, null);
        mLogo = jsonObject.optString(JSON_KEY_LOGO, null);
        mExtraText = jsonObject.optString(JSON_KEY_EXTRA_TEXT, null);
        mCanonical = jsonObject.optString(JSON_CANONICAL, null);
        str = jsonObject.optString(JSON_KEY_CREATION_DATE, null);
        // Dates are optional, but a present value must start with a yyyy-MM-dd date or
        // ParseException is thrown. The result is midnight in the device's default time zone.
        mCreationDate = (str != null) ? DATE_FORMAT_YYYY_MM_DD.parse(str) : null;
        str = jsonObject.optString(JSON_KEY_START_DATE, null);
        mStartDate = (str != null) ? DATE_FORMAT_YYYY_MM_DD.parse(str) : null;
        str = jsonObject.optString(JSON_KEY_END_DATE, null);
        mEndDate = (str != null) ? DATE_FORMAT_YYYY_MM_DD.parse(str) : null;
        // Missing or non-numeric prices become 0. The double is narrowed to float, so fine-grained
        // values can lose precision.
        mOldPrice = (float) jsonObject.optDouble(JSON_KEY_OLD_PRICE, 0);
        mNewPrice = (float) jsonObject.optDouble(JSON_KEY_NEW_PRICE, 0);
        // As for the active flag, only the text "1" sets active or deleted. Any other value or a
        // missing key leaves the flag false.
        mActive = jsonObject.optString(JSON_KEY_ACTIVE, "").equals("1");
        mDeleted = jsonObject.optString(JSON_KEY_DELETED, "").equals("1");
        // Counts, rating, limit and points stay as raw text and may be null; nothing here parses
        // them.
        mViewCount = jsonObject.optString(JSON_KEY_VIEW_COUNT, null);
        mRating = jsonObject.optString(JSON_KEY_RATING, null);
        mLimit = jsonObject.optString(JSON_KEY_LIMIT, null);
        mPointsCount = jsonObject.optString(JSON_KEY_POINTS_COUNT, null);
        mBonusPoints = jsonObject.optString(JSON_KEY_BONUS_POINTS, null);
        mVoucherTerms = jsonObject.optString(JSON_KEY_VOUCHER_TERMS, null);
        mCompanyName = jsonObject.optString(JSON_KEY_COMPANY_NAME, null);
        mCompanyDescription = jsonObject.optString(JSON_KEY_COMPANY_DESCRIPTION, null);
        mWebsite = jsonObject.optString(JSON_KEY_WEBSITE, null);
        mScheduleMondayFriday = jsonObject.optString(JSON_KEY_SCHEDULE_MONDAY_FRIDAY, null);
        mScheduleSaturday = jsonObject.optString(JSON_KEY_SCHEDULE_SATURDAY, null);
        mScheduleSunday = jsonObject.optString(JSON_KEY_SCHEDULE_SUNDAY, null);
        // Each address element becomes one ContactInfo, in order, and an element that is not a
        // JSON object is passed on as null. A missing key leaves the field null, while an empty
        // array gives a zero-length array.
        JSONArray arr = jsonObject.optJSONArray(JSON_KEY_ADDRESSES);
        if (arr != null) {
            int i, length = arr.length();
            mContactInfo = new ContactInfo[length];
            for (i=0; i < length; i++) {
                mContactInfo[i] = new ContactInfo(arr.optJSONObject(i));
            }
        } else {
            mContactInfo = null;
        }
        // Packages follow the same rule. A package missing its required keys throws, which aborts
        // the whole offer.
        arr = jsonObject.optJSONArray(JSON_KEY_PACKAGES);
        if (arr != null) {
            int i, length = arr.length();
            mPackages = new OfferPackageInfo[length];
            for (i=0; i < length; i++) {
                mPackages[i] = new OfferPackageInfo(arr.optJSONObject(i));
            }
        } else {
            mPackages = null;
        }
    }
    /**
     * Instantiates a new {@code OfferInfo} object.
     * 
     * @param in
     *        a {@code Parcel} with offer data.
     */
    public OfferInfo(final Parcel in) {
        // Reads every field in exactly the order writeToParcel writes them. Any mismatch shifts
        // all later fields.
        mId = in.readString();
        mObjectId = in.readString();
        mCampaignEmailId = in.readInt();
        mCategoryId = in.readString();
        mCountryId = in.readString();
        mCountyId = in.readString();
        mAreaId = in.readString();
        mCityId = in.readString();
        mLegalPersonId = in.readString();
        mObjectType = in.readString();
        mCampaignType = in.readString();
        mOrderType = in.readInt();
        mOrdering = in.readInt();
        mTitle = in.readString();
        mDescription = in.readString();
        mShortDescription = in.readString();
        mAlias = in.readString();
        String[] arr = null;
        // The image count comes first, and the string array follows only when the count is
        // positive. readStringArray needs an array of exactly the written length, which is why the
        // array is sized from the count.
        int length = in.readInt();
        if (length > 0) {
            arr = new String[length];
        }
        if (arr != null && arr.length > 0) {
            in.readStringArray(arr);
        }
        // A zero count restores null, so an empty image array comes back as null after a round
        // trip.
        mImages = arr;
        mPinImage = in.readString();
        mVideo = in.readString();
        mLogo = in.readString();
        mExtraText = in.readString();
        mCanonical = in.readString();
        // Long.MIN_VALUE is the marker writeToParcel uses for a null date, so that exact instant
        // cannot be carried.
        long time = in.readLong();
        mCreationDate = (time != Long.MIN_VALUE) ? new Date(time) : null;
        time = in.readLong();
        mStartDate = (time != Long.MIN_VALUE) ? new Date(time) : null;
        time = in.readLong();
        mEndDate = (time != Long.MIN_VALUE) ? new Date(time) : null;
        mOldPrice = in.readFloat();
        mNewPrice = in.readFloat();
        // Each flag travels as one byte, with 1 meaning true.
        mActive = (in.readByte() == 1);
        mDeleted = (in.readByte() == 1);
        mViewCount = in.readString();
        mRating = in.readString();
        // Points count, bonus points and limit follow the writeToParcel order, which differs from
        // the order used for the JSON keys.
        mPointsCount = in.readString();
        mBonusPoints = in.readString();
        mLimit = in.readString();
        mVoucherTerms = in.readString();
        mCompanyName = in.readString();
        mCompanyDescription = in.readString();
        mWebsite = in.readString();
        mScheduleMondayFriday = in.readString();
        mScheduleSaturday = in.readString();
        mScheduleSunday = in.readString();
        // The class loader lets the parcel recreate ContactInfo elements. A null array and an
        // empty array both come back as null.
        Parcelable[] arrP = in.readParcelableArray(ContactInfo.class.getClassLoader());
        length = (arrP == null) ? 0 : arrP.length;
        if (length == 0) {
            mContactInfo = null;
        } else {
            mContactInfo = new ContactInfo[length];
            for (int i=0; i < length; i++) {
                mContactInfo[i] = (ContactInfo) arrP[i];
            }
        }
        // Same handling for packages, so an empty package array also comes back as null.
        arrP = in.readParcelableArray(OfferPackageInfo.class.getClassLoader());
        length = (arrP == null) ? 0 : arrP.length;
        if (length == 0) {
            mPackages = null;
        } else {
            mPackages = new OfferPackageInfo[length];
            for (int i=0; i < length; i++) {
                mPackages[i] = (OfferPackageInfo) arrP[i];
            }
        }
    }

    /**
     * Returns the offer ID.
     * 
     * @return the offer ID.
     */
    public final String getId() {
        return mId;
    }
    /**
     * Returns the offer object ID.
     * 
     * @return the offer object ID.
     */
    public final String getObjectId() {
        return mObjectId;
    }
    /**
     * Returns the campaing email ID.
     * 
     * @return the campaing email ID.
     */
    public final int getCampaignEmailId() {
        return mCampaignEmailId;
    }
    /**
     * Returns the category ID.
     * 
     * @return the category ID.
     */
    public final String getCategoryId() {
        return mCategoryId;
    }
    /**
     * Returns the country ID.
     * 
     * @return the country ID.
     */
    public final String getCountryId() {
        return mCountryId;
    }
    /**
     * Returns the county ID.
     * 
     * @return the county ID.
     */
    public final String getCountyId() {
        return mCountyId;
    }
    /**
     * Returns the area ID.
     * 
     * @return the area ID.
     */
    public final String getAreaId() {
        return mAreaId;
    }
    /**
     * Returns the city ID.
     * 
     * @return the city ID.
     */
    public final String getCityId() {
        return mCityId;
    }
    /**
     * Returns the legal person ID.
     * 
     * @return the legal person ID.
     */
    public final String getLegalPersonId() {
        return mLegalPersonId;
    }
    /**
     * Returns the object type.
     * 
     * @return the object type.
     */
    public final String getObjectType() {
        return mObjectType;
    }
    /**
     * Returns the campaign type.
     * 
     * @return the campaign type.
     */
    public final String getCampaignType() {
        return mCampaignType;
    }
    /**
     * Returns the order type.
     * 
     * @return the order type.
     */
    public final int getOrderType() {
        return mOrderType;
    }
    /**
     * Returns the ordering.
     * 
     * @return the ordering.
     */
    public final int getOrdering() {
        return mOrdering;
    }
    /**
     * Returns the title.
     * 
     * @return the title.
     */
    public final String getTitle() {
        return mTitle;
    }
    /**
     * Returns the description.
     * 
     * @return the description.
     */
    public final String getDescription() {
        return mDescription;
    }
    /**
     * Returns the short description.
     * 
     * @return the short description.
     */
    public final String getShortDescription() {
        return mShortDescription;
    }
    /**
     * Returns the alias.
     * 
     * @return the alias.
     */
    public final String getAlias() {
        return mAlias;
    }
    /**
     * Returns the (offer) images.
     * 
     * @return the (offer) images.
     */
    public final String[] getImages() {
        return mImages;
    }
    /**
     * Returns the pin (map marker) image.
     * 
     * @return the pin (map marker) image.
     */
    public final String getPinImage() {
        return mPinImage;
    }
    /**
     * Returns the (offer) video.
     * 
     * @return the (offer) video.
     */
    public final String getVideo() {
        return mVideo;
    }
    /**
     * Returns the logo.
     * 
     * @return the logo.
     */
    public final String getLogo() {
        return mLogo;
    }
    /**
     * Returns the extra text.
     * 
     * @return the extra text.
     */
    public final String getExtraText() {
        return mExtraText;
    }
    /**
     * Returns the canonical.
     * 
     * @return the canonical.
     */
    public final String getCanonical() {
        return mCanonical;
    }
    /**
     * Returns the creation date.
     * 
     * @return the creation date.
     */
    public final Date getCreationDate() {
        return mCreationDate;
    }
    /**
     * Returns the start date.
     * 
     * @return the start date.
     */
    public final Date getStartDate() {
        return mStartDate;
    }
    /**
     * Returns the end date.
     * 
     * @return the end date.
     */
    public final Date getEndDate() {
        return mEndDate;
    }
    /**
     * Returns the old price.
     * 
     * @return the old price.
     */
    public final float getOldPrice() {
        return mOldPrice;
    }
    /**
     * Returns the new price.
     * 
     * @return the new price.
     */
    public final float getNewPrice() {
        return mNewPrice;
    }
    /**
     * Returns the active flag.
     * 
     * @return the active flag.
     */
    public final boolean isActive() {
        return mActive;
    }
    /**
     * Returns the deleted flag.
     * 
     * @return the deleted flag.
     */
    public final boolean isDeleted() {
        return mDeleted;
    }
    /**
     * Returns the view count.
     * 
     * @return the view count.
     */
    public final String getViewCount() {
        return mViewCount;
    }
    /**
     * Returns the rating.
     * 
     * @return the rating.
     */
    public final String getRating() {
        return mRating;
    }
    /**
     * Returns the points count.
     * 
     * @return the points count.
     */
    public final String getPointsCount() {
        return mPointsCount;
    }
    /**
     * Returns the bonus points.
     * 
     * @return the bonus points.
     */
    public final String getBonusPoints() {
        return mBonusPoints;
    }
    /**
     * Returns the limit.
     * 
     * @return the limit.
     */
    public final String getLimit() {
        return mLimit;
    }
    /**
     * Returns the voucher terms.
     * 
     * @return the voucher terms.
     */
    public final String getVoucherTerms() {
        return mVoucherTerms;
    }
    /**
     * Returns the company name.
     * 
     * @return the company name.
     */
    public final String getCompanyName() {
        return mCompanyName;
    }
    /**
     * Returns the company description.
     * 
     * @return the company description.
     */
    public final String getCompanyDescription() {
        return mCompanyDescription;
    }
    /**
     * Returns the company url.
     * 
     * @return the company url.
     */
    public final String getWebsite() {
        return mWebsite;
    }
    /**
     * Returns the schedule (Monday-Friday).
     * 
     * @return the schedule (Monday-Friday).
     */
    public final String getScheduleMondayFriday() {
        return mScheduleMondayFriday;
    }
    /**
     * Returns the schedule (Saturday).
     * 
     * @return the schedule (Saturday).
     */
    public final String getScheduleSaturday() {
        return mScheduleSaturday;
    }
    /**
     * Returns the schedule (Sunday).
     * 
     * @return the schedule (Sunday).
     */
    public final String getScheduleSunday() {
        return mScheduleSunday;
    }
    /**
     * Returns the contact info.
     * 
     * @return the contact info.
     */
    public final ContactInfo[] getContactInfo() {
        return mContactInfo;
    }
    /**
     * Returns the packages.
     * 
     * @return the packages.
     */
    public final OfferPackageInfo[] getPackages() {
        return mPackages;
    }

    // Parcelable implementation.
    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public final int describeContents() {
        return 0;
    }
    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel format. Keep it identical to the Parcel constructor.
        dest.writeString(mId);
        dest.writeString(mObjectId);
        dest.writeInt(mCampaignEmailId);
        dest.writeString(mCategoryId);
        dest.writeString(mCountryId);
        dest.writeString(mCountyId);
        dest.writeString(mAreaId);
        dest.writeString(mCityId);
        dest.writeString(mLegalPersonId);
        dest.writeString(mObjectType);
        dest.writeString(mCampaignType);
        dest.writeInt(mOrderType);
        dest.writeInt(mOrdering);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mShortDescription);
        dest.writeString(mAlias);
        // The count always precedes the optional string array so that the reader knows whether to
        // expect one.
        dest.writeInt((mImages != null) ? mImages.length : 0);
        if (mImages != null && mImages.length > 0) {
            dest.writeStringArray(mImages);
        }
        dest.writeString(mPinImage);
        dest.writeString(mVideo);
        dest.writeString(mLogo);
        dest.writeString(mExtraText);
        dest.writeString(mCanonical);
        // Null dates are written as Long.MIN_VALUE, which the reader turns back into null.
        dest.writeLong((mCreationDate != null) ? mCreationDate.getTime() : Long.MIN_VALUE);
        dest.writeLong((mStartDate != null) ? mStartDate.getTime() : Long.MIN_VALUE);
        dest.writeLong((mEndDate != null) ? mEndDate.getTime() : Long.MIN_VALUE);
        dest.writeFloat(mOldPrice);
        dest.writeFloat(mNewPrice);
        dest.writeByte((byte) (mActive ? 1 : 0));
        dest.writeByte((byte) (mDeleted ? 1 : 0));
        dest.writeString(mViewCount);
        dest.writeString(mRating);
        dest.writeString(mPointsCount);
        dest.writeString(mBonusPoints);
        dest.writeString(mLimit);
        dest.writeString(mVoucherTerms);
        dest.writeString(mCompanyName);
        dest.writeString(mCompanyDescription);
        dest.writeString(mWebsite);
        dest.writeString(mScheduleMondayFriday);
        dest.writeString(mScheduleSaturday);
        dest.writeString(mScheduleSunday);
        // Null arrays are written as null. The reader also maps an empty array to null.
        dest.writeParcelableArray(mContactInfo, flags);
        dest.writeParcelableArray(mPackages, flags);
    }

    /**
     * Sorts ascending by order type, then ordering, then start date, then campaign email ID. For
     * example, order types 1 and 3 give -1, so the first offer comes before the second. An absent
     * value (Integer.MIN_VALUE, or a null start date) sorts first.
     */
    @Override
    public int compareTo(OfferInfo another) {
        // A null argument leaves 1, so this offer compares greater than null.
        int r = 1;
        if (another != null) {
            if (mOrderType != another.getOrderType()) {
                r = Integer.compare(mOrderType, another.getOrderType());
            } else if (mOrdering != another.getOrdering()) {
                r = Integer.compare(mOrdering, another.getOrdering());
            } else if (START_DATES.compare(mStartDate, another.getStartDate()) != 0) {
                // Only the sign is returned for dates, so the millisecond difference is never
                // narrowed to int.
                r = START_DATES.compare(mStartDate, another.getStartDate());
            } else {
                r = Integer.compare(mCampaignEmailId, another.getCampaignEmailId());
            }
        }
        return r;
    }
}
