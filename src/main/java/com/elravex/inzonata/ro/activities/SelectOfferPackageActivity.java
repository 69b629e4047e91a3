/*
 * Requires the offer in its intent and lists that offer's packages. A tapped row starts
 * PaymentMethodActivity for a result, with the offer and the chosen package. If that flow ends
 * with RESULT_OK, this screen forwards the result data to its own caller and closes. Any other
 * result leaves the list showing for another choice.
 */
package com.elravex.inzonata.ro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.adapters.OfferPackagesAdapter;
import com.elravex.inzonata.ro.model.OfferInfo;

import java.util.Arrays;

/**
 * Lists the packages of an offer that has several. A tapped package goes to PaymentMethodActivity,
 * and its RESULT_OK is passed back to this screen's caller.
 */
public final class SelectOfferPackageActivity extends BaseActivity
{
    /**
     * Name reported to analytics through getGoogleAnalyticsTrackingName.
     */
    private static final String ANALYTICS_NAME = "Select package page";

    /**
     * Key under which callers must put the OfferInfo; onCreate throws without it.
     */
    public static final String EXTRA_OFFER = "EXTRA_OFFER";

    /**
     * The request code equals this string resource's id; onActivityResult compares against this
     * same constant.
     */
    private static final int REQUEST_CODE_CONFIRM_ORDER = R.string.KConfirmOrder;

    /**
     * Offer read once in onCreate and used by the adapter and every row click.
     */
    private OfferInfo mOfferInfo;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActionBarIconVisibility(View.GONE);
        setTitle(R.string.KSelectOfferPackage);
        setTitleGravity(Gravity.CENTER_HORIZONTAL);

        setContentView(R.layout.activity_select_offer_package);

        findViewById(R.id.button_map).setSelected(true);

        mOfferInfo = getIntent().getParcelableExtra(EXTRA_OFFER);
        if (mOfferInfo == null)
        {
            // Throwing here makes a missing offer fail at start-up, not later when the list is
            // built.
            throw new RuntimeException(String.format("Extra %1$s not supplied!", EXTRA_OFFER));
        }

        // Default result, so backing out without completing a purchase reports a cancellation.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Arrays.asList wraps the package array in a fixed-size list backed by that array, giving
        // the adapter one row per package in array order.
        final OfferPackagesAdapter adapter = new OfferPackagesAdapter(this, Arrays.asList(mOfferInfo.getPackages()));
        final ListView listView = (ListView)findViewById(R.id.list_packages);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                final Intent confirmOrder = new Intent(SelectOfferPackageActivity.this, PaymentMethodActivity.class);
                confirmOrder.putExtra(PaymentMethodActivity.EXTRA_OFFER, mOfferInfo);
                // The row's package, taken from the adapter by position, is sent along with the
                // whole offer.
                confirmOrder.putExtra(PaymentMethodActivity.EXTRA_OFFER_PACKAGE, adapter.getItem(position));
                startActivityForResult(confirmOrder, REQUEST_CODE_CONFIRM_ORDER);
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == REQUEST_CODE_CONFIRM_ORDER)
        {
            // A completed purchase closes this screen too; any other result keeps the list open.
            if (resultCode == RESULT_OK)
            {
                // Passes the payment flow's data through unchanged, so the caller sees what that
                // flow returned.
                setResult(RESULT_OK, data);
                finish();
            }
        }
        else
        {
            // Request codes this screen did not issue go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSearchFiltersSlidingDrawerClosed()
    {
        super.onSearchFiltersSlidingDrawerClosed();
        // Restores the map button as the selected section after the base drawer handling.
        findViewById(R.id.button_map).setSelected(true);
    }

    @Override
    protected boolean isGoogleAnalyticsTrackable()
    {
        // This screen always reports a page view under ANALYTICS_NAME.
        return true;
    }

    @Override
    protected String getGoogleAnalyticsTrackingName()
    {
        return ANALYTICS_NAME;
    }
}
