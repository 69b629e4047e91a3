/*
 * Android screen where the user picks how to pay for one or more vouchers of an offer package.
 * onCreate requires the offer and package extras, sends free packages straight to
 * InvoiceInformationActivity and presets a cancelled result. onPostCreate wires the quantity field
 * and the five payment rows, then loads user and points data in the background when a session
 * token exists, before the first price request. Each quantity passes through onQuantityChanged,
 * which fetches prices, and setupPaymentMethods then labels, enables or disables each row. Picking
 * a row forwards everything to InvoiceInformationActivity, and its OK result is handed back to
 * this screen's caller.
 */
package com.elravex.inzonata.ro.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.model.OfferInfo;
import com.elravex.inzonata.ro.model.OfferPackageInfo;
import com.elravex.inzonata.ro.model.PriceInfo;
import com.elravex.inzonata.ro.model.SessionInfo;
import com.elravex.inzonata.ro.model.UserInfo;
import com.elravex.inzonata.ro.model.UserPointsHistoryInfo;
import com.elravex.inzonata.ro.webapi.WebApi;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;

/**
 * The launching intent must carry EXTRA_OFFER and EXTRA_OFFER_PACKAGE. The caller gets RESULT_OK
 * with the invoice screen's data after a completed purchase; for a free package it gets whatever
 * result code the invoice screen returned; in every other case it gets the RESULT_CANCELED preset
 * in onCreate.
 */
public final class PaymentMethodActivity extends BaseActivity
{
    /**
     * Name reported to analytics by getGoogleAnalyticsTrackingName.
     */
    private static final String ANALYTICS_NAME = "Confirm payment page";

    /**
     * Upper bound kept by the quantity TextWatcher: typing 20 rewrites the field to "16", and only
     * 16 reaches onQuantityChanged. The only lower bound is the clamp of negatives to 0 in
     * onQuantityChanged.
     */
    private static final int MAX_QUANTITY = 16;
    /**
     * Initial text of the quantity field, and the quantity priced first, once user data has loaded
     * or straight away when there is no session.
     */
    private static final int DEFAULT_QUANTITY = 1;

    /**
     * Both extra keys are read in onCreate and reused unchanged when forwarding to
     * InvoiceInformationActivity.
     */
    public static final String EXTRA_OFFER = "EXTRA_OFFER";
    public static final String EXTRA_OFFER_PACKAGE = "EXTRA_OFFER_PACKAGE";

    /**
     * Request code taken from a string resource id. onActivityResult only compares against it, and
     * every other request code goes to the superclass.
     */
    private static final int REQUEST_CODE_INVOICE_INFORMATION = R.string.KInvoiceInformation;

    /**
     * Formats totals with at most two decimals and no trailing zeros: 3 × 12.5 gives "37.5", and 2
     * × 50 gives "100".
     */
    private final DecimalFormat mDecimalFormat = new DecimalFormat("#.##");

    private OfferInfo mOfferInfo;
    private OfferPackageInfo mOfferPackageInfo;
    /**
     * Last value passed to onQuantityChanged, never negative. setupPaymentMethods reads it for
     * totals, and onPaymentMethodSelected reads it to reject a zero quantity.
     */
    private int mQuantity;
    /**
     * Set only by a successful price request and kept across later quantity changes, including a
     * change to 0. While it is null, the installments minimum counts as 0 and the points price as
     * unknown.
     */
    private PriceInfo mPriceInfo;
    /**
     * Both user fields are written by the background task in onPostCreate. They stay null when
     * there is no session token or when their request fails.
     */
    private UserPointsHistoryInfo mUserPointsHistoryInfo;
    private UserInfo mUserInfo;

    /**
     * Captured once in onCreate. Its token decides whether user data is loaded, and which fidelity
     * points error text is shown.
     */
    private SessionInfo mSessionInfo;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActionBarIconVisibility(View.GONE);
        setTitle(R.string.KPaymentMethods);
        setTitleGravity(Gravity.CENTER_HORIZONTAL);

        setContentView(R.layout.activity_payment_method);

