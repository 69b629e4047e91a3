/*
 * Adds a placeholder row to expandable groups whose children are fetched later. A group counts as
 * loading while the subclass marks it lazy-loadable and the wrapped adapter still reports zero
 * children. While loading, the group shows one progress child that has no data and cannot be
 * selected. Once the wrapped adapter has children and has notified, the real rows replace it.
 */
package com.elravex.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;

import com.elravex.inzonata.ro.R;

/**
 * Gives a lazy-loadable group whose children have not been loaded yet one "loading" child. The
 * loading itself is left to the caller; the loading row cannot be clicked.
 */
public abstract class LazyExpandableListAdapterProxy extends ExpandableListAdapterProxy
{
	/**
	 * Used only to inflate the progress row.
	 */
	private final LayoutInflater mLayoutInflater;
	
	public LazyExpandableListAdapterProxy(Context context, ExpandableListAdapter realAdapter)
	{
		super(realAdapter);
		
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Subclasses decide per group whether empty children mean "not loaded yet" rather than "none".
	 */
	public abstract boolean isLazyLoadable(int groupPosition);
	
	private boolean isLoading(int groupPosition)
	{
		// Asks super for the wrapped adapter's real count, not the overridden count. Example: a
		// lazy group with 0 real children is loading. With 3 real children it is not.
		return isLazyLoadable(groupPosition) && super.getChildrenCount(groupPosition) == 0;
	}
	
	@Override
	public int getChildrenCount(int groupPosition)
	{
		// A loading group reports exactly 1 child, the progress row. Otherwise the real count is
		// used.
		return isLoading(groupPosition) ? 1 : super.getChildrenCount(groupPosition);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		// The progress row has no data object, so it yields null instead of indexing the empty
		// real child list.
		return isLoading(groupPosition) ? null : super.getChild(groupPosition, childPosition);
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		// Inflates a fresh progress view on every call with no parent. It does not reuse
		// convertView, so a recycled real child view is never handed back as a progress row.
		return isLoading(groupPosition) ? mLayoutInflater.inflate(R.layout.list_item_progress, null) : super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// The progress row is never selectable, whatever the wrapped adapter says for that
		// position.
		return isLoading(groupPosition) ? false : super.isChildSelectable(groupPosition, childPosition);
	}
}
