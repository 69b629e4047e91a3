/*
 * Shows the shopping cart held by ShoppingManager as one row per item, followed by a single total
 * row. getCount adds that extra row, and getItemViewType gives 0 to item rows and 1 to the total.
 * getView first picks or inflates the right layout, then binds it. Item rows get a title,
 * quantity, unit price, line total and a thumbnail, which is looked up through BitmapManager and
 * kept in a five-slot cache. The total row sums quantity times new price over all items. Choosing
 * a quantity in the dialog changes the item and calls notifyDataSetChanged, so both the line total
 * and the grand total are redrawn.
 */
package com.elravex.inzonata.ro.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravex.android.adapters.BaseListAdapter;
import com.elravex.android.managers.BitmapManager;
import com.elravex.android.util.ImmutableMapEntry;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.managers.ShoppingManager;
import com.elravex.inzonata.ro.model.OfferInfo;
import com.elravex.inzonata.ro.model.ShoppingItemInfo;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

public final class ShoppingCartAdapter extends BaseListAdapter<ShoppingItemInfo> {

	/**
	 * The number of thumbnail slots. A row uses slot position % 5, so rows 0 and 5 share a slot
	 * and replace each other's entry.
	 */
	private static final int OFFERS_THUMBNAIL_CACHE_SIZE = 5;

	private final List<ShoppingItemInfo> mShoppingItems;

	private final LayoutInflater mLayoutInflater;

	private final ShoppingManager mShoppingManager;

	private final BitmapManager mBitmapManager;

	private final DecimalFormat mDecimalFormat;

	/**
	 * Each slot pairs an image key with its drawable; a slot stays null until a thumbnail is first
	 * stored there.
	 */
	@SuppressWarnings("unchecked")
	private final ImmutableMapEntry<String, Drawable>[] mOffersThumbnails = (ImmutableMapEntry<String, Drawable>[]) new ImmutableMapEntry[OFFERS_THUMBNAIL_CACHE_SIZE];

