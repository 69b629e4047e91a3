/*
 * Renders FilterCityInfo entries as rows of a filter list, showing each row's selection as a
 * background and a check mark. Row 0 always shows a fixed label rather than its item's city name.
 * Selection is read from the items on every bind, so callers change selection on the data and then
 * refresh the list.
 */
package com.elravex.inzonata.ro.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.model.FilterCityInfo;

import java.util.List;

public final class CitiesListAdapter extends BaseAdapter implements ListAdapter {

    private final LayoutInflater mLayoutInflater;

    /**
     * Held by reference. getCount and getItem read it directly on each call.
     */
    private final List<FilterCityInfo> mData;

    public CitiesListAdapter(Context context, List<FilterCityInfo> data) {
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mData = data;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // Any recycled view is reused, since this adapter inflates only one row layout.
            convertView = mLayoutInflater.inflate(R.layout.list_item_search_filter, null);
        }

        // Selection drives both the background and the check-mark visibility below. City names are
        // parsed as HTML so entities and tags render.
        final boolean isSelected = ((FilterCityInfo)getItem(position)).isSelected();

        convertView.setBackgroundResource(
                isSelected ? R.drawable.COLOR_EDEDED : R.drawable.selector_list_item_search_filters);

        ((TextView)convertView.findViewById(R.id.text_filter_name)).setText((position == 0) ?
                "Toate orasele" :
                Html.fromHtml(((FilterCityInfo)getItem(position)).getCityName()));
        convertView.findViewById(R.id.image_checked).setVisibility(isSelected ? View.VISIBLE : View.GONE);

        return convertView;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is the position itself, so it follows the row's place in the list, not the city.
        return position;
    }

}
