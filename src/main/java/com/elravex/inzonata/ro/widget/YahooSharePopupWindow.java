/*
 * Builds a popup for sharing a text through Yahoo Messenger. It swaps one of three inflated panels
 * (login, contacts list, message editor) into a content container: login leads to contacts after a
 * successful login, and tapping a contact opens the editor. Each network step (login, loading
 * contacts, sending) runs in an AsyncTask through the YahooManager singleton, shows a progress
 * container while it runs and reports its result to an optional Handler. The first panel shown
 * depends on whether the manager already holds a valid session.
 */
package com.elravex.inzonata.ro.widget;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elravex.android.http.HttpResponse;
import com.elravex.android.yahoo.messenger.model.YMContact;
import com.elravex.android.yahoo.messenger.model.YMSession;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.adapters.YahooContactsListAdapter;
import com.elravex.inzonata.ro.managers.YahooManager;

import java.util.ArrayList;
import java.util.List;

public class YahooSharePopupWindow extends PopupWindow {

	/**
	 * Callbacks with empty default bodies, so a subclass overrides only what it needs; all of them
	 * are invoked on the UI thread, either from a click listener or from onPostExecute.
	 */
	public static abstract class Handler {

		public void onLoginUsernameMissing() {

		}

		public void onLoginPasswordMissing() {

		}

		/**
		 * When the background call threw, response is null and error holds the exception.
		 */
		public void onLoginFinished(HttpResponse<YMSession> response, Throwable error) {

		}

		public void onLoadContactsFinished(HttpResponse<List<YMContact>> response, Throwable error) {

		}

		public void onSendMessageFinished(HttpResponse<Void> response, Throwable error) {

		}
	}

	private final Activity mActivity;

	private final LayoutInflater mLayoutInflater;

	private final View mPopupView;

	private final ViewGroup mContentView;

	private final View mSendMessageView;

	private final View mContactsView;

	private final View mLoginView;

	private String mShareString;

	/**
	 * Backing list shared with the adapter; it is filled in place and never reassigned, so the
	 * adapter keeps seeing the same instance.
	 */
	private final List<YMContact> mContactsListData;

	private final YahooContactsListAdapter mContactsListAdapter;

	private final ListView mContactsListView;

	private Handler mHandler;

	/**
	 * Set only by tapping a contact and read by sendMessage, so it is non-null once the editor
	 * panel has been reached.
	 */
	private YMContact mContact;

	public YahooSharePopupWindow(Activity activity, String shareString, int width, int height, boolean focusable) {
		// The layout is inflated without a parent and handed to super, which is why getContentView
		// below returns it.
		super(activity.getLayoutInflater().inflate(R.layout.view_yahoo_share_window, null), width, height, focusable);
		mActivity = activity;
		mLayoutInflater = activity.getLayoutInflater();
		mPopupView = getContentView();
		mContentView = (ViewGroup)mPopupView.findViewById(R.id.container_content);
		// Each panel is inflated once and kept, so swapping panels reuses the same views and keeps
		// typed text and the loaded list.
		mSendMessageView = mLayoutInflater.inflate(R.layout.view_yahoo_send_message, null);
		mContactsView = mLayoutInflater.inflate(R.layout.view_yahoo_contacts, null);
		mLoginView = mLayoutInflater.inflate(R.layout.view_yahoo_login, null);

		mShareString = shareString;
		mContactsListData = new ArrayList<YMContact>();
		mContactsListAdapter = new YahooContactsListAdapter(mActivity, mContactsListData);
		mContactsListView = (ListView)mContactsView.findViewById(R.id.list_contacts);
		mContactsListView.setAdapter(mContactsListAdapter);
		// Must run after the adapter is attached, because it may call showContactsView, which
		// starts filling mContactsListData.
		initialize();
	}

