// Stand-in for the Facebook SDK's share dialog: every content can be shown, and showing it reports
// the link as shared (onSuccess with a new post id) on the main thread; nothing is posted anywhere.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

import java.util.UUID;

public class ShareDialog {
	private FacebookCallback<Sharer.Result> mCallback;

	/**
	 * The activity is ignored; the SDK's dialog opens its share screen over it.
	 */
	public ShareDialog(Activity activity) {
	}

	public static boolean canShow(Class<? extends ShareContent> contentType) {
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		mCallback = callback;
	}

	public void show(final ShareContent content) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Log.i("ShareDialog", "shared " + content);
				if (mCallback != null) mCallback.onSuccess(new Sharer.Result(UUID.randomUUID().toString()));
			}
		});
	}
}
