/*
 * Shows the terms and conditions as a list and appends the Google Maps open source license text as
 * one more entry. onCreate binds an empty list to the adapter. onPostCreate then fills it either
 * from a static soft-referenced list or, when that is absent or cleared, from the web API on a
 * background thread, with a progress view shown meanwhile. A failed load leaves the list empty and
 * shows an error notification. The my-account button is kept selected, including after the search
 * filters drawer closes.
 */
package com.elravex.inzonata.ro.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.adapters.TermsListAdapter;
import com.elravex.inzonata.ro.model.TermsInfo;
import com.elravex.inzonata.ro.webapi.WebApi;

import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class TermsActivity extends BaseActivity
{
    private static final String ANALYTICS_NAME = "Terms and conditions page";

    /**
     * Static, so it outlives any one activity instance; the SoftReference lets the garbage
     * collector reclaim the list under memory pressure, after which get() returns null and the
     * terms are fetched again.
     */
    private static SoftReference<List<TermsInfo>> sTermsListData;
        
    private ListView mTermsListView;
    private TermsListAdapter mTermsListAdapter;
    /**
     * Passed to the adapter and only ever appended to, each time followed by notifyDataSetChanged.
     */
    private List<TermsInfo> mTermsListData;
    
    @Override
    protected void onCreate(final Bundle state)
    {
        super.onCreate(state);
        setContentView(R.layout.activity_terms);
        
        setTitle(R.string.KTermsAndConditions);
        
        // Marks the account button as the current section on this screen.
        findViewById(R.id.button_my_account).setSelected(true);
        
        mTermsListData = new ArrayList<TermsInfo>();
        mTermsListAdapter = new TermsListAdapter(this, mTermsListData);
        
        mTermsListView = (ListView)findViewById(R.id.list_terms);
        mTermsListView.setAdapter(mTermsListAdapter);
        mTermsListView.setVerticalFadingEdgeEnabled(true);              
    }
    
    @Override
    protected void onPostCreate(final Bundle state)
    {
        super.onPostCreate(state);
        
        // A null reference and a cleared one both end up as null here and take the network path.
        final List<TermsInfo> termsListData = sTermsListData != null ? sTermsListData.get() : null;
        if (termsListData != null)
        {
            mTermsListData.addAll(termsListData);
            mTermsListAdapter.notifyDataSetChanged();
        }
        else
        {
        
            new AsyncTask<Void, Void, HttpResponse<List<TermsInfo>>>()
            {
                private Throwable mError = null;
    
                @Override
                protected void onPreExecute()
                {
                    // onPreExecute runs on the main thread before doInBackground, so the list is
                    // hidden and the progress view shown before the request starts.
                    mTermsListView.setVisibility(View.GONE);
                    findViewById(R.id.progress).setVisibility(View.VISIBLE);
                }
    
                @Override
                protected HttpResponse<List<TermsInfo>> doInBackground(final Void... params)
                {
                    HttpResponse<List<TermsInfo>> retval = null;
                    try
                    {
                        retval = WebApi.getInstance().getTerms();
                        if (retval != null && retval.getCode() == HttpURLConnection.HTTP_OK)
                        {
                            //Copy into a mutable list so an entry can be appended
                            List<TermsInfo> terms = new ArrayList<TermsInfo>(retval.getObject());
                            if (terms != null)
                            {
                                //Add Google Maps Open Source licenses
                                final String licenses = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(TermsActivity.this);
                                terms.add(new TermsInfo(getString(R.string.KGoogleMaps), licenses.replaceAll("\n", "<br>")));
                                // A new response with the same code and message but the longer
                                // list replaces the original, so onPostExecute treats the Maps
                                // entry like any other term.
                                retval = new HttpResponse<List<TermsInfo>>(retval.getCode(), retval.getMessage(), terms);
                            }
                        }
    
                    }
                    catch (final Throwable t)
                    {
                        // Any Throwable, including one from the license lookup, drops the whole
                        // response, so onPostExecute reports an error instead of showing partial
                        // terms.
                        Log.e("InZonaTa.roApp", t.getMessage(), t);
                        mError = t;
                        retval = null;
                    }
                    return retval;
                }
    
                @Override
                protected void onPostExecute(final HttpResponse<List<TermsInfo>> response) {
                    // The progress view is hidden and the list shown in both outcomes; on failure
                    // the visible list is simply empty.
                    mTermsListView.setVisibility(View.VISIBLE);
                    findViewById(R.id.progress).setVisibility(View.GONE);
    
                    boolean success = true;
                    // Success needs no exception, a non-null response and HTTP 200; a 404
                    // response, for example, fails even though it is non-null.
                    if( mError != null || response == null || response.getCode() != HttpURLConnection.HTTP_OK )
                    {
                        success = false;
                    }
    
                    if( success )
                    {
    
                        final List<TermsInfo> termsListData = response.getObject();
                        mTermsListData.addAll(termsListData);
                        mTermsListAdapter.notifyDataSetChanged();
                    }
                    else
                    {
    
                        // The same string resource is passed as both the id and the message text
                        // of the notification.
                        showErrorNotification(R.string.KErrTermsAndConditions, getString(R.string.KErrTermsAndConditions));
                    }
                }
            }.execute();
        }
    }

    /**
     * Runs the base handling first, then selects the account button again, so this screen's button
     * ends up selected after the drawer closes.
     */
    @Override
    protected void onSearchFiltersSlidingDrawerClosed()
    {
        super.onSearchFiltersSlidingDrawerClosed();
        findViewById(R.id.button_my_account).setSelected(true);
    }

    /**
     * Opts this screen into BaseActivity's analytics tracking under ANALYTICS_NAME.
     */
    @Override
    protected boolean isGoogleAnalyticsTrackable()
    {
        return true;
    }

    @Override
    protected String getGoogleAnalyticsTrackingName()
    {
        return ANALYTICS_NAME;
    }
}
