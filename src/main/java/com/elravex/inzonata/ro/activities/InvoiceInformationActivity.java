/*
 * Collects the buyer's invoice details before payment and passes them to PaymentActivity, together
 * with the offer and payment data from the launching Intent. On start, if the web API session has
 * a token, a background task loads the user's profile (when none was passed in), the county list
 * and the cities of the user's county. It then preselects the matching county and city and fills
 * the form. County and city are picked from list dialogs whose names are fetched on demand and
 * cached per county id in shared maps, so a later press reuses them. The buy button validates each
 * field in form order, then starts the payment for a result; success is forwarded to this
 * activity's caller and a failure is shown as an error notification.
 */
package com.elravex.inzonata.ro.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.model.ContactInfo;
import com.elravex.inzonata.ro.model.FilterCityInfo;
import com.elravex.inzonata.ro.model.FilterCountyInfo;
import com.elravex.inzonata.ro.model.OfferInfo;
import com.elravex.inzonata.ro.model.OfferPackageInfo;
import com.elravex.inzonata.ro.model.SessionInfo;
import com.elravex.inzonata.ro.model.UserInfo;
import com.elravex.inzonata.ro.webapi.WebApi;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class InvoiceInformationActivity extends BaseActivity {
    /**
     * Name returned by getGoogleAnalyticsTrackingName for this screen.
     */
    private static final String ANALYTICS_NAME = "Invoice page";
    /**
     * String resource ids are reused here as distinct integers: two key the managed dialogs in
     * onCreateDialog and one keys the payment request in onActivityResult.
     */
    private static final int DIALOG_ID_SELECT_COUNTY = R.string.KCounty;
    private static final int DIALOG_ID_SELECT_CITY = R.string.KCity;
    private static final int REQUEST_CODE_PERFORM_PAYMENT = R.string.KPerformPayment;

    /**
     * Intent extra keys; the offer and payment keys are reused when forwarding the same values to
     * PaymentActivity in onBuyButtonPressed.
     */
    public static final String EXTRA_USER_INFO = "EXTRA_USER_INFO";
    public static final String EXTRA_OFFER = "EXTRA_OFFER";
    public static final String EXTRA_OFFER_PACKAGE = "EXTRA_OFFER_PACKAGE";
    public static final String EXTRA_OFFER_PACKAGE_VOUCHERS_COUNT = "EXTRA_OFFER_PACKAGE_VOUCHERS_COUNT";
    public static final String EXTRA_PAYMENT_METHOD = "EXTRA_PAYMENT_METHOD";
    public static final String EXTRA_PAYMENT_ARGS = "EXTRA_PAYMENT_ARGS";

    /**
     * Offer and payment data read from the launching Intent in onCreate and passed on unchanged to
     * PaymentActivity; mUserInfo may instead be filled by the background load started in
     * onPostCreate.
     */
    private UserInfo mUserInfo;
    private OfferInfo mOfferInfo;
    private OfferPackageInfo mOfferPackage;
    private int mOfferPackageVouchersCount;
    private WebApi.PaymentMethod mPaymentMethod;
    private Bundle mPaymentArgs;

    /**
     * County list and its display names, kept index-aligned so tapping item i of the county dialog
     * maps back to mCounties.get(i).
     */
    private List<FilterCountyInfo> mCounties;
    private String[] mCountyNames;
    /**
     * Per-county caches keyed by county id; the city objects and their names share one order, so
     * the city dialog's item index selects from the list stored under the same key.
     */
    private Map<Integer, List<FilterCityInfo>> mCities;
    private Map<Integer, String[]> mCityNames;

    /**
     * Current selections; both must be non-null before onBuyButtonPressed starts the payment, and
     * their ids are what it sends.
     */
    private FilterCountyInfo mSelectedCounty;
    private FilterCityInfo mSelectedCity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarIconVisibility(View.GONE);
        setTitleGravity(Gravity.CENTER_HORIZONTAL);

        setTitle(R.string.KInvoiceInformation);
        setContentView(R.layout.activity_invoice_information);
        // Marks the map button as selected; onSearchFiltersSlidingDrawerClosed sets it again after
        // the drawer closes.
        findViewById(R.id.button_map).setSelected(true);

        final Intent intent = getIntent();
        mUserInfo = intent.getParcelableExtra(EXTRA_USER_INFO);
        mOfferInfo = intent.getParcelableExtra(EXTRA_OFFER);
        mOfferPackage = intent.getParcelableExtra(EXTRA_OFFER_PACKAGE);
        // Defaults to 1 voucher when the caller passed no count.
        mOfferPackageVouchersCount = intent.getIntExtra(EXTRA_OFFER_PACKAGE_VOUCHERS_COUNT, 1);
        mPaymentMethod = (WebApi.PaymentMethod) intent.getSerializableExtra(EXTRA_PAYMENT_METHOD);
        mPaymentArgs = intent.getBundleExtra(EXTRA_PAYMENT_ARGS);

        // Reports a cancel by default, so leaving this screen without a completed payment gives
        // the caller RESULT_CANCELED; onActivityResult replaces it with RESULT_OK on success.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // One listener serves all three buttons and dispatches on the view id.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int id = view.getId();

                switch (id) {
                    case R.id.button_city:
                        onCityInputPressed();
                        break;

                    case R.id.button_county:
                        onCountyInputPressed();
                        break;

                    case R.id.button_buy:
                        onBuyButtonPressed();
                        break;
                }
            }
        };

        findViewById(R.id.button_county).setOnClickListener(onClickListener);
        findViewById(R.id.button_city).setOnClickListener(onClickListener);
        findViewById(R.id.button_buy).setOnClickListener(onClickListener);

        // The prefill load runs only when a session token exists; without one the form starts
        // empty and counties are fetched only when the county button is pressed.
        final SessionInfo sessionInfo = WebApi.getInstance().getSessionInfo();
        final String token = sessionInfo != null ? sessionInfo.getToken() : null;

        if (token != null) {
            new AsyncTask<Void, Void, Boolean>() {
                // Set in onPreExecute and doInBackground and read in onPostExecute on the UI
                // thread.
                private ProgressDialog mProgressDialog;
                private Throwable mError;

                @Override
                protected void onPreExecute() {
                    // Shown before the requests begin and dismissed in onPostExecute whatever the
                    // outcome.
                    mProgressDialog = showProgressDialogSafe(
                            null, getString(R.string.KMsgPleaseWait), true, false);
                }

                @Override
                protected Boolean doInBackground(Void... args) {
                    // Each network step runs only if the previous one gave HTTP 200 with data, so
                    // a non-200 response still returns true and just leaves later fields unset;
                    // only a thrown exception returns false.
                    boolean result;
                    final WebApi webApi = WebApi.getInstance();

                    try {
                        HttpResponse<List<FilterCountyInfo>> countiesResponse;
                        HttpResponse<List<FilterCityInfo>> citiesResponse;

                        // Get user info
                        if (mUserInfo == null) {
                            // Fetched only when the caller passed no user info; a non-200 response
                            // leaves mUserInfo null, which skips all the steps below.
                            HttpResponse<UserInfo> response = webApi.getUserInfo();
                            if (response != null && response.getCode() == HttpURLConnection.HTTP_OK) {
                                mUserInfo = response.getObject();
                            }
                        }

                        if (mUserInfo != null) {
                            ContactInfo contactInfo = mUserInfo.getContactInfo();
                            String countyId = contactInfo != null ? contactInfo.getCountyId() : null;
                            if (countyId != null && countyId.length() > 0) {
                                // A county id that is not numeric makes parseInt throw, which the
                                // catch below turns into a false result and the load-error
                                // notification.
                                final int parsedCountyId = Integer.parseInt(countyId);
                                // Build counties list
                                countiesResponse = webApi.getFilterCounties();
                                if (countiesResponse != null && countiesResponse.getCode() == HttpURLConnection.HTTP_OK) {
                                    // mCounties and mCountyNames are assigned here on the
                                    // background thread and read later on the UI thread by the
                                    // county dialog.
                                    mCounties = countiesResponse.getObject();
                                    if (mCounties != null && mCounties.size() > 0) {
                                        mCountyNames = new String[mCounties.size()];
                                        for (int i = 0; i < mCounties.size(); i++) {
                                            final FilterCountyInfo countyInfo = mCounties.get(i);
                                            mCountyNames[i] = countyInfo.getCountyName();
                                            // A name is stored for every county, but only the
                                            // first county whose id equals the user's becomes the
                                            // selection, and only if none is selected yet.
                                            if (mSelectedCounty == null && countyInfo.getCountyId() == parsedCountyId) {
                                                mSelectedCounty = countyInfo;
                                            }
                                        }
                                        // Build cities list
                                        final String cityId = contactInfo.getCityId();
                                        if (cityId != null && cityId.length() > 0) {
                                            final int parsedCityId = Integer.parseInt(cityId);
                                            if (parsedCountyId == 1) { // Sectors
                                                citiesResponse = WebApi.getInstance().getFilterSectors();
                                            }
                                            else { // Cities
                                                // Whichever call is used, the response is handled
                                                // the same way below.
                                                citiesResponse = WebApi.getInstance().getFilterCities(parsedCountyId);
                                            }
                                            if (citiesResponse != null && citiesResponse.getCode() == HttpURLConnection.HTTP_OK) {
                                                final List<FilterCityInfo> cities = citiesResponse.getObject();
                                                if (cities != null && cities.size() > 0) {
                                                    if (mCities == null) {
                                                        mCities = new HashMap<Integer, List<FilterCityInfo>>();
                                                    }
                                                    // Cached under the user's county id, which equals
                                                    // mSelectedCounty's id when a match was found, so
                                                    // onCityInputPressed and the city dialog reuse this
                                                    // list without another request.
                                                    mCities.put(parsedCountyId, cities);

                                                    final String[] cityNames = new String[cities.size()];
                                                    for (int i = 0; i < cities.size(); i++) {
                                                        FilterCityInfo city = cities.get(i);
                                                        cityNames[i] = city.getCityName();
                                                        // As with counties, the first city whose id matches
                                                        // the user's city id becomes the selection.
                                                        if (mSelectedCity == null &&
                                                                city.getCityId() == parsedCityId) {
                                                            mSelectedCity = city;
                                                        }
                                                    }
                                                    if (mCityNames == null) {
                                                        mCityNames = new HashMap<Integer, String[]>();
                                                    }
                                                    mCityNames.put(parsedCountyId, cityNames);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        result = true;
                    }
                    catch (Throwable e) {
                        // Any thrown failure, including a parse error, is logged and turns into a
                        // false result.
                        Log.e("InZonaTa.roApp", e.getMessage(), e);
                        mError = null;
                        result = false;
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    try {
                        // Dismissal is wrapped in try/catch so a failure there is only logged and
                        // the result below is still handled.
                        mProgressDialog.dismiss();
                    }
                    catch (Throwable e) {
                        Log.e("InZonaTa.roApp", e.getMessage(), e);
                    }
                    // On failure the form stays unfilled and an error is shown; on success
                    // initialize copies the loaded values into the views.
                    if (mError != null || !success) {
                        showErrorNotification(R.string.KErrLoadData, getString(R.string.KErrLoadData));
                        return;
                    }
                    initialize();
                }
            }.execute();
        }
    }

    /**
     * Fills the name, address, phone and email editors from mUserInfo and shows the preselected
     * county and city names on their buttons; does nothing when no user info was loaded.
     */
    private final void initialize() {
        if (mUserInfo != null) {
            ((EditText)findViewById(R.id.edit_last_name)).setText(mUserInfo.getLastName());
            ((EditText)findViewById(R.id.edit_first_name)).setText(mUserInfo.getFirstName());
            final ContactInfo info = mUserInfo.getContactInfo();
            if (info != null) {
                ((EditText)findViewById(R.id.edit_street_name)).setText(info.getStreet());
                ((EditText)findViewById(R.id.edit_street_number)).setText(info.getStreetNumber());
                ((EditText)findViewById(R.id.edit_phone)).setText(info.getTelephone());
                ((EditText)findViewById(R.id.edit_email)).setText(info.getEmail());
            }
            if (mSelectedCounty != null) {
                ((Button)findViewById(R.id.button_county)).setText(mSelectedCounty != null ?
                        mSelectedCounty.getCountyName() : "");
            }
            if (mSelectedCity != null) {
                ((Button)findViewById(R.id.button_city)).setText(mSelectedCity != null ?
                        mSelectedCity.getCityName() : "");
            }
        }
    }

    /**
     * Builds the county or city list dialog on demand; any other id goes to the base class. Item
     * lists come from the cached name arrays, so those must be filled before showDialogSafe is
     * called, which onCountyInputPressed and onCityInputPressed arrange.
     */
    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args) {
        Dialog dialog;

        if (id == DIALOG_ID_SELECT_COUNTY) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.KCounty)
                    .setItems(mCountyNames, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            onCountySelected(mCounties.get(item));
                        }
                    })
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    });
            dialog = builder.create();
            // Removing the dialog on dismiss discards the managed instance, so the next show calls
            // onCreateDialog again and uses the current names instead of the old list.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    removeDialog(id);
                }
            });
        }
        else if (id == DIALOG_ID_SELECT_CITY) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.KCity)
                    .setItems(mCityNames.get(mSelectedCounty.getCountyId()), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            onCitySelected(
                                    mCities.get(mSelectedCounty.getCountyId()).get(item));
                        }
                    })
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    });
            dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    // This matters most here: after a county change the next city dialog must be
                    // rebuilt with the new county's cities, not the list built for the previous
                    // one.
                    removeDialog(id);
                }
            });
        }
        else {
            dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }

    /**
     * Shows the county dialog at once when names are cached; otherwise fetches counties first and
     * shows the dialog only on a 200 response carrying a list. A failed fetch ends with no
     * message, and the user can simply press again.
     */
    private final void onCountyInputPressed() {
        if (mCountyNames != null) {
            showDialogSafe(DIALOG_ID_SELECT_COUNTY);
        }
        else {
            new AsyncTask<Void, Void, HttpResponse<List<FilterCountyInfo>>>() {
                private ProgressDialog mProgressDialog;
                private Throwable mError;

                @Override
                protected void onPreExecute() {
                    mProgressDialog = showProgressDialogSafe(
                            null, getString(R.string.KMsgPleaseWait), true, false);
                }

                @Override
                protected HttpResponse<List<FilterCountyInfo>> doInBackground(final Void... args) {
                    HttpResponse<List<FilterCountyInfo>> response;
                    try {
                        response = WebApi.getInstance().getFilterCounties();
                    }
                    catch (Throwable e) {
                        Log.e("InZonaTa.roApp", e.getMessage(), e);
                        mError = e;
                        response = null;
                    }
                    return response;
                }

                @Override
                protected void onPostExecute(final HttpResponse<List<FilterCountyInfo>> response) {
                    try {
                        mProgressDialog.dismiss();
                    }
                    catch (Throwable e) {
                        Log.e("InZonaTa.roApp", e.getMessage(), e);
                    }
                    if (mError != null || response == null || response.getCode() != HttpURLConnection.HTTP_OK
                            || response.getObject() == null) {
                        return;
                    }
                    // Rebuilds the index-aligned name array; unlike the prefill path, this leaves
                    // mSelectedCounty untouched.
                    mCounties = response.getObject();
                    mCountyNames = new String[mCounties.size()];
                    for (int i = 0; i < mCounties.size(); i++) {
                        mCountyNames[i] = mCounties.get(i).getCountyName();
                    }
                    showDialogSafe(DIALOG_ID_SELECT_COUNTY);
                }
            }.execute();
        }
    }

    /**
     * Stores the county and resets the city, since the previous city belongs to another county and
     * its id would no longer fit.
     */
    private final void onCountySelected(final FilterCountyInfo county) {
        mSelectedCounty = county;
        ((Button)findViewById(R.id.button_county)).setText(mSelectedCounty != null ?
                mSelectedCounty.getCountyName() : null);
        // Reset city
        onCitySelected(null);
    }

    /**
     * Does nothing until a county is selected. Cities for that county come from the cache when
     * present; otherwise they are fetched, cached under the county id and then shown.
     */
    private final void onCityInputPressed() {
        if (mSelectedCounty != null) {
            // Captured in a final local so the background task and its callback use the county
            // selected at press time, even if mSelectedCounty changes while the request runs.
            final FilterCountyInfo selectedCounty = mSelectedCounty;
            final String[] cityNames =
                    mCityNames != null ? mCityNames.get(selectedCounty.getCountyId()) : null;

            if (cityNames != null) {
                showDialogSafe(DIALOG_ID_SELECT_CITY);
            }
            else {
                new AsyncTask<Void, Void, HttpResponse<List<FilterCityInfo>>>() {
                    private ProgressDialog mProgressDialog;
                    private Throwable mError;

                    @Override
                    protected void onPreExecute() {
                        mProgressDialog = showProgressDialogSafe(
                                null, getString(R.string.KMsgPleaseWait), true, false);
                    }

                    @Override
                    protected HttpResponse<List<FilterCityInfo>> doInBackground(Void... args) {
                        HttpResponse<List<FilterCityInfo>> response;
                        try {
                            // Same branching as the prefill: county id 1 goes to getFilterSectors,
                            // every other id to getFilterCities.
                            if (selectedCounty.getCountyId() == 1) { // Sectors
                                response = WebApi.getInstance().getFilterSectors();
                            }
                            else {
                                response = WebApi.getInstance().getFilterCities(selectedCounty.getCountyId());
                            }
                        }
                        catch (Throwable e) {
                            Log.e("InZonaTa.roApp", e.getMessage(), e);
                            mError = e;
                            response = null;
                        }
                        return response;
                    }

                    @Override
                    protected void onPostExecute(HttpResponse<List<FilterCityInfo>> response) {
                        try {
                            mProgressDialog.dismiss();
                        }
                        catch (Throwable e) {
                            Log.e("InZonaTa.roApp", e.getMessage(), e);
                        }
                        // Errors, non-200 codes and a null list end with no dialog; an empty list
                        // is still cached and shown as an empty dialog.
                        if (mError != null || response == null || response.getCode() != HttpURLConnection.HTTP_OK ||
                                response.getObject() == null) {
                            return;
                        }
                        List<FilterCityInfo> cities = response.getObject();
                        if (mCities == null) {
                            mCities = new HashMap<Integer, List<FilterCityInfo>>();
                        }
                        // Caching under the county id lets a later press for the same county, or a
                        // switch back to a county loaded before, skip the network.
                        mCities.put(selectedCounty.getCountyId(), cities);

                        final String[] cityNames = new String[cities.size()];
                        for (int i = 0; i < cities.size(); i++) {
                            cityNames[i] = cities.get(i).getCityName();
                        }
                        if (mCityNames == null) {
                            mCityNames = new HashMap<Integer, String[]>();
                        }
                        mCityNames.put(selectedCounty.getCountyId(), cityNames);

                        showDialogSafe(DIALOG_ID_SELECT_CITY);
                    }
                }.execute();
            }
        }
    }

    /**
     * Null clears the selection and blanks the button text; onCountySelected relies on this to
     * reset the city.
     */
    private final void onCitySelected(final FilterCityInfo city) {
        mSelectedCity = city;
        ((Button)findViewById(R.id.button_city)).setText(
                mSelectedCity != null ? mSelectedCity.getCityName() : "");
    }

    /**
     * Checks the fields in form order and stops at the first problem, showing its message and
     * moving focus to that input, so the user fixes one field at a time. Only when all pass does
     * it start PaymentActivity for a result.
     */
    private final void onBuyButtonPressed() {

        /* Validation */

        final View lastNameEditor = findViewById(R.id.edit_last_name);
        // Only empty text fails; whitespace-only text passes because nothing is trimmed.
        final String lastName = ((TextView)lastNameEditor).getText().toString();
        if (lastName == null || lastName.length() == 0) {
            showErrorNotification(R.string.KErrPleaseEnterLastName,
                    getString(R.string.KErrPleaseEnterLastName));
            lastNameEditor.requestFocus();
            return;
        }

        final View firstNameEditor = findViewById(R.id.edit_first_name);
        final String firstName = ((TextView)firstNameEditor).getText().toString();
        if (firstName == null || firstName.length() == 0) {
            showErrorNotification(R.string.KErrPleaseEnterFirstName,
                    getString(R.string.KErrPleaseEnterFirstName));
            firstNameEditor.requestFocus();
            return;
        }

        final View streetNameEditor = findViewById(R.id.edit_street_name);
        final String streetName = ((TextView)streetNameEditor).getText().toString();
        if (streetName == null || streetName.length() == 0) {
            showErrorNotification(R.string.KErrPleaseEnterStreet,
                    getString(R.string.KErrPleaseEnterStreet));
            streetNameEditor.requestFocus();
            return;
        }

        final View streetNumberEditor = findViewById(R.id.edit_street_number);
        final String streetNumber = ((TextView)streetNumberEditor).getText().toString();
        if (streetNumber == null || streetNumber.length() == 0) {
            showErrorNotification(R.string.KErrPleaseEnterStreetNumber,
                    getString(R.string.KErrPleaseEnterStreetNumber));
            streetNumberEditor.requestFocus();
            return;
        }

        // County and city are checked through the selected objects rather than button text, since
        // the buttons only display names.
        final View countyIdEditor = findViewById(R.id.button_county);
        if (mSelectedCounty == null) {
            showErrorNotification(R.string.KErrPleaseSelectCounty,
                    getString(R.string.KErrPleaseSelectCounty));
            countyIdEditor.requestFocus();
            return;
        }

        final View cityIdEditor = findViewById(R.id.button_city);
        if (mSelectedCity == null) {
            showErrorNotification(R.string.KErrPleaseSelectCity,
                    getString(R.string.KErrPleaseSelectCity));
            cityIdEditor.requestFocus();
            return;
        }

        final View telephoneEditor = findViewById(R.id.edit_phone);
        final String telephone = ((TextView)telephoneEditor).getText().toString();
        if (telephone == null || telephone.length() == 0) {
            showErrorNotification(R.string.KErrPleaseEnterPhone,
                    getString(R.string.KErrPleaseEnterPhone));
            telephoneEditor.requestFocus();
            return;
        }

        final View emailEditor = findViewById(R.id.edit_email);
        final String email = ((TextView)emailEditor).getText().toString();
        if (email == null || email.length() == 0) {
            showErrorNotification(R.string.KErrPleaseEnterEmail,
                    getString(R.string.KErrPleaseEnterEmail));
            emailEditor.requestFocus();
            return;
        }
        if (!email.toUpperCase().matches("\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b")) {
            showErrorNotification(R.string.KErrPleaseEnterValidEmail,
                    getString(R.string.KErrPleaseEnterValidEmail));
            emailEditor.requestFocus();
            return;
        }

        final Intent intent = new Intent(this, PaymentActivity.class);
        // NO_HISTORY keeps the payment screen out of the activity history once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        // Offer and payment data are forwarded under the same keys they arrived with.
        intent.putExtra(EXTRA_OFFER, mOfferInfo);
        intent.putExtra(EXTRA_OFFER_PACKAGE, mOfferPackage);
        intent.putExtra(EXTRA_OFFER_PACKAGE_VOUCHERS_COUNT, mOfferPackageVouchersCount);
        intent.putExtra(EXTRA_PAYMENT_METHOD, mPaymentMethod);
        intent.putExtra(EXTRA_PAYMENT_ARGS, mPaymentArgs);

        intent.putExtra("EXTRA_FIRST_NAME", firstName);
        intent.putExtra("EXTRA_LAST_NAME", lastName);
        intent.putExtra("EXTRA_STREET_NAME", streetName);
        intent.putExtra("EXTRA_STREET_NUMBER", streetNumber);
        // County and city ids are sent as strings, converted from the selected objects' numeric
        // ids.
        intent.putExtra("EXTRA_COUNTY_ID", String.valueOf(mSelectedCounty.getCountyId()));
        intent.putExtra("EXTRA_CITY_ID", String.valueOf(mSelectedCity.getCityId()));
        intent.putExtra("EXTRA_MOBILE_PHONE", telephone);
        intent.putExtra("EXTRA_EMAIL", email);

        // The outcome returns through onActivityResult under REQUEST_CODE_PERFORM_PAYMENT.
        startActivityForResult(intent, REQUEST_CODE_PERFORM_PAYMENT);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results for other request codes go to the base class.
        if (requestCode == REQUEST_CODE_PERFORM_PAYMENT) {
            if (resultCode == RESULT_OK) {
                // Success is passed through with the payment's data, and finishing delivers it to
                // this activity's caller.
                setResult(RESULT_OK, data);
                finish();
            }
            else if (resultCode == RESULT_CANCELED && data != null &&
                    data.hasExtra("EXTRA_BUY_RESULT")) {
                // A cancel without EXTRA_BUY_RESULT shows nothing. With it, any value other than
                // KErrUnknown is treated as a string resource id and resolved through the switch,
                // while KErrUnknown uses the free-text EXTRA_BUY_RESULT_MESSAGE when present, else
                // the generic unknown-error string.
                final int buyResult = data.getIntExtra("EXTRA_BUY_RESULT", R.string.KErrUnknown);

                String errorMessage;
                if (buyResult != R.string.KErrUnknown) {
                    int errorStringId;
                    switch (buyResult) {
                        // For example, a returned KErrAuthentication shows that same string.
                        case R.string.KErrAuthentication:
                            errorStringId = R.string.KErrAuthentication;
                            break;

                        case R.string.KErrBuyEmailRegistered:
                            errorStringId = R.string.KErrBuyEmailRegistered;
                            break;

                        case R.string.KErrBuyPjBuyNotSupported:
                            errorStringId = R.string.KErrBuyPjBuyNotSupported;
                            break;

                        case R.string.KErrUnknown:
                            errorStringId = R.string.KErrUnknown;
                            break;

                        default:
                            errorStringId = R.string.KErrBuyEmailRegistered;
                            break;
                    }
                    errorMessage = getString(errorStringId);
                }
                else {
                    errorMessage =
                            data.hasExtra("EXTRA_BUY_RESULT_MESSAGE") ?
                                    data.getStringExtra("EXTRA_BUY_RESULT_MESSAGE") :
                                    getString(R.string.KErrUnknown);
                }

                // The message's hashCode is passed as the notification id, so equal messages share
                // one id.
                showErrorNotification(errorMessage.hashCode(), errorMessage, 5000);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Re-marks the map button as selected after the base class handles the drawer closing.
     */
    @Override
    protected void onSearchFiltersSlidingDrawerClosed() {
        super.onSearchFiltersSlidingDrawerClosed();
        findViewById(R.id.button_map).setSelected(true);
    }

    /**
     * Opts this screen into analytics tracking under ANALYTICS_NAME.
     */
    @Override
    protected boolean isGoogleAnalyticsTrackable() {
        return true;
    }

    @Override
    protected String getGoogleAnalyticsTrackingName() {
        return ANALYTICS_NAME;
    }
}
