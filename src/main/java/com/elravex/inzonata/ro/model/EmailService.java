/*
 * Carries a string of email addresses, an int parameter and a recommendation type between Android
 * components as a Parcelable; the three values are fixed at construction and parceled in the order
 * emails, param, type.
 */
package com.elravex.inzonata.ro.model;

import android.os.Parcel;
import android.os.Parcelable;

public class EmailService implements Parcelable {
	
	private final String mEmails;
	private final int mParam;
	private final int mRecomandationType;
	
	/**
	 * Possible values for the recommendation type; the constructor does not check that the value
	 * passed is one of them.
	 */
	public static final int SITE_RECOMANDATION = 0;
    public static final int OFFER_RECOMANDATION = 1;
    public static final int CONTEST_INVITATION = 2;
    public static final int VOTE_INVITATION = 3;
    public static final int MOBILE_APP_INVITATION = 4;
    /**
     * Not stored per instance and not parceled, so getInvitationType returns 0 for every object.
     */
    private static final int INVITATION_TYPE = 0;

	/**
	 * Reads in the same order writeToParcel writes.
	 */
	public EmailService (Parcel src) {
	    this.mEmails = src.readString();
	    this.mParam = src.readInt();
	    this.mRecomandationType = src.readInt();
	}
	
	public EmailService(String emails, int param, int recomandationType) {
		this.mEmails = emails;
		this.mParam = param;
		this.mRecomandationType = recomandationType;
	}
	
	public String getEmails() {
		return this.mEmails;
	}

	public int getParam() {
		return this.mParam;
	}
	
	public int getRecomandationType() {
		return this.mRecomandationType;
	}
	
	public int getInvitationType() {
	    return INVITATION_TYPE;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEmails);
        dest.writeInt(mParam);
        dest.writeInt(mRecomandationType);
    }

    public static final Creator<EmailService> CREATOR = new Creator<EmailService>() {
        public EmailService createFromParcel(Parcel in) {
            return new EmailService(in);
        }
        public EmailService[] newArray(int size) {
            return new EmailService[size];
        }
    };

}
