package com.elravex.inzonata.ro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model object for a category filter subcategory.
 */
public final class FilterSubcategoryInfo implements Parcelable {

    // public constant fields.
    /** {@code Creator} for {@code FilterSubcategoryInfo} objects. */
    public static final Creator<FilterSubcategoryInfo> CREATOR =
            new Creator<FilterSubcategoryInfo>() {
                // Rebuilds an instance through the Parcel constructor, whose read order must
                // mirror writeToParcel.
                @Override
                public FilterSubcategoryInfo createFromParcel(Parcel in) {
                    return new FilterSubcategoryInfo(in);
                }
                @Override
                public FilterSubcategoryInfo[] newArray(int size) {
                    return new FilterSubcategoryInfo[size];
                }
            };

    // private constant fields.
    /** JSON key. Subcategory ID. */
    private static final String JSON_KEY_SUBCATEGORY_ID = "subcategorie_id";
    /** JSON key. Subcategory name. */
    private static final String JSON_KEY_SUBCATEGORY_NAME = "nume_subcategorie";
    /** JSON key. Subcategory link. */
    private static final String JSON_KEY_SUBCATEGORY_LINK = "link_subcategorie";
    /** JSON key. Active flag. */
    private static final String JSON_KEY_ACTIVE = "activ";
    /** JSON key. Parent category ID. */
    private static final String JSON_KEY_CATEGORY_ID = "categorie_id";

    // private fields.
    /** Subcategory name. */
    private final String mSubcategoryName;
    /** Subcategory link. */
    private final String mSubcategoryLink;
    /** Subcategory ID. */
    private final int mSubcategoryId;
    /** Active flag. */
    private final boolean mActive;
    /** Parent category ID. */
    private final int mCategoryId;
    /** Selected flag. */
    private boolean mSelected;

    /**
     * Instantiates a new {@code FilterSubcategoryInfo} object.
     * 
     * @param jsonObject
     *        a JSON object with subcategory data.
     * @throws JSONException
     *         if there is a JSON error.
     */
    public FilterSubcategoryInfo(final JSONObject jsonObject) throws JSONException {
        // The ID and the parent category ID are required. A missing key or a value that cannot be
        // read as a number throws JSONException, and no object is built.
        mSubcategoryId = jsonObject.getInt(JSON_KEY_SUBCATEGORY_ID);
        // The name is required as well; getString throws when the key is missing.
        mSubcategoryName = jsonObject.getString(JSON_KEY_SUBCATEGORY_NAME);
        // The link is optional and becomes an empty string, not null, when the key is absent.
        mSubcategoryLink = jsonObject.optString(JSON_KEY_SUBCATEGORY_LINK);
        // Only the text "1" marks the subcategory active. A numeric 1 also reads as "1", while
        // "true", "0" or a missing key give false.
        mActive = jsonObject.optString(JSON_KEY_ACTIVE, "").equals("1");
        mCategoryId = jsonObject.getInt(JSON_KEY_CATEGORY_ID);
        // Selection is local UI state and is never read from JSON or a parcel, so every new
        // instance starts unselected.
        mSelected = false;
    }
    /**
     * Instantiates a new {@code FilterSubcategoryInfo} object.
     * 
     * @param in
     *        a {@code Parcel} with subcategory data.
     */
    public FilterSubcategoryInfo(final Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them. Changing one side without
        // the other shifts every later field.
        mSubcategoryId = in.readInt();
        mSubcategoryName = in.readString();
        mSubcategoryLink = in.readString();
        mActive = in.readByte() == 1;
        mCategoryId = in.readInt();
        mSelected = false;
    }

    /**
     * Returns the subcategory ID.
     * 
     * @return the subcategory ID.
     */
    public final int getSubcategoryId() {
        return mSubcategoryId;
    }
    /**
     * Returns the subcategory name.
     * 
     * @return the subcategory name.
     */
    public final String getSubcategoryName() {
        return mSubcategoryName;
    }
    /**
     * Returns the subcategory link.
     * 
     * @return the subcategory link.
     */
    public final String getSubcategoryLink() {
        return mSubcategoryLink;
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
     * Returns the parent category ID.
     * 
     * @return the parent category ID.
     */
    public final int getCategoryId() {
        return mCategoryId;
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
        // This field order is the parcel format read back by the Parcel constructor. mSelected is
        // not written, so a selection is lost when the object is parcelled.
        dest.writeInt(mSubcategoryId);
        dest.writeString(mSubcategoryName);
        dest.writeString(mSubcategoryLink);
        dest.writeByte((byte) (mActive ? 1 : 0));
        dest.writeInt(mCategoryId);
    }

    // Other methods.

    public final boolean isSelected() {
        return mSelected;
    }
    public final void setSelected(final boolean sel) {
        mSelected = sel;
    }
}
