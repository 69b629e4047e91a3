/*
 * Renders OfferInfo rows with a thumbnail, title, struck-through old price and new price. The
 * thumbnail is the offer's first image URL. It is looked up first in a small per-adapter array of
 * drawables, then in BitmapManager's cache, then in its local store, and finally loaded
 * asynchronously. The array has OFFERS_THUMBNAIL_CACHE_SIZE slots indexed by position modulo that
 * size. Each image view is tagged with the URL it should show, so a late async result is applied
 * only if the view still carries that URL.
 */
package com.elravex.inzonata.ro.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravex.android.adapters.BaseListAdapter;
import com.elravex.android.managers.BitmapManager;
import com.elravex.android.util.ImmutableMapEntry;
import com.elravex.android.util.SafeComparator;
import com.elravex.inzonata.ro.Application;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.model.OfferInfo;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

public class OffersListAdapter extends BaseListAdapter<OfferInfo> {

    /**
     * Number of slots. Positions 3, 13 and 23 share slot 3, so a slot hits only when the same URL
     * is bound at one of those positions again.
     */
    private static final int OFFERS_THUMBNAIL_CACHE_SIZE = 10;

    /**
     * Target size passed to async loads. It is read from dimension resources once, when the class
     * is loaded, through Application.getInstance().
     */
    private static final Rect PREFERRED_OFFER_THUMBNAIL_SIZE;

    static {
        Resources resources = Application.getInstance().getResources();

        int preferredOfferThumbnailWidth =
                resources.getDimensionPixelSize(R.dimen.KPreferredOfferThumbnailWidth);
        int preferredOfferThumbnailHeight =
                resources.getDimensionPixelSize(R.dimen.KPreferredOfferThumbnailHeight);

        PREFERRED_OFFER_THUMBNAIL_SIZE =
                new Rect(0, 0, preferredOfferThumbnailWidth, preferredOfferThumbnailHeight);
    }

    private final LayoutInflater mLayoutInflater;

    /**
     * Each slot pairs a URL with its drawable. A hit requires the stored key to equal the current
     * URL.
     */
    private final ImmutableMapEntry<String, Drawable>[] mOffersThumbnails;
    private final BitmapManager mBitmapManager;
    private final DecimalFormat mDecimalFormat;

