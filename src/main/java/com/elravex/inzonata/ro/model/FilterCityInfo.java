/*
 * Models a city tied to a county by id, read from a JSON object, rebuilt from a Parcel or copied
 * from another city, with a selected flag for the UI. The copy constructor keeps the selection,
 * but the flag is not parceled, so a city read from a Parcel starts unselected.
 */
package com.elravex.inzonata.ro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of the city entity.
 * 
 */
public final class FilterCityInfo implements Parcelable {

    private static final String JSON_KEY_CITY_ID = "oras_id";
    private static final String JSON_KEY_COUNTY_ID = "judet_id";
    private static final String JSON_KEY_CITY_NAME = "nume_oras";

    private final int mCityId;
    private final int mCountyId;
    private final String mCityName;

    // UI state
    private boolean mSelected;

    /**
     * Creates a city from its JSON representation.
     */
    public FilterCityInfo(JSONObject json) throws JSONException {
        // All three keys are required; a missing one makes getInt or getString throw
        // JSONException, and getInt also accepts a numeric string.
        mCityId = json.getInt(JSON_KEY_CITY_ID);
        mCityName = json.getString(JSON_KEY_CITY_NAME);
        mCountyId = json.getInt(JSON_KEY_COUNTY_ID);

        mSelected = false;
    }

    /**
     * Reads city id, name and county id in writeToParcel's order; mSelected is left at its default
     * false.
     */
    public FilterCityInfo(Parcel src) {
        mCityId = src.readInt();
        mCityName = src.readString();
        mCountyId = src.readInt();
    }
    
    /**
     * Creates a copy of the <i>city</i>.
     */
    public FilterCityInfo(FilterCityInfo city) {
        mCityId = city.getCityId();
        mCityName = city.getCityName();
        mCountyId = city.getCountyId();

        mSelected = city.isSelected();
    }

    public int getCityId() {
        return mCityId;
    }

    public String getCityName() {
        return mCityName;
    }
    
    public int getCountyId() {
        return mCountyId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The layout is city id, name, county id, matching the Parcel constructor; the selection
        // flag is not included.
        dest.writeInt(mCityId);
        dest.writeString(mCityName);
        dest.writeInt(mCountyId);
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public static final Creator<FilterCityInfo> CREATOR = new Creator<FilterCityInfo>() {

        @Override
        public FilterCityInfo createFromParcel(Parcel source) {
            return new FilterCityInfo(source);
        }

        @Override
        public FilterCityInfo[] newArray(int size) {
            return new FilterCityInfo[size];
        }

    };
}
