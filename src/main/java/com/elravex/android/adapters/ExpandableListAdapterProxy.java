/*
 * Lets a subclass override chosen ExpandableListAdapter calls while the rest pass through
 * unchanged. Every data, view, id and expand/collapse call is forwarded. Observers are registered
 * on the wrapped adapter, so the ExpandableListView hears that adapter's own change notices
 * directly. The two notify methods are overridden because notifying the proxy's own, always empty,
 * observer list would reach nothing. A subclass such as the lazy-loading proxy overrides a few
 * lookups and calls super for the real values.
 */
package com.elravex.android.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;

/**
 * Expandable counterpart of AdapterProxy: forwards every call, registers observers on the wrapped
 * adapter and passes change notices down to it.
 */
public class ExpandableListAdapterProxy extends android.widget.BaseExpandableListAdapter
{
	/**
	 * Wrapped adapter; every forwarded call goes to this one instance.
	 */
	private final ExpandableListAdapter mRealAdapter;
	
	public ExpandableListAdapterProxy(ExpandableListAdapter realAdapter)
	{
		mRealAdapter = realAdapter;
	}
	
	@Override
	public int getGroupCount()
	{
		return mRealAdapter.getGroupCount();
	}
	
	@Override
	public int getChildrenCount(int groupPosition)
	{
		return mRealAdapter.getChildrenCount(groupPosition);
	}
	
	@Override
	public Object getGroup(int groupPosition)
	{
		return mRealAdapter.getGroup(groupPosition);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return mRealAdapter.getChild(groupPosition, childPosition);
	}
	
	@Override
	public long getGroupId(int groupPosition)
	{
		return mRealAdapter.getGroupId(groupPosition);
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return mRealAdapter.getChildId(groupPosition, childPosition);
	}
	
	@Override
	public boolean hasStableIds()
	{
		return mRealAdapter.hasStableIds();
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		return mRealAdapter.getGroupView(groupPosition, isExpanded, convertView, parent);
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		return mRealAdapter.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return mRealAdapter.isChildSelectable(groupPosition, childPosition);
	}
	
	@Override
	public boolean areAllItemsEnabled()
	{
		return mRealAdapter.areAllItemsEnabled();
	}
	
	@Override
	public boolean isEmpty()
	{
		return mRealAdapter.isEmpty();
	}
	
	@Override
	public void onGroupExpanded(int groupPosition)
	{
		// Expand and collapse events are passed on so the wrapped adapter can react to them as if
		// it were attached directly.
		mRealAdapter.onGroupExpanded(groupPosition);
	}
	
	@Override
	public void onGroupCollapsed(int groupPosition)
	{
		mRealAdapter.onGroupCollapsed(groupPosition);
	}
	
	@Override
	public long getCombinedChildId(long groupId, long childId)
	{
		// Combined ids come from the wrapped adapter, so the list sees the same packed ids it
		// would get without the proxy.
		return mRealAdapter.getCombinedChildId(groupId, childId);
	}
	
	@Override
	public long getCombinedGroupId(long groupId)
	{
		return mRealAdapter.getCombinedGroupId(groupId);
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		// Registering on the wrapped adapter means its own notifyDataSetChanged reaches the list
		// without going through the proxy.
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
		// Only the platform BaseExpandableListAdapter has notify methods. Any other
		// ExpandableListAdapter is not notified from here.
		if(mRealAdapter instanceof android.widget.BaseExpandableListAdapter)
		{
			((android.widget.BaseExpandableListAdapter) mRealAdapter).notifyDataSetChanged();
		}
	}
	
	@Override
	public void notifyDataSetInvalidated()
	{
		if(mRealAdapter instanceof android.widget.BaseExpandableListAdapter)
		{
			((android.widget.BaseExpandableListAdapter) mRealAdapter).notifyDataSetInvalidated();
		}
	}
}
