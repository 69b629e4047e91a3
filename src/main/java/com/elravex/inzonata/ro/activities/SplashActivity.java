/*
 * Shows a full-screen splash, waits for the app's startup work, then opens OffersMapActivity and
 * picks its first page. Once the StartupManager reports FINISHED, or straight away when there is
 * no manager or addListener returns false, launchStartupActivity asks the web API for exclusive
 * offers on a background thread. If that request returns HTTP 200 with at least one offer, the
 * exclusive page is passed as an intent extra; otherwise OffersMapActivity starts with no startup
 * page. A screen view is sent to analytics each time the activity starts.
 */
package com.elravex.inzonata.ro.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.elravex.android.app.Activity;
import com.elravex.android.http.HttpResponse;
import com.elravex.android.managers.StartupManager;
import com.elravex.inzonata.ro.Application;
import com.elravex.inzonata.ro.GoogleAnalyticsTracker;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.model.OfferInfo;
import com.elravex.inzonata.ro.webapi.PagedResponse;
import com.elravex.inzonata.ro.webapi.WebApi;

import java.net.HttpURLConnection;
import java.util.List;

public class SplashActivity extends Activity 
{
    private static final String LOG_TAG = "SplashActivity";
    /**
     * Screen name sent to analytics in onStart.
     */
    private static final String ANALYTICS_NAME = "Loading page";

    @Override
    public void onCreate(final Bundle state)
    {
        super.onCreate(state);
        
        if(!isTaskRoot())
        {
            // Launched from the launcher while the task already has activities: finish this extra instance
            Log.i(LOG_TAG, "!isTaskRoot()");
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            // Only a launcher MAIN intent finishes this instance; any other intent that arrives
            // while this is not the task root still shows the splash.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && intentAction != null
                    && intentAction.equals(Intent.ACTION_MAIN))
            {
                finish();
                Log.i(LOG_TAG, "finish()");
            }
        }
        
        // requestWindowFeature must be called before setContentView, so the title bar and
        // fullscreen flags are set before the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);   
        
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onStart() 
    {
        super.onStart();
        Log.i(LOG_TAG, "onStart()");
        
        //Send tracking information
        GoogleAnalyticsTracker.getInstance().sendScreen(ANALYTICS_NAME);
    }
    
    @Override
    protected void onPostCreate(final Bundle state) 
    {
        super.onPostCreate(state);
        Log.i(LOG_TAG, "onPostCreate()");
        
        // A null manager means there is nothing to wait for, so the next activity is launched at
        // once.
        final StartupManager manager = Application.getStartupManager();
        if (manager == null)
        {
            launchStartupActivity();
        }
        else
        {
            // If addListener returns true, the launch waits for the transition to FINISHED and
            // ignores every other state change; if it returns false, the launch happens right
            // away.
            boolean queued = manager.addListener(new StartupManager.ListenerAdapter()
            {
                @Override
                public void onStateChanged(final StartupManager.State oldState, final StartupManager.State newState) 
                {
                    if( newState == StartupManager.State.FINISHED )
                    {
                        launchStartupActivity();
                    }
                }
            });
            if(!queued)
            {
                launchStartupActivity();
            }
        }        
    }
    
    private final void launchStartupActivity()
    {
        // The network call runs off the main thread, and onPostExecute runs back on the main
        // thread, where it can start the activity.
        new AsyncTask<Void, Void, HttpResponse<PagedResponse<List<OfferInfo>>>>()
        {
            // Set only in doInBackground and read in onPostExecute; a non-null value means the
            // request threw, and the response is then ignored.
            private Throwable mError = null;
            
            @Override
            protected HttpResponse<PagedResponse<List<OfferInfo>>> doInBackground(final Void... params) 
            {
                HttpResponse<PagedResponse<List<OfferInfo>>> retval = null;
                try
                {
                    // Only whether the returned offer list is non-empty is used below.
                    retval = WebApi.getInstance().getOffersExclusive(0, 1, null);
                }
                catch (final Throwable t)
                {
                    Log.e(LOG_TAG, t.getMessage(), t);                    
                    // Any Throwable is caught, so a failed request still ends with
                    // OffersMapActivity being started, just without a startup page.
                    mError = t;
                }
                return retval;
            }
            
            @Override
            protected void onPostExecute(final HttpResponse<PagedResponse<List<OfferInfo>>> response) 
            {           
                OffersMapActivity.Page startupPage = null;
                
                // Example: HTTP 200 with one offer picks EXCLUSIVE; HTTP 500, an empty list, a
                // null body or an exception all leave startupPage null.
                if( mError == null && response != null && response.getCode() == HttpURLConnection.HTTP_OK )
                {
                    final PagedResponse<List<OfferInfo>> pagedResponse = response.getObject();
                    final List<OfferInfo> offers = pagedResponse != null ? pagedResponse.getData() : null;
                    if( offers != null && offers.size() > 0 )
                    {
                        startupPage = OffersMapActivity.Page.EXCLUSIVE;
                    }
                }               
                
                final Intent launchStartupActivityIntent = new Intent(SplashActivity.this, OffersMapActivity.class);
                // When startupPage is null the intent carries no EXTRA_STARTUP_PAGE at all.
                if( startupPage != null )
                    launchStartupActivityIntent.putExtra("EXTRA_STARTUP_PAGE", startupPage);
                startActivity(launchStartupActivityIntent);
            }
        }.execute();
    }
}
