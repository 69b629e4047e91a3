/*
 * Holds one contest record. The JSONObject constructor copies each field out of the server's keys.
 * Along the way it turns "1" flags into booleans, a "; "-separated image string into an array, and
 * yyyy-MM-dd strings into Dates. The getters then hand those values back unchanged. As a
 * Parcelable, writeToParcel flattens the same fields in a fixed order and the Parcel constructor,
 * reached through CREATOR, reads them back in that order, so the two must be edited together: a
 * field added to one and not the other shifts every later read.
 */
package com.elravex.inzonata.ro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class ContestInfo implements Parcelable {

    /**
     * Keys of the incoming JSON object; each constant is looked up once, in the JSON constructor,
     * and nowhere else in this class.
     */
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_OBJECT_ID = "id_obiect";
    private static final String JSON_KEY_CONTEST_ID = "concurs_id";
    private static final String JSON_KEY_CONTEST_TYPE_ID = "tip_concurs_id";
    private static final String JSON_KEY_PARTNER_ID = "id_parteneri";
    private static final String JSON_KEY_OBJECT_TYPE = "tip_obiect";
    private static final String JSON_KEY_CONTEST_TYPE = "tip_concurs";
    private static final String JSON_KEY_TITLE = "title";
    private static final String JSON_KEY_DESCRIPTION = "descriere";
    private static final String JSON_KEY_SHORT_DESCRIPTION = "scurta_descriere";
    private static final String JSON_KEY_METADESCRIPTION = "metadescription";
    private static final String JSON_KEY_IMAGES = "imagini_slide";
    private static final String JSON_KEY_IMAGE = "imagine";
    private static final String JSON_KEY_RULES = "regulament";
    private static final String JSON_KEY_PRIZES = "premii";
    private static final String JSON_KEY_PARTICIPANTS = "participants";
    private static final String JSON_KEY_WINNERS = "castigatori";
    private static final String JSON_KEY_WINNER_PHOTO  = "fotoCastigator";
    private static final String JSON_KEY_ALIAS = "alias";
    private static final String JSON_KEY_ON_FACEBOOK = "onFb";
    private static final String JSON_KEY_ON_HOME = "onHome";
    private static final String JSON_KEY_FACEBOOK_IMAGE = "imagineFb";
    private static final String JSON_KEY_CANONICAL = "canonical";
    private static final String JSON_KEY_REDIRECT_LINK = "link_redirect";
    private static final String JSON_KEY_VIEW_LINK = "link_vizualizare";
    private static final String JSON_KEY_PARTICIPATE_LINK = "link_participare";
    private static final String JSON_KEY_DAYS = "days";
    private static final String JSON_KEY_CREATION_DATE = "data_adaugare";
    private static final String JSON_KEY_START_DATE = "data_start";
    private static final String JSON_KEY_END_DATE = "data_stop";
    private static final String JSON_KEY_ACTIVE = "activ";
    private static final String JSON_KEY_DELETED = "deleted";
    private static final String JSON_KEY_VERBAL_PROCESS = "procesVerbal";
    private static final String JSON_KEY_PARTNERSHIP = "parteneriat";
    private static final String JSON_KEY_TEMPLATE = "template";
    private static final String JSON_KEY_PARTNER_SUBSCRIBE = "partner_subscribe";
    private static final String JSON_KEY_SLUG = "slug";

    /**
     * Two listing states, each paired with a string value; this class never reads or assigns a
     * Type itself, it only carries these values for callers.
     */
    public static enum Type {

        ACTIVE("active"),
        EXPIRED("expirate");

        /**
         * String given to the constant ("active" or "expirate"), separate from Enum.name(), which
         * still returns the identifier ACTIVE or EXPIRED.
         */
        public final String name;

        Type(final String val) {
            name = val;
        }

    }

    /**
     * Text fields hold the JSON value as text, or null when the key is absent; ids stay strings,
     * and a numeric JSON value is turned into its decimal text by optString.
     */
    private String mId;
    private String mObjectId;
    private String mContestId;
    private String mContestTypeId;
    private String mPartnerId;
    private String mObjectType;
    private String mContestType;
    private String mTitle;
    private String mDescription;
    private String mShortDescription;
    private String mMetaDescription;
    /**
     * Null when the JSON had no images or an empty string, but after a trip through a Parcel a
     * null list is read back as a zero-length array, so callers may see either.
     */
    private String[] mImages;
    private String mImage;
    private String mRules;
    private String mPrizes;
    private String mParticipants;
    private String mWinners;
    private String mWinnerPhoto;
    private String mAlias;
    /**
     * These flags are true only when the JSON value is exactly the string "1"; a missing key, "0"
     * or any other text gives false.
     */
    private boolean mOnFacebook;
    private boolean mOnHome;
    private String mFacebookImage;
    private String mCanonical;
    private String mRedirectLink;
    private String mViewLink;
    private String mParticipateLink;
    private String mDays;
    /**
     * Dates have day precision, parsed as midnight in the device's default time zone; each is null
     * when its key is absent.
     */
    private Date mCreationDate;
    private Date mStartDate;
    private Date mEndDate;
    private boolean mActive;
    private boolean mDeleted;
    private String mVerbalProcess;
    private String mPartnership;
    private String mPartnerSubscribe;
    private String mTemplate;
    private String mSlug;

    /**
     * Shared by every instance and used only in the JSON constructor; it uses the default locale
     * and time zone, and since parse(String) stops once the pattern is satisfied, any text after
     * the day, such as a time, is ignored.
     */
    private static final SimpleDateFormat DATE_FORMAT_YYYY_MM_DD = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Absent keys become null for text and false for flags, but a date key that is present with
     * text that cannot be read as yyyy-MM-dd aborts the whole object with ParseException instead
     * of leaving that date null.
     */
    public ContestInfo(JSONObject json) throws ParseException {
        mId = json.optString(JSON_KEY_ID, null);
        mObjectId = json.optString(JSON_KEY_OBJECT_ID, null);
        mContestId = json.optString(JSON_KEY_CONTEST_ID, null);
        mContestTypeId = json.optString(JSON_KEY_CONTEST_TYPE_ID, null);
        mPartnerId = json.optString(JSON_KEY_PARTNER_ID, null);
        mObjectType = json.optString(JSON_KEY_OBJECT_TYPE, null);
        mContestType = json.optString(JSON_KEY_CONTEST_TYPE, null);
        mTitle = json.optString(JSON_KEY_TITLE, null);
        mDescription = json.optString(JSON_KEY_DESCRIPTION, null);
        mShortDescription = json.optString(JSON_KEY_SHORT_DESCRIPTION, null);
        mMetaDescription = json.optString(JSON_KEY_METADESCRIPTION, null);

        String images = json.optString(JSON_KEY_IMAGES, null);
        // Splits on a semicolon followed by one space, so "a.jpg; b.jpg" gives two entries while
        // "a.jpg;b.jpg" stays a single entry; an empty string is treated like a missing key.
        mImages = images != null && images.length() > 0 ? images.split("; ") : null;

        mImage = json.optString(JSON_KEY_IMAGE, null);
        mRules = json.optString(JSON_KEY_RULES, null);
        mPrizes = json.optString(JSON_KEY_PRIZES, null);
        mParticipants = json.optString(JSON_KEY_PARTICIPANTS, null);
        mWinners = json.optString(JSON_KEY_WINNERS, null);
        mWinnerPhoto = json.optString(JSON_KEY_WINNER_PHOTO, null);
        mAlias = json.optString(JSON_KEY_ALIAS, null);
        mOnFacebook = json.optString(JSON_KEY_ON_FACEBOOK, "").equals("1");
        mOnHome = json.optString(JSON_KEY_ON_HOME, "").equals("1");
        mFacebookImage = json.optString(JSON_KEY_FACEBOOK_IMAGE, null);
        mCanonical = json.optString(JSON_KEY_CANONICAL, null);
        mRedirectLink = json.optString(JSON_KEY_REDIRECT_LINK, null);
        mViewLink = json.optString(JSON_KEY_VIEW_LINK, null);
        mParticipateLink = json.optString(JSON_KEY_PARTICIPATE_LINK, null);
        mDays = json.optString(JSON_KEY_DAYS, null);

        // One local variable is reused for the three date keys, and each parse runs only when that
        // key is present.
        String date = json.optString(JSON_KEY_CREATION_DATE, null);
        mCreationDate = date != null ? DATE_FORMAT_YYYY_MM_DD.parse(date) : null;

        date = json.optString(JSON_KEY_START_DATE, null);
        mStartDate = date != null ? DATE_FORMAT_YYYY_MM_DD.parse(date) : null;

        date = json.optString(JSON_KEY_END_DATE, null);
        mEndDate = date != null ? DATE_FORMAT_YYYY_MM_DD.parse(date) : null;

        mActive = json.optString(JSON_KEY_ACTIVE, "").equals("1");
        mDeleted = json.optString(JSON_KEY_DELETED, "").equals("1");
        mVerbalProcess = json.optString(JSON_KEY_VERBAL_PROCESS, null);
        mPartnership = json.optString(JSON_KEY_PARTNERSHIP, null);
        mPartnerSubscribe = json.optString(JSON_KEY_PARTNER_SUBSCRIBE, null);
        mTemplate = json.optString(JSON_KEY_TEMPLATE, null);
        mSlug = json.optString(JSON_KEY_SLUG, null);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; Parcel values carry no names,
     * so any mismatch hands values to the wrong fields.
     */
    public ContestInfo(Parcel src) {
        mId = src.readString();
        mObjectId = src.readString();
        mContestId = src.readString();
        mContestTypeId = src.readString();
        mPartnerId = src.readString();
        mObjectType = src.readString();
        mContestType = src.readString();
        mTitle = src.readString();
        mDescription = src.readString();
        mShortDescription = src.readString();
        mMetaDescription = src.readString();

        // The count written before the array sizes the buffer; when it is zero the array itself is
        // not read, and mImages becomes an empty array rather than null.
        String[] images = new String[src.readInt()];
        if (images.length > 0) {
            // readStringArray fills the given array and expects the stored length to equal its
            // size.
            src.readStringArray(images);
        }
        mImages = images;

        mImage = src.readString();
        mRules = src.readString();
        mPrizes = src.readString();
        mParticipants = src.readString();
        mWinners = src.readString();
        mWinnerPhoto = src.readString();
        mAlias = src.readString();
        // Booleans travel as one byte each, 1 for true and 0 for false.
        mOnFacebook = src.readByte() == 1;
        mOnHome = src.readByte() == 1;
        mFacebookImage = src.readString();
        mCanonical = src.readString();
        mRedirectLink = src.readString();
        mViewLink = src.readString();
        mParticipateLink = src.readString();
        mDays = src.readString();

        // Long.MIN_VALUE marks a null date, matching writeToParcel; any other value is
        // milliseconds since the epoch.
        long date = src.readLong();
        mCreationDate = date != Long.MIN_VALUE ? new Date(date) : null;

        date = src.readLong();
        mStartDate = date != Long.MIN_VALUE ? new Date(date) : null;

        date = src.readLong();
        mEndDate = date != Long.MIN_VALUE ? new Date(date) : null;

        mActive = src.readByte() == 1;
        mDeleted = src.readByte() == 1;
        mVerbalProcess = src.readString();
        mPartnership = src.readString();
        mPartnerSubscribe = src.readString();
        mTemplate = src.readString();
        mSlug = src.readString();
    }

    /**
     * Getters return the stored values with no conversion or defaulting, so any of them may be
     * null where the matching key was absent.
     */
    public String getId() {
        return mId;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public String getContestId() {
        return mContestId;
    }

    public String getContestTypeId() {
        return mContestTypeId;
    }

    public String getPartnerId() {
        return mPartnerId;
    }

    public String getObjectType() {
        return mObjectType;
    }

    public String getContestType() {
        return mContestType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getShortDescription() {
        return mShortDescription;
    }

    public String getMetaDescription() {
        return mMetaDescription;
    }

    /**
     * Returns the internal array itself, so changes a caller makes to its elements are visible in
     * this object.
     */
    public String[] getImages() {
        return mImages;
    }

    public String getImage() {
        return mImage;
    }

    public String getRules() {
        return mRules;
    }

    public String getPrizes() {
        return mPrizes;
    }
    public String getParticipants() {
        return mParticipants;
    }

    public String getWinners() {
        return mWinners;
    }

    public String getWinnerPhoto() {
        return mWinnerPhoto;
    }

    public String getAlias() {
        return mAlias;
    }

    public boolean isOnFacebook() {
        return mOnFacebook;
    }
    
    public boolean isOnHome() {
        return mOnHome;
    }
    
    public String getFacebookImage() {
        return mFacebookImage;
    }

    public String getCanonical() {
        return mCanonical;
    }

    public String getRedirectLink() {
        return mRedirectLink;
    }

    public String getViewLink() {
        return mViewLink;
    }

    public String getParticipateLink() {
        return mParticipateLink;
    }

    public String getDays() {
        return mDays;
    }

    public Date getCreationDate() {
        return mCreationDate;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public boolean isActive() {
        return mActive;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public String getVerbalProcess() {
        return mVerbalProcess;
    }

    public String getPartnership() {
        return mPartnership;
    }

    public String getPartnerSubscribe() {
        return mPartnerSubscribe;
    }

    public String getTemplate() {
        return mTemplate;
    }

    public String getSlug() {
        return mSlug;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here defines the parcel layout and the Parcel constructor must read the same
     * sequence; flags is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mObjectId);
        dest.writeString(mContestId);
        dest.writeString(mContestTypeId);
        dest.writeString(mPartnerId);
        dest.writeString(mObjectType);
        dest.writeString(mContestType);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mShortDescription);
        dest.writeString(mMetaDescription);
        // The element count goes first so the reader can size its array; a null array is written
        // as a count of zero with no array after it.
        dest.writeInt(mImages != null ? mImages.length : 0);
        if (mImages != null) {
            dest.writeStringArray(mImages);
        }
        dest.writeString(mImage);
        dest.writeString(mRules);
        dest.writeString(mPrizes);
        dest.writeString(mParticipants);
        dest.writeString(mWinners);
        dest.writeString(mWinnerPhoto);
        dest.writeString(mAlias);
        dest.writeByte((byte) (mOnFacebook ? 1 : 0));
        dest.writeByte((byte) (mOnHome ? 1 : 0));
        dest.writeString(mFacebookImage);
        dest.writeString(mCanonical);
        dest.writeString(mRedirectLink);
        dest.writeString(mViewLink);
        dest.writeString(mParticipateLink);
        dest.writeString(mDays);
        // Null dates are stored as Long.MIN_VALUE because writeLong has no null; a real date of
        // that exact millisecond value would read back as null.
        dest.writeLong(mCreationDate != null ? mCreationDate.getTime() : Long.MIN_VALUE);
        dest.writeLong(mStartDate != null ? mStartDate.getTime() : Long.MIN_VALUE);
        dest.writeLong(mEndDate != null ? mEndDate.getTime() : Long.MIN_VALUE);
        dest.writeByte((byte) (mActive ? 1 : 0));
        dest.writeByte((byte) (mDeleted ? 1 : 0));
        dest.writeString(mVerbalProcess);
        dest.writeString(mPartnership);
        dest.writeString(mPartnerSubscribe);
        dest.writeString(mTemplate);
        dest.writeString(mSlug);
    }

    /**
     * Required by Parcelable: Android uses it to rebuild instances from a Parcel and to allocate
     * typed arrays of them.
     */
    public static final Creator<ContestInfo> CREATOR = new Creator<ContestInfo>() {

        @Override
        public ContestInfo createFromParcel(Parcel source) {
            return new ContestInfo(source);
        }

        @Override
        public ContestInfo[] newArray(int size) {
            // Returns an array of nulls of the requested size for the caller to fill.
            return new ContestInfo[size];
        }

    };
}
