/*
 * Shows terms as an expandable list. Each row has a checkbox titled with the parsed HTML title,
 * and the parsed HTML content is visible only on the single checked row. mCheckedIndex holds that
 * row, with Integer.MIN_VALUE meaning none. mHtmlParsedData caches parsed titles in [0] and
 * contents in [1], indexed by position. The overridden notify methods reset both, while checkbox
 * toggles call the base notifyDataSetChanged directly so the cache survives.
 */
package com.elravex.inzonata.ro.adapters;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.elravex.android.adapters.BaseListAdapter;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.model.TermsInfo;
import com.elravex.inzonata.ro.widget.TextViewEx;

import java.util.List;

public final class TermsListAdapter extends BaseListAdapter<TermsInfo> {

	private final LayoutInflater mLayoutInflater;

	/**
	 * Position of the only expanded row, or Integer.MIN_VALUE when every row is collapsed.
	 */
	private int mCheckedIndex;

	private Spanned[][] mHtmlParsedData;

	public TermsListAdapter(final Context context, final List<TermsInfo> data) {
		super(context, data);

		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mCheckedIndex = Integer.MIN_VALUE;

		// Sized from the item count at this moment. After changing the list, callers must call one
		// of the notify methods so the arrays are rebuilt to the new size.
		mHtmlParsedData = new Spanned[2][getCount()];
	}

	/*
	 * (non-Javadoc)
	 * @see com.elravex.android.adapters.BaseListAdapter#notifyDataSetChanged()
	 */
	@Override
	public void notifyDataSetChanged() {
		// A data change collapses every row and drops the parsed HTML, since positions may now
		// refer to other items.
		mCheckedIndex = Integer.MIN_VALUE;
		mHtmlParsedData = new Spanned[2][getCount()];
		super.notifyDataSetChanged();
	}

	/*
	 * (non-Javadoc)
	 * @see com.elravex.android.adapters.BaseListAdapter#notifyDataSetInvalidated()
	 */
	@Override
	public void notifyDataSetInvalidated() {
		mCheckedIndex = Integer.MIN_VALUE;
		mHtmlParsedData = new Spanned[2][getCount()];
		super.notifyDataSetInvalidated();
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		View view = convertView;

		CheckBox checkBoxTitle = null;
		TextViewEx textContent = null;

		if (view == null || view.getId() != R.id.list_item_terms) {

			view = mLayoutInflater.inflate(R.layout.list_item_terms, null);

			checkBoxTitle = (CheckBox) view.findViewById(R.id.checkbox_title);
			textContent = (TextViewEx) view.findViewById(R.id.text_content);
			textContent.setVisibility(checkBoxTitle.isChecked() ? View.VISIBLE : View.GONE);

			checkBoxTitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					// The checkbox's tag is its row view, set when the row is inflated, and the
					// row's tag is the position set on every bind. Following both tags gives the
					// current position even after the view is recycled.
					final ViewGroup parent = (ViewGroup) buttonView.getTag();
					final int parentPosition = (Integer) parent.getTag();
					// Checking a row makes it the only expanded one. Unchecking clears the
					// selection only if that row was the expanded one. The base notify is called
					// so the HTML cache is kept.
					if (isChecked) {
						mCheckedIndex = parentPosition;
						TermsListAdapter.super.notifyDataSetChanged();
					} else if (mCheckedIndex == parentPosition) {
						mCheckedIndex = Integer.MIN_VALUE;
						TermsListAdapter.super.notifyDataSetChanged();
					}
				}
			});
			checkBoxTitle.setTag(view);

		}

		// This is refreshed on every bind so the checkbox listener reads this row's current
		// position.
		view.setTag(Integer.valueOf(position));

		// ============================================================================

		Spanned titleSpanned = mHtmlParsedData[0][position];
		// Each title is parsed once per position and then served from the cache.
		if (titleSpanned == null) {
			titleSpanned = Html.fromHtml(getItem(position).getTitle());
			mHtmlParsedData[0][position] = titleSpanned;
		}

		if (checkBoxTitle == null) {
			checkBoxTitle = (CheckBox) view.findViewById(R.id.checkbox_title);
		}
		checkBoxTitle.setText(titleSpanned);
		// Setting the state here can fire the listener. Unchecking a row that is not mCheckedIndex
		// changes nothing, and checking the expanded row keeps the same index.
		checkBoxTitle.setChecked(mCheckedIndex == position);

		// ============================================================================

		Spanned contentSpanned = mHtmlParsedData[1][position];
		if (contentSpanned == null) {
			contentSpanned = Html.fromHtml(getItem(position).getContent());
			mHtmlParsedData[1][position] = contentSpanned;
		}

		if (textContent == null) {
			textContent = (TextViewEx) view.findViewById(R.id.text_content);
		}
		textContent.setText(contentSpanned);
		// Only the row matching mCheckedIndex shows its content.
		textContent.setVisibility(mCheckedIndex == position ? View.VISIBLE : View.GONE);

		return view;
	}

}