        findViewById(R.id.button_map).setSelected(true);

        final Intent intent = getIntent();

        // getParcelableExtra returns null for a missing key, and the screen cannot price anything
        // without both objects, so it fails at once.
        mOfferInfo = intent.getParcelableExtra(EXTRA_OFFER);
        if (mOfferInfo == null)
        {
            throw new RuntimeException(String.format("Extra %1$s not supplied!", EXTRA_OFFER));
        }

        mOfferPackageInfo = intent.getParcelableExtra(EXTRA_OFFER_PACKAGE);
        if (mOfferPackageInfo == null)
        {
            throw new RuntimeException(String.format("Extra %1$s not supplied!", EXTRA_OFFER_PACKAGE));
        }

        // Free packages skip payment method selection and go straight to the invoice information
        if (mOfferPackageInfo.getNewPrice() == 0)
        {
            // onCreate continues after this call, so this screen still builds its layout and runs
            // onPostCreate underneath. The voucher count is fixed at 1, and no user info is
            // passed, unlike in onPaymentMethodSelected.
            final Intent showInvoiceInformationActivity = new Intent(this, InvoiceInformationActivity.class);
            showInvoiceInformationActivity.putExtra(EXTRA_OFFER, mOfferInfo);
            showInvoiceInformationActivity.putExtra(EXTRA_OFFER_PACKAGE, mOfferPackageInfo);
            showInvoiceInformationActivity.putExtra("EXTRA_OFFER_PACKAGE_VOUCHERS_COUNT", 1);
            showInvoiceInformationActivity.putExtra("EXTRA_PAYMENT_METHOD", WebApi.PaymentMethod.NONE);
            startActivityForResult(showInvoiceInformationActivity, REQUEST_CODE_INVOICE_INFORMATION);
        }


        // Read here because onPostCreate, which runs next, needs the token to choose its loading
        // path.
        mSessionInfo = WebApi.getInstance().getSessionInfo();

