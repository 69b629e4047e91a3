/*
 * Holds a title and body text pair, built from a JSON object, from two strings or from a Parcel,
 * and written back to a Parcel so it can pass between Android components; both fields are final
 * and may be null.
 */
package com.elravex.inzonata.ro.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public final class TermsInfo
    implements Parcelable
{
  // ------------------------

  private static final String JSON_KEY_TITLE = "title";
  private static final String JSON_KEY_CONTENT = "content";

  // ------------------------

  private final String mTitle;
  private final String mContent;

  // ------------------------

  public TermsInfo(JSONObject json)
  {
    // A missing key leaves the field null, while a JSON null value comes back from optString as
    // the text "null".
    mTitle = json.optString(JSON_KEY_TITLE, null);
    mContent = json.optString(JSON_KEY_CONTENT, null);
  }

  public TermsInfo(Parcel source)
  {
    // Reads in the order writeToParcel writes, title then content; changing one side alone swaps
    // or misplaces the values.
    mTitle = source.readString();
    mContent = source.readString();
  }

  public TermsInfo(String title, String content)
  {
    mTitle = title;
    mContent = content;
  }

  // ------------------------

  public String getTitle()
  {
    return mTitle;
  }

  public String getContent()
  {
    return mContent;
  }

  // ------------------------

  @Override
  public int describeContents()
  {
    // Nothing here writes file descriptors, so no content flags are reported.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(mTitle);
    dest.writeString(mContent);
  }

  // ------------------------

  public static final Parcelable.Creator<TermsInfo> CREATOR = new Parcelable.Creator<TermsInfo>()
  {
    // Called by the framework to rebuild an instance through the Parcel constructor.
    public TermsInfo createFromParcel(Parcel source)
    {
      return new TermsInfo(source);
    }

    public TermsInfo[] newArray(int size)
    {
      return new TermsInfo[size];
    }
  };

  // ------------------------

}
