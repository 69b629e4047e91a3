/*
 * Holds a county's id, name and active flag, read once from a JSON object or a Parcel and never
 * changed afterwards. writeToParcel and the Parcel constructor use the same order: id, name, then
 * active as one byte.
 */
package com.elravex.inzonata.ro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable representation of the county entity.
 * 
 */
public final class FilterCountyInfo implements Parcelable {

    private static final String JSON_KEY_COUNTY_ID = "judet_id";
    private static final String JSON_KEY_COUNTY_NAME = "nume_judet";
    private static final String JSON_KEY_ACTIVE = "activ";

    private final int mCountyId;
    private final String mCountyName;
    private final boolean mActive;

    /**
     * Creates a county from its JSON representation.
     */
    public FilterCountyInfo(JSONObject json) throws JSONException {
        // Id and name are required and throw JSONException if missing; active is true only for the
        // string "1" and false when absent or any other value.
        mCountyId = json.getInt(JSON_KEY_COUNTY_ID);
        mCountyName = json.getString(JSON_KEY_COUNTY_NAME);
        mActive = json.optString(JSON_KEY_ACTIVE, "").equals("1");
    }

    public FilterCountyInfo(Parcel src) {
        mCountyId = src.readInt();
        mCountyName = src.readString();
        mActive = src.readByte() == 1;
    }

    public int getCountyId() {
        return mCountyId;
    }

    public String getCountyName() {
        return mCountyName;
    }

    public boolean isActive() {
        return mActive;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Active is written as 1 or 0 and read back by comparing the byte to 1.
        dest.writeInt(mCountyId);
        dest.writeString(mCountyName);
        dest.writeByte((byte) (mActive ? 1 : 0));
    }

    public static final Creator<FilterCountyInfo> CREATOR = new Creator<FilterCountyInfo>() {

        @Override
        public FilterCountyInfo createFromParcel(Parcel source) {
            return new FilterCountyInfo(source);
        }

        @Override
        public FilterCountyInfo[] newArray(int size) {
            return new FilterCountyInfo[size];
        }

    };

}
