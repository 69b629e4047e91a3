// Stand-in for the Facebook SDK's link share content and its builder.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {
	private final String mTitle, mDescription;
	private final Uri mImageUrl;

	private ShareLinkContent(Builder b) {
		super(b.mContentUrl);
		mTitle = b.mTitle;
		mDescription = b.mDescription;
		mImageUrl = b.mImageUrl;
	}

	@Override
	public String toString() {
		// Joins title, description, link and image with " | "; the SDK class has no such text
		// form.
		return mTitle + " | " + mDescription + " | " + mContentUrl + " | " + mImageUrl;
	}

	public static final class Builder {
		private String mTitle, mDescription;
		private Uri mContentUrl, mImageUrl;

		public Builder setContentTitle(String title) { mTitle = title; return this; }

		public Builder setContentDescription(String description) { mDescription = description; return this; }

		public Builder setContentUrl(Uri url) { mContentUrl = url; return this; }

		public Builder setImageUrl(Uri url) { mImageUrl = url; return this; }

		public ShareLinkContent build() { return new ShareLinkContent(this); }
	}
}
