/*
 * Base for list adapters whose rows are the elements of a caller-owned list, in list order. Count,
 * item and id come straight from that list.
 */
package com.elravex.android.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a live list: the list is kept by reference, so callers change it and then call
 * notifyDataSetChanged. Subclasses write getView.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter
{
	private final Context mContext;
	private final List<T> mData;
	
	public BaseListAdapter(Context context, List<T> data)
	{
		mContext = context;
		mData = data;
	}
	
	public Context getContext()
	{
		return mContext;
	}
	
	/**
	 * Returns the same list the adapter reads, not a copy, so changes through it appear after the
	 * next notifyDataSetChanged.
	 */
	public List<T> getData()
	{
		return mData;
	}
	
	@Override
	public int getCount()
	{
		return mData.size();
	}
	
	@Override
	public T getItem(int position)
	{
		return mData.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// Row ids equal positions, so an id names a row slot, not an element.
		return position;
	}
}
