/*
 * Wraps a list adapter and shows a single placeholder view in place of its rows when it has none,
 * unless the placeholder is switched off. A position past the real count maps to the placeholder,
 * which gets a null item, id 0, view type 0 and the same inflated view every time.
 */
package com.elravex.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public class NoItemsAdapterProxy extends AdapterProxy
{
	private final View mNoItemsView;

	private boolean mNoItemsViewVisible;
	
	public NoItemsAdapterProxy(ListAdapter realAdapter, Context context, int noItemsViewResId)
	{
		this(realAdapter, ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(noItemsViewResId, null));
	}
	
	public NoItemsAdapterProxy(ListAdapter realAdapter, View noItemsView)
	{
		super(realAdapter);

		mNoItemsView = noItemsView;
		mNoItemsViewVisible = true;
	}

	public void setNoItemsViewVisible(boolean noItemsViewVisible)
	{
		this.mNoItemsViewVisible = noItemsViewVisible;
		// Notifying makes the list read the count again, which changes by one when the real
		// adapter is empty.
		notifyDataSetChanged();
	}

	public boolean isNoItemsViewVisible()
	{
		return mNoItemsViewVisible;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return super.getCount() > 0 ? super.areAllItemsEnabled() : mNoItemsViewVisible;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// With no real rows, the placeholder row is enabled exactly when it is shown.
		return super.getCount() > 0 ? super.isEnabled(position) : mNoItemsViewVisible;
	}

	@Override
	public int getCount()
	{
		int realListItemsCount = super.getCount();
		
		// Example: 0 real rows give 1 while the placeholder is visible and 0 when it is hidden; 5
		// real rows give 5 either way.
		return realListItemsCount > 0 ? realListItemsCount : (mNoItemsViewVisible ? 1 : 0);
	}

	@Override
	public Object getItem(int position)
	{
		return position < super.getCount() ? super.getItem(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position < super.getCount() ? super.getItemId(position) : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return position < super.getCount() ? super.getView(position, convertView, parent) : mNoItemsView;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Type 0 is the placeholder's, so a recycled placeholder never reaches the real adapter.
		return position < super.getCount() ? super.getItemViewType(position)+1 : 0;
	}

	@Override
	public int getViewTypeCount()
	{
		return super.getViewTypeCount() + 1;
	}
	
	@Override
	public boolean isEmpty()
	{
		// The list counts as empty only when the real adapter is empty and no placeholder is
		// shown.
		return super.isEmpty() && !mNoItemsViewVisible;
	}
}
