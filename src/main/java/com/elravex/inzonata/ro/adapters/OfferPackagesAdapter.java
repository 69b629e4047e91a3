/*
 * Binds OfferPackageInfo items to package rows showing a description, the old price struck through
 * and the new price. Both prices are formatted with "#.##" and inserted into the KPriceRON string
 * resource. The data list and the context come from BaseListAdapter.
 */
package com.elravex.inzonata.ro.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elravex.android.adapters.BaseListAdapter;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.model.OfferPackageInfo;

import java.text.DecimalFormat;
import java.util.List;

public final class OfferPackagesAdapter extends BaseListAdapter<OfferPackageInfo> {

    private final LayoutInflater mLayoutInflater;

    public OfferPackagesAdapter(Context context, List<OfferPackageInfo> data) {
        super(context, data);

        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when its root ID matches this layout, so views inflated
        // from any other layout are replaced.
        if(convertView == null ||
                convertView.getId() != R.id.list_item_package_info) {
            convertView = mLayoutInflater.inflate(R.layout.list_item_package_info, null);
        }

        OfferPackageInfo packageInfo = getItem(position);

        TextView packageDescriptionTextView = (TextView)convertView.findViewById(R.id.text_package_description);
        packageDescriptionTextView.setText(packageInfo.getDescription());

        TextView packageOldPriceTextView = (TextView)convertView.findViewById(R.id.text_package_price_old);
        // "#.##" keeps at most two decimals and drops trailing zeros: 49.50 shows as 49.5 and 50.0
        // as 50. The result fills the KPriceRON format.
        packageOldPriceTextView.setText(
                String.format(
                        getContext().getString(R.string.KPriceRON),
                        new DecimalFormat("#.##").format(packageInfo.getOldPrice())));
        // The strike-through flag is ORed into the existing paint flags, so other flags on the
        // view are kept.
        packageOldPriceTextView.setPaintFlags(
                packageOldPriceTextView.getPaintFlags() |
                        Paint.STRIKE_THRU_TEXT_FLAG);
        TextView packageNewPriceTextView = (TextView)convertView.findViewById(R.id.text_package_price_new);
        packageNewPriceTextView.setText(
                String.format(
                        getContext().getString(R.string.KPriceRON),
                        new DecimalFormat("#.##").format(packageInfo.getNewPrice())));

        return convertView;
    }

}
