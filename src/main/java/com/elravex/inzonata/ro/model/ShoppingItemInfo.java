/*
 * Pairs a fixed offer with a changeable quantity, for use as a shopping-list item. It can be built
 * from an offer, from the offer's JSON, or from a Parcel, and it writes the offer before the
 * quantity.
 */
package com.elravex.inzonata.ro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShoppingItemInfo implements Parcelable {

	public static final Parcelable.Creator<ShoppingItemInfo> CREATOR = new Parcelable.Creator<ShoppingItemInfo>() {
		@Override
		public ShoppingItemInfo createFromParcel(final Parcel source) {
			return new ShoppingItemInfo(source);
		}
		@Override
		public ShoppingItemInfo[] newArray(final int size) {
			return new ShoppingItemInfo[size];
		}
	};
	private final OfferInfo mOfferInfo;
	private int mQuantity;

	public ShoppingItemInfo(final JSONObject offerJSONObject) throws ParseException, JSONException {
		// Any ParseException or JSONException from OfferInfo's constructor passes straight to the
		// caller.
		this(new OfferInfo(offerJSONObject));
	}

	public ShoppingItemInfo(final Parcel source) {
		// The class loader lets the Parcel find the nested offer's class. The offer must be read
		// before the quantity, matching writeToParcel.
		mOfferInfo	= source.readParcelable(ShoppingItemInfo.class.getClassLoader());
		mQuantity	= source.readInt();
	}
	
	public ShoppingItemInfo(final OfferInfo offerInfo) {
		mOfferInfo = offerInfo;
		// A new item always starts with a quantity of 1.
		mQuantity = 1;
	}
	
	//region Parcelable
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeParcelable(mOfferInfo, 0);
		dest.writeInt(mQuantity);
	}
	//endregion

	//region GET
	public OfferInfo getOfferInfo() {
		return mOfferInfo;
	}
	public int getQuantity() {
		return mQuantity;
	}
	//endregion
	
	//region SET
	public void setQuantity(final int quantity) {
		// Stores the value as given with no range check, so zero or negative counts are kept.
		mQuantity = quantity;
	}
	//endregion
}
