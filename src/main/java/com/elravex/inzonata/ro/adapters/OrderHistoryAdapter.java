/*
 * Builds one row per order in an order-history list, showing title, unit price, total, date and a
 * colour-coded payment status. Click handlers are attached only when a row view is inflated, and
 * every bind refreshes the view tags those handlers read, so recycled rows act on the order they
 * currently show. Voucher-button taps are forwarded by position to the listener given to
 * setOnDownloadVoucherListener. Title taps open the offer details screen with the order's campaign
 * email id as a string extra.
 */
package com.elravex.inzonata.ro.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elravex.android.adapters.BaseListAdapter;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.activities.OfferDetailsActivity;
import com.elravex.inzonata.ro.model.OrderInfo;

import java.text.SimpleDateFormat;
import java.util.List;

public final class OrderHistoryAdapter extends BaseListAdapter<OrderInfo> {
	
	/**
	 * Receives the list position of the row whose download button was tapped; the receiver looks
	 * up the order from that position itself.
	 */
	public static interface OnDownloadVoucherListener {
		void onDownloadVoucherListener(int itemPosition);
	}
	
	/**
	 * Colours for the state text; activated, cancelled and received use one shared value, and both
	 * finalized kinds use another.
	 */
	private static final int TEXT_COLOR_ORDER_STATUS_ACTIVATED = 0xFF595959;
	private static final int TEXT_COLOR_ORDER_STATUS_FINALIZED = 0xFF709600;
	private static final int TEXT_COLOR_ORDER_STATUS_CANCELLED = 0xFF595959;
	private static final int TEXT_COLOR_ORDER_STATUS_NOT_FINALIZED = 0xFFF25113;
	private static final int TEXT_COLOR_ORDER_STATUS_RECEIVED = 0xFF595959;
	
	/**
	 * Formats the order date as day.month.year; SimpleDateFormat keeps internal state, so one
	 * instance is shared only because getView runs on the UI thread.
	 */
	private final SimpleDateFormat mDateFormat;
	private final LayoutInflater mLayoutInflater;
	/**
	 * Stays null until set, and download taps are ignored while it is null.
	 */
	private OnDownloadVoucherListener mOnDownloadVoucherListener;
	
	public OrderHistoryAdapter(Context context, List<OrderInfo> data) {
		super(context, data);
		mDateFormat = new SimpleDateFormat("dd.MM.yyyy");
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A view is reused only if its root carries the order-history item id; otherwise a new one
		// is inflated and gets its click listeners, so listeners are never added twice to one
		// view.
		if(convertView == null || convertView.getId() != R.id.list_item_order_history) {
			convertView = mLayoutInflater.inflate(R.layout.list_item_order_history, null);
			convertView.findViewById(R.id.button_download_voucher).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mOnDownloadVoucherListener != null) {
						// The tag is read at click time, so it is the position stored by the
						// latest bind of this view.
						mOnDownloadVoucherListener.onDownloadVoucherListener((Integer)v.getTag());
					}
				}
			});
			convertView.findViewById(R.id.text_order_title).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds the OrderInfo stored on the latest bind, not the one this view
					// was inflated for.
					OrderInfo orderInfo = (OrderInfo) v.getTag();
					Intent showOfferDetailsIntent = new Intent(getContext(), OfferDetailsActivity.class);
					showOfferDetailsIntent.putExtra("EXTRA_OFFER_ID", String.valueOf(orderInfo.getCampaignEmailId()));
					getContext().startActivity(showOfferDetailsIntent);
				}
			});
		}

		OrderInfo orderInfo = getItem(position);
		
		// Tags are refreshed on every bind; the click handlers depend on them to identify the row.
		convertView.findViewById(R.id.button_download_voucher).setTag(position);
		convertView.findViewById(R.id.text_order_title).setTag(orderInfo);
		
		((TextView)convertView.findViewById(R.id.text_order_title)).setText(orderInfo.getTitle());
		((TextView)convertView.findViewById(R.id.text_price)).setText(String.format(getContext().getString(R.string.KPriceRON), orderInfo.getPrice()));
		((TextView)convertView.findViewById(R.id.text_total_price)).setText(String.format(getContext().getString(R.string.KPriceRON), orderInfo.getTotal()));
		((TextView)convertView.findViewById(R.id.text_date)).setText(mDateFormat.format(orderInfo.getDate()));
		
		TextView textState = (TextView) convertView.findViewById(R.id.text_state);
		textState.setText(orderInfo.getPaymentStatusString());
		
		OrderInfo.OrderStatus orderStatus = orderInfo.getStatus();
		// With a null status no colour is set, so the state text keeps whatever colour the view
		// already had.
		if(orderStatus != null) {
			switch(orderStatus) {
			case NOT_FINALIZED:			textState.setTextColor(TEXT_COLOR_ORDER_STATUS_NOT_FINALIZED); break;
			case RECEIVED:				textState.setTextColor(TEXT_COLOR_ORDER_STATUS_RECEIVED); break;
			case ACTIVATED:				textState.setTextColor(TEXT_COLOR_ORDER_STATUS_ACTIVATED); break;
			case FINALIZED_SMS:			textState.setTextColor(TEXT_COLOR_ORDER_STATUS_FINALIZED); break;
			case CANCELLED:				textState.setTextColor(TEXT_COLOR_ORDER_STATUS_CANCELLED); break;
			case FINALIZED_PAYU:		textState.setTextColor(TEXT_COLOR_ORDER_STATUS_FINALIZED); break;
			}
		}

		String voucherDownload = orderInfo.getDownload();
		
		// Either finalization kind counts; for example a FINALIZED_PAYU order whose download link
		// is an empty string still gets a disabled button.
		boolean bOrderFinalized = (orderStatus == OrderInfo.OrderStatus.FINALIZED_SMS || orderStatus == OrderInfo.OrderStatus.FINALIZED_PAYU);
		boolean bOrderHasDownloadLink = (voucherDownload != null && voucherDownload.length() > 0);

		// vouchers can only be downloaded for finalized orders that have a download link
		boolean bCanDownloadVoucher = bOrderFinalized && bOrderHasDownloadLink;
		
		Button buttonDownload = (Button) convertView.findViewById(R.id.button_download_voucher);
		buttonDownload.setEnabled(bCanDownloadVoucher);
		// The text style follows the enabled flag, orange when a download is possible and grey
		// otherwise.
		buttonDownload.setTextAppearance(getContext(), bCanDownloadVoucher ? R.style.Text_Button_Small_Orange 
				: R.style.Text_Button_Small_Grey);
		
		return convertView;
	}
	
	/**
	 * Replaces any earlier listener; passing null stops forwarding voucher taps.
	 */
	public final void setOnDownloadVoucherListener(OnDownloadVoucherListener listener) {
		mOnDownloadVoucherListener = listener;
	}
}
