/*
 * Models a user's points summary, its expiry and a list of point entries, read from JSON and
 * passed between Android components as a Parcelable. The JSON constructor keeps counts as text,
 * moves the parsed expiry one day forward and builds one UserPointsInfo per object in the points
 * array. The Parcel constructor and writeToParcel share one field order and encode the list as a
 * count followed by that many parcelables. An absent or empty list is stored as null, not as an
 * empty list.
 */
package com.elravex.inzonata.ro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserPointsHistoryInfo
  implements Parcelable
{
  // ------------------------

  private static final String JSON_KEY_ALL_POINTS = "all_points";
  private static final String JSON_KEY_ACTIVE_POINTS = "active_points";
  private static final String JSON_KEY_EXPIRY_DATE = "expire_date";
  private static final String JSON_KEY_EXPIRY_MESSAGE = "expired_message";
  private static final String JSON_KEY_IS_ACTIVE = "is_active";
  private static final String JSON_KEY_POINTS = "points";

  // ------------------------

  private static final SimpleDateFormat DATE_FORMAT_YYYY_MM_DD = new SimpleDateFormat("yyyy-MM-dd");

  // ------------------------

  private final String mPointsCount;
  private final String mActivePointsCount;
  private final Date mExpiryDate;
  private final String mExpiryMessage;
  private final boolean mIsActive;
  /**
   * Null when there were no entries, so callers must check before iterating.
   */
  private final List<UserPointsInfo> mPointsHistory;

  // ------------------------

  public UserPointsHistoryInfo(JSONObject json)
    throws JSONException, ParseException
  {
    mPointsCount = json.optString(JSON_KEY_ALL_POINTS, null);
    mActivePointsCount = json.optString(JSON_KEY_ACTIVE_POINTS, null);
    // A missing key gives a null expiry; for "2015-03-01" the stored date is midnight starting
    // 2015-03-02 local time, and across a daylight-saving change the added 24 hours land an hour
    // off midnight.
    String dateValue = json.optString(JSON_KEY_EXPIRY_DATE, null);
    // One day is added to the parsed expiry date
    mExpiryDate = dateValue != null ? new Date(DATE_FORMAT_YYYY_MM_DD.parse(dateValue).getTime() + 24*60*60*1000L) : null;
    mExpiryMessage = json.optString(JSON_KEY_EXPIRY_MESSAGE, null);
    // optInt gives 0 for a missing key, so the flag is false unless the value reads as 1.
    mIsActive = json.optInt(JSON_KEY_IS_ACTIVE, 0) == 1;
    // has guards the lookup, but a present value that is not an array makes getJSONArray throw
    // JSONException out of the constructor.
    JSONArray jsonPoints = json.has(JSON_KEY_POINTS) ? json.getJSONArray(JSON_KEY_POINTS) : null;
    final int COUNT = jsonPoints != null ? jsonPoints.length() : 0;
    // With no points key or an empty array COUNT is 0, the list stays null and the loop never
    // runs, so the null list is never touched.
    mPointsHistory = COUNT > 0 ? new ArrayList<UserPointsInfo>(COUNT) : null;
    for (int index = 0; index < COUNT; index++)
    {
      // Each element must be a JSON object, or getJSONObject throws; an exception from
      // UserPointsInfo also ends construction.
      JSONObject jsonPoint = jsonPoints.getJSONObject(index);
      UserPointsInfo info = new UserPointsInfo(jsonPoint);
      mPointsHistory.add(info);
    }
  }

  public UserPointsHistoryInfo(Parcel source)
  {
    mPointsCount = source.readString();
    mActivePointsCount = source.readString();
    long dateValue = source.readLong();
    mExpiryDate = dateValue != Long.MIN_VALUE ? new Date(dateValue) : null;
    mExpiryMessage = source.readString();
    mIsActive = source.readByte() == 1;
    // The count written by writeToParcel decides how many parcelables follow; 0 rebuilds the null
    // list that was written.
    final int COUNT = source.readInt();
    mPointsHistory = COUNT > 0? new ArrayList<UserPointsInfo>(COUNT) : null;
    for (int index = 0; index < COUNT; index++)
    {
      // Reads with UserPointsInfo's class loader and casts, so only UserPointsInfo entries may
      // have been written.
      mPointsHistory.add((UserPointsInfo)source.readParcelable(UserPointsInfo.class.getClassLoader()));
    }
  }

  // ------------------------

  public String getPointsCount()
  {
    return mPointsCount;
  }

  public String getActivePointsCount()
  {
    return mActivePointsCount;
  }
  
  
  public Date getExpiryDate()
  {
    return mExpiryDate;
  }
  
  
  public String getExpiryMessage()
  {
    return mExpiryMessage;
  }
  
  
  public boolean isActive()
  {
    return mIsActive;
  }
  
  
  public List<UserPointsInfo> getPointsHistory()
  {
    return mPointsHistory;
  }

  // ------------------------

  @Override
  public int describeContents()
  {
    return 0;
  }


  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(mPointsCount);
    dest.writeString(mActivePointsCount);
    dest.writeLong(mExpiryDate != null ? mExpiryDate.getTime() : Long.MIN_VALUE);
    dest.writeString(mExpiryMessage);
    dest.writeByte((byte)(mIsActive ? 1 : 0));
    // A null list is written as count 0, which the Parcel constructor turns back into null.
    final int COUNT = mPointsHistory != null ? mPointsHistory.size() : 0;
    dest.writeInt(COUNT);
    for (int index = 0; index < COUNT; index++)
    {
      // The caller's flags are passed on to each entry.
      dest.writeParcelable(mPointsHistory.get(index), flags);
    }
  }

  // ------------------------

  public static final Parcelable.Creator<UserPointsHistoryInfo> CREATOR = new Parcelable.Creator<UserPointsHistoryInfo>()
  {
    // Framework entry point that delegates to the Parcel constructor.
    public UserPointsHistoryInfo createFromParcel(Parcel source)
    {
      return new UserPointsHistoryInfo(source);
    }

    public UserPointsHistoryInfo[] newArray(int size)
    {
      return new UserPointsHistoryInfo[size];
    }
  };

  // ------------------------

}
