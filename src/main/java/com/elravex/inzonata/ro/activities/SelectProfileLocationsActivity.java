/*
 * Lets the user pick the counties and cities (zones for the county with id 1) stored in their
 * profile and saves the choice to the server. onPostCreate wires the expandable list, then a
 * background task loads all counties, each county's cities and the user's saved city and zone IDs,
 * fills the list items and marks the saved choices. Child clicks, group checkbox clicks and lazy
 * city loading on expand keep mSelectedCounties and mSelectedCities in step with the adapter's own
 * selection model. The Save button turns the selection into ID lists, sends them, and on HTTP 200
 * returns them as extras with RESULT_OK.
 */
package com.elravex.inzonata.ro.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.TextView;

import com.elravex.android.adapters.LazyExpandableListAdapterProxy;
import com.elravex.android.adapters.NoItemsExpandableListAdapterProxy;
import com.elravex.android.http.HttpResponse;
import com.elravex.android.util.ImmutableMapEntry;
import com.elravex.android.util.Util;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.adapters.SearchFilterCountyAdapter;
import com.elravex.inzonata.ro.adapters.SearchFilterCountyAdapter.OnGroupCheckClickedListener;
import com.elravex.inzonata.ro.model.FilterCityInfo;
import com.elravex.inzonata.ro.model.FilterCountyInfo;
import com.elravex.inzonata.ro.model.UserInfo;
import com.elravex.inzonata.ro.webapi.WebApi;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class SelectProfileLocationsActivity extends BaseActivity {
	public static final int REQUEST_CODE_SELECT_CITIES = R.string.KCity;

	/**
	 * Each extra holds an ArrayList of IDs and is set only after a successful save; a list is null
	 * when nothing of that kind was selected.
	 */
	public static final String EXTRA_SELECTED_COUNTIES = "EXTRA_SELECTED_COUNTIES"; // List<Integer>
	public static final String EXTRA_SELECTED_CITIES = "EXTRA_SELECTED_CITIES"; // List<Integer>
	public static final String EXTRA_SELECTED_ZONES = "EXTRA_SELECTED_ZONES"; // List<Integer>

	/**
	 * Filled once by the initial load and never changed afterwards; the position of a county here
	 * is the key used by mCities and mSelectedCities, and list group position is that index plus
	 * one.
	 */
	private List<FilterCountyInfo> mCounties;
	private List<FilterCountyInfo> mSelectedCounties;

	/**
	 * Cities per county index, stored as unmodifiable lists; a county whose fetch failed has no
	 * key until it is loaded on expand.
	 */
	private Map<Integer, List<FilterCityInfo>> mCities;
	/**
	 * Per county index, the cities the user has selected; these lists are always fresh copies,
	 * because child clicks add and remove items and the lists in mCities would throw on that.
	 */
	private Map<Integer, List<FilterCityInfo>> mSelectedCities;

	/**
	 * One entry per county in mCounties order, with the county name as key and city names as
	 * value; the adapter reads this same list, so changes show after notifyDataSetChanged.
	 */
	private List<Entry<CharSequence, List<CharSequence>>> mCountyListItems;
	private SearchFilterCountyAdapter mCountyListAdapter;
	private ExpandableListView mCountyListView;
	private View mCountyListNoItemsView;

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setTitle(R.string.KChooseLocations);
		setContentView(R.layout.activity_select_cities);
		findViewById(R.id.button_my_account).setSelected(true);

		getIntent();

		mCounties = null;
		mSelectedCounties = new ArrayList<FilterCountyInfo>();

		mCities = null;
		mSelectedCities = new HashMap<Integer, List<FilterCityInfo>>();

		mCountyListNoItemsView = getLayoutInflater().inflate(R.layout.view_list_no_items, null);
		((TextView) mCountyListNoItemsView.findViewById(R.id.text_no_items)).setText(R.string.KErrCountyFiltersUnavailable);

		mCountyListItems = new ArrayList<Entry<CharSequence, List<CharSequence>>>();
		mCountyListAdapter = new SearchFilterCountyAdapter(this, mCountyListItems);

		mCountyListView = ((ExpandableListView) findViewById(R.id.list_cities));

		final OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.button_back:
						onButtonBackPressed();
						break;
					case R.id.button_save:
						onButtonSavePressed();
						break;
				}
			}
		};

		findViewById(R.id.button_back).setOnClickListener(onClickListener);
		findViewById(R.id.button_save).setOnClickListener(onClickListener);

		// Any exit other than a successful save reports cancel.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// init county list view
		{
			View noData = getLayoutInflater().inflate(R.layout.view_list_no_items, null);
			((TextView) noData.findViewById(R.id.text_no_items)).setText(R.string.KErrCountyFiltersUnavailable);
			mCountyListView.setVerticalFadingEdgeEnabled(true);

			mCountyListView.setAdapter(new LazyExpandableListAdapterProxy(this, new NoItemsExpandableListAdapterProxy(mCountyListAdapter, mCountyListNoItemsView)) {
				@Override
				public boolean isLazyLoadable(int groupPosition) {
					// Group 0 is the synthetic "All counties" row, which never has children to
					// load.
					return groupPosition != 0;
				}
			});

			mCountyListView.setOnChildClickListener(new OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					if (groupPosition == 0) {
						// "All counties" item
						return false;
					}

					// Group 0 is "All counties", so group 3 maps to county index 2 in mCounties,
					// mCities and mSelectedCities.
					final int countyPos = groupPosition - 1;
					final FilterCountyInfo county = mCounties.get(countyPos);
					final List<FilterCityInfo> cities = mCities.get(countyPos);
					final FilterCityInfo city = cities.get(childPosition);
					List<FilterCityInfo> selectedCities = mSelectedCities.get(countyPos);

					// Deselecting any one city means the county is no longer fully selected, so it
					// also leaves mSelectedCounties.
					if (mCountyListAdapter.isCitySelected(groupPosition, childPosition)) {
						selectedCities.remove(city);
						mSelectedCounties.remove(county);
					} else {
						// if no city selected for county, we must add an entry to the selection map
						if (selectedCities == null) {
							selectedCities = new ArrayList<FilterCityInfo>();
							mSelectedCities.put(countyPos, selectedCities);
						}

						// add city to selection
						selectedCities.add(city);

						// if all cities of the county are now selected, add county to selected counties
						if (selectedCities.size() == cities.size()) {
							mSelectedCounties.add(county);
						}
					}

					// update adapter selection model
					mCountyListAdapter.toggleCitySelection(groupPosition, childPosition);
					mCountyListAdapter.notifyDataSetChanged();
					return true;
				}
			});

			mCountyListView.setOnGroupExpandListener(new OnGroupExpandListener() {
				@Override
				public void onGroupExpand(int groupPosition) {
					if (groupPosition == 0) {
						// "All counties" item
						mCountyListView.collapseGroup(0);
						return;
					}

					final int countyPos = groupPosition - 1;
					// Fetch only when the county has no child items and no cached city list, as
					// happens when its fetch failed during the initial load.
					if ((mCountyListItems.get(countyPos).getValue().size() == 0) && ((mCities == null) ? null : mCities.get(countyPos)) == null) {
						new AsyncTask<Void, Void, List<FilterCityInfo>>() {
							private Throwable mError;

							@Override
							protected List<FilterCityInfo> doInBackground(Void... params) {
								try {
									HttpResponse<List<FilterCityInfo>> response = WebApi.getInstance().getFilterCities(mCounties.get(countyPos).getCountyId());

									// A non-200 answer returns null with no error, so
									// onPostExecute then does nothing and shows no message.
									if (response.getCode() == HttpURLConnection.HTTP_OK) {
										return response.getObject();
									}
								} catch (Throwable t) {
									Log.e("InZonaTa.roApp", t.getMessage(), t);
									mError = t;
								}

								return null;
							}

							@Override
							protected void onPostExecute(List<FilterCityInfo> cities) {
								if (mError == null) {
									// A county expanded again while its first fetch ran takes only
									// the first answer.
									if ((cities != null) && ((mCities == null) || (mCities.get(countyPos) == null))) {
										if (mCities == null) {
											mCities = new HashMap<Integer, List<FilterCityInfo>>();
										}

										// Only the first result is stored; any later fetch for the
										// same county finds the key set and is ignored.
										cities = Collections.unmodifiableList(cities);
										mCities.put(countyPos, cities);

										// City names are appended to the existing child list
										// shared with the adapter, keeping its positions in step
										// with the mCities list.
										List<CharSequence> citySearchFiltersListItems = mCountyListItems.get(countyPos).getValue();

										for (FilterCityInfo city : cities) {
											citySearchFiltersListItems.add(Html.fromHtml(city.getCityName()));
										}

										// The selection model is refreshed after the children
										// change, as in the initial load.
										mCountyListAdapter.updateSelectionModel();
										mCountyListAdapter.notifyDataSetChanged();
									}
								} else {
									showErrorNotification(R.string.KErrSearchCities, getResources().getString(R.string.KErrSearchCities));
								}
							}
						}.execute();
					}
				}
			});

			mCountyListAdapter.setOnGroupCheckClickedListener(new OnGroupCheckClickedListener() {
				@Override
				public void onGroupCheckClicked(int groupPos) {
					if (groupPos == 0) {
						// Group 0 toggles everything: when all counties are selected it clears
						// every selection, otherwise it selects every county and every loaded
						// city.
						if (mCountyListAdapter.areAllCountiesSelected()) {
							mSelectedCounties.clear();
							mSelectedCities.clear();
							mCountyListAdapter.updateSelectionModel();
							mCountyListAdapter.setAllCountiesSelected(false);
						} else {
							mSelectedCounties.clear();
							mSelectedCounties.addAll(mCounties);

							if (mCities != null) {
								mSelectedCities.clear();
								for (Entry<Integer, List<FilterCityInfo>> i : mCities.entrySet()) {
									// Copies are made so later child clicks can edit them without
									// touching the unmodifiable lists in mCities.
									mSelectedCities.put(i.getKey(), new ArrayList<FilterCityInfo>(i.getValue()));
								}
							}

							mCountyListAdapter.updateSelectionModel();
							mCountyListAdapter.setAllCountiesSelected(true);
						}

						mCountyListAdapter.notifyDataSetChanged();
					} else {
						// Selecting a county copies its cities if they are loaded; deselecting
						// drops its whole city list.
						final int pos = groupPos - 1;
						final FilterCountyInfo county = mCounties.get(pos);
						if (mCountyListAdapter.isCountySelected(groupPos)) {
							mSelectedCounties.remove(county);
							mSelectedCities.remove(pos);
						} else {
							mSelectedCounties.add(county);
							List<FilterCityInfo> cities = (mCities == null) ? null : mCities.get(pos);
							if (cities != null) {
								mSelectedCities.put(pos, new ArrayList<FilterCityInfo>(cities));
							}
						}

						mCountyListAdapter.toggleCountySelected(groupPos);
						mCountyListAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		// Initial load: fetches counties, then each county's cities one request at a time, then
		// the user's saved city and zone IDs.
		new AsyncTask<Void, Void, Boolean>() {
			private List<Integer> mAtSelectedCities;
			private List<Integer> mAtSelectedZones;
			private Throwable mError;

			@Override
			protected void onPreExecute() {
				findViewById(R.id.progress).setVisibility(View.VISIBLE);
				findViewById(R.id.list_cities).setVisibility(View.GONE);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				final WebApi api = WebApi.getInstance();

				try {
					HttpResponse<List<FilterCountyInfo>> countiesResponse = api.getFilterCounties();

					if ((countiesResponse.getCode() == HttpURLConnection.HTTP_OK) && (countiesResponse.getObject() != null)) {
						// Any throw outside the per-county loop, including from getUserInfo, ends
						// the task with failure even though counties were loaded.
						mCounties = Collections.unmodifiableList(countiesResponse.getObject());
						mCities = new HashMap<Integer, List<FilterCityInfo>>();

						for (int i = 0, l = mCounties.size(); i < l; ++i) {
							FilterCountyInfo county = mCounties.get(i);

							try {
								HttpResponse<List<FilterCityInfo>> citiesResponse = api.getFilterCities(county.getCountyId());
								if ((citiesResponse.getCode() == HttpURLConnection.HTTP_OK) && (citiesResponse.getObject() != null)) {
									mCities.put(i, Collections.unmodifiableList(citiesResponse.getObject()));
								}
							} catch (Throwable t) {
								// A failed city fetch only leaves that county out of mCities, so
								// it can be loaded later when the group is expanded.
								Log.e("InZonaTa.roApp", t.getMessage(), t);
							}
						}

						{
							HttpResponse<UserInfo> response = api.getUserInfo();
							if (response != null) {
								if (response.getCode() == HttpURLConnection.HTTP_OK) {
									UserInfo userInfo = response.getObject();
									if (userInfo != null) {
										String[] citiesIds = null;
										{
											String s = userInfo.getOffersCityId();
											citiesIds = (s == null) ? null : Util.fromCharacterSeparatedValues(s, ';', true);
										}

										if ((citiesIds != null) && (citiesIds.length > 0)) {
											mAtSelectedCities = new ArrayList<Integer>();

											// Empty entries are skipped; an entry such as "7"
											// becomes 7, while one Integer.parseInt rejects is
											// logged and dropped.
											for (String cityId : citiesIds) {
												try {
													if ((cityId != null) && (cityId.length() > 0)) {
														mAtSelectedCities.add(Integer.parseInt(cityId));
													}
												} catch (NumberFormatException e) {
													Log.e("InZonaTa.roApp", e.getMessage(), e);
												}
											}
										}

										String[] zoneIds = null;
										{
											String s = userInfo.getOffersZoneId();
											zoneIds = (s == null) ? null : Util.fromCharacterSeparatedValues(s, ';', true);
										}

										if ((zoneIds != null) && (zoneIds.length > 0)) {
											mAtSelectedZones = new ArrayList<Integer>();

											for (String zoneId : zoneIds) {
												try {
													if ((zoneId != null) && (zoneId.length() > 0)) {
														mAtSelectedZones.add(Integer.parseInt(zoneId));
													}
												} catch (NumberFormatException e) {
													Log.e("InZonaTa.roApp", e.getMessage(), e);
												}
											}
										}
									}
								}
							}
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
					// Items are added in mCounties order, so item i, mCities key i and group i
					// plus one all describe the same county; a county without loaded cities gets
					// an empty child list.
					for (int i = 0, cl = mCounties.size(); i < cl; ++i) {
						final FilterCountyInfo county = mCounties.get(i);
						List<CharSequence> cities = new ArrayList<CharSequence>();

						List<FilterCityInfo> countyCities = mCities.get(i);
						if ((countyCities != null) && (countyCities.size() > 0)) {
							for (FilterCityInfo city : countyCities) {
								cities.add(Html.fromHtml(city.getCityName()));
							}
						}

						mCountyListItems.add(new ImmutableMapEntry<CharSequence, List<CharSequence>>(Html.fromHtml(county.getCountyName()), cities));
					}

					mCountyListAdapter.updateSelectionModel();

					if ((mAtSelectedCities != null) || (mAtSelectedZones != null)) {
						// Matched IDs are removed from these lists as they are found, so each
						// saved ID marks at most one city and the loop can stop once both lists
						// are empty.
						mAtSelectedCities = (mAtSelectedCities == null) ? null : new ArrayList<Integer>(mAtSelectedCities);
						mAtSelectedZones = (mAtSelectedZones == null) ? null : new ArrayList<Integer>(mAtSelectedZones);
						for (int ci = 0, cl = mCounties.size(); ci < cl; ++ci) {
							FilterCountyInfo county = mCounties.get(ci);
							List<FilterCityInfo> cities = mCities.get(ci);

							// map cities, if any
							boolean allSelected = false;

							// The county check is cleared first and set again below only when
							// every one of its cities matched.
							mCountyListAdapter.setCountySelected(1 + ci, false);

							if (cities != null) {
								// county 1 holds zones; fall back to cities when no zones are selected
								List<Integer> selectedCities = ((county.getCountyId() == 1) && (mAtSelectedZones != null)) ? mAtSelectedZones : mAtSelectedCities;
								if (selectedCities != null) {
									// A county counts as fully selected only with a city, each
									// of them selected.
									allSelected = (cities.size() > 0);
									for (int cj = 0, cjl = cities.size(); cj < cjl; ++cj) {
										FilterCityInfo city = cities.get(cj);

										boolean selected = false;
										// Linear search of the remaining saved IDs; with saved IDs
										// [5, 9], city 9 is marked selected and the list becomes
										// [5].
										for (Iterator<Integer> i = selectedCities.iterator(); i.hasNext();) {
											int cityId = i.next();
											if (cityId == city.getCityId()) {
												selected = true;
												i.remove();
												break;
											}
										}

										mCountyListAdapter.setCitySelected(1 + ci, cj, selected);
										if (selected) {
											List<FilterCityInfo> selectedCitiesList = mSelectedCities.get(ci);
											if (selectedCitiesList == null) {
												selectedCitiesList = new ArrayList<FilterCityInfo>();
												mSelectedCities.put(ci, selectedCitiesList);
											}

											selectedCitiesList.add(city);
										}

										allSelected &= selected;
									}
								}
							}

							if (allSelected) {
								mSelectedCounties.add(county);
								mCountyListAdapter.setCountySelected(1 + ci, true);
							}

							// Once every saved ID has been matched, the remaining counties are not
							// visited and keep the adapter's state from updateSelectionModel.
							if (((mAtSelectedCities == null) || (mAtSelectedCities.size() == 0)) && ((mAtSelectedZones == null) || (mAtSelectedZones.size() == 0))) {
								break;
							}
						}
					}

					mCountyListAdapter.notifyDataSetChanged();
				} else {
					showErrorNotification(R.string.KErrSearchCounties, getResources().getString(R.string.KErrSearchCounties));
				}

				// The progress view is hidden and the list shown on both success and failure.
				findViewById(R.id.progress).setVisibility(View.GONE);
				findViewById(R.id.list_cities).setVisibility(View.VISIBLE);
			}
		}.execute();
	}

	/**
	 * Leaves without saving; the result stays RESULT_CANCELED.
	 */
	private final void onButtonBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private final void onButtonSavePressed() {

		new AsyncTask<Void, Void, HttpResponse<Void>>() {
			private ArrayList<Integer> mSelectedCountiesIds;
			private ArrayList<Integer> mSelectedCitiesIds;
			private ArrayList<Integer> mSelectedZoneIds;

			private Throwable mError;
			private ProgressDialog mProgressDialog;

			@Override
			protected void onPreExecute() {
				mProgressDialog = showProgressDialogSafe(null, getString(R.string.KMsgPleaseWait), true, false);

				// Sets drop duplicate IDs; an empty set becomes null in the fields below.
				Set<Integer> countiesIds = new HashSet<Integer>();
				Set<Integer> citiesIds = new HashSet<Integer>();
				Set<Integer> zoneIds = new HashSet<Integer>();

				for (FilterCountyInfo county : mSelectedCounties) {
					countiesIds.add(county.getCountyId());
				}

				// A county also counts as selected when only some of its cities are picked, since
				// each selected city adds its own county ID. For example, zone 4 of county 1 and
				// cities 10 and 11 of county 3 give counties {1, 3}, zones [4] and cities [10,
				// 11].
				for (Entry<Integer, List<FilterCityInfo>> i : mSelectedCities.entrySet()) {
					for (FilterCityInfo city : i.getValue()) {
						final int countyId = city.getCountyId();
						countiesIds.add(countyId);

						// Cities of the county with id 1 are sent as zones, the same rule used
						// when restoring the saved selection.
						if (countyId == 1) {
							zoneIds.add(city.getCityId());
						} else {
							citiesIds.add(city.getCityId());
						}
					}
				}

				mSelectedCountiesIds = (countiesIds.size() > 0) ? new ArrayList<Integer>(countiesIds) : null;
				mSelectedCitiesIds = (citiesIds.size() > 0) ? new ArrayList<Integer>(citiesIds) : null;
				mSelectedZoneIds = (zoneIds.size() > 0) ? new ArrayList<Integer>(zoneIds) : null;
			}

			@Override
			protected HttpResponse<Void> doInBackground(Void... params) {
				try {
					// Only city and zone IDs are sent; the county IDs are returned to the caller
					// in the result extras alone.
					return WebApi.getInstance().requestEditProfileLocations(mSelectedCitiesIds, mSelectedZoneIds);
				} catch (Throwable t) {
					Log.e("InZonaTa.roApp", t.getMessage(), t);
					mError = t;
				}

				return null;
			}

			@Override
			protected void onPostExecute(HttpResponse<Void> response) {
				try {
					// A failed dismissal is only logged so it cannot stop the result handling
					// below.
					mProgressDialog.dismiss();
				} catch (Throwable t) {
					Log.e("InZonaTa.roApp", t.getMessage(), t);
				}

				// Success needs no exception, a response and HTTP 200; otherwise the activity
				// stays open with an error and the result remains cancelled.
				if ((mError == null) && (response != null) && (response.getCode() == HttpURLConnection.HTTP_OK)) {
					final Intent intent = new Intent();

					intent.putIntegerArrayListExtra(EXTRA_SELECTED_COUNTIES, mSelectedCountiesIds);
					intent.putIntegerArrayListExtra(EXTRA_SELECTED_CITIES, mSelectedCitiesIds);
					intent.putIntegerArrayListExtra(EXTRA_SELECTED_ZONES, mSelectedZoneIds);

					setResult(RESULT_OK, intent);
					finish();
				} else {
					showErrorNotification(R.string.KErrSaveProfileLocations, getString(R.string.KErrSaveProfileLocations));
				}
			}
		}.execute();
	}

	@Override
	protected void onSearchFiltersSlidingDrawerClosed() {
		super.onSearchFiltersSlidingDrawerClosed();

		// Marks the my-account button selected again after the drawer closes, as onCreate does.
		findViewById(R.id.button_my_account).setSelected(true);
	}

	@Override
	protected boolean isGoogleAnalyticsTrackable() {
		// This page is reported to Google Analytics under ANALYTICS_NAME.
		return true;
	}

	@Override
	protected String getGoogleAnalyticsTrackingName() {
		return ANALYTICS_NAME;
	}

	private static final String ANALYTICS_NAME = "Edit profile locations page";
}
