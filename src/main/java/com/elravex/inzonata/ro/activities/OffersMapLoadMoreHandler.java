/*
 * Keeps the paging state for the offers list that OffersMapLoadMoreTask reads and writes.
 * mTotalCount set to Integer.MIN_VALUE means no page has loaded yet. In that state hasMore returns
 * true and the task takes a fresh snapshot of the search parameters; onInvalidate returns the
 * handler to that state.
 */
package com.elravex.inzonata.ro.activities;

import com.elravex.android.adapters.LoadMoreAdapterProxy;

class OffersMapLoadMoreHandler implements LoadMoreAdapterProxy.LoadMoreHandler {

	final OffersMapActivity activity;
	
	int	mTotalCount;
	String	mParamSearchString;
	int[]	mParamFilterCategories;
	int[]	mParamFilterCounties;
	int[]	mParamFilterCities;
	int[]	mParamFilterZones;

	OffersMapLoadMoreHandler(OffersMapActivity activity) {
		super();
		this.activity = activity;
		mTotalCount = Integer.MIN_VALUE;
	}
	
	@Override
	public boolean hasMore(LoadMoreAdapterProxy loadMoreAdapterProxy) {
		// For example, with a total of 45 and 20 offers loaded it returns true; with 45 loaded it
		// returns false. A total of 0 stops loading.
		return (mTotalCount == Integer.MIN_VALUE) || (activity.mAllOffersListData.size() < mTotalCount);
	}

	@Override
	public void onLoadMore(LoadMoreAdapterProxy loadMoreAdapterProxy) {
		new OffersMapLoadMoreTask(this,loadMoreAdapterProxy).execute();
	}

	@Override
	public void onInvalidate(LoadMoreAdapterProxy loadMoreAdapterProxy) {
		mTotalCount = Integer.MIN_VALUE;
		mParamSearchString = null;
		mParamFilterCategories = null;
		mParamFilterCounties = null;
		mParamFilterCities = null;
		mParamFilterZones = null;
	}
}
