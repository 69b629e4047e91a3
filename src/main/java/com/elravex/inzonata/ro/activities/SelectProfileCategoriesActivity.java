/*
 * Loads the category list and the user's saved interests on a background thread, then fills the
 * list with those interests preselected. Taps toggle selections in the adapter. Save sends the ids
 * of the selected categories and closes with RESULT_OK when the server accepts them. The category
 * names list and mCategories are filled in the same order, so a selection index is also an index
 * into mCategories.
 */
package com.elravex.inzonata.ro.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elravex.android.adapters.NoItemsAdapterProxy;
import com.elravex.android.http.HttpResponse;
import com.elravex.android.util.Util;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.adapters.SearchFilterCategoryAdapter;
import com.elravex.inzonata.ro.model.FilterCategoryInfo;
import com.elravex.inzonata.ro.model.UserInfo;
import com.elravex.inzonata.ro.webapi.WebApi;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user pick the categories of interest of their profile, then saves them. Row 0 of the
 * list is the "All categories" row, so row N maps to category N - 1.
 */
public final class SelectProfileCategoriesActivity extends BaseActivity {
	/**
	 * Assigned once by the load task on the background thread. It is read-only afterwards and is
	 * the source of ids when saving.
	 */
	private List<FilterCategoryInfo> mCategories;
	/**
	 * Display names, filled in mCategories order in the load task's onPostExecute; the adapter
	 * reads this same list.
	 */
	private List<CharSequence> mCategoryListItems;
	private SearchFilterCategoryAdapter mCategoryListAdapter;

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setTitle(R.string.KChooseCategories);
		setContentView(R.layout.activity_select_categories);
		findViewById(R.id.button_my_account).setSelected(true);

		mCategoryListItems = new ArrayList<CharSequence>();
		mCategoryListAdapter = new SearchFilterCategoryAdapter(this, mCategoryListItems);

		// Built here and wrapped around the adapter, carrying the text for when the categories
		// cannot be shown.
		View noItems = getLayoutInflater().inflate(R.layout.view_list_no_items, null);
		((TextView) noItems.findViewById(R.id.text_no_items)).setText(R.string.KErrCategoryFiltersUnavailable);

