/*
 * Adapts a list of group/children entries for an ExpandableListView. Group and child lookups index
 * the shared list directly, so edits the caller makes show up on the next count or get call. Ids
 * are plain positions, which is why ids are reported as not stable.
 */
package com.elravex.android.adapters;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * Expandable list adapter over a live list of groups, each entry holding a group and its children.
 * The lists are kept by reference. Subclasses write getGroupView and getChildView.
 */
public abstract class BaseExpandableListAdapter<G, C> extends android.widget.BaseExpandableListAdapter
{
	private final Context mContext;
	/**
	 * Each entry's key is the group and its value is that group's children. A null value counts as
	 * having no children.
	 */
	private final List<Map.Entry<G, List<C>>> mData;
	
	public BaseExpandableListAdapter(Context context, List<Map.Entry<G, List<C>>> data)
	{
		mContext = context;
		mData = data;
	}
	
	public Context getContext()
	{
		return mContext;
	}
	
	@Override
	public int getGroupCount()
	{
		return mData.size();
	}
	
	@Override
	public int getChildrenCount(int groupPosition)
	{
		final List<C> children = mData.get(groupPosition).getValue();
		// A group whose child list is null reports 0 children rather than being indexed.
		return children != null ? children.size() : 0;
	}
	
	@Override
	public G getGroup(int groupPosition)
	{
		return mData.get(groupPosition).getKey();
	}
	
	@Override
	public C getChild(int groupPosition, int childPosition)
	{
		return mData.get(groupPosition).getValue().get(childPosition);
	}
	
	@Override
	public long getGroupId(int groupPosition)
	{
		// The id is the position itself, so it changes whenever groups are inserted or removed
		// before it.
		return groupPosition;
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}
	
	@Override
	public boolean hasStableIds()
	{
		// Must stay false while ids are positions; the list then does not rely on ids to keep rows
		// across changes.
		return false;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// Child clicks select cities, so every child is selectable.
		return true;
	}
}
