/*
 * Sets up application-wide services when the process starts and builds a watermark bitmap on
 * demand. A static initializer registers a startup task that sleeps 2000 ms with the inherited
 * startup manager. onCreate then starts Crashlytics, installs a WebApi handler, starts
 * notification registration on a background thread and initializes the Facebook SDK. After a
 * login, the handler either registers notifications or republishes the existing key. getWatermark
 * builds and caches a faint, diagonally rotated bitmap of the app label and version, sized from
 * the display metrics.
 */
package com.elravex.inzonata.ro;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.elravex.android.managers.StartupManager;
import com.elravex.inzonata.ro.model.SessionInfo;
import com.elravex.inzonata.ro.notifications.NotificationsHelper;
import com.elravex.inzonata.ro.webapi.WebApi;

public final class Application extends com.elravex.android.app.Application
{
    public static final String LOG_TAG = "InZonaTa.roApp";

    static
    {
        // Runs when the class is loaded, before any instance exists, so the task is registered
        // ahead of onCreate.
        getStartupManager().registerTask(new DelayStartupTask(2000));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.i(LOG_TAG,"Application Create");

        // Initialize the Crashlytics plugin:
        {
            Crashlytics.start(this);
            Log.i(LOG_TAG,"Crashlytics.start(this);");
        }

        // Register a WebApi.Handler that will take particular actions
        // on particular WebApi responses:
        {
            // Installed before notifications start, so WebApi responses, including logins, reach
            // WebApiHandler from this point on.
            WebApi.getInstance().setHandler(new WebApiHandler());
            Log.i(LOG_TAG,"WebApi.getInstance().setHandler(new WebApiHandler());");
        }

        // Initialize the notifications front-end so that everything
        // is ready by the time we need it:
        initializeNotifications();

        // Initialize the Facebook SDK:
        {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
    }

    // Registers for notifications off of the main thread, then
    // enables the scheduled locations push.
    private final void initializeNotifications()
    {
        Log.i(LOG_TAG,"initializeNotifications()");
        // doInBackground runs on a worker thread; onPostExecute runs on the main thread once it
        // returns, so these steps keep that order.
        new AsyncTask<Void,Void,Void>()
        {
            private final NotificationsHelper mAtNotificationsHelper;

            {
                // The instance initializer runs when the task is constructed, on the calling
                // thread, so both callbacks share one helper reference.
                mAtNotificationsHelper = NotificationsHelper.getInstance();
            }

            @Override
            protected final Void doInBackground(final Void... params)
            {
                // Registration is skipped when the helper already reports being registered, so a
                // relaunch does not register again.
                if(!mAtNotificationsHelper.isRegistered())
                    mAtNotificationsHelper.register();
                return null;
            }

            @Override
            protected final void onPostExecute(final Void result)
            {
                // Reached whether or not registration was needed, since it only waits for
                // doInBackground to finish.
                mAtNotificationsHelper.setScheduledLocationsPushEnabled(true);
            }
        }
            .execute();
    }

    // A handler that will take particular actions on particular
    // WebApi responses:
    public static final class WebApiHandler extends WebApi.Handler
    {
        @Override
        public void onLogin(final SessionInfo session_info)
        {
            super.onLogin(session_info);
            Log.i(LOG_TAG,"WebApiHandler onLogin");
            // Register after the login, or publish the existing key.
            NotificationsHelper notificationsHelper = NotificationsHelper.getInstance();
            // Each login leads to exactly one of these two calls: a new registration when none
            // exists, otherwise a republish of the current key.
            if(!notificationsHelper.isRegistered())
                notificationsHelper.register();
            else
                notificationsHelper.publishNotificationsKey();
        }

        @Override
        public void onLogout()
        {
            super.onLogout();
        }
    }

    /**
     * Startup task that blocks the thread running it for mDelay milliseconds; the static
     * initializer creates it with 2000.
     */
    private static final class DelayStartupTask extends StartupManager.StartupTask
    {
        private final long mDelay;

        public DelayStartupTask(final long delay)
        {
            mDelay = delay;
        }

        @Override
        public void execute() throws Throwable
        {
            // An interrupt surfaces as InterruptedException through the Throwable that execute
            // declares.
            Thread.sleep(mDelay);
        }
    }

    /**
     * Null until the first getWatermark call, then holds the bitmap for all later calls.
     */
    private static Bitmap mWatermark;

    public static final Bitmap getWatermark()
    {
        if(mWatermark==null)
        {
            final Context app;
            app = getInstance();

            final DisplayMetrics display_metrics;
            display_metrics = app.getResources().getDisplayMetrics();

            final String watermark;
            // Yields the application label and versionName joined by a space, for example label X
            // and version 1.2 give "X 1.2"; if the package lookup fails it falls back to app_name.
            watermark = new Object()
            {
                private final String app_name = "InZonaTa.roApp";

                private final String app_version;

                {
                    String app_version;
                    try
                    {
                        final PackageManager pckMgr;
                        pckMgr = app.getPackageManager();

                        final ApplicationInfo appInfo = app.getApplicationInfo();

                        final PackageInfo pckInfo = pckMgr.getPackageInfo(app.getPackageName(),0);
                        app_version = String.format
                        (
                            "%1$s %2$s",
                            pckMgr.getApplicationLabel(appInfo),
                            pckInfo.versionName
                        );
                    }
                    catch(final PackageManager.NameNotFoundException exception)
                    {
                        app_version = app_name;
                    }
                    this.app_version = app_version;
                }

                @Override
                public final String toString()
                {
                    return app_version;
                }
            }
                .toString();

            final Paint paint;
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.LEFT);
            // The alpha byte 0x19 is 25 of 255, so the text is black at about 10% opacity.
            paint.setColor(0x19000000);

            final float start_size;
            // 50 sp is converted to pixels through the display density and the user font scale.
            start_size = TypedValue.applyDimension
            (
                TypedValue.COMPLEX_UNIT_SP,50f,display_metrics
            );
            paint.setTextSize(start_size);

            final float text_size;
            // Measured at the start size so the next step can scale it linearly, e.g. start 150
            // px, width 800 px, screen height 1920 px gives 150 * 0.75 * 1920 / 800 = 270 px,
            // making the text about 1440 px wide.
            text_size = paint.measureText(watermark);

            // Scale the text so that its width is 75% of the screen height:
            paint.setTextSize
            (
                paint.getTextSize() * (0.75f * (float)(display_metrics.heightPixels) / text_size)
            );

            final Rect bounds;
            bounds = new Rect();
            // Bounds are the tight glyph box relative to the baseline origin, so top is negative
            // and left may be non-zero.
            paint.getTextBounds(watermark,0,watermark.length(),bounds);

            final int width;
            width = bounds.width();
            final int height;
            height = bounds.height();
            final Bitmap source;
            // The bitmap matches the glyph box exactly, with no margin.
            source = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);

            // Draw source on a temporary canvas:
            final Canvas canvas;
            canvas = new Canvas(source);

            // Offsetting by -left and -top moves the glyph box to pixel (0,0), placing the
            // baseline at -top.
            canvas.drawText(watermark,-bounds.left,-bounds.top,paint);

            // Now rotate to generate a new bitmap:
            final Matrix matrix;
            matrix = new Matrix();

            final double screen_slope;
            // Height over width, e.g. 1920 / 1080 gives about 1.78.
            screen_slope = (float)(display_metrics.heightPixels) / display_metrics.widthPixels;

            final float angle;
            // atan(1.78) is about 60.6 degrees; it is negated because Android rotates clockwise
            // for positive angles, so the text rises from lower left to upper right along the
            // screen diagonal.
            angle = (float)(Math.toDegrees(Math.atan(screen_slope))) * -1f;

            matrix.postRotate(angle);

            // With a rotation matrix the result grows to the rotated bounds; the true flag enables
            // filtering to smooth the rotated edges.
            mWatermark = Bitmap.createBitmap
            (
                source,0,0,source.getWidth(),source.getHeight(),matrix,true
            );
        }

        return mWatermark;
    }

    // Keys of application level preferences.
    public static final class Preferences
    {
        public static final String KEY_ROUTE_METHOD = "PREFERENCE_ROUTE_METHOD";
    }
}
