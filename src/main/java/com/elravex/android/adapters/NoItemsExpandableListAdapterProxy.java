/*
 * Wraps an expandable list adapter and shows one placeholder group when it has no groups, unless
 * the placeholder is switched off. Every group or child call checks its positions against the real
 * adapter's counts before delegating. So the placeholder group, at position 0 when nothing is
 * real, gets no children, a null item and id Long.MIN_VALUE, while its group view is the single
 * inflated placeholder view. setNoItemsViewVisible notifies the list so the group count is read
 * again.
 */
package com.elravex.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;

public class NoItemsExpandableListAdapterProxy extends ExpandableListAdapterProxy
{
	private final View mNoItemsView;
	
	private boolean mNoItemsViewVisible;

	
	public NoItemsExpandableListAdapterProxy(ExpandableListAdapter realAdapter, Context context, int noItemsViewResId)
	{
		// Inflates the placeholder once, with no parent; the same view is returned for the
		// placeholder group every time.
		this(realAdapter, ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(noItemsViewResId, null));
	}

	public NoItemsExpandableListAdapterProxy(ExpandableListAdapter realAdapter, View noItemsView)
	{
		super(realAdapter);
		
		mNoItemsView = noItemsView;
		
		mNoItemsViewVisible = true;
	}

	public void setNoItemsViewVisible(boolean noItemsViewVisible)
	{
		this.mNoItemsViewVisible = noItemsViewVisible;
		notifyDataSetChanged();
	}

	public boolean isNoItemsViewVisible()
	{
		return mNoItemsViewVisible;
	}
	
	@Override
	public int getGroupCount()
	{
		int count = super.getGroupCount();
		
		// Example: no real groups give 1 group while the placeholder is visible and 0 once it is
		// hidden; 3 real groups give 3 either way.
		return count > 0 ? count : (mNoItemsViewVisible ? 1 : 0);
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		int groupCount = super.getGroupCount();
		
		// The placeholder group and any out-of-range position report no children, so the real
		// adapter is never asked about a group it lacks.
		return (groupPosition < 0 || groupPosition >= groupCount) ? 0 : super.getChildrenCount(groupPosition);
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return (groupPosition < 0 || groupPosition >= super.getGroupCount()) ? null : super.getGroup(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		// Child lookups check both the group range and that group's real child count before
		// delegating, returning null outside them.
		return (groupPosition < 0 || groupPosition >= super.getGroupCount() || childPosition < 0 || childPosition >= super.getChildrenCount(groupPosition)) ? null : super.getChild(groupPosition, childPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return (groupPosition < 0 || groupPosition >= super.getGroupCount()) ? Long.MIN_VALUE : super.getGroupId(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return (groupPosition < 0 || groupPosition >= super.getGroupCount() || childPosition < 0 || childPosition >= super.getChildrenCount(groupPosition)) ? Long.MIN_VALUE : super.getChildId(groupPosition, childPosition);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// Out-of-range groups get the placeholder view when it is shown and null otherwise;
		// convertView is not used for them.
		return (groupPosition < 0 || groupPosition >= super.getGroupCount()) ? (mNoItemsViewVisible ? mNoItemsView : null) : super.getGroupView(groupPosition, isExpanded, convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		return (groupPosition < 0 || groupPosition >= super.getGroupCount() || childPosition < 0 || childPosition >= super.getChildrenCount(groupPosition)) ? null : super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// Outside the real groups and children nothing is selectable.
		return (groupPosition < 0 || groupPosition >= super.getGroupCount() || childPosition < 0 || childPosition >= super.getChildrenCount(groupPosition)) ? false : super.isChildSelectable(groupPosition, childPosition);
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		// Unlike the flat list version, having no real groups means not all items are enabled,
		// whether or not the placeholder is visible.
		return super.getGroupCount() > 0 ? super.areAllItemsEnabled() : false;
	}

	@Override
	public boolean isEmpty()
	{
		// Empty only while the real adapter is empty and the placeholder is hidden.
		return super.isEmpty() && !mNoItemsViewVisible;
	}
}
