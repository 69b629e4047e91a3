/*
 * Wraps one Google Analytics tracker, created on first use through the holder idiom, for sending
 * screen views and e-commerce transaction and item hits. The tracking ID comes from a string
 * resource.
 */
package com.elravex.inzonata.ro;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public final class GoogleAnalyticsTracker
{
    private final GoogleAnalytics mGoogleAnalytics;
    private final Tracker mTracker;

    public static final GoogleAnalyticsTracker getInstance()
    {
        // SingletonHolder is initialized on the first call here, so the constructor runs once, at
        // that point.
        return SingletonHolder.INSTANCE;
    }

    private GoogleAnalyticsTracker()
    {
        // Uses the context from Application.getInstance, so the first getInstance call must come
        // after the application object exists.
        mGoogleAnalytics = GoogleAnalytics.getInstance(Application.getInstance());
        mTracker = mGoogleAnalytics.newTracker
        (
            Application.getInstance().getString(R.string.KAnalyticsTrackingID)
        );

        mGoogleAnalytics.getLogger().setLogLevel(0);
    }

    public final void sendScreen(final String screenName)
    {
        // The screen name stays on the tracker and is also attached to later hits from it.
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    public final void sendTransaction(final String orderId, final double amount)
    {
        // Revenue is the full amount; tax and shipping are always sent as zero.
        mTracker.send
        (
            new HitBuilders.TransactionBuilder()
            .setTransactionId(orderId)
            .setRevenue(amount)
            .setTax(0.0)
            .setShipping(0.0)
            .setAffiliation("IZT Mobile Store")
            .build()
        );
    }

    public final void sendItem(
        final String orderId,
        final String sku,
        final String name,
        final String category,
        final double amount,
        final int quantity)
    {
        // Items link to a transaction through the same orderId, so each product needs its own call
        // with that ID.
        mTracker.send(
            new HitBuilders.ItemBuilder()
            .setTransactionId(orderId)
            .setSku(sku)
            .setName(name)
            .setCategory(category)
            .setPrice(amount)
            .setQuantity(quantity)
            .build());
    }

    private static final class SingletonHolder
    {
        static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
    }
}
