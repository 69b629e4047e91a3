/*
 * Renders a single-choice list of filter names, highlighting the row whose position equals the
 * stored selected index with a distinct background and a visible check image. mSelectedIndex
 * starts at Integer.MIN_VALUE, which matches no row, so nothing is highlighted until
 * setSelectedIndex is called. The setter does not redraw rows by itself.
 */
package com.elravex.inzonata.ro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elravex.android.adapters.BaseListAdapter;
import com.elravex.inzonata.ro.R;

import java.util.List;

public final class SearchFiltersAdapter extends BaseListAdapter<CharSequence> {

	private LayoutInflater mLayoutInflater;
	private int mSelectedIndex;
	
	public SearchFiltersAdapter(Context context, List<CharSequence> data) {
		super(context, data);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectedIndex = Integer.MIN_VALUE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null || convertView.getId() != R.id.list_item_search_filter) {
			convertView = mLayoutInflater.inflate(R.layout.list_item_search_filter, null);
		}

		boolean selected = position == mSelectedIndex;
		// The background is set on every bind for both cases, so a recycled row drops an earlier
		// highlight.
		convertView.setBackgroundResource(selected ? R.drawable.COLOR_EDEDED : R.drawable.selector_list_item_search_filters);
		
		((TextView)convertView.findViewById(R.id.text_filter_name)).setText(getItem(position));
		// GONE removes the check image from layout for unselected rows instead of leaving a blank
		// gap.
		convertView.findViewById(R.id.image_checked).setVisibility( selected ? View.VISIBLE : View.GONE);
		return convertView;
	}
	
	public void setSelectedIndex(int position) {
		mSelectedIndex = position;
	}
	
	public final int getSelectedIndex() {
		return mSelectedIndex;
	}
	
}