	public ShoppingCartAdapter(final Context context) {
		super(context, ShoppingManager.getInstance().getShoppingCart());

		mShoppingItems = getData();

		mShoppingManager = ShoppingManager.getInstance();

		mBitmapManager = BitmapManager.getInstance();

		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// "#.##" prints up to two decimals and drops trailing zeros. For example, 12.5 gives
		// "12.5" and 10.0 gives "10".
		mDecimalFormat = new DecimalFormat("#.##");
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getCount()
	 */
	@Override
	public int getCount() {
		// One extra position for the total row. With 3 items the count is 4, and position 3 is the
		// total.
		return super.getCount() + 1;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.BaseAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.BaseAdapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(final int position) {
		// Positions past the last item use the total layout, so recycled views of one type are not
		// handed to the other.
		return position < super.getCount() ? 0 : 1;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		View view = convertView;
		final int shoppingItemsCount = mShoppingItems.size();

		if (position < shoppingItemsCount) {

			// The quantity listener is attached only when an item row is inflated. It reads the
			// row's current position from the tag that the binding step sets later, so it stays
			// right when the view is recycled.
			if (view == null || view.getId() != R.id.list_item_shopping_cart) {
				view = mLayoutInflater.inflate(R.layout.list_item_shopping_cart, null);
				view.findViewById(R.id.button_delete).setVisibility(View.GONE);
				view.findViewById(R.id.text_items_count).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						
						final int shoppingItemIndex = (Integer) v.getTag();
						
						final ShoppingItemInfo shoppingItemInfo = getItem(shoppingItemIndex);
						// The offer's limit is parsed from text and gives the options 1..limit.
						// For example, "3" gives "1", "2" and "3". A non-numeric limit makes
						// parseInt throw, and a limit of 0 leaves the dialog with no choices.
						final int shoppingItemsBuyLimit = Integer.parseInt(shoppingItemInfo.getOfferInfo().getLimit());
						
						final String[] shoppingItemsBuyQuantityModel = new String[shoppingItemsBuyLimit];
						for (int i = 0; i < shoppingItemsBuyLimit; ++i) {
							shoppingItemsBuyQuantityModel[i] = String.valueOf(i + 1);
						}
						
						new AlertDialog.Builder(getContext())
							.setTitle(R.string.KItemsCountLabel)
							.setItems(shoppingItemsBuyQuantityModel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									// which is zero-based, so parsing the chosen label stores
									// which + 1 as the quantity.
									shoppingItemInfo.setQuantity(Integer.parseInt(shoppingItemsBuyQuantityModel[which]));
									notifyDataSetChanged();
								}
							})
							.show();
					}
				});
			}

		} else if (
			position == shoppingItemsCount &&
			(view == null || view.getId() != R.id.list_item_shopping_cart_total)
		) {
			// The total row is inflated only when the recycled view is not already a total row.
			// The currency label is set once here because it does not depend on the cart.
			view = mLayoutInflater.inflate(R.layout.list_item_shopping_cart_total, null);
			final TextView textCurrency = (TextView) view.findViewById(R.id.text_currency);
			textCurrency.setText(Html.fromHtml(getContext().getString(R.string.KPaymentCurrency)));
		}

		// With the layout now chosen, this second pass binds data, using the same
		// item-versus-total split.
		if (position < shoppingItemsCount) {
			
			final ShoppingItemInfo shoppingItemInfo = getItem(position);
			final OfferInfo offerInfo = shoppingItemInfo.getOfferInfo();

			// For example, position 7 uses slot 2.
			final int offerThumbnailIndex = position % OFFERS_THUMBNAIL_CACHE_SIZE;
			final ImmutableMapEntry<String, Drawable> offerThumbnailEntry = mOffersThumbnails[offerThumbnailIndex];

			final String[] offerThumbnails = offerInfo.getImages();
			final String offerThumbnail = offerThumbnails != null && offerThumbnails.length > 0 ? offerThumbnails[0]
					: null;

			// A cached drawable is reused only when the slot's key equals this row's first image.
			// Otherwise, or when the offer has no image, the thumbnail is looked up in order:
			// cached bitmap, then local bitmap, then an asynchronous load.
			if (offerThumbnail == null || offerThumbnailEntry == null || !offerThumbnailEntry.getKey().equals(offerThumbnail)) {
				
				try {

					Bitmap offerBitmap = null;

					try {
						offerBitmap = mBitmapManager.getCachedBitmap(offerThumbnail);
					} catch (final IOException e) {
						Log.e("InZonaTa.roApp", e.getMessage(), e);
					}
					if (offerBitmap != null) {
						final Drawable offerDrawable = new BitmapDrawable(getContext().getResources(), offerBitmap);
						mOffersThumbnails[offerThumbnailIndex] = new ImmutableMapEntry<String, Drawable>(
							offerThumbnail,
							offerDrawable
						);
						((ImageView) view.findViewById(R.id.image_offer)).setImageDrawable(offerDrawable);
					} else {

						try {
							offerBitmap = mBitmapManager.getLocalBitmap(offerThumbnail);
						} catch (final IOException e) {
							Log.e("InZonaTa.roApp", e.getMessage(), e);
						}
						if (offerBitmap != null) {
							final Drawable offerDrawable = new BitmapDrawable(getContext().getResources(), offerBitmap);
							mOffersThumbnails[offerThumbnailIndex] = new ImmutableMapEntry<String, Drawable>(
								offerThumbnail,
								offerDrawable
							);
							((ImageView) view.findViewById(R.id.image_offer)).setImageDrawable(offerDrawable);
						} else {

							((ImageView) view.findViewById(R.id.image_offer)).setImageDrawable(null);

							// The image is cleared first so a recycled row does not show another
							// offer's picture. Each callback stores into the same slot and calls
							// notifyDataSetChanged, so the next getView finds a matching key and
							// shows the stored drawable.
							final String thumbnailKey = offerThumbnail;
							mBitmapManager.getBitmapAsync(offerThumbnail, new BitmapManager.BitmapLoadListener() {
								/*
								 * (non-Javadoc)
								 * @see com.elravex.android.managers.BitmapManager.BitmapLoadListener#onBitmapLoaded
								 * (android.graphics.Bitmap)
								 */
								@Override
								public void onBitmapLoaded(final Bitmap bitmap) {
									mOffersThumbnails[offerThumbnailIndex] = new ImmutableMapEntry<String, Drawable>(
										thumbnailKey,
										new BitmapDrawable(getContext().getResources(), bitmap)
									);
									notifyDataSetChanged();
								}

								/*
								 * (non-Javadoc)
								 * @see
								 * com.elravex.android.managers.BitmapManager.BitmapLoadListener#onBitmapLoadError(java.lang
								 * .Throwable)
								 */
								@Override
								public void onBitmapLoadError(final Throwable error) {
									Log.e("InZonaTa.roApp", error.getMessage(), error);
									// After an error the slot still gets an entry under this key,
									// with an empty drawable. The next getView therefore matches
									// the key and shows nothing instead of starting the load
									// again.
									mOffersThumbnails[offerThumbnailIndex] = new ImmutableMapEntry<String, Drawable>(
										thumbnailKey,
										new BitmapDrawable((Bitmap) null)
									);
									notifyDataSetChanged();
								}
							});

						}
					}

				} catch (final Throwable t) {
					Log.e("InZonaTa.roApp", t.getMessage(), t);
				}

			} else {
				((ImageView) view.findViewById(R.id.image_offer)).setImageDrawable(offerThumbnailEntry.getValue());
			}

			final DecimalFormat dplaces = new DecimalFormat("#.##");

			final TextView textTitle = (TextView) view.findViewById(R.id.text_offer_title);
			textTitle.setText(shoppingItemInfo.getOfferInfo().getTitle());

			final TextView textCount = (TextView) view.findViewById(R.id.text_items_count);
			textCount.setText(String.valueOf(shoppingItemInfo.getQuantity()));

			final TextView textPrice = (TextView) view.findViewById(R.id.text_price);
			textPrice.setText(String.format(getContext().getString(R.string.KPriceRON), mDecimalFormat.format(offerInfo.getNewPrice())));

			final TextView textTotalPrice = (TextView) view.findViewById(R.id.text_total_price);
			// The line total is unit price times quantity. For example, 12.5 × 3 formats as
			// "37.5".
			textTotalPrice.setText(String.format(getContext().getString(R.string.KPriceRON), mDecimalFormat.format(offerInfo.getNewPrice() * shoppingItemInfo.getQuantity())));


			// The position is stored as a tag; the quantity listener reads it back from the text
			// view's tag.
			view.findViewById(R.id.button_delete).setTag(Integer.valueOf(position));

			view.findViewById(R.id.text_items_count).setTag(Integer.valueOf(position));

		} else {

			// The loop body is empty and all the work is in the update clause. After each hasNext
			// check it takes the next item and adds quantity × new price. For example, items (2,
			// 10.0) and (1, 5.5) give 25.5. An empty cart never runs the update, so the total
			// shows "0".
			float totalPrice = 0.0f;
			ShoppingItemInfo shoppingItemInfo = null;
			float shoppingItemQuantity = 0.0f;
			float shoppingItemPrice = 0.0f;
			for (
				final Iterator<ShoppingItemInfo> iter = mShoppingItems.iterator();
				iter.hasNext(); 
				shoppingItemInfo = iter.next(),
				shoppingItemQuantity = shoppingItemInfo.getQuantity(),
				shoppingItemPrice = shoppingItemInfo.getOfferInfo().getNewPrice(),
				totalPrice += shoppingItemQuantity * shoppingItemPrice
			);

			final TextView textPrice = (TextView) view.findViewById(R.id.text_order_price_total);
			textPrice.setText(String.format(getContext().getString(R.string.KPriceRON), mDecimalFormat.format(totalPrice)));
		}

		return view;

	}

}
