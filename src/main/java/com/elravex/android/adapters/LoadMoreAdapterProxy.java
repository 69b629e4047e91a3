/*
 * Wraps a list adapter and appends one loading row after its rows while the LoadMoreHandler
 * reports more data. It asks the handler to load when that row is first drawn. A flag limits that
 * request to one per data change: getView sets it, and notifyDataSetChanged or
 * notifyDataSetInvalidated clears it, the latter also telling the handler through onInvalidate.
 */
package com.elravex.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.elravex.inzonata.ro.R;

public class LoadMoreAdapterProxy extends AdapterProxy
{
	private final Context mContext;
	private final LayoutInflater mLayoutInflater;
	private final int mLoadMoreLayoutId;
	/**
	 * Set once the loading row has asked the handler to load, and kept until the next data
	 * notification so that repeated redraws of the row don't ask again.
	 */
	private LoadMoreHandler mLoadMoreHandler;
	private boolean mTriggeredLoadMore;
	
	public LoadMoreAdapterProxy(Context context, ListAdapter realAdapter, LoadMoreHandler loadMoreHandler)
	{
		this(context, realAdapter, R.layout.list_item_progress, loadMoreHandler);
	}
	
	public LoadMoreAdapterProxy(Context context, ListAdapter realAdapter, int loadMoreLayoutId, LoadMoreHandler loadMoreHandler)
	{
		super(realAdapter);
		
		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLoadMoreLayoutId = loadMoreLayoutId;
		
		mLoadMoreHandler = loadMoreHandler;
		mTriggeredLoadMore = false;
	}
	
	@Override
	public int getCount()
	{
		// Example: 20 real rows with more data available give 21, position 20 being the loading
		// row; hasMore is asked again on every call.
		return mLoadMoreHandler.hasMore(this) ? super.getCount() + 1 : super.getCount();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View result;
		if(position < super.getCount())
		{
			result = super.getView(position, convertView, parent);
		}
		else
		{
			// A recycled view is reused only if its id equals the layout id; otherwise the loading
			// layout is inflated without a parent.
			if(convertView == null || convertView.getId() != mLoadMoreLayoutId)
			{
				convertView = mLayoutInflater.inflate(mLoadMoreLayoutId, null);
			}
			
			if(!mTriggeredLoadMore)
			{
				mTriggeredLoadMore = true;
				mLoadMoreHandler.onLoadMore(this);
			}
			
			result = convertView;
		}
		
		return result;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// The loading row has a type of its own, after the real adapter's types, so the list
		// never recycles it into a real row or a real row into it.
		return position < super.getCount() ? super.getItemViewType(position) : super.getViewTypeCount();
	}
	
	@Override
	public int getViewTypeCount()
	{
		return super.getViewTypeCount() + 1;
	}
	
	@Override
	public void notifyDataSetInvalidated()
	{
		super.notifyDataSetInvalidated();
		
		// Cleared after the base notification so the next draw of the loading row may ask the
		// handler to load again.
		mTriggeredLoadMore = false;
		mLoadMoreHandler.onInvalidate(this);
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
		
		mTriggeredLoadMore = false;
	}
	
	public interface LoadMoreHandler
	{
		public void onLoadMore(LoadMoreAdapterProxy adapter);
		
		public boolean hasMore(LoadMoreAdapterProxy adapter);
		
		public void onInvalidate(LoadMoreAdapterProxy adapter);
	}
}
