/*
 * Shows one row per points-history entry, with its date as day.month.year, its points count and
 * the description of its points type. A recycled view is reused only if its root id marks it as a
 * points-history row.
 */
package com.elravex.inzonata.ro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elravex.android.adapters.BaseListAdapter;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.model.UserPointsInfo;

import java.text.SimpleDateFormat;
import java.util.List;

public final class UserPointsHistoryAdapter extends BaseListAdapter<UserPointsInfo> {

	/**
	 * One formatter is shared by every getView call instead of being built for each row.
	 */
	private final SimpleDateFormat mDateFormat;

	private final LayoutInflater mLayoutInflater;

	public UserPointsHistoryAdapter(final Context context, final List<UserPointsInfo> data) {
		super(context, data);

		mDateFormat = new SimpleDateFormat("dd.MM.yyyy");

		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		View view = convertView;

		if (view == null || view.getId() != R.id.list_item_points_history) {
			view = mLayoutInflater.inflate(R.layout.list_item_points_history, null);
		}

		final UserPointsInfo userPointsInfo = getItem(position);

		final TextView textDate = (TextView) view.findViewById(R.id.text_date);
		textDate.setText(mDateFormat.format(userPointsInfo.getDate()));

		final TextView textPointsCount = (TextView) view.findViewById(R.id.text_points_count);
		// The count is turned into a String because TextView.setText(int) would treat the number
		// as a resource id.
		textPointsCount.setText(String.valueOf(userPointsInfo.getPointsCount()));

		final TextView textPointsDescription = (TextView) view.findViewById(R.id.text_points_description);
		textPointsDescription.setText(userPointsInfo.getPointsTypeDescription());

		return view;
	}

}
