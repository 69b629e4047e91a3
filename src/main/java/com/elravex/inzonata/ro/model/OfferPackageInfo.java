package com.elravex.inzonata.ro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model object for an offer package.
 */
public final class OfferPackageInfo implements Parcelable {

    // public constant fields.
    /** {@code Creator} for {@code OfferPackageInfo} objects. */
    public static final Creator<OfferPackageInfo> CREATOR =
            new Creator<OfferPackageInfo>() {
                // Rebuilds a package through the Parcel constructor, whose read order must mirror
                // writeToParcel.
                @Override
                public OfferPackageInfo createFromParcel(Parcel in) {
                    return new OfferPackageInfo(in);
                }
                @Override
                public OfferPackageInfo[] newArray(int size) {
                    return new OfferPackageInfo[size];
                }
            };

    // private constant fields.
    /** JSON key. Package ID. */
    private static final String JSON_KEY_PACKAGE_ID = "pachet_id";
    /** JSON key. Campaign email ID. */
    private static final String JSON_KEY_CAMPAIGN_EMAIL_ID = "campanie_email_id";
    /** JSON key. Description. */
    private static final String JSON_KEY_DESCRIPTION = "descriere";
    /** JSON key. Old price. */
    private static final String JSON_KEY_OLD_PRICE = "pret_vechi";
    /** JSON key. New price. */
    private static final String JSON_KEY_NEW_PRICE = "pret_nou";

    // private fields.
    /** Package ID. */
    private final String mPackageId;
    /** Campaign email ID. */
    private final String mCampaignEmailId;
    /** Description. */
    private final String mDescription;
    /** Old price. */
    private final float mOldPrice;
    /** New price. */
    private final float mNewPrice;
    
    /**
     * Instantiates a new {@code OfferPackageInfo} object.
     * 
     * @param jsonObject
     *        a JSON object with package data.
     * @throws JSONException
     *         if there is a JSON error.
     */
    public OfferPackageInfo(final JSONObject jsonObject) throws JSONException {
        // The package ID and campaign email ID are required. getString throws JSONException when
        // either is missing, which also aborts the enclosing OfferInfo parse.
        mPackageId = jsonObject.getString(JSON_KEY_PACKAGE_ID);
        // The campaign email ID is kept as text here, while OfferInfo reads it as an int.
        mCampaignEmailId = jsonObject.getString(JSON_KEY_CAMPAIGN_EMAIL_ID);
        // The description is optional and null when absent. Prices default to 0 and are narrowed
        // from double to float.
        mDescription = jsonObject.optString(JSON_KEY_DESCRIPTION, null);
        mOldPrice = (float) jsonObject.optDouble(JSON_KEY_OLD_PRICE, 0);
        mNewPrice = (float) jsonObject.optDouble(JSON_KEY_NEW_PRICE, 0);
    }
    /**
     * Instantiates a new {@code OfferPackageInfo} object.
     * 
     * @param in
     *        a {@code Parcel} with package data.
     */
    public OfferPackageInfo(final Parcel in) {
        // The read order must match writeToParcel exactly, or every later field shifts.
        mPackageId = in.readString();
        mCampaignEmailId = in.readString();
        mDescription = in.readString();
        mOldPrice = in.readFloat();
        mNewPrice = in.readFloat();
    }

    /**
     * Instantiates a new {@code OfferPackageInfo} object.
     * 
     * @param packageId
     *        the package ID.
     * @param campaignEmailId
     *        the campaign email ID.
     * @param description
     *        the description.
     * @param oldPrice
     *        the old price.
     * @param newPrice
     *        the new price.
     */
    public OfferPackageInfo(String packageId, String campaignEmailId, String description, float oldPrice, float newPrice) {
        // Stores the values as given. No argument is checked, so null IDs are possible on this
        // path.
        mPackageId = packageId;
        mCampaignEmailId = campaignEmailId;
        mDescription = description;
        mOldPrice = oldPrice;
        mNewPrice = newPrice;
    }

    /**
     * Returns the package ID.
     * 
     * @return the package ID.
     */
    public final String getPackageId() {
        return mPackageId;
    }
    /**
     * Returns the campaign email ID.
     * 
     * @return the campaign email ID.
     */
    public final String getCampaignEmailId() {
        return mCampaignEmailId;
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
        // This order is the parcel format read back by the Parcel constructor.
        dest.writeString(mPackageId);
        dest.writeString(mCampaignEmailId);
        dest.writeString(mDescription);
        dest.writeFloat(mOldPrice);
        dest.writeFloat(mNewPrice);
    }
}
