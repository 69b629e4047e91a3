/*
 * Reads the order built on earlier screens from this activity's intent and shows the offer title.
 * It then sends a single place-order request on a background thread behind a modal progress
 * dialog. The reply decides the activity result, and the screen always finishes afterwards, so it
 * never stays visible after the attempt. The caller gets RESULT_OK, or RESULT_CANCELED with a
 * string id chosen from the HTTP status.
 */
package com.elravex.inzonata.ro.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.model.OfferInfo;
import com.elravex.inzonata.ro.model.OfferPackageInfo;
import com.elravex.inzonata.ro.webapi.WebApi;

import java.net.HttpURLConnection;

/**
 * Places the order that InvoiceInformationActivity collected. It finishes with RESULT_OK once the
 * server accepts the order, otherwise with RESULT_CANCELED and EXTRA_BUY_RESULT, a string id the
 * caller shows (for KErrUnknown, with the server's text in EXTRA_BUY_RESULT_MESSAGE).
 */
public final class PaymentActivity extends BaseActivity
{
    /**
     * Name reported to analytics through getGoogleAnalyticsTrackingName.
     */
    private static final String ANALYTICS_NAME = "Payment page";

    /**
     * Result extra carrying an R.string id; the caller reads it only on RESULT_CANCELED.
     */
    public static final String EXTRA_BUY_RESULT = "EXTRA_BUY_RESULT";
    /**
     * Set only when the generic error id is returned and the server sent text.
     */
    public static final String EXTRA_BUY_RESULT_MESSAGE = "EXTRA_BUY_RESULT_MESSAGE";

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActionBarIconVisibility(View.GONE);
        setTitle(R.string.KPerformPayment);
        setTitleGravity(Gravity.CENTER_HORIZONTAL);

        setContentView(R.layout.activity_payment);

        findViewById(R.id.button_map).setSelected(true);

        // Default result, so leaving before the request completes reports a cancellation with no
        // extras.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        final Intent intent = getIntent();
        // Offer, package and payment method are read with the keys InvoiceInformationActivity
        // defines. The title and request below read the offer and package without null checks.
        final OfferInfo offerInfo = intent.getParcelableExtra(InvoiceInformationActivity.EXTRA_OFFER);
        final OfferPackageInfo offerPackageInfo = intent.getParcelableExtra(InvoiceInformationActivity.EXTRA_OFFER_PACKAGE);
        // Number of vouchers ordered; 1 when the extra is absent.
        final int quantity = intent.getIntExtra(InvoiceInformationActivity.EXTRA_OFFER_PACKAGE_VOUCHERS_COUNT, 1);
        final WebApi.PaymentMethod paymentMethod = (WebApi.PaymentMethod)intent.getSerializableExtra(InvoiceInformationActivity.EXTRA_PAYMENT_METHOD);
        final Bundle paymentArgs = intent.getBundleExtra(InvoiceInformationActivity.EXTRA_PAYMENT_ARGS);
        // With no payment-args bundle, 0 installments are sent; with a bundle lacking the key,
        // getInt also yields 0.
        final int installmentsCount = (paymentArgs != null) ? paymentArgs.getInt("PAYMENT_ARG_INSTALLMENTS_COUNT") : 0;

        ((TextView)findViewById(R.id.text_offer_title)).setText(offerInfo.getTitle());

        // The request must run off the UI thread. The dialog, result and finish calls happen in
        // onPreExecute and onPostExecute, on the UI thread.
        new AsyncTask<Void, Void, HttpResponse<Void>>()
        {
            private ProgressDialog mProgressDialog;

            // Written on the background thread and read in onPostExecute; AsyncTask makes the
            // value visible there.
            private Throwable mError;

            @Override
            protected void onPreExecute()
            {
                mProgressDialog = showProgressDialogSafe(null, getString(R.string.KMsgPleaseWait), true, false);
            }

            @Override
            protected HttpResponse<Void> doInBackground(final Void... params)
            {
                HttpResponse<Void> response = null;
                try
                {
                    // The campaign e-mail id is sent as its decimal string. The invoice fields
                    // come from string extras under literal keys, and a missing one is passed as
                    // null.
                    response = WebApi.getInstance().placeOrder(String.valueOf(offerInfo.getCampaignEmailId()), offerPackageInfo.getPackageId(), quantity, paymentMethod, installmentsCount,
                            intent.getStringExtra("EXTRA_FIRST_NAME"), intent.getStringExtra("EXTRA_LAST_NAME"), intent.getStringExtra("EXTRA_STREET_NAME"), intent.getStringExtra("EXTRA_STREET_NUMBER"),
                            intent.getStringExtra("EXTRA_COUNTY_ID"), intent.getStringExtra("EXTRA_CITY_ID"), intent.getStringExtra("EXTRA_MOBILE_PHONE"), intent.getStringExtra("EXTRA_EMAIL"));
                }
                catch (final Throwable t)
                {
                    Log.e("InZonaTa.roApp", t.getMessage(), t);
                    // Keeps the failure so onPostExecute does not treat the null response as
                    // anything but an error.
                    mError = t;
                }
                return response;
            }

            @Override
            protected void onPostExecute(final HttpResponse<Void> response)
            {
                try
                {
                    // A failed dismiss is only logged, so the result is still set and the activity
                    // still finishes.
                    mProgressDialog.dismiss();
                }
                catch (final Throwable t)
                {
                    Log.e("InZonaTa.roApp", t.getMessage(), t);
                }

                // Success needs all three: no exception, a response, and HTTP 200. Any other
                // combination falls to the error mapping.
                if ((mError == null) && (response != null) && (response.getCode() == HttpURLConnection.HTTP_OK))
                {
                    setResult(RESULT_OK);
                }
                else
                {
                    // 401 is left after the request's own login retry, 403 is a legal person's
                    // account and 409 an e-mail that already has an account; anything else,
                    // an unpaid card payment included, is shown with the server's text.
                    final Intent result = new Intent();
                    // A missing response maps to code 0, which matches none of the named statuses.
                    // Example: a network exception gives code 0, so the result is KErrUnknown with
                    // no message extra.
                    final int code = (response != null) ? response.getCode() : 0;
                    if (code == HttpURLConnection.HTTP_UNAUTHORIZED)
                    {
                        result.putExtra(EXTRA_BUY_RESULT, R.string.KErrAuthentication);
                    }
                    else if (code == HttpURLConnection.HTTP_FORBIDDEN)
                    {
                        result.putExtra(EXTRA_BUY_RESULT, R.string.KErrBuyPjBuyNotSupported);
                    }
                    else if (code == HttpURLConnection.HTTP_CONFLICT)
                    {
                        result.putExtra(EXTRA_BUY_RESULT, R.string.KErrBuyEmailRegistered);
                    }
                    else
                    {
                        result.putExtra(EXTRA_BUY_RESULT, R.string.KErrUnknown);
                        // The server's text is attached only in the generic branch; the named
                        // statuses use fixed strings.
                        if ((response != null) && (response.getMessage() != null))
                        {
                            result.putExtra(EXTRA_BUY_RESULT_MESSAGE, response.getMessage());
                        }
                    }
                    setResult(RESULT_CANCELED, result);
                }
                // Runs on both paths, so the caller always gets control back with the result set
                // just above.
                finish();
            }
        }.execute();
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
