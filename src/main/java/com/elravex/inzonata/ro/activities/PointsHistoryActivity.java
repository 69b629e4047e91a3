/*
 * Shows the signed-in user's fidelity points: a status line about when the points expire, the
 * total and active point counts, and a list of point entries. The data is fetched through WebApi
 * on a background task, unless a copy saved in the instance state is available, and either way it
 * ends up in initialize. initialize fills the item list shared with the adapter, updates the
 * header texts and wires the button that opens the offers map. The adapter is wrapped in a
 * NoItemsAdapterProxy, which shows a "no points" view when the list is empty.
 */
package com.elravex.inzonata.ro.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elravex.android.adapters.NoItemsAdapterProxy;
import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.adapters.UserPointsHistoryAdapter;
import com.elravex.inzonata.ro.model.UserPointsHistoryInfo;
import com.elravex.inzonata.ro.model.UserPointsInfo;
import com.elravex.inzonata.ro.webapi.WebApi;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public final class PointsHistoryActivity extends AuthBaseActivity {
	
	/**
	 * Returned by getGoogleAnalyticsTrackingName as the screen name for tracking.
	 */
	private static final String ANALYTICS_NAME = "Fidelity points page";
	
	// in hours
	private static final int FIDELITY_POINTS_EXPIRY_WARNING_HOURS = 48;
	
	/**
	 * Bundle key for the whole parceled server result, so a recreated activity can rebuild the
	 * screen without fetching again.
	 */
	private static final String EXTRA_USER_POINTS_HISTORY_INFO = "EXTRA_USER_POINTS_HISTORY_INFO";
    
	/**
	 * The one list instance the adapter reads; initialize clears and refills it in place, then
	 * notifies the adapter.
	 */
	private ArrayList<UserPointsInfo> mPointsHistoryListItems;
	private UserPointsHistoryAdapter mPointsHistoryListAdapter;
	/**
	 * Set on the ListView in place of the raw adapter, so the inflated "no points" view shows when
	 * the list is empty.
	 */
	private NoItemsAdapterProxy mPointsHistoryAdapterProxy;
	/**
	 * Latest result given to initialize; it stays null until a load returns data, and it is what
	 * onSaveInstanceState parcels.
	 */
	private UserPointsHistoryInfo mUserPointsHistoryInfo;
	
	private ListView mPointsHistoryListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle(R.string.KMyFidelityPoints);
        setContentView(R.layout.activity_points_history);
        findViewById(R.id.button_my_account).setSelected(true);
        
        // Must exist before the adapter is built, because the adapter is given this exact
        // instance.
        mPointsHistoryListItems = new ArrayList<UserPointsInfo>();
		mPointsHistoryListAdapter = new UserPointsHistoryAdapter(this, mPointsHistoryListItems);
        
        View pointsHistoryAdapterNullView = getLayoutInflater().inflate(R.layout.view_list_no_items, null);
        ((TextView)pointsHistoryAdapterNullView.findViewById(R.id.text_no_items)).setText(R.string.KMsgNoPoints);
        mPointsHistoryAdapterProxy = new NoItemsAdapterProxy(mPointsHistoryListAdapter, pointsHistoryAdapterNullView);
        
        // init list view
        mPointsHistoryListView = ((ListView)findViewById(R.id.list_points_history));
        
        // The header holds the totals and status text that initialize fills; it is added before
        // setAdapter, which older ListView versions require.
        mPointsHistoryListView.addHeaderView(getLayoutInflater().inflate(R.layout.view_points_history_header, null));
        mPointsHistoryListView.setVerticalFadingEdgeEnabled(true);
        mPointsHistoryListView.setAdapter(mPointsHistoryAdapterProxy);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate has built the list and adapter that initialize writes into.
        super.onPostCreate(savedInstanceState);
        
        // if there is a saved list, use it
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_USER_POINTS_HISTORY_INFO))
        	initialize((UserPointsHistoryInfo)savedInstanceState.getParcelable(EXTRA_USER_POINTS_HISTORY_INFO));
        // otherwise refresh
        else
        	refresh();
    }

	/**
	 * Saves only when there are rows to show; after an empty or failed load, the recreated
	 * activity calls refresh instead.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {	
		// if there is stuff to save, save it
        if (mPointsHistoryListItems != null && mPointsHistoryListItems.size() > 0)
        	outState.putParcelable(EXTRA_USER_POINTS_HISTORY_INFO, mUserPointsHistoryInfo);
        
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Loads the history on a background thread, showing the progress view in place of the list
     * until the call ends.
     */
    private final void refresh() {
    	new AsyncTask<Void, Void, UserPointsHistoryInfo>() {
        	private Throwable mError;
    		
            @Override
            protected void onPreExecute() {
            	findViewById(R.id.progress).setVisibility(View.VISIBLE);
            	findViewById(R.id.list_points_history).setVisibility(View.GONE);
            }

            @Override
            protected UserPointsHistoryInfo doInBackground(Void... args) {
            	UserPointsHistoryInfo result = null;
            	
                try {
                	// Only an HTTP 200 yields a result; any other code leaves it null without
                	// setting mError.
                	HttpResponse<UserPointsHistoryInfo> response = WebApi.getInstance().getUserPointsHistory();
                    
                    if (response.getCode() == HttpURLConnection.HTTP_OK)
                    	result = response.getObject();
                }
                catch (Throwable t) {
    				Log.e("InZonaTa.roApp", t.getMessage(), t);
    				// Read back on the UI thread in onPostExecute to choose between an error
    				// notification and initialize.
    				mError = t;
                }
                
                return result;
            }

            @Override
            protected void onPostExecute(UserPointsHistoryInfo result) {
            	findViewById(R.id.progress).setVisibility(View.GONE);
            	findViewById(R.id.list_points_history).setVisibility(View.VISIBLE);
            	
            	// A non-200 reply reaches here with mError null, so initialize(null) runs: the
            	// totals are blanked while the rows and the status line are left as they were.
            	if (mError == null)
            		initialize(result);
            	else
					showErrorNotification(R.string.KErrPointsHistory, getResources().getString(R.string.KErrPointsHistory));
            }
    	}.execute();
    }
    
    /**
     * Caches the result and updates every dependent view; it is called from onPostCreate with
     * saved data or from refresh with fetched data, which may be null.
     */
    private final void initialize(UserPointsHistoryInfo result) {
    	// construct fidelity message
    	mUserPointsHistoryInfo = result;
    	
    	if (mUserPointsHistoryInfo != null) {
    		TextView fidelityPointsStatusText = (TextView)findViewById(R.id.text_fidelity_points_status);
    		
    		// Inactive accounts get the confirm-email text instead of an expiry countdown; an
    		// active account with no expiry date hides the status line.
    		if (mUserPointsHistoryInfo.isActive()) {
    			Date expiryDate = mUserPointsHistoryInfo.getExpiryDate();
    			
    			// if valid
    			if (expiryDate != null) {
    				Date today = new Date();
    				// A positive value is the time left before expiry; for example, an expiry 30
    				// hours ahead gives 108,000,000 ms.
    				long expiryMilliseconds = expiryDate.getTime() - today.getTime();
    				
    				// expired
    				if (expiryMilliseconds < 0)
    					fidelityPointsStatusText.setText(Html.fromHtml(mUserPointsHistoryInfo.getExpiryMessage()));
    				// still valid
    				else {
    					// Integer division drops partial hours: 47.9 hours left gives 47, which
    					// falls under the 48-hour warning threshold.
    					int expiryHours = (int)(expiryMilliseconds / DateUtils.HOUR_IN_MILLIS);
    					String expiryStatus;
    					
    					// if hours left are less than the warning hours, show message in hours
    					if (expiryHours < FIDELITY_POINTS_EXPIRY_WARNING_HOURS) {
    						expiryStatus = String.format(getString(R.string.KFidelityPointsExpiryFormatLessThanHours), FIDELITY_POINTS_EXPIRY_WARNING_HOURS);
    					}
    					// otherwise show message in days
    					else {
    						// Whole days, rounded down: 100 hours gives 4.
    						int expiryDays = expiryHours / 24;
    						expiryStatus = String.format(getString(R.string.KFidelityPointsExpiryFormatDays, expiryDays));
    					}
    					
    					fidelityPointsStatusText.setText(String.format(getString(R.string.KFidelityPointsUseForFreeBeforeExpiry), expiryStatus));
    				}
    			}
    			else 
    				fidelityPointsStatusText.setVisibility(View.GONE);
        	}
        	else 
        		fidelityPointsStatusText.setText(getString(R.string.KFidelityPointsConfirmEmail));
		
			// Cleared only when a non-null result arrived, so a null result keeps the previous
			// rows.
			mPointsHistoryListItems.clear();
			
			List<UserPointsInfo> list = mUserPointsHistoryInfo != null ? mUserPointsHistoryInfo.getPointsHistory() : null;
			
			if (list != null) {
				// sort points descending by id
				Collections.sort(list, new Comparator<UserPointsInfo>() {
					@Override
					public int compare(UserPointsInfo lhs, UserPointsInfo rhs) {
						// Returns a negative number when rhs has the smaller id, so higher ids
						// come first: comparing ids 3 and 7 gives 7 - 3 = 4, placing 7 before 3.
						return (int)((rhs.getUserPointsId() - lhs.getUserPointsId()));
					}
				});
				
				mPointsHistoryListItems.addAll(list);
				// Needed because the adapter's list was changed in place rather than replaced.
				mPointsHistoryListAdapter.notifyDataSetChanged();
			}
    	}
    	
    	((TextView)findViewById(R.id.text_points_total)).setText(mUserPointsHistoryInfo != null ? String.valueOf(mUserPointsHistoryInfo.getPointsCount()) : "");
		((TextView)findViewById(R.id.text_points_total_active)).setText(mUserPointsHistoryInfo != null ? String.valueOf(mUserPointsHistoryInfo.getActivePointsCount()) : "");
		// Attached on every initialize call, including the null-result case.
		findViewById(R.id.button_buy_with_points).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent allOffersIntent = new Intent(PointsHistoryActivity.this, OffersMapActivity.class);
				// Brings an existing OffersMapActivity to the top, closing the screens above it
				// instead of stacking a second instance.
				allOffersIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				allOffersIntent.putExtra("EXTRA_STARTUP_PAGE", OffersMapActivity.Page.ALL);
				
				startActivity(allOffersIntent);
			}
		});
    }

	@Override
	protected void onSearchFiltersSlidingDrawerClosed() {
		super.onSearchFiltersSlidingDrawerClosed();
		// Selects the account tab again after the search drawer closes, as onCreate does.
		findViewById(R.id.button_my_account).setSelected(true);
	}
	
	@Override
    protected boolean isGoogleAnalyticsTrackable() {
    	return true;
    }
	
	@Override
    protected String getGoogleAnalyticsTrackingName() {
		return ANALYTICS_NAME;
	}
}
