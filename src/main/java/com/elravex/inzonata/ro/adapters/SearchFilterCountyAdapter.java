/*
 * Shows counties as expandable groups with their cities as children, preceded by a synthetic "all
 * counties" group 0 that has no children, so group n>0 maps to county n-1. A parallel selection
 * model holds one flag per county and one flag per city. updateSelectionModel rebuilds it, and
 * notifyDataSetChanged calls it before redrawing. Selecting a county, or all counties, cascades to
 * that county's cities, while changing a city recomputes its county's flag. Taps on a group's
 * check image only report the group position to a listener; the selection itself is changed by the
 * caller.
 */
package com.elravex.inzonata.ro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravex.android.adapters.BaseExpandableListAdapter;
import com.elravex.android.util.ImmutableMapEntry;
import com.elravex.inzonata.ro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchFilterCountyAdapter extends BaseExpandableListAdapter<CharSequence, CharSequence> {
	
	/**
	 * Receives the group position of the tapped check image, where 0 means the "all counties"
	 * group.
	 */
	public interface OnGroupCheckClickedListener {
		void onGroupCheckClicked(int groupPosition);
	}

	/**
	 * This is the same list handed to the superclass, kept so the selection model can be rebuilt
	 * from the current counties and their city lists.
	 */
	private final List<Map.Entry<CharSequence, List<CharSequence>>> mCounties;
	private final LayoutInflater mLayoutInflater;
	/**
	 * Indexed by county index, that is group position minus one. Each key is the county flag and
	 * each value holds the city flags in the order of that county's city list.
	 */
	private List<ImmutableMapEntry<Selection, List<Selection>>> mSelectionModel;
	private OnGroupCheckClickedListener mOnGroupCheckClickedListener;
	
	public SearchFilterCountyAdapter(Context context, List<Map.Entry<CharSequence, List<CharSequence>>> data) {
		super(context, data);
		mCounties = data;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Starting from null makes the first update build an all-false model with nothing to carry
		// over.
		mSelectionModel = null;
		updateSelectionModel();
	}
	
	// group 0 is the "all counties" entry, the real counties follow shifted by one
	@Override
	public int getGroupCount() {
		int groupCount = super.getGroupCount();
		// Example: 5 counties give 6 groups, while no counties give 0 groups, so the "all" entry
		// is never shown alone.
		return groupCount > 0 ? groupCount + 1 : 0;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		// The "all counties" group reports no children, so it never shows any on expansion.
		return groupPosition == 0 ? 0 : super.getChildrenCount(groupPosition - 1);
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Rebuilding first means views redrawn after the notification find a model sized to the
		// current data.
		updateSelectionModel();
		super.notifyDataSetChanged();
	}
	
	@Override
	public CharSequence getGroup(int groupPosition) {
		return groupPosition == 0 ? getContext().getString(R.string.KAllCounties) : super.getGroup(groupPosition - 1);
	}
	
	@Override
	public CharSequence getChild(int groupPosition, int childPosition) {
		return groupPosition == 0 ? null : super.getChild(groupPosition - 1, childPosition);
	}
	
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if(convertView == null || convertView.getId() != R.id.list_item_filter_county) {
			convertView = mLayoutInflater.inflate(R.layout.list_item_filter_county, null);
			// Attached only when the view is inflated; the position comes from the tag that each
			// bind rewrites.
			convertView.findViewById(R.id.image_checked).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int clickedGroupPosition = (Integer) v.getTag();
					if(mOnGroupCheckClickedListener != null) {
						mOnGroupCheckClickedListener.onGroupCheckClicked(clickedGroupPosition);
					}
				}
			});
		}
		
		CheckBox titleCheckbox = (CheckBox) convertView.findViewById(R.id.checkbox_title);
		ImageView checkedImageView = (ImageView) convertView.findViewById(R.id.image_checked);
		if(groupPosition == 0) {
			// Group 0 has no arrow and never shows as checked; its image reflects whether every
			// county is selected.
			titleCheckbox.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			titleCheckbox.setText(getContext().getString(R.string.KAllCounties));
			titleCheckbox.setChecked(false);
			checkedImageView.setImageResource(areAllCountiesSelected() ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
		}
		else {
			titleCheckbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selector_button_orange_arrow, 0, 0, 0);
			titleCheckbox.setText(getGroup(groupPosition));
			titleCheckbox.setChecked(isExpanded);
			checkedImageView.setImageResource(isCountySelected(groupPosition) ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
		}
		
		checkedImageView.setTag(groupPosition);
		
		return convertView;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Group 0 reports zero children, so this branch only guards against a direct call.
		if(groupPosition == 0) {
			return null;
		}
		
		if(convertView == null || convertView.getId() != R.id.list_item_filter_city) {
			convertView = mLayoutInflater.inflate(R.layout.list_item_filter_city, null);
		}
		((TextView)convertView.findViewById(R.id.text_filter_name)).setText(getChild(groupPosition, childPosition));
		ImageView checkedImageView = ((ImageView)convertView.findViewById(R.id.image_checked)); 
		checkedImageView.setImageResource(R.drawable.icon_checkmark_round_white_big);
		checkedImageView.setVisibility(isCitySelected(groupPosition, childPosition) ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
	
	// rebuilds the selection model for the current data, keeping previous selections where possible
	public final void updateSelectionModel() {
		// A fresh all-false model is sized to the current data; a county with a null city list
		// gets an empty city list.
		ArrayList<ImmutableMapEntry<Selection, List<Selection>>> newSelectionModel = new ArrayList<ImmutableMapEntry<Selection, List<Selection>>>(mCounties.size());
		for(int i = 0; i < mCounties.size(); ++i) {
			List<CharSequence> cities = mCounties.get(i).getValue();
			ArrayList<Selection> citiesSelectionModel = new ArrayList<Selection>(cities != null ? cities.size() : 0);
			newSelectionModel.add(new ImmutableMapEntry<Selection, List<Selection>>(new Selection(false), citiesSelectionModel));
			if(cities != null) {
				for(int j = 0; j < cities.size(); ++j) {
					citiesSelectionModel.add(new Selection(false));
				}
			}
		}
		
		// Flags are carried over by index up to the shorter list, not matched by name. For
		// example, if old county 1 was selected and the new county 1 has 4 cities, all 4 new
		// cities start selected. Counties beyond the old length start unselected.
		if(mSelectionModel != null) {
			int selectionModelLength = Math.min(mSelectionModel.size(), newSelectionModel.size());
			for(int i = 0; i < selectionModelLength; ++i) {
				ImmutableMapEntry<Selection, List<Selection>> selectionModelEntry = mSelectionModel.get(i);
				ImmutableMapEntry<Selection, List<Selection>> newSelectionModelEntry = newSelectionModel.get(i);
				newSelectionModelEntry.getKey().selected = selectionModelEntry.getKey().selected;
				if(newSelectionModelEntry.getKey().selected) {
					for(Selection citySelection : newSelectionModelEntry.getValue()) {
						citySelection.selected = true;
					}
				}
				else {
					// For an unselected county, city flags are copied index by index up to the
					// shorter of the old and new city lists.
					List<Selection> selectionModelEntryList = selectionModelEntry.getValue();
					List<Selection> newSelectionModelEntryList = newSelectionModelEntry.getValue();
					int selectionModelEntryLength = Math.min(selectionModelEntryList.size(), newSelectionModelEntryList.size());
					for(int j = 0; j < selectionModelEntryLength; ++j) {
						newSelectionModelEntryList.get(j).selected = selectionModelEntryList.get(j).selected;
					}
				}
			}
		}

		mSelectionModel = newSelectionModel;
	}
	
	public final void setCountySelected(int position, boolean selected) {
		// Position is a group position, so 0 selects or clears everything.
		if(position == 0) {
			setAllCountiesSelected(selected);
		}
		else {
			// The county flag and every city flag are set together, so the model stays consistent.
			ImmutableMapEntry<Selection, List<Selection>> countySelectionModelEntry = mSelectionModel.get(position - 1);
			countySelectionModelEntry.getKey().selected = selected;
			for(Selection citySelection : countySelectionModelEntry.getValue()) {
				citySelection.selected = selected;
			}
		}
	}
	
	public final boolean isCountySelected(int position) {
		return position == 0 ? areAllCountiesSelected() : mSelectionModel.get(position - 1).getKey().selected;
	}
	
	public final void toggleCountySelected(int position) {
		if(position == 0) {
			setAllCountiesSelected(!areAllCountiesSelected());
		}
		else {
			setCountySelected(position, !isCountySelected(position));
		}
	}

	/**
	 * Returns true when there are no counties at all.
	 */
	public final boolean areAllCountiesSelected() {
		for(ImmutableMapEntry<Selection, List<Selection>> countySelectionModels : mSelectionModel) {
			if(!countySelectionModels.getKey().selected) {
				return false;
			}
		}
		return true;
	}

	public final void setAllCountiesSelected(boolean selected) {
		// Sets every county and city flag, so any partial city choices are overwritten.
		for(ImmutableMapEntry<Selection, List<Selection>> countySelectionModel : mSelectionModel) {
			countySelectionModel.getKey().selected = selected;
			for(Selection citySelectionModel : countySelectionModel.getValue()) {
				citySelectionModel.selected = selected;
			}
		}
	}
	
	// a county counts as selected only when all of its cities are selected
	public final void setCitySelected(int groupPosition, int childPosition, boolean selected) {
		// Group 0 has no cities, so calls for it are ignored.
		if(groupPosition != 0) {
			ImmutableMapEntry<Selection, List<Selection>> countySelectionModelEntry = mSelectionModel.get(groupPosition - 1);
			List<Selection> citiesSelectionModel = countySelectionModelEntry.getValue();
			citiesSelectionModel.get(childPosition).selected = selected;
			// The loop stops at the first unselected city. For example, cities [selected,
			// unselected, selected] leave the county unselected, and only an all-selected list
			// marks it selected.
			boolean countySelected = true;
			for(Selection citySelection : citiesSelectionModel) {
				countySelected = citySelection.selected;
				if(!countySelected) {
					break;
				}
			}
			countySelectionModelEntry.getKey().selected = countySelected;
		}
	}

	public final boolean isCitySelected(int groupPosition, int childPosition) {
		// Group 0 has no cities, so it always reports false.
		return groupPosition == 0 ? false : mSelectionModel.get(groupPosition - 1).getValue().get(childPosition).selected;
	}

	public final void toggleCitySelection(int groupPosition, int childPosition) {
		setCitySelected(groupPosition, childPosition, !isCitySelected(groupPosition, childPosition));
	}
	
	public final void setOnGroupCheckClickedListener(OnGroupCheckClickedListener listener) {
		mOnGroupCheckClickedListener = listener;
	}
	
	/**
	 * A mutable flag holder, so selections change in place inside the model entries.
	 */
	private static final class Selection {
		
		public boolean selected;
		
		public Selection() {
			this(false);
		}
		
		public Selection(boolean selected) {
			this.selected = selected;
		}
	}
}