        // Backing out without a completed purchase therefore reports RESULT_CANCELED.
        // onActivityResult replaces this result on success.
        setResult(RESULT_CANCELED);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPostCreate(final Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The text is set before the watcher is attached, so the initial "1" triggers no price
        // request. The first request comes from the end of this method instead, after user data is
        // known.
        final EditText editText = (EditText)findViewById(R.id.edit_quantity);
        editText.setText(String.valueOf(DEFAULT_QUANTITY));
        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            {
            }

            @Override
            public void afterTextChanged(final Editable s)
            {
                // An empty field counts as quantity 0. No price request is made, the card and
                // transfer totals show 0, and any selection is then refused by
                // onPaymentMethodSelected.
                if (s.length() > 0)
                {
                    try
                    {
                        // parseInt throws on text it cannot read, such as a number beyond int
                        // range. The catch only logs, so mQuantity keeps its previous value.
                        final int quantity = Integer.parseInt(s.toString());

                        if (quantity > MAX_QUANTITY)
                        {
                            final String sQuantity = String.valueOf(MAX_QUANTITY);
                            // This setText calls afterTextChanged again with "16", which is not
                            // above the maximum, so that second call is the one that reaches
                            // onQuantityChanged. setSelection puts the cursor after the rewritten
                            // text.
                            editText.setText(sQuantity);
                            editText.setSelection(sQuantity.length());
                        }
                        else
                        {
                            onQuantityChanged(quantity);
                        }
                    }
                    catch (final NumberFormatException e)
                    {
                        Log.e("InZonaTa.roApp", e.getMessage(), e);
                    }
                }
                else
                {
                    onQuantityChanged(0);
                }
            }
        });


        // One listener serves all five rows by mapping the row id to a PaymentMethod. It does no
        // availability checks itself: unavailable rows are blocked because setupPaymentMethods
        // turns off their clickable and enabled flags.
        final View.OnClickListener paymentMethodsClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                switch (view.getId())
                {
                    case R.id.container_method_card:
                        onPaymentMethodSelected(WebApi.PaymentMethod.CARD);
                        break;
                    case R.id.container_method_bank_transfer:
                        onPaymentMethodSelected(WebApi.PaymentMethod.BANK_TRANSFER);
                        break;
                    case R.id.container_method_installments_advantage_card:
                        onPaymentMethodSelected(WebApi.PaymentMethod.INSTALLMENTS_ADVANTAGE_CARD);
                        break;
                    case R.id.container_method_installments_brd_finance:
                        onPaymentMethodSelected(WebApi.PaymentMethod.INSTALLMENTS_BRD_FINANCE);
                        break;
                    case R.id.container_method_fidelity_points:
                        onPaymentMethodSelected(WebApi.PaymentMethod.FIDELITY_POINTS);
                        break;
                }
            }
        };
        // setOnClickListener makes each row clickable. setupPaymentMethods always runs after these
        // calls, either directly or from a task, so its flags for the installments and points rows
        // take effect. The card and bank transfer rows are never disabled.
        findViewById(R.id.container_method_card).setOnClickListener(paymentMethodsClickListener);
        findViewById(R.id.container_method_bank_transfer).setOnClickListener(paymentMethodsClickListener);
        findViewById(R.id.container_method_installments_advantage_card).setOnClickListener(paymentMethodsClickListener);
        findViewById(R.id.container_method_installments_brd_finance).setOnClickListener(paymentMethodsClickListener);
        findViewById(R.id.container_method_fidelity_points).setOnClickListener(paymentMethodsClickListener);


        // Without a non-empty token the user requests are skipped. mUserInfo and
        // mUserPointsHistoryInfo stay null, so the points row shows the not-logged-in error.
        final String sessionToken = (mSessionInfo != null) ? mSessionInfo.getToken() : null;
        if ((sessionToken != null) && (sessionToken.length() != 0))
        {
            // Loads the user profile and then the points history, blocking the screen with a
            // progress dialog until both finish.
            new AsyncTask<Void, Void, HttpResponse<Void>>()
            {
                private ProgressDialog mProgressDialog;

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
                    final WebApi webApi = WebApi.getInstance();
                    try
                    {
                        final HttpResponse<UserInfo> getUserInfoResponse = webApi.getUserInfo();
                        // Points history is requested only after user info succeeds, and the
                        // combined response takes the points call's code. A non-OK points code
                        // therefore fails the whole load. An OK code with no object still passes,
                        // leaving the active points unknown in setupPaymentMethods.
                        if ((getUserInfoResponse.getCode() == HttpURLConnection.HTTP_OK) && (getUserInfoResponse.getObject() != null))
                        {
                            mUserInfo = getUserInfoResponse.getObject();

                            final HttpResponse<UserPointsHistoryInfo> getUserPointsInfoResponse = webApi.getUserPointsHistory();
                            if ((getUserPointsInfoResponse.getCode() == HttpURLConnection.HTTP_OK) && (getUserPointsInfoResponse.getObject() != null))
                            {
                                mUserPointsHistoryInfo = getUserPointsInfoResponse.getObject();
                            }

                            response = new HttpResponse<Void>(getUserPointsInfoResponse.getCode(), getUserPointsInfoResponse.getMessage(), null);
                        }
                        else
                        {
                            response = new HttpResponse<Void>(getUserInfoResponse.getCode(), getUserInfoResponse.getMessage(), null);
                        }
                    }
                    catch (final Throwable t)
                    {
                        Log.e("InZonaTa.roApp", t.getMessage(), t);
                        // A thrown error leaves response null and sets mError, and onPostExecute
                        // treats both as a failure.
                        mError = t;
                    }
                    return response;
                }

                @Override
                protected void onPostExecute(final HttpResponse<Void> response)
                {
                    try
                    {
                        // Any exception from dismissing is logged and ignored, so the result
                        // handling below still runs.
                        mProgressDialog.dismiss();
                    }
                    catch (final Throwable t)
                    {
                        Log.e("InZonaTa.roApp", t.getMessage(), t);
                    }

                    // On failure the content is hidden and no price request is made. The user only
                    // sees the error notification.
                    if ((mError != null) || (response == null) || (response.getCode() != HttpURLConnection.HTTP_OK))
                    {
                        showErrorNotification(R.string.KErrLoadUserData, getString(R.string.KErrLoadUserData));
                        setContentViewVisibility(View.GONE);
                    }
                    else
                    {
                        // The first price request is started only here, so setupPaymentMethods
                        // already sees the loaded user and points data.
                        onQuantityChanged(DEFAULT_QUANTITY);
                    }
                }
            }.execute();
        }
        else
        {
            onQuantityChanged(DEFAULT_QUANTITY);
        }
    }

    /**
     * Called for every accepted edit of the quantity field. Each positive quantity starts its own
     * price request, and earlier requests are not cancelled; each finished request calls
     * setupPaymentMethods with the current mQuantity.
     */
    private void onQuantityChanged(final int quantity)
    {
        // A zero quantity makes no request and reuses the existing mPriceInfo, so the installments
        // minimum and points price from the last successful load still apply.
        mQuantity = (quantity < 0) ? 0 : quantity;
        if (mQuantity > 0)
        {
            new AsyncTask<Void, Void, HttpResponse<PriceInfo>>()
            {
                private Throwable mError;

                @Override
                protected void onPreExecute()
                {
                    // While prices load, each row shows a spinner in place of its price. The
                    // installment options and the points unavailable and error texts are hidden
                    // until setupPaymentMethods decides on them.
                    ViewGroup paymentMethodContainer;

                    paymentMethodContainer = (ViewGroup)findViewById(R.id.container_method_card);
                    paymentMethodContainer.findViewById(R.id.text_price).setVisibility(View.INVISIBLE);
                    paymentMethodContainer.findViewById(R.id.progress).setVisibility(View.VISIBLE);

                    paymentMethodContainer = (ViewGroup)findViewById(R.id.container_method_bank_transfer);
                    paymentMethodContainer.findViewById(R.id.text_price).setVisibility(View.INVISIBLE);
                    paymentMethodContainer.findViewById(R.id.progress).setVisibility(View.VISIBLE);

                    paymentMethodContainer = (ViewGroup)findViewById(R.id.container_method_installments_advantage_card);
                    paymentMethodContainer.findViewById(R.id.text_price).setVisibility(View.INVISIBLE);
                    paymentMethodContainer.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                    paymentMethodContainer.findViewById(R.id.container_installments_advantage_card_args).setVisibility(View.GONE);

                    paymentMethodContainer = (ViewGroup)findViewById(R.id.container_method_installments_brd_finance);
                    paymentMethodContainer.findViewById(R.id.text_price).setVisibility(View.INVISIBLE);
                    paymentMethodContainer.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                    paymentMethodContainer.findViewById(R.id.container_installments_brd_finance_args).setVisibility(View.GONE);

                    paymentMethodContainer = (ViewGroup)findViewById(R.id.container_method_fidelity_points);
                    paymentMethodContainer.findViewById(R.id.text_price).setVisibility(View.INVISIBLE);
                    paymentMethodContainer.findViewById(R.id.text_unavailable).setVisibility(View.GONE);
                    paymentMethodContainer.findViewById(R.id.text_error).setVisibility(View.GONE);
                    paymentMethodContainer.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                }

                @Override
                protected HttpResponse<PriceInfo> doInBackground(final Void... params)
                {
                    HttpResponse<PriceInfo> response = null;
                    try
                    {
                        // mQuantity is read on the background thread when the task runs. If the
                        // field changes in between, the price is requested for the newer quantity.
                        response = WebApi.getInstance().getPrices(mOfferPackageInfo.getPackageId(), mQuantity);
                    }
                    catch (final Throwable t)
                    {
                        Log.e("InZonaTa.roApp", t.getMessage(), t);
                        mError = t;
                    }
                    return response;
                }

                @Override
                protected void onPostExecute(final HttpResponse<PriceInfo> response)
                {
                    // The spinners are removed whether or not the request succeeded.
                    // setupPaymentMethods may then hide the points price again.
                    ViewGroup paymentMethodContainer;

                    paymentMethodContainer = (ViewGroup)findViewById(R.id.container_method_card);
                    paymentMethodContainer.findViewById(R.id.text_price).setVisibility(View.VISIBLE);
                    paymentMethodContainer.findViewById(R.id.progress).setVisibility(View.INVISIBLE);

                    paymentMethodContainer = (ViewGroup)findViewById(R.id.container_method_bank_transfer);
                    paymentMethodContainer.findViewById(R.id.text_price).setVisibility(View.VISIBLE);
                    paymentMethodContainer.findViewById(R.id.progress).setVisibility(View.INVISIBLE);

                    paymentMethodContainer = (ViewGroup)findViewById(R.id.container_method_installments_advantage_card);
                    paymentMethodContainer.findViewById(R.id.text_price).setVisibility(View.VISIBLE);
                    paymentMethodContainer.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                    paymentMethodContainer.findViewById(R.id.container_installments_advantage_card_args).setVisibility(View.VISIBLE);

                    paymentMethodContainer = (ViewGroup)findViewById(R.id.container_method_installments_brd_finance);
                    paymentMethodContainer.findViewById(R.id.text_price).setVisibility(View.VISIBLE);
                    paymentMethodContainer.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                    paymentMethodContainer.findViewById(R.id.container_installments_brd_finance_args).setVisibility(View.VISIBLE);

                    paymentMethodContainer = (ViewGroup)findViewById(R.id.container_method_fidelity_points);
                    paymentMethodContainer.findViewById(R.id.text_price).setVisibility(View.VISIBLE);
                    paymentMethodContainer.findViewById(R.id.progress).setVisibility(View.INVISIBLE);

                    // A failed price load hides the whole content. It does not fall back to
                    // locally computed totals.
                    if ((mError != null) || (response == null) || (response.getCode() != HttpURLConnection.HTTP_OK))
                    {
                        showErrorNotification(R.string.KErrLoadPrices, getString(R.string.KErrLoadPrices));
                        setContentViewVisibility(View.GONE);
                    }
                    else
                    {
                        mPriceInfo = response.getObject();
                        setupPaymentMethods();
                    }
                }
            }.execute();
        }
        else
        {
            setupPaymentMethods();
        }
    }

    /**
     * Card and bank transfer totals are computed locally as quantity × package price, not taken
     * from mPriceInfo. For example, 3 vouchers at 49.9 give 149.7, shown as "149.7" in the
     * KPriceRON format.
     */
    private void setupPaymentMethods()
    {
        findViewById(R.id.container_payment_methods).setVisibility(View.VISIBLE);
        ((TextView)((ViewGroup)findViewById(R.id.container_method_card)).findViewById(R.id.text_price)).setText(String.format(getString(R.string.KPriceRON), mDecimalFormat.format(mQuantity * mOfferPackageInfo.getNewPrice())));
        ((TextView)((ViewGroup)findViewById(R.id.container_method_bank_transfer)).findViewById(R.id.text_price)).setText(String.format(getString(R.string.KPriceRON), mDecimalFormat.format(mQuantity * mOfferPackageInfo.getNewPrice())));

        // The comparison is strict: with a minimum of 500, 2 × 250 = 500 does not qualify, while 3
        // × 250 = 750 does. With no price info the minimum is 0, so any positive total qualifies,
        // and a zero quantity never does.
        final int installmentsMinimumAmount = (mPriceInfo != null) ? mPriceInfo.getInstallmentsMinimumAmount() : 0;
        final boolean bCanBuyWithInstallments = ((mQuantity * mOfferPackageInfo.getNewPrice()) > installmentsMinimumAmount);

        ViewGroup paymentMethodContainer;
        TextView textView;

        paymentMethodContainer = (ViewGroup)findViewById(R.id.container_method_installments_advantage_card);
        // Clearing both flags stops the shared click listener from firing for this row. Darker
        // grey text marks an available total, lighter grey an unavailable one.
        paymentMethodContainer.setClickable(bCanBuyWithInstallments);
        paymentMethodContainer.setEnabled(bCanBuyWithInstallments);

        ((TextView)paymentMethodContainer.findViewById(R.id.text_price)).setTextColor(bCanBuyWithInstallments ? 0xFF595959 : 0xFF9A9A9A);
        ((TextView)paymentMethodContainer.findViewById(R.id.text_price)).setText(String.format(getString(R.string.KPriceRON), mDecimalFormat.format(mQuantity * mOfferPackageInfo.getNewPrice())));
        // When available, the installment count options become visible. The tags of these radio
        // buttons are what onPaymentMethodSelected parses; the labels set here are display text
        // only.
        if (bCanBuyWithInstallments)
        {
            paymentMethodContainer.findViewById(R.id.text_unavailable).setVisibility(View.GONE);

            final ViewGroup container = (ViewGroup)paymentMethodContainer.findViewById(R.id.container_installments_advantage_card_count);
            container.setVisibility(View.VISIBLE);

            ((RadioButton)container.findViewById(R.id.radio_button_two_installments_advantage_card)).setText(String.format(getString(R.string.KInstallmentsFmt), 2));
            ((RadioButton)container.findViewById(R.id.radio_button_three_installments_advantage_card)).setText(String.format(getString(R.string.KInstallmentsFmt), 3));
        }
        else
        {
            ((TextView)paymentMethodContainer.findViewById(R.id.text_unavailable)).setVisibility(View.VISIBLE);
            ((TextView)paymentMethodContainer.findViewById(R.id.text_unavailable)).setText(String.format(getString(R.string.KErrBuyWithInstallmentsAdvantageCard), installmentsMinimumAmount));
            // When unavailable, the message carries the minimum amount, and the count options stay
            // hidden.
            paymentMethodContainer.findViewById(R.id.container_installments_advantage_card_count).setVisibility(View.GONE);
        }

        // The second installments row follows the same availability rule, but it offers only the
        // three-installment label.
        paymentMethodContainer = (ViewGroup)findViewById(R.id.container_method_installments_brd_finance);
        paymentMethodContainer.setClickable(bCanBuyWithInstallments);
        paymentMethodContainer.setEnabled(bCanBuyWithInstallments);

        ((TextView)paymentMethodContainer.findViewById(R.id.text_price)).setTextColor(bCanBuyWithInstallments ? 0xFF595959 : 0xFF9A9A9A);
        ((TextView)paymentMethodContainer.findViewById(R.id.text_price)).setText(String.format(getString(R.string.KPriceRON), mDecimalFormat.format(mQuantity * mOfferPackageInfo.getNewPrice())));
        if (bCanBuyWithInstallments)
        {
            paymentMethodContainer.findViewById(R.id.text_unavailable).setVisibility(View.GONE);

            final ViewGroup container = (ViewGroup)paymentMethodContainer.findViewById(R.id.container_installments_brd_finance_count);
            container.setVisibility(View.VISIBLE);

            ((RadioButton)container.findViewById(R.id.radio_button_three_installments_brd_finance)).setText(String.format(getString(R.string.KInstallmentsFmt), 3));
        }
        else
        {
            ((TextView)paymentMethodContainer.findViewById(R.id.text_unavailable)).setVisibility(View.VISIBLE);
            ((TextView)paymentMethodContainer.findViewById(R.id.text_unavailable)).setText(String.format(getString(R.string.KErrBuyWithInstallmentsBRDFinance), installmentsMinimumAmount));
            paymentMethodContainer.findViewById(R.id.container_installments_brd_finance_count).setVisibility(View.GONE);
        }

        // A missing, empty or unreadable points price becomes Integer.MIN_VALUE, which stands for
        // unknown. No positive price can ever match it.
        int pricePoints;
        try
        {
            final String spricePoints = (mPriceInfo != null) ? mPriceInfo.getPoints() : null;
            pricePoints = ((spricePoints != null) && (spricePoints.length() > 0)) ? Integer.parseInt(spricePoints) : Integer.MIN_VALUE;
        }
        catch (final NumberFormatException e)
        {
            Log.e("InZonaTa.roApp", e.getMessage(), e);
            pricePoints = Integer.MIN_VALUE;
        }

        // The user's active points use the same MIN_VALUE rule, so a missing balance never reaches
        // a positive price.
        int userActivePoints;
        try
        {
            final String sUserActivePoints = (mUserPointsHistoryInfo != null) ? mUserPointsHistoryInfo.getActivePointsCount() : null;
            userActivePoints = ((sUserActivePoints != null) && (sUserActivePoints.length() > 0)) ? Integer.parseInt(sUserActivePoints) : Integer.MIN_VALUE;
        }
        catch (final NumberFormatException e)
        {
            Log.e("InZonaTa.roApp", e.getMessage(), e);
            userActivePoints = Integer.MIN_VALUE;
        }

        // A points price of zero or unknown leaves the method unavailable, as it is shown below.
        final boolean bCanPayWithPoints = (pricePoints > 0) && (userActivePoints >= pricePoints);

        paymentMethodContainer = (ViewGroup)findViewById(R.id.container_method_fidelity_points);
        paymentMethodContainer.setClickable(bCanPayWithPoints);
        paymentMethodContainer.setEnabled(bCanPayWithPoints);

        // The points price is shown only when it is known and positive; otherwise the row shows
        // its unavailable text instead. With quantity 0 the text reads "0" even if an earlier
        // points price is still stored.
        if (pricePoints > 0)
        {
            textView = (TextView)paymentMethodContainer.findViewById(R.id.text_price);
            textView.setVisibility(View.VISIBLE);
            textView.setText(String.format(getString(R.string.KPricePoints), (mQuantity > 0) && (pricePoints > 0) ? String.valueOf(pricePoints) : "0"));
            textView.setTextColor(bCanPayWithPoints ? 0xFF595959 : 0xFF9A9A9A);
            paymentMethodContainer.findViewById(R.id.text_unavailable).setVisibility(View.GONE);
        }
        else
        {
            paymentMethodContainer.findViewById(R.id.text_price).setVisibility(View.GONE);
            paymentMethodContainer.findViewById(R.id.text_unavailable).setVisibility(View.VISIBLE);
        }

        // As in onPostCreate, an empty token counts as not logged in.
        if ((mSessionInfo != null) && (mSessionInfo.getToken() != null) && (mSessionInfo.getToken().length() != 0))
        {
            // A logged-in user whose profile did not load or is not active gets the not-active
            // error, whatever the balance.
            if ((mUserInfo == null) || (!(mUserInfo.isActive())))
            {
                textView = (TextView)paymentMethodContainer.findViewById(R.id.text_error);
                textView.setVisibility(View.VISIBLE);
                textView.setText(getString(R.string.KErrBuyWithFidelityPointsNotActive));
            }
            else
            {
                // With an unknown price of MIN_VALUE this test is never true, so no error text is
                // shown and the row relies on its unavailable text.
                if (userActivePoints < pricePoints)
                {
                    textView = (TextView)paymentMethodContainer.findViewById(R.id.text_error);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(getString(R.string.KErrBuyWithFidelityPointsNotEnough));
                }
                else
                {
                    paymentMethodContainer.findViewById(R.id.text_error).setVisibility(View.GONE);
                }
            }
        }
        else
        {
            // Without a token the not-logged-in error shows, while the row is disabled because the
            // balance is MIN_VALUE.
            textView = (TextView)paymentMethodContainer.findViewById(R.id.text_error);
            textView.setVisibility(View.VISIBLE);
            textView.setText(getString(R.string.KErrBuyWithFidelityPointsNotLoggedIn));
        }
    }

    /**
     * Invoked by the row listener. A zero quantity, such as an empty field, is refused with an
     * error notification. Otherwise the screen opens invoice information with the user, offer,
     * package, voucher count and method.
     */
    private void onPaymentMethodSelected(final WebApi.PaymentMethod paymentMethod)
    {
        if (mQuantity > 0)
        {
            final Intent showInvoiceInformationActivity = new Intent(this, InvoiceInformationActivity.class);
            // mUserInfo may be null here, when there is no session token.
            showInvoiceInformationActivity.putExtra("EXTRA_USER_INFO", mUserInfo);
            showInvoiceInformationActivity.putExtra(EXTRA_OFFER, mOfferInfo);
            showInvoiceInformationActivity.putExtra(EXTRA_OFFER_PACKAGE, mOfferPackageInfo);
            showInvoiceInformationActivity.putExtra("EXTRA_OFFER_PACKAGE_VOUCHERS_COUNT", mQuantity);
            showInvoiceInformationActivity.putExtra("EXTRA_PAYMENT_METHOD", paymentMethod);
            if (paymentMethod == WebApi.PaymentMethod.INSTALLMENTS_ADVANTAGE_CARD)
            {
                // The installments count is stored as the tag of the checked radio button
                final RadioGroup installmentsCountRadioGroup = (RadioGroup)findViewById(R.id.radio_group_installments_advantage_card_count);
                // The checked button's tag is cast to String and parsed, so each installment
                // button's tag must hold its count as digits. The count travels in a Bundle under
                // EXTRA_PAYMENT_ARGS.
                final int installmentsCount = Integer.parseInt((String)(installmentsCountRadioGroup.findViewById(installmentsCountRadioGroup.getCheckedRadioButtonId()).getTag()));
                final Bundle paymentArgs = new Bundle();
                paymentArgs.putInt("PAYMENT_ARG_INSTALLMENTS_COUNT", installmentsCount);
                showInvoiceInformationActivity.putExtra("EXTRA_PAYMENT_ARGS", paymentArgs);
            }
            if (paymentMethod == WebApi.PaymentMethod.INSTALLMENTS_BRD_FINANCE)
            {
                // The second installments method reads its count the same way, from its own radio
                // group.
                final RadioGroup installmentsCountRadioGroup = (RadioGroup)findViewById(R.id.radio_group_installments_brd_finance_count);
                final int installmentsCount = Integer.parseInt((String)(installmentsCountRadioGroup.findViewById(installmentsCountRadioGroup.getCheckedRadioButtonId()).getTag()));
                final Bundle paymentArgs = new Bundle();
                paymentArgs.putInt("PAYMENT_ARG_INSTALLMENTS_COUNT", installmentsCount);
                showInvoiceInformationActivity.putExtra("EXTRA_PAYMENT_ARGS", paymentArgs);
            }
            // The outcome comes back through onActivityResult under this request code.
            startActivityForResult(showInvoiceInformationActivity, REQUEST_CODE_INVOICE_INFORMATION);
        }
        else
        {
            showErrorNotification(R.string.KErrInvalidQuantity, getString(R.string.KErrInvalidQuantity));
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // A successful purchase passes the invoice screen's data back to the caller and closes
        // this screen. For a paid package, any other result keeps this screen open so another
        // method can be picked.
        if (requestCode == REQUEST_CODE_INVOICE_INFORMATION)
        {
            if (resultCode == RESULT_OK)
            {
                setResult(RESULT_OK, data);
                finish();
            }
            // For free packages this screen was skipped, so any result closes it as well
            else if (mOfferPackageInfo.getNewPrice() == 0F)
            {
                // The result code from the invoice screen is forwarded unchanged, which replaces
                // the RESULT_CANCELED preset in onCreate.
                setResult(resultCode, data);
                finish();
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSearchFiltersSlidingDrawerClosed()
    {
        super.onSearchFiltersSlidingDrawerClosed();
        // After the superclass handles the drawer closing, button_map is selected again, as in
        // onCreate.
        findViewById(R.id.button_map).setSelected(true);
    }

    @Override
    protected boolean isGoogleAnalyticsTrackable()
    {
        // Enables analytics tracking for this screen, under ANALYTICS_NAME.
        return true;
    }

    @Override
    protected String getGoogleAnalyticsTrackingName()
    {
        return ANALYTICS_NAME;
    }
}