    @SuppressWarnings("unchecked")
    public OffersListAdapter(Context context, List<OfferInfo> offersData) {
        super(context, offersData);

        mBitmapManager = BitmapManager.getInstance();
        mOffersThumbnails = new ImmutableMapEntry[OFFERS_THUMBNAIL_CACHE_SIZE];

        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDecimalFormat = new DecimalFormat("#.##");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when its root ID matches this layout; any other view is
        // replaced.
        if(convertView == null || convertView.getId() != R.id.list_item_offer) {
            convertView = mLayoutInflater.inflate(R.layout.list_item_offer, null);
        }

        final OfferInfo offer = getItem(position);

        ImageView offerImageView = (ImageView)convertView.findViewById(R.id.image_offer);
        // Cleared first so a recycled view stops claiming its previous URL. It is tagged again
        // below only if this offer has an image.
        offerImageView.setTag(null);

        // For example, position 27 uses slot 7.
        final int offerThumbnailIndex = position % OFFERS_THUMBNAIL_CACHE_SIZE;
        ImmutableMapEntry<String, Drawable> offerThumbnailEntry = mOffersThumbnails[offerThumbnailIndex];

        String[] offerAllThumbnails = offer.getImages();
        String offerThumbnail = ((offerAllThumbnails != null) && (offerAllThumbnails.length > 0)) ?
                offerAllThumbnails[0] :
                null;
        if(offerThumbnail != null) {
            offerImageView.setTag(offerThumbnail);

            // A miss happens when the slot is empty or holds another URL. A matching entry skips
            // all loading.
            if(offerThumbnailEntry == null || !offerThumbnailEntry.getKey().equals(offerThumbnail)) {
                Bitmap offerThumbnailBitmap = null;

                Drawable offerDrawable = null;

                try {
                    try {
                        // An IOException here is logged and treated as a miss, falling through to
                        // the local store and then the async load.
                        offerThumbnailBitmap = mBitmapManager.getCachedBitmap(offerThumbnail);
                    } catch(IOException ioe) {
                        Log.e("InZonaTa.roApp", ioe.getMessage(), ioe);
                    }

                    if(offerThumbnailBitmap != null) {
                        offerDrawable =
                                new BitmapDrawable(getContext().getResources(), offerThumbnailBitmap);

                        mOffersThumbnails[offerThumbnailIndex] =
                                new ImmutableMapEntry<String, Drawable>(offerThumbnail, offerDrawable);

                        offerImageView.setImageDrawable(offerDrawable);
                    } else {
                        try {
                            offerThumbnailBitmap = mBitmapManager.getLocalBitmap(offerThumbnail);
                        } catch(IOException ioe) {
                            Log.e("InZonaTa.roApp", ioe.getMessage(), ioe);
                        }

                        if(offerThumbnailBitmap != null) {
                            offerDrawable =
                                    new BitmapDrawable(getContext().getResources(), offerThumbnailBitmap);
                            mOffersThumbnails[offerThumbnailIndex] =
                                    new ImmutableMapEntry<String, Drawable>(offerThumbnail, offerDrawable);
                            offerImageView.setImageDrawable(offerDrawable);
                        } else {
                            // Cleared so the recycled view does not keep showing the previous
                            // row's image while this one loads.
                            offerImageView.setImageDrawable(null);

                            final String offerThumbnailFinal = offerThumbnail;
                            final ImageView offerImageViewFinal = offerImageView;

                            mBitmapManager.getBitmapAsync(offerThumbnail,
                                    new BitmapManager.BitmapLoadListener() {

                                @Override
                                public void onBitmapLoaded(Bitmap bitmap) {
                                    Drawable offerThumbnailDrawable =
                                            new BitmapDrawable(getContext().getResources(), bitmap);

                                    // The slot is filled even if the view has since been rebound,
                                    // so returning to this position can hit.
                                    mOffersThumbnails[offerThumbnailIndex] =
                                            new ImmutableMapEntry<String, Drawable>(offerThumbnailFinal, offerThumbnailDrawable);

                                    // The image is applied only while the view's tag still equals
                                    // this URL, that is, while it has not been rebound to another
                                    // offer.
                                    if(SafeComparator.STRING.compare(offerThumbnailFinal, (String)offerImageViewFinal.getTag()) == 0) {
                                        offerImageViewFinal.setImageDrawable(offerThumbnailDrawable);
                                    }
                                }

                                @Override
                                public void onBitmapLoadError(Throwable e) {
                                    Log.e("InZonaTa.roApp", e.getMessage(), e);

                                    // On a load error an empty drawable is stored under the URL.
                                    // The slot then counts as a hit, and the image is not
                                    // requested again at that position until another URL replaces
                                    // the entry.
                                    Drawable offerThumbnailDrawable =
                                            new BitmapDrawable((Bitmap)null);

                                    mOffersThumbnails[offerThumbnailIndex] =
                                        new ImmutableMapEntry<String, Drawable>(offerThumbnailFinal, offerThumbnailDrawable);

                                    if(SafeComparator.STRING.compare(offerThumbnailFinal, (String)offerImageViewFinal.getTag()) == 0) {
                                        offerImageViewFinal.setImageDrawable(offerThumbnailDrawable);
                                    }
                                }

                            }, PREFERRED_OFFER_THUMBNAIL_SIZE);
                        }
                    }
                } catch(Throwable t) {
                    // Any other failure also stores an empty drawable for this URL, so the next
                    // bind at this slot does not retry.
                    Log.e("InZonaTa.roApp", t.getMessage(), t);

                    mOffersThumbnails[offerThumbnailIndex] =
                            new ImmutableMapEntry<String, Drawable>(offerThumbnail, new BitmapDrawable((Bitmap)null));

                    offerImageView.setImageDrawable(offerDrawable);
                }
            } else {
                // Slot hit: the stored drawable is shown with no lookup.
                offerImageView.setImageDrawable(offerThumbnailEntry.getValue());
            }
        } else {
            // Offers without images show no drawable, and the tag stays null from the reset above.
            offerImageView.setImageDrawable(null);
        }

        TextView offerTitleTextView = (TextView)convertView.findViewById(R.id.text_offer_title);
        offerTitleTextView.setText(offer.getTitle());

        TextView offerOldPrice = (TextView)convertView.findViewById(R.id.text_offer_price_old);
        offerOldPrice.setText(
                String.format(
                        getContext().getString(R.string.KPriceRON),
                        mDecimalFormat.format(offer.getOldPrice())));
        offerOldPrice.setPaintFlags(offerOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        TextView offerNewPrice = (TextView)convertView.findViewById(R.id.text_offer_price_new);
        offerNewPrice.setText(
                String.format(
                        getContext().getString(R.string.KPriceRON),
                        mDecimalFormat.format(offer.getNewPrice())));

        return convertView;
    }

    /**
     * Empties every slot so the next bind of each position looks up BitmapManager again. Async
     * loads still in flight can refill slots when they finish.
     */
    public final void clearOffersThumbnailsCache() {
        if(mOffersThumbnails != null && mOffersThumbnails.length > 0) {
            for(int i=0;i<mOffersThumbnails.length;i++) {
                mOffersThumbnails[i] = null;
            }
        }
    }

}
