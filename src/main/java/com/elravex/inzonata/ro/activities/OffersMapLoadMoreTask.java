/*
 * Loads one page of offers into OffersMapActivity's list for the load-more adapter. Before the
 * first page, it copies the search text and the category, county, city and zone filters into the
 * handler, so later pages reuse the same query. Each request asks for offers starting at the
 * current list size. The result is appended, the handler's total is updated and the adapter is
 * notified.
 */
package com.elravex.inzonata.ro.activities;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;

import com.elravex.android.adapters.LoadMoreAdapterProxy;
import com.elravex.android.http.HttpResponse;
import com.elravex.android.util.Util;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.model.OfferInfo;
import com.elravex.inzonata.ro.webapi.PagedResponse;
import com.elravex.inzonata.ro.webapi.WebApi;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class OffersMapLoadMoreTask extends AsyncTask<Void, Void, HttpResponse<PagedResponse<List<OfferInfo>>>> {
	
	final OffersMapLoadMoreHandler handler;
	
	final LoadMoreAdapterProxy loadMoreAdapterProxy;
	
	private Throwable	mError;
	
	OffersMapLoadMoreTask(OffersMapLoadMoreHandler handler, LoadMoreAdapterProxy loadMoreAdapterProxy) {
		super();
		this.handler = handler;
		this.loadMoreAdapterProxy = loadMoreAdapterProxy;
	}
	
	@Override
	protected void onPreExecute() {
		// before loading the data from the first page, initialize the current search parameters
		if(handler.mTotalCount == Integer.MIN_VALUE) {
			handler.mParamSearchString = ((EditText)handler.activity.mPageOffersAll.findViewById(R.id.edit_text_search)).getText().toString();
			int[] paramValues = BaseActivity.getSelectedFilterCategoryIds();
			// Sends no category filter when none are selected or when all are. For example, with 5
			// category filters and all 5 selected the parameter is null.
			handler.mParamFilterCategories = (((paramValues == null) || (paramValues.length == 0)) ||
								((BaseActivity.getCategoryFilters() != null) && (paramValues.length == BaseActivity.getCategoryFilters().size()))) ? null : paramValues;
			paramValues = BaseActivity.getSelectedFilterCounties();
			// Uses the same rule for counties: the array is sent only when it is non-empty and
			// does not cover every county filter.
			handler.mParamFilterCounties = (paramValues != null) && (paramValues.length != 0) &&
										((BaseActivity.getCountyFilters() == null) || (paramValues.length != BaseActivity.getCountyFilters().size())) ? paramValues : null;
			handler.mParamFilterCities = null;
			handler.mParamFilterZones = null;
			
			int countyId;
			ArrayList<Integer> paramFilterCities = null;
			ArrayList<Integer> paramFilterZones = null;
			int[] filterCities;
			Map<Integer, int[]> selectedCities = BaseActivity.getSelectedFilterCities();
			if(selectedCities != null) {
				for(Map.Entry<Integer, int[]> selectedCitiesEntry : selectedCities.entrySet()) {
					countyId = selectedCitiesEntry.getKey();
					// paramValues still holds the raw county selection from the line above, even
					// when the county parameter was dropped for covering every county.
					if((paramValues == null) || (Util.searchArray(paramValues, countyId) == -1)) {	// ignore counties that are fully selected
						filterCities = selectedCitiesEntry.getValue();
						if((filterCities != null) && (filterCities.length > 0)) {
							if(countyId == 1) {	// county filtered by zones instead of cities
								if(paramFilterZones == null) {
									paramFilterZones = new ArrayList<Integer>();
								}
								for(int cityId : filterCities) {
									paramFilterZones.add(cityId);
								}
							} else {
								if(paramFilterCities == null) {
									paramFilterCities = new ArrayList<Integer>();
								}
								for(int cityId : filterCities) {
									paramFilterCities.add(cityId);
								}
							}
						}
					}
				}
				// Copies the collected ids into int arrays; when a list is empty or was never
				// created, the handler field stays null and no filter is sent.
				int count = ((paramFilterCities != null) ? paramFilterCities.size() : 0);
				if(count > 0) {
					handler.mParamFilterCities = new int[count];
					for(int i = 0; i < count; i++) {
						handler.mParamFilterCities[i] = paramFilterCities.get(i);
					}
				}
				count = ((paramFilterZones != null) ? paramFilterZones.size() : 0);
				if(count > 0) {
					handler.mParamFilterZones = new int[count];
					for(int i = 0; i < count; i++) {
						handler.mParamFilterZones[i] = paramFilterZones.get(i);
					}
				}
			}
		}
	}
	
	@Override
	protected HttpResponse<PagedResponse<List<OfferInfo>>> doInBackground(Void... voids) {
		HttpResponse<PagedResponse<List<OfferInfo>>> response = null;
		try {
			// The offset is the number of offers already loaded. For example, with 40 in the list,
			// the request starts at 40 with the page limit.
			response = WebApi.getInstance().getOffers(handler.activity.mAllOffersListData.size(), OffersMapActivity.OFFERS_LIST_PAGE_LIMIT,
					handler.mParamSearchString, handler.mParamFilterCategories, handler.mParamFilterCounties, handler.mParamFilterCities, handler.mParamFilterZones);
		} catch(Throwable t) {
			Log.e("InZonaTa.roApp", t.getMessage(), t);
			mError = t;
			response = null;
		}
		return response;
	}
	
	@Override
	protected void onPostExecute(HttpResponse<PagedResponse<List<OfferInfo>>> response) {
		if((mError == null) && (response != null) && (response.getCode() == HttpStatus.SC_OK)) {
			PagedResponse<List<OfferInfo>> responseObject = response.getObject();
			List<OfferInfo> offers = (responseObject != null) ? responseObject.getData() : null;
			if((offers != null) && (offers.size() > 0)) {
				handler.activity.mAllOffersListData.addAll(offers);
			} else if(handler.mTotalCount == Integer.MIN_VALUE) {
				handler.activity.showDialogSafe(R.string.KMsgNoSearchResults);
			}
			// A missing response object sets the total to 0, which makes hasMore false until the
			// handler is invalidated.
			handler.mTotalCount = ((responseObject != null) ? responseObject.getTotalCount() : 0);
		} else {
			// A failed load also sets the total to 0, so no further pages are requested until
			// invalidation.
			handler.mTotalCount = 0;
			handler.activity.showErrorNotification(R.string.KErrLoadOffers, handler.activity.getString(R.string.KErrLoadOffers));
		}
		// The adapter is notified on every outcome so it can refresh its rows and its load-more
		// state.
		loadMoreAdapterProxy.notifyDataSetChanged();
	}

}
