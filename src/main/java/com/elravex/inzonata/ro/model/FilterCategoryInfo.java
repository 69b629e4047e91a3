/*
 * Models a filter category built from a JSON object, a Parcel or another category, together with
 * UI state (selected, expanded) and a subcategory list that a caller fills in through
 * setSubcategories. Only the seven data fields are parceled or copied. Every constructor starts
 * with an empty subcategory list and with both flags false, so subcategories, selection and
 * expansion are all lost across parceling and copying.
 */
package com.elravex.inzonata.ro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of the category entity.
 * 
 */
public final class FilterCategoryInfo implements Parcelable {

    private static final String JSON_KEY_CATEGORY_ID = "categorie_id";
    private static final String JSON_KEY_CATEGORY_NAME = "nume_categorie";
    private static final String JSON_KEY_CATEGORY_LINK = "link_categorie";
    private static final String JSON_KEY_ACTIVE = "activ";
    private static final String JSON_KEY_ORDERING = "ordering";
    private static final String JSON_KEY_COLOR_CODE = "cod_culoare";
    private static final String JSON_KEY_PIN_IMAGE = "imagine_pin";

    private final int mCategoryId;
    private final String mCategoryName;
    private final String mCategoryLink;
    private final boolean mActive;
    private final String mOrdering;
    private final String mColorCode;
    private final String mPinImage;

    /**
     * Holds whatever list was last passed to setSubcategories by reference, so later changes the
     * caller makes to that list show up here and in getSubcategories.
     */
    private List<FilterSubcategoryInfo> mSubcategories;

    // UI state
    private boolean mSelected;
    /**
     * Neither flag is written to the Parcel; mSelected relies on its default false, since no
     * constructor sets it.
     */
    private boolean mExpanded;

    /**
     * Creates a category from its JSON representation.
     */
    public FilterCategoryInfo(JSONObject json) throws JSONException {
        // Id and name are required: getInt and getString throw JSONException when the key is
        // missing, and getInt also accepts a numeric string.
        mCategoryId = json.getInt(JSON_KEY_CATEGORY_ID);
        mCategoryName = json.getString(JSON_KEY_CATEGORY_NAME);
        // The link falls back to null, while the three fields after it use optString's default and
        // become an empty string when absent.
        mCategoryLink = json.optString(JSON_KEY_CATEGORY_LINK, null);
        mActive = json.optString(JSON_KEY_ACTIVE, "").equals("1");
        mOrdering = json.optString(JSON_KEY_ORDERING);
        mColorCode = json.optString(JSON_KEY_COLOR_CODE);
        mPinImage = json.optString(JSON_KEY_PIN_IMAGE);

        mSubcategories = new ArrayList<FilterSubcategoryInfo>();
        mExpanded = false;
    }

    /**
     * Reads the seven fields in writeToParcel's order; subcategories and UI state are not in the
     * Parcel and start fresh.
     */
    public FilterCategoryInfo(Parcel src) {
        mCategoryId = src.readInt();
        mCategoryName = src.readString();
        mCategoryLink = src.readString();
        mActive = src.readByte() == 1;
        mOrdering = src.readString();
        mColorCode = src.readString();
        mPinImage = src.readString();

        mSubcategories = new ArrayList<FilterSubcategoryInfo>();
        mExpanded = false;
    }
    
    /**
     * Creates a copy of the <i>category</i>.
     */
    public FilterCategoryInfo(FilterCategoryInfo category) {
        mCategoryId = category.getCategoryId();
        mCategoryName = category.getCategoryName();
        mCategoryLink = category.getCategoryLink();
        mActive = category.isActive();
        mOrdering = category.getOrdering();
        mColorCode = category.getColorCode();
        mPinImage = category.getPinImage();

        // The copy gets its own empty list rather than the source's subcategories, and its
        // selection and expansion are not taken from the source.
        mSubcategories = new ArrayList<FilterSubcategoryInfo>();
        mExpanded = false;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public String getCategoryLink() {
        return mCategoryLink;
    }

    public boolean isActive() {
        return mActive;
    }

    public String getOrdering() {
        return mOrdering;
    }

    public String getColorCode() {
        return mColorCode;
    }

    public String getPinImage() {
        return mPinImage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the data fields are written, in the order the Parcel constructor reads them; the
        // subcategory list and both UI flags are left out.
        dest.writeInt(mCategoryId);
        dest.writeString(mCategoryName);
        dest.writeString(mCategoryLink);
        dest.writeByte((byte) (mActive ? 1 : 0));
        dest.writeString(mOrdering);
        dest.writeString(mColorCode);
        dest.writeString(mPinImage);
    }

    public void setSubcategories(List<FilterSubcategoryInfo> subcategories) {
        mSubcategories = subcategories;
    }

    public List<FilterSubcategoryInfo> getSubcategories() {
        return mSubcategories;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    public static final Creator<FilterCategoryInfo> CREATOR = new Creator<FilterCategoryInfo>() {

        @Override
        public FilterCategoryInfo createFromParcel(Parcel source) {
            return new FilterCategoryInfo(source);
        }

        @Override
        public FilterCategoryInfo[] newArray(int size) {
            return new FilterCategoryInfo[size];
        }

    };

}
