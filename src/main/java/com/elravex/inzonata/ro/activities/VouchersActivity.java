/*
 * Shows the signed-in user's order history as a list and opens each order's voucher PDF in one
 * specific external viewer app. On first creation refresh() loads the orders on a background task
 * into mOrderHistoryListItems, which the adapter and the no-items proxy both use. After a
 * recreation the saved list is restored instead. A row's download action calls onDownloadVoucher,
 * which does one of three things: asks the user to install the viewer, opens a PDF already in the
 * public Downloads folder, or fetches the PDF from the web API and then launches the viewer. The
 * row waiting on the install round trip is kept in mPendingDownloadItemVoucherIndex and replayed
 * in onActivityResult.
 */
package com.elravex.inzonata.ro.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elravex.android.adapters.NoItemsAdapterProxy;
import com.elravex.android.http.HttpResponse;
import com.elravex.android.managers.FileManager;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.adapters.OrderHistoryAdapter;
import com.elravex.inzonata.ro.model.OrderInfo;
import com.elravex.inzonata.ro.webapi.WebApi;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public final class VouchersActivity extends AuthBaseActivity {

    /**
     * Passed as the count to getOrderHistory on every refresh. The activity never asks for a
     * further page.
     */
    private static final int DEFAULT_LOAD_ORDERS_COUNT = 10;

    /**
     * A string resource ID is reused as the request code so onActivityResult can recognise the
     * return from the install screen. Every other request code is passed on to the base class, so
     * this one must not clash with a code the base class uses.
     */
    private static final int INSTALL_ADOBE_READER_REQUEST_CODE = R.string.KMsgPleaseInstallAdobeReader;

    private static final String EXTRA_ORDER_HISTORY_LIST_ITEMS = "EXTRA_ORDER_HISTORY_LIST_ITEMS";
    /**
     * Bundle key for the pending row index, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String EXTRA_PENDING_DOWNLOAD_ITEM_VOUCHER_INDEX = "EXTRA_PENDING_DOWNLOAD_ITEM_VOUCHER_INDEX";

    private static final String ADOBE_READER_PACKAGE_NAME = "com.adobe.reader";

    private static final String ANALYTICS_NAME = "Voucher history page";

    private OrderHistoryAdapter mOrderHistoryListAdapter;
    /**
     * Created once in onCreate and passed to the adapter. Later loads clear and refill this same
     * instance, then notify the adapter.
     */
    private ArrayList<OrderInfo> mOrderHistoryListItems;
    /**
     * Wraps the adapter together with the no-orders view, and is the adapter the ListView actually
     * receives.
     */
    private NoItemsAdapterProxy mOrderHistoryAdapterProxy;
    private ListView mOrderHistoryListView;

    /**
     * Index into mOrderHistoryListItems of the voucher the user asked for before being sent to
     * install the viewer. Integer.MIN_VALUE means nothing is pending.
     */
    private int mPendingDownloadItemVoucherIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.KMyVouchers);

        setContentView(R.layout.activity_order_history);

        // Marks the account tab as the current one. onSearchFiltersSlidingDrawerClosed sets it
        // again after the drawer closes.
        findViewById(R.id.button_my_account).setSelected(true);

        mOrderHistoryListItems = new ArrayList<OrderInfo>();
        mOrderHistoryListAdapter = new OrderHistoryAdapter(this, mOrderHistoryListItems);

        View noOrdersView = getLayoutInflater().inflate(R.layout.view_list_no_items, null);

        TextView noItemsTextView = (TextView)noOrdersView.findViewById(R.id.text_no_items);
        noItemsTextView.setText(R.string.KMsgNoOrder);

        mOrderHistoryAdapterProxy = new NoItemsAdapterProxy(mOrderHistoryListAdapter, noOrdersView);

        mOrderHistoryListView = (ListView)findViewById(R.id.list_order_history);
        mOrderHistoryListView.setVerticalFadingEdgeEnabled(true);
        mOrderHistoryListView.setAdapter(mOrderHistoryAdapterProxy);

        // Each row reports its position, and onDownloadVoucher uses that position as an index into
        // mOrderHistoryListItems.
        mOrderHistoryListAdapter.setOnDownloadVoucherListener(new OrderHistoryAdapter.OnDownloadVoucherListener() {
            @Override
            public void onDownloadVoucherListener(int itemIndex) {
                onDownloadVoucher(itemIndex);
            }
        });

        // Kept across a recreation while the user is in the store, like the list it indexes.
        mPendingDownloadItemVoucherIndex = (savedInstanceState != null) ?
                savedInstanceState.getInt(EXTRA_PENDING_DOWNLOAD_ITEM_VOUCHER_INDEX, Integer.MIN_VALUE) : Integer.MIN_VALUE;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // This runs after onCreate, so the list and adapter already exist when saved items are
        // appended to them.
        if(savedInstanceState != null && savedInstanceState.containsKey(EXTRA_ORDER_HISTORY_LIST_ITEMS)) {
            ArrayList<OrderInfo> savedOrderHistory =
                    savedInstanceState.<OrderInfo> getParcelableArrayList(EXTRA_ORDER_HISTORY_LIST_ITEMS);

            mOrderHistoryListItems.addAll(savedOrderHistory);
            mOrderHistoryListAdapter.notifyDataSetChanged();
        } else {
            refresh();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The list is saved only when it is non-empty. An activity recreated with no orders
        // therefore calls refresh() in onPostCreate instead of restoring an empty list.
        if(mOrderHistoryListItems != null && mOrderHistoryListItems.size() > 0) {
            outState.putParcelableArrayList(EXTRA_ORDER_HISTORY_LIST_ITEMS, mOrderHistoryListItems);
        }
        // Written even when it holds Integer.MIN_VALUE, so onCreate reads back the same "nothing
        // pending" value.
        outState.putInt(EXTRA_PENDING_DOWNLOAD_ITEM_VOUCHER_INDEX, mPendingDownloadItemVoucherIndex);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check to see if this was the INSTALL ADOBE READER result
        if (requestCode == INSTALL_ADOBE_READER_REQUEST_CODE) {
            // The pending index is read and cleared before anything else, so a later result with
            // this code cannot replay the same download. If the viewer is still missing, the
            // request is dropped without a message.
            int pendingDownloadItemVoucherIndex = mPendingDownloadItemVoucherIndex;

            mPendingDownloadItemVoucherIndex = Integer.MIN_VALUE;

            if (isAdobeReaderInstalled()) {
                if (pendingDownloadItemVoucherIndex != Integer.MIN_VALUE) {
                    onDownloadVoucher(pendingDownloadItemVoucherIndex);
                }
            }
        } else {
            // Results for every other request code go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Loads up to DEFAULT_LOAD_ORDERS_COUNT orders off the main thread. The list view is hidden
     * behind the progress view until the task posts its result.
     */
    private final void refresh() {
        AsyncTask<Void, Void, List<OrderInfo>> asyncTask = new AsyncTask<Void, Void, List<OrderInfo>>() {

            private Throwable mError;

            @Override
            protected void onPreExecute() {
                findViewById(R.id.progress).setVisibility(View.VISIBLE);
                findViewById(R.id.list_order_history).setVisibility(View.GONE);
            }

            @Override
            protected List<OrderInfo> doInBackground(Void... params) {
                try {
                    HttpResponse<List<OrderInfo>> response = WebApi
                            .getInstance()
                            .getOrderHistory(DEFAULT_LOAD_ORDERS_COUNT);

                    // A non-200 reply returns null without setting mError. onPostExecute then
                    // treats it as an empty result, not as an error.
                    if(response.getCode() == HttpURLConnection.HTTP_OK) {
                        return response.getObject();
                    }
                } catch(Throwable t) {
                    Log.e("InZonaTa.roApp", t.getMessage(), t);

                    mError = t;
                }

                return null;
            }

            @Override
            protected void onPostExecute(List<OrderInfo> orderHistory) {
                findViewById(R.id.progress).setVisibility(View.GONE);
                findViewById(R.id.list_order_history).setVisibility(View.VISIBLE);

                // The list is cleared on any reply that did not throw, including a null result.
                // After a failed request the old items stay on screen and only the error is shown.
                if(mError == null) {
                    mOrderHistoryListItems.clear();

                    if(orderHistory != null) {
                        mOrderHistoryListItems.addAll(orderHistory);

                        mOrderHistoryListAdapter.notifyDataSetChanged();
                    }
                } else {
                    showErrorNotification(R.string.KErrOrderHistory,
                            getResources().getString(R.string.KErrOrderHistory));
                }
            }
        };

        asyncTask.execute();
    }

    private final void onDownloadVoucher(final int itemIndex) {
        // List.get throws IndexOutOfBoundsException if itemIndex is out of range. That also
        // applies to an index replayed after the install round trip.
        final OrderInfo orderInfo = mOrderHistoryListItems.get(itemIndex);
        final String orderId = orderInfo.getOrderId();

        File downloadsDirectory =
                FileManager.getInstance().getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The file name depends only on the order ID: order 12345 becomes
        // InZonaTa_voucher_12345.pdf in Downloads. A later tap for the same order finds this file
        // and opens it without downloading again.
        final File voucherFile = new File(downloadsDirectory, String.format("InZonaTa_voucher_%1$s.pdf", orderId));

        // The viewer check comes before any file or network work, so no download starts while the
        // viewer is missing.
        if(!isAdobeReaderInstalled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(VouchersActivity.this);

            builder
                .setTitle(null)
                .setMessage(R.string.KMsgPleaseInstallAdobeReader)
                .setPositiveButton(R.string.KOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The index is stored only when the user accepts. Cancel leaves whatever
                        // index was already pending.
                        mPendingDownloadItemVoucherIndex = itemIndex;

                        installAdobeReader();

                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.KCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });

            AlertDialog alertDialog = builder.create();

            alertDialog.show();
        } else {
            // An existing file is opened directly, with no request to the server.
            if(voucherFile.exists()) {
                onDownloadVoucherComplete(itemIndex, voucherFile);
            } else {
                AsyncTask<Void, Void, HttpResponse<Boolean>> asyncTask =
                        new AsyncTask<Void, Void, HttpResponse<Boolean>>() {

                    private ProgressDialog mProgressDialog;

                    private Throwable mError;

                    @Override
                    protected void onPreExecute() {
                        mProgressDialog =
                                showProgressDialogSafe(
                                        null,
                                        getString(R.string.KMsgPleaseWait),
                                        true,
                                        false);
                    }

                    @Override
                    protected HttpResponse<Boolean> doInBackground(Void... params) {
                        try {
                            // The target file is passed in so the download lands at the path that
                            // was checked above and is opened afterwards.
                            return WebApi.getInstance().getVoucher(orderId, voucherFile);
                        } catch(Throwable t) {
                            Log.e("InZonaTa.roApp", t.getMessage(), t);

                            mError = t;
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(final HttpResponse<Boolean> response) {
                        try {
                            // A failure while dismissing the dialog is only logged, so handling of
                            // the result still goes ahead.
                            mProgressDialog.dismiss();
                        } catch(Throwable t) {
                            Log.e("InZonaTa.roApp", t.getMessage(), t);
                        }

                        // mError is tested first, and response is null whenever mError is set. The
                        // short-circuit keeps response from being dereferenced in that case.
                        if(mError != null || response.getCode() != HttpURLConnection.HTTP_OK) {
                            showErrorNotification(R.string.KErrDownloadVoucher,
                                    getResources().getString(R.string.KErrDownloadVoucher));
                        } else {
                            onDownloadVoucherComplete(itemIndex, voucherFile);
                        }
                    }
                };

                asyncTask.execute();
            }
        }
    }

    /**
     * itemIndex is not used; the method only opens the file.
     */
    private final void onDownloadVoucherComplete(int itemIndex, File voucherFile) {
        launchAdobeReader(voucherFile);
    }

    private final boolean isAdobeReaderInstalled() {
        boolean adobeReaderInstalled = false;

        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent. The
            // handler logs it and the method returns false.
            ApplicationInfo adobeReaderPackageInfo =
                    getPackageManager().getApplicationInfo(ADOBE_READER_PACKAGE_NAME, 0);

            if(adobeReaderPackageInfo != null) {
                adobeReaderInstalled = true;
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.e("InZonaTa.roApp", nnfe.getMessage(), nnfe);
        }

        return adobeReaderInstalled;
    }

    private final void installAdobeReader() {
        Intent installAdobeReaderIntent;

        try {
            installAdobeReaderIntent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("market://details?id=%1$s", ADOBE_READER_PACKAGE_NAME)));

            startActivityForResult(installAdobeReaderIntent, INSTALL_ADOBE_READER_REQUEST_CODE);
        } catch (android.content.ActivityNotFoundException anfe) {
            Log.e("InZonaTa.roApp", anfe.getMessage(), anfe);

            // if the Play Store app is not available then open the Play Store web page
            installAdobeReaderIntent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://play.google.com/store/apps/details?id=%1$s", ADOBE_READER_PACKAGE_NAME)));

            // The web fallback uses plain startActivity, so no result comes back. The pending
            // index stays set until a later result arrives with this request code.
            startActivity(installAdobeReaderIntent);
        }
    }

    private final void launchAdobeReader(File pdfFile) {
        Intent intent = new Intent();

        intent.setPackage(ADOBE_READER_PACKAGE_NAME);
        intent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");

        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            Log.e("InZonaTa.roApp", anfe.getMessage(), anfe);

            showErrorNotification(R.string.KErrAdobeReaderLaunch,
                    getResources().getString(R.string.KErrAdobeReaderLaunch));
        }
    }

    @Override
    protected void onSearchFiltersSlidingDrawerClosed() {
        super.onSearchFiltersSlidingDrawerClosed();

        // Restores the account tab's selected state after the drawer closes, as onCreate set it.
        findViewById(R.id.button_my_account).setSelected(true);
    }

    @Override
    protected boolean isGoogleAnalyticsTrackable() {
        // Opts this screen into analytics tracking under ANALYTICS_NAME.
        return true;
    }

    @Override
    protected String getGoogleAnalyticsTrackingName() {
        return ANALYTICS_NAME;
    }

}
