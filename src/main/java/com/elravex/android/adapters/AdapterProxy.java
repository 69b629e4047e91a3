/*
 * Wraps a ListAdapter so a subclass can override selected calls and inherit the rest. Every call
 * is forwarded to the wrapped adapter. Observer registration also goes straight to it, so the
 * ListView listens to the wrapped adapter, not to this object. That is why the two notify methods
 * are overridden to push notices down.
 */
package com.elravex.android.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Forwards every call to the wrapped adapter. Observers are registered on the wrapped adapter, so
 * a change notice given to it reaches the list, and notices given to the proxy are passed down.
 */
public class AdapterProxy extends BaseAdapter
{
	/**
	 * The adapter that does the real work; fixed for the proxy's lifetime.
	 */
	private final ListAdapter mRealAdapter;
	
	public AdapterProxy(ListAdapter realAdapter)
	{
		mRealAdapter = realAdapter;
	}
	
	@Override
	public int getCount()
	{
		return mRealAdapter.getCount();
	}
	
	@Override
	public Object getItem(int position)
	{
		// Rows a subclass adds after the real ones have no item.
		return position < mRealAdapter.getCount() ? mRealAdapter.getItem(position) : null;
	}
	
	@Override
	public long getItemId(int position)
	{
		// Same bound as getItem: a row past the wrapped adapter's count gets id -1 instead of
		// being forwarded.
		return position < mRealAdapter.getCount() ? mRealAdapter.getItemId(position) : -1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return mRealAdapter.getView(position, convertView, parent);
	}
	
	@Override
	public int getItemViewType(int position)
	{
		return mRealAdapter.getItemViewType(position);
	}
	
	@Override
	public int getViewTypeCount()
	{
		return mRealAdapter.getViewTypeCount();
	}
	
	@Override
	public boolean hasStableIds()
	{
		return mRealAdapter.hasStableIds();
	}
	
	@Override
	public boolean isEmpty()
	{
		return mRealAdapter.isEmpty();
	}
	
	@Override
	public boolean areAllItemsEnabled()
	{
		return mRealAdapter.areAllItemsEnabled();
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		return mRealAdapter.isEnabled(position);
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		// The observer goes into the wrapped adapter's list, so the proxy's own observer list
		// stays empty. Calling BaseAdapter's notify methods on the proxy would therefore reach no
		// one.
		mRealAdapter.registerDataSetObserver(observer);
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		mRealAdapter.unregisterDataSetObserver(observer);
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		// Only a wrapped BaseAdapter exposes notify methods. For any other ListAdapter the notice
		// is dropped here.
		if(mRealAdapter instanceof BaseAdapter)
		{
			((BaseAdapter) mRealAdapter).notifyDataSetChanged();
		}
	}
	
	@Override
	public void notifyDataSetInvalidated()
	{
		if(mRealAdapter instanceof BaseAdapter)
		{
			((BaseAdapter) mRealAdapter).notifyDataSetInvalidated();
		}
	}
}