		ListView listView = (ListView) findViewById(R.id.list_categories);
		listView.setVerticalFadingEdgeEnabled(true);
		listView.setAdapter(new NoItemsAdapterProxy(mCategoryListAdapter, noItems));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// While the adapter reports no rows, taps do nothing.
				if (mCategoryListAdapter.getCount() > 0) {
					// Row 0 toggles all categories, row N toggles category N - 1.
					if (position == 0) {
						// Selects all unless all are already selected, in which case it clears
						// them. Example: with 2 of 5 selected, row 0 selects all 5.
						mCategoryListAdapter.setAllSelected(!mCategoryListAdapter.areAllSelected());
					} else {
						mCategoryListAdapter.setSelected(position - 1, !mCategoryListAdapter.isSelected(position - 1));
					}

					// Redraws the rows so the changed selection shows.
					mCategoryListAdapter.notifyDataSetChanged();
				}
			}
		});

		final OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener serves both buttons, chosen by view id. Back closes with the
				// RESULT_CANCELED set below.
				switch (v.getId()) {
					case R.id.button_back:
						finish();
						break;
					case R.id.button_save:
						onButtonSavePressed();
						break;
				}
			}
		};

		findViewById(R.id.button_back).setOnClickListener(onClickListener);
		findViewById(R.id.button_save).setOnClickListener(onClickListener);

		// Default result, so leaving without saving reports a cancellation.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Loads the categories, then the user's saved categories used to preselect the list.
		new AsyncTask<Void, Void, Boolean>() {
			// Category ids parsed from the user's saved interests; stays null if the user info
			// request fails or has no interests.
			private String[] mAtSelectedCategories;
			// Written on the background thread and read in onPostExecute; AsyncTask makes it
			// visible there.
			private Throwable mError;

			@Override
			protected void onPreExecute() {
				// The list is hidden behind the progress view until loading ends.
				findViewById(R.id.progress).setVisibility(View.VISIBLE);
				findViewById(R.id.list_categories).setVisibility(View.GONE);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				final WebApi api = WebApi.getInstance();

				try {
					HttpResponse<List<FilterCategoryInfo>> categoriesResponse = api.getFilterCategories();

					// Only a 200 reply with a body counts. Any other reply returns false without
					// setting mError, and onPostExecute still shows the error.
					if ((categoriesResponse.getCode() == HttpURLConnection.HTTP_OK) && (categoriesResponse.getObject() != null)) {
						mCategories = Collections.unmodifiableList(categoriesResponse.getObject());

						// Requested only after the categories succeed. Its failure does not fail
						// the load; the list is simply shown without preselection.
						HttpResponse<UserInfo> response = api.getUserInfo();
						if ((response.getCode() == HttpURLConnection.HTTP_OK) && (response.getObject() != null)) {
							String s = response.getObject().getCategoryInterests();
							// The interests string is split on ';' into id strings that are
							// compared with the category ids below.
							mAtSelectedCategories = (s == null) ? null : Util.fromCharacterSeparatedValues(s, ';', true);
						}

						return true;
					}
				} catch (Throwable t) {
					Log.e("InZonaTa.roApp", t.getMessage(), t);
					mError = t;
				}

				return false;
			}

			@Override
			protected void onPostExecute(Boolean haveSuccess) {
				if ((mError == null) && haveSuccess) {
					// Adds each name in mCategories order, keeping list index i equal to category
					// index i.
					for (int i = 0, l = mCategories.size(); i < l; ++i) {
						mCategoryListItems.add(Html.fromHtml(mCategories.get(i).getCategoryName()));

						if (mAtSelectedCategories != null) {
							for (String categoryId : mAtSelectedCategories) {
								// Ids are compared as decimal strings. Example: category id 12 is
								// preselected when the saved list contains "12".
								if (String.valueOf(mCategories.get(i).getCategoryId()).equals(categoryId)) {
									mCategoryListAdapter.setSelected(i, true);
								}
							}
						}
					}

					mCategoryListAdapter.notifyDataSetChanged();
				} else {
					showErrorNotification(R.string.KErrSearchSubcategories, getString(R.string.KErrSearchSubcategories));
				}

				// Runs on both paths, so the list, or the adapter's empty state, always replaces
				// the spinner.
				findViewById(R.id.progress).setVisibility(View.GONE);
				findViewById(R.id.list_categories).setVisibility(View.VISIBLE);
			}
		}.execute();
	}

	private final void onButtonSavePressed() {
		final List<Integer> categoryIds = new ArrayList<Integer>();

		// Walks the name list, not mCategories, and uses the same index for both; the two were
		// filled in the same order.
		for (int i = 0, l = mCategoryListItems.size(); i < l; ++i) {
			if (mCategoryListAdapter.isSelected(i)) {
				categoryIds.add(mCategories.get(i).getCategoryId());
			}
		}

		// Saving is a network call, so it runs off the UI thread behind a modal progress dialog.
		new AsyncTask<Void, Void, HttpResponse<Void>>() {
			private Throwable mError;
			private ProgressDialog mProgressDialog;

			@Override
			protected void onPreExecute() {
				mProgressDialog = showProgressDialogSafe(null, getString(R.string.KMsgPleaseWait), true, false);
			}

			@Override
			protected HttpResponse<Void> doInBackground(Void... params) {
				try {
					return WebApi.getInstance().requestEditProfileCategories(categoryIds);
				} catch (Throwable t) {
					Log.e("InZonaTa.roApp", t.getMessage(), t);
					// Marks failure so onPostExecute shows the save error instead of closing.
					mError = t;
				}

				return null;
			}

			@Override
			protected void onPostExecute(HttpResponse<Void> response) {
				try {
					// A failed dismiss is only logged, so the outcome is still handled.
					mProgressDialog.dismiss();
				} catch (Throwable t) {
					Log.e("InZonaTa.roApp", t.getMessage(), t);
				}

				// Only a 200 reply closes the screen with RESULT_OK. Otherwise an error shows and
				// the selection stays for another try.
				if ((mError == null) && (response != null) && (response.getCode() == HttpURLConnection.HTTP_OK)) {
					setResult(RESULT_OK);
					finish();
				} else {
					showErrorNotification(R.string.KErrSaveProfileCategories, getString(R.string.KErrSaveProfileCategories));
				}
			}
		}.execute();
	}

	@Override
	protected void onSearchFiltersSlidingDrawerClosed() {
		super.onSearchFiltersSlidingDrawerClosed();
		// Restores the my-account button as the selected section after the base drawer handling.
		findViewById(R.id.button_my_account).setSelected(true);
	}

	@Override
	protected boolean isGoogleAnalyticsTrackable() {
		// This screen always reports a page view under ANALYTICS_NAME.
		return true;
	}

	@Override
	protected String getGoogleAnalyticsTrackingName() {
		return ANALYTICS_NAME;
	}

	/**
	 * Name reported to analytics through getGoogleAnalyticsTrackingName.
	 */
	private static final String ANALYTICS_NAME = "Edit profile categories page";
}
