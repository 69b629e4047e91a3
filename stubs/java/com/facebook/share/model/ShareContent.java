// Stand-in for the Facebook SDK's share content base: the link being shared.
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareContent {
	final Uri mContentUrl;

	ShareContent(Uri contentUrl) {
		mContentUrl = contentUrl;
	}
}