	private final void initialize() {
		((TextView)mSendMessageView.findViewById(R.id.edit_text)).setText(mShareString);
		mSendMessageView.findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				sendMessage(((EditText)mSendMessageView.findViewById(R.id.edit_text)).getText().toString());
			}
		});
		mContactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				mContact = mContactsListData.get(position);

				showSendMessageView();
			}

		});
		mLoginView.findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before validation, so it also goes away when a field is
				// missing and the method returns early.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				String username = ((EditText)mLoginView.findViewById(R.id.edit_username)).getText().toString();
				String password = ((EditText)mLoginView.findViewById(R.id.edit_password)).getText().toString();
				// Username is checked first, so when both fields are empty only
				// onLoginUsernameMissing fires.
				if (username == null || username.length() == 0) {
					if (mHandler != null) {
						mHandler.onLoginUsernameMissing();
					}
					return;
				}

				if (password == null || password.length() == 0) {
					if (mHandler != null) {
						mHandler.onLoginPasswordMissing();
					}
					return;
				}

				// No captcha data is passed on this path.
				login(username, password, null, null);
			}
		});

		YMSession session = YahooManager.getInstance().getSession();
		if (session == null || !session.isValid()) {
			showLoginView();
		} else {
			showContactsView();
		}
	}

	private final void showLoginView() {
		mContentView.removeAllViews();
		mContentView.addView(mLoginView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	private final void showContactsView() {
		mContentView.removeAllViews();
		mContentView.addView(mContactsView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// Contacts are fetched only while the list is empty, so showing this panel again reuses
		// them; an empty result triggers a new fetch next time.
		if (mContactsListData == null || mContactsListData.size() == 0) {
			loadContacts();
		}
	}

	private final void showSendMessageView() {
		mContentView.removeAllViews();
		mContentView.addView(mSendMessageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	private final void login(final String username, final String password, final String captchaData, final String captchaWord) {
		new AsyncTask<Void, Void, HttpResponse<YMSession>>() {

			// Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
			// background work, so each task reports its own error.
			private Throwable mError;

			@Override
			protected void onPreExecute() {
				showProgress();
			}

			@Override
			protected HttpResponse<YMSession> doInBackground(Void... params) {
				HttpResponse<YMSession> output = null;
				try {
					output = YahooManager.getInstance().login(username, password, null, captchaData, captchaWord);
				} catch (Throwable e) {
					Log.e(getClass().getName(), e.getMessage(), e);
					mError = e;
				}

				return output;
			}

			@Override
			protected void onPostExecute(HttpResponse<YMSession> result) {
				hideProgress();
				onLoginFinished(result, mError);
			}

		}.execute();
	}

	private final void onLoginFinished(HttpResponse<YMSession> response, Throwable error) {
		if (mHandler != null) {
			mHandler.onLoginFinished(response, error);
		}

		// error is tested first because response is null after an exception; on any non-OK code
		// the login panel stays and feedback is left to the handler.
		if (error == null && response.getCode() == HttpResponse.HTTP_OK) {
			showContactsView();
		}
	}

	private final void loadContacts() {
		new AsyncTask<Void, Void, HttpResponse<List<YMContact>>>() {

			private Throwable mError;

			@Override
			protected void onPreExecute() {
				showProgress();
			}

			@Override
			protected HttpResponse<List<YMContact>> doInBackground(Void... params) {
				HttpResponse<List<YMContact>> output = null;
				try {
					output = YahooManager.getInstance().getContacts();
				} catch (Throwable e) {
					Log.e(getClass().getName(), e.getMessage(), e);
					mError = e;
				}

				return output;
			}

			@Override
			protected void onPostExecute(HttpResponse<List<YMContact>> result) {
				hideProgress();
				onLoadContactsFinished(result, mError);
			}

		}.execute();
	}

	private final void onLoadContactsFinished(HttpResponse<List<YMContact>> response, Throwable error) {
		if (mHandler != null) {
			mHandler.onLoadContactsFinished(response, error);
		}

		// Results are appended, not replacing existing items; since loadContacts runs only for an
		// empty list, this path does not duplicate entries.
		if (error == null && response.getCode() == HttpResponse.HTTP_OK && response.getObject() != null) {
			mContactsListData.addAll(response.getObject());
			mContactsListAdapter.notifyDataSetChanged();
		}
	}

	private final void sendMessage(final String message) {
		new AsyncTask<Void, Void, HttpResponse<Void>>() {

			private Throwable mError;

			@Override
			protected void onPreExecute() {
				showProgress();
			}

			@Override
			protected HttpResponse<Void> doInBackground(Void... params) {
				HttpResponse<Void> output = null;
				try {
					// mContact is read here on the background thread, after the tap that set it on
					// the UI thread.
					output = YahooManager.getInstance().sendMessage(mContact, message);
				} catch (Throwable e) {
					Log.e(getClass().getName(), e.getMessage(), e);
					mError = e;
				}
				return output;
			}

			@Override
			protected void onPostExecute(HttpResponse<Void> result) {
				hideProgress();
				onSendMessageFinished(result, mError);
			}

		}.execute();
	}

	/**
	 * No panel change follows a send, so the editor stays visible for another attempt.
	 */
	private final void onSendMessageFinished(HttpResponse<Void> response, Throwable error) {
		if (mHandler != null) {
			mHandler.onSendMessageFinished(response, error);
		}
	}

	/**
	 * Content is set to GONE while a task runs, so its buttons and list cannot be clicked again
	 * until hideProgress restores it.
	 */
	private final void showProgress() {
		mPopupView.findViewById(R.id.container_progress).setVisibility(View.VISIBLE);
		mPopupView.findViewById(R.id.container_content).setVisibility(View.GONE);
	}

	private final void hideProgress() {
		mPopupView.findViewById(R.id.container_progress).setVisibility(View.GONE);
		mPopupView.findViewById(R.id.container_content).setVisibility(View.VISIBLE);
	}

	/**
	 * A handler set right after construction still receives the result of a contact load started
	 * by the constructor, because onPostExecute runs later on the UI thread; passing null silences
	 * all callbacks.
	 */
	public final void setHandler(Handler handler) {
		mHandler = handler;
	}
}
