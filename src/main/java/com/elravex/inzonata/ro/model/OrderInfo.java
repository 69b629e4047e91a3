/*
 * Holds one order, read from server JSON or from a Parcel, and exposes each field through a
 * getter. Almost every field is kept as the raw string from JSON, and is null when the key is
 * absent. Only the date is parsed into a Date, and the status number is mapped to an OrderStatus.
 * The date uses a shared yyyy-MM-dd formatter and the status uses a lookup over the enum
 * constants. writeToParcel and the Parcel constructor mirror each other field by field, so adding,
 * removing or reordering a field means changing both in step.
 */
package com.elravex.inzonata.ro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class OrderInfo implements Parcelable {

	private static final String JSON_KEY_ID 				= "id";
	private static final String JSON_KEY_OBJECT_ID 			= "id_obiect";
	private static final String JSON_KEY_ORDER_ID 			= "comanda_id";
	private static final String JSON_KEY_CAMPAIGN_EMAIL_ID 	= "campanie_email_id";
	private static final String JSON_KEY_PERSON_ID 			= "pers_fizica_id";
	private static final String JSON_KEY_LEGAL_PERSON_ID 	= "pers_juridica_id";
	private static final String JSON_KEY_TITLE 				= "titlu";
	private static final String JSON_KEY_METADESCRIPTION 	= "metadescription";
	private static final String JSON_KEY_PRICE 				= "pret";
	private static final String JSON_KEY_TOTAL 				= "total";
	private static final String JSON_KEY_DATE 				= "data";
	private static final String JSON_KEY_PAYMENT_TYPE 		= "tip_plata";
	private static final String JSON_KEY_PAYMENT_STATUS 	= "status_plata";
	private static final String JSON_KEY_PAYMENT_STATUS_STRING = "status_str";
	private static final String JSON_KEY_INVOICE_NUMBER 	= "nr_factura";
	private static final String JSON_KEY_STATUS 			= "status";
	private static final String JSON_KEY_VOUCHERS_COUNT 	= "nr_vouchere";
	private static final String JSON_KEY_VOUCHER_DATE 		= "data_voucher";
	private static final String JSON_KEY_DOWNLOAD 			= "download";
	private static final String JSON_KEY_INVALID_CODES 		= "invalidCodes";
	private static final String JSON_KEY_CODE 				= "cod";
	private static final String JSON_KEY_ALIAS 				= "alias";
	private static final String JSON_KEY_SLUG 				= "slug";
	private static final String JSON_KEY_CANONICAL 			= "canonical";
	private static final String JSON_KEY_ORDER_URL 			= "order_url";
	private static final String JSON_KEY_USER_COOKIE 		= "user_cookie";
	private static final String JSON_KEY_INT_REF			= "int_ref";
	private static final String JSON_KEY_RRN				= "rrn";
	private static final String JSON_KEY_UNFINISHED_NOTICES_SENT = "unfinished_notices_sent";

	/**
	 * Built with the device's default locale and time zone, so a parsed day becomes the start of
	 * that day in local time.
	 */
	private static final SimpleDateFormat DATE_FORMAT_YYYY_MM_DD = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Matches the number each constant carries, not its ordinal, so constants can be reordered
	 * without changing how server values map to them.
	 */
	public static enum OrderStatus {
		
		NOT_FINALIZED		(0),
		RECEIVED			(1),
		ACTIVATED			(2),
		FINALIZED_SMS		(3),
		CANCELLED			(4),
		FINALIZED_PAYU		(5);
		
		private final int value;
		
		private OrderStatus(int value) {
			this.value = value;
		}
		
		/**
		 * Scans all six constants in turn and returns null for any number without a constant, such
		 * as the -1 default, 7 or a negative value. For example, 5 matches FINALIZED_PAYU.
		 */
		private static final OrderStatus findByValue(final int value) {
			for (final OrderStatus status : OrderStatus.values()) {
				if (status.value == value) {
					return status;
				}
			}
			
			return null;
		}
	}
	
	public static final Parcelable.Creator<OrderInfo> CREATOR = new Parcelable.Creator<OrderInfo>() {
		@Override
		public OrderInfo createFromParcel(final Parcel source) {
			return new OrderInfo(source);
		}
		@Override
		public OrderInfo[] newArray(final int size) {
			return new OrderInfo[size];
		}
	};
	
	private final String mId;
	private final String mObjectId;
	private final String mOrderId;
	private final String mCampaignEmailId;
	private final String mPersonId;
	private final String mLegalPersonId;
	private final String mTitle;
	private final String mMetadescription;
	private final String mPrice;
	private final String mTotal;
	private final Date mDate;
	private final String mPaymentType;
	private final String mPaymentStatus;
	private final String mPaymentStatusString;
	private final String mInvoiceNumber;
	private final OrderStatus mStatus;
	private final String mVouchersCount;
	private final String mVoucherDate;
	private final String mDownload;
	private final String mInvalidCodes;
	private final String mCode;
	private final String mAlias;
	private final String mSlug;
	private final String mCanonical;
	private final String mOrderUrl;
	private final String mUserCookie;
	private final String mIntRef;
	private final String mRrn;
	private final String mUnfinishedNoticesSent;

	/**
	 * Missing keys never throw here; they leave the field null. The one failure is a date string
	 * that the formatter cannot read, which throws ParseException so no order is created.
	 */
	public OrderInfo(final JSONObject json) throws ParseException {
		mId 					= json.optString(JSON_KEY_ID, null);
		mObjectId 				= json.optString(JSON_KEY_OBJECT_ID, null);
		mOrderId 				= json.optString(JSON_KEY_ORDER_ID, null);
		mCampaignEmailId 		= json.optString(JSON_KEY_CAMPAIGN_EMAIL_ID, null);
		mPersonId 				= json.optString(JSON_KEY_PERSON_ID, null);
		mLegalPersonId 			= json.optString(JSON_KEY_LEGAL_PERSON_ID, null);
		mTitle 					= json.optString(JSON_KEY_TITLE, null);
		mMetadescription 		= json.optString(JSON_KEY_METADESCRIPTION, null);
		mPrice 					= json.optString(JSON_KEY_PRICE, null);
		mTotal 					= json.optString(JSON_KEY_TOTAL, null);
		final String dateStr	= json.optString(JSON_KEY_DATE, null);
		// The formatter is shared by every order, so it parses one date at a time.
		synchronized (DATE_FORMAT_YYYY_MM_DD) {
			// When the key is missing, no parsing happens and mDate stays null.
			mDate 				= dateStr != null ? DATE_FORMAT_YYYY_MM_DD.parse(dateStr) : null;
		}
		mPaymentType 			= json.optString(JSON_KEY_PAYMENT_TYPE, null);
		mPaymentStatus 			= json.optString(JSON_KEY_PAYMENT_STATUS, null);
		mPaymentStatusString	= json.optString(JSON_KEY_PAYMENT_STATUS_STRING, null);
		mInvoiceNumber 			= json.optString(JSON_KEY_INVOICE_NUMBER, null);
		// A missing key yields -1, which findByValue turns into null. So mStatus is null both for
		// a missing status and for an unknown number.
		mStatus 				= OrderStatus.findByValue(json.optInt(JSON_KEY_STATUS, -1 /* default */));
		mVouchersCount 			= json.optString(JSON_KEY_VOUCHERS_COUNT, null);
		mVoucherDate 			= json.optString(JSON_KEY_VOUCHER_DATE, null);
		mDownload 				= json.optString(JSON_KEY_DOWNLOAD, null);
		mInvalidCodes 			= json.optString(JSON_KEY_INVALID_CODES, null);
		mCode 					= json.optString(JSON_KEY_CODE, null);
		mAlias 					= json.optString(JSON_KEY_ALIAS, null);
		mSlug 					= json.optString(JSON_KEY_SLUG, null);
		mCanonical 				= json.optString(JSON_KEY_CANONICAL, null);
		mOrderUrl 				= json.optString(JSON_KEY_ORDER_URL, null);
		mUserCookie 			= json.optString(JSON_KEY_USER_COOKIE, null);
		mIntRef 				= json.optString(JSON_KEY_INT_REF, null);
		mRrn 					= json.optString(JSON_KEY_RRN, null);
		mUnfinishedNoticesSent 	= json.optString(JSON_KEY_UNFINISHED_NOTICES_SENT, null);
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes. A single mismatch would shift every later
	 * field into the wrong member or fail on a type read.
	 */
	public OrderInfo(final Parcel source) {
		mId						= source.readString();
		mObjectId				= source.readString();
		mOrderId				= source.readString();
		mCampaignEmailId		= source.readString();
		mPersonId				= source.readString();
		mLegalPersonId			= source.readString();
		mTitle					= source.readString();
		mMetadescription		= source.readString();
		mPrice					= source.readString();
		mTotal					= source.readString();
		final long time			= source.readLong();				// Long.MIN_VALUE stands for no date
		// Reverses the sentinel written by writeToParcel, so a missing date survives the round
		// trip as null instead of becoming an epoch-based Date.
		mDate					= time != Long.MIN_VALUE ? new Date(time) : null;
		mPaymentType			= source.readString();
		mPaymentStatus			= source.readString();
		mPaymentStatusString	= source.readString();
		mInvoiceNumber			= source.readString();
		mStatus					= (OrderStatus) source.readSerializable(); // null or valid
		mVouchersCount			= source.readString();
		mVoucherDate			= source.readString();
		mDownload				= source.readString();
		mInvalidCodes			= source.readString();
		mCode					= source.readString();
		mAlias					= source.readString();
		mSlug 					= source.readString();
		mCanonical				= source.readString();
		mOrderUrl				= source.readString();
		mUserCookie				= source.readString();
		mIntRef 				= source.readString();
		mRrn 					= source.readString();
		mUnfinishedNoticesSent	= source.readString();
	}
	
	//region GET
	public String getId() {
		return mId;
	}
	public String getObjectId() {
		return mObjectId;
	}
	public String getOrderId() {
		return mOrderId;
	}
	public String getCampaignEmailId() {
		return mCampaignEmailId;
	}
	public String getPersonId() {
		return mPersonId;
	}
	public String getLegalPersonId() {
		return mLegalPersonId;
	}
	public String getTitle() {
		return mTitle;
	}
	public String getMetadescription() {
		return mMetadescription;
	}
	public String getPrice() {
		return mPrice;
	}
	public String getTotal() {
		return mTotal;
	}
	/**
	 * Null when the JSON had no date; otherwise the start of that day in the device time zone.
	 */
	public Date getDate() {
		return mDate;
	}
	public String getPaymentType() {
		return mPaymentType;
	}
	public String getPaymentStatus() {
		return mPaymentStatus;
	}
	public String getPaymentStatusString() {
		return mPaymentStatusString;
	}
	public String getInvoiceNumber() {
		return mInvoiceNumber;
	}
	/**
	 * Null when the status key was missing or held a number with no matching constant.
	 */
	public OrderStatus getStatus() {
		return mStatus;
	}
	public String getVouchersCount() {
		return mVouchersCount;
	}
	public String getVoucherDate() {
		return mVoucherDate;
	}
	public String getDownload() {
		return mDownload;
	}
	public String getInvalidCodes() {
		return mInvalidCodes;
	}
	public String getCode() {
		return mCode;
	}
	public String getAlias() {
		return mAlias;
	}
	public String getSlug() {
		return mSlug;
	}
	public String getCanonical() {
		return mCanonical;
	}
	public String getOrderUrl() {
		return mOrderUrl;
	}
	public String getUserCookie() {
		return mUserCookie;
	}
	public String getIntRef() {
		return mIntRef;
	}
	public String getRrn() {
		return mRrn;
	}
	public String getUnfinishedNoticesSent() {
		return mUnfinishedNoticesSent;
	}
	//endregion

	//region Parcelable
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeString and readString both carry null, so absent JSON fields stay null after a
		// Parcel round trip.
		dest.writeString(mId);
		dest.writeString(mObjectId);
		dest.writeString(mOrderId);
		dest.writeString(mCampaignEmailId);
		dest.writeString(mPersonId);
		dest.writeString(mLegalPersonId);
		dest.writeString(mTitle);
		dest.writeString(mMetadescription);
		dest.writeString(mPrice);
		dest.writeString(mTotal);
		// The date travels as epoch milliseconds, which the Parcel constructor turns back into an
		// equal Date.
		dest.writeLong(mDate != null ? mDate.getTime() : Long.MIN_VALUE /* null (no time) */);
		dest.writeString(mPaymentType);
		dest.writeString(mPaymentStatus);
		dest.writeString(mPaymentStatusString);
		dest.writeString(mInvoiceNumber);
		// Enums are Serializable, so the constant, or null, is restored as the same constant
		// without a custom encoding.
		dest.writeSerializable(mStatus); // null or valid
		dest.writeString(mVouchersCount);
		dest.writeString(mVoucherDate);
		dest.writeString(mDownload);
		dest.writeString(mInvalidCodes);
		dest.writeString(mCode);
		dest.writeString(mAlias);
		dest.writeString(mSlug);
		dest.writeString(mCanonical);
		dest.writeString(mOrderUrl);
		dest.writeString(mUserCookie);
		dest.writeString(mIntRef);
		dest.writeString(mRrn);
		dest.writeString(mUnfinishedNoticesSent);
	}
	//endregion

}
