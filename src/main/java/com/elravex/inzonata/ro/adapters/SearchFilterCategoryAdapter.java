/*
 * Lists category names for a search filter, with a synthetic "all categories" row at position 0,
 * so list row n shows data item n-1. Selection is kept as a set of data indices rather than row
 * positions. The "all" row shows a checkbox reflecting whether every item is selected, and the
 * other rows show a checkmark when their index is in the set. None of the setters call
 * notifyDataSetChanged, so the caller refreshes the list after changing the selection.
 */
package com.elravex.inzonata.ro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravex.android.adapters.BaseListAdapter;
import com.elravex.inzonata.ro.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchFilterCategoryAdapter extends BaseListAdapter<CharSequence> {

	private LayoutInflater mLayoutInflater;
	private Set<Integer> mSelectedSet;
	
    public SearchFilterCategoryAdapter(Context context, List<CharSequence> data) {
		super(context, data);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectedSet = new HashSet<Integer>();
	}
	
	// an extra "all categories" row is shown first when there is data
	@Override
	public int getCount() {
		int count = super.getCount();
		// Example: 3 categories give 4 rows, while no categories give 0 rows, so the "all" row
		// never appears alone.
		return count != 0 ? count + 1 : 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null || convertView.getId() != R.id.list_item_filter_category) {
			convertView = mLayoutInflater.inflate(R.layout.list_item_filter_category, null);
		}
		
		TextView filterNameTextView = (TextView) convertView.findViewById(R.id.text_filter_name);
		ImageView checkedImageView = (ImageView) convertView.findViewById(R.id.image_checked);

		if(position == 0) {
			filterNameTextView.setText(getContext().getString(R.string.KAllCategories));
			// The "all" checkbox is computed from the selection set on every bind, not stored
			// separately.
			checkedImageView.setImageResource(areAllSelected() ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
			checkedImageView.setVisibility(View.VISIBLE);
		}
		else {
			filterNameTextView.setText(getItem(position - 1));
			checkedImageView.setImageResource(R.drawable.icon_checkmark_round_white_big);
			// Subtracting one turns the row position into the data index used by the selection
			// set.
			checkedImageView.setVisibility(isSelected(position - 1) ? View.VISIBLE : View.INVISIBLE);
		}
		
		return convertView;
	}
	
	public final void setAllSelected(boolean select) {
		if(select) {
			// super.getCount is used so the extra "all" row is not counted; 3 categories add
			// indices 0, 1 and 2.
			int count = super.getCount();
			for(int i = 0; i < count; ++i) {
				mSelectedSet.add(i);
			}
		}
		else {
			mSelectedSet.clear();
		}
	}

	public final void setSelected(int position, boolean select) {
		if(select) {
			mSelectedSet.add(position);
		}
		else {
			mSelectedSet.remove(position);
		}
	}
	
	public final boolean areAllSelected() {
		// Compares counts only: 3 selected indices for 3 items gives true, and an empty list with
		// an empty set also gives true.
		return mSelectedSet.size() == getData().size();
	}

	public final boolean isNoneSelected() {
		return mSelectedSet.size() == 0;
	}

	public final boolean isSelected(int position) {
		return mSelectedSet.contains(position);
	}

}
