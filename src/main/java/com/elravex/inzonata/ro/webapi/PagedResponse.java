/*
 * Holds the three paging counters, read from a JSON object or given directly, plus a payload of
 * any type that is attached later with setData.
 */
package com.elravex.inzonata.ro.webapi;

import org.json.JSONObject;

public class PagedResponse<T> {

	private static final String JSON_KEY_TOTAL_COUNT = "totalCount";
	private static final String JSON_KEY_PAGES_COUNT = "pagesCount";
	private static final String JSON_KEY_PAGE_INDEX = "pageIndex";
	
	private final int mTotalCount;
	private final int mPagesCount;
	private final int mPageIndex;
	
	/**
	 * Neither constructor sets this field, so getData returns null until setData is called.
	 */
	private T mData;
	
	public PagedResponse(JSONObject json) {
		// optInt falls back to 0 for missing keys, so an empty object gives total 0, pages 0 and
		// index 0. The json argument itself must not be null.
		this.mTotalCount = json.optInt(JSON_KEY_TOTAL_COUNT, 0);
		this.mPagesCount = json.optInt(JSON_KEY_PAGES_COUNT, 0);
		this.mPageIndex = json.optInt(JSON_KEY_PAGE_INDEX, 0);
	}
	
	public PagedResponse(int totalCount, int pagesCount, int pageIndex) {
		this.mTotalCount = totalCount;
		this.mPagesCount = pagesCount;
		this.mPageIndex = pageIndex;
	}

	public final int getTotalCount() {
		return mTotalCount;
	}

	public final int getPagesCount() {
		return mPagesCount;
	}

	public final int getPageIndex() {
		return mPageIndex;
	}

	public final T getData() {
		return mData;
	}

	public final void setData(T data) {
		this.mData = data;
	}
}
