/*
 * Runs Robolectric tests of the whole app against a local server. startServer starts the server
 * and sends the JVM's HTTP and HTTPS proxy traffic to it, with a trust store so TLS handshakes
 * succeed. The app keeps sessions and filter choices in singletons and statics that outlast a
 * test, so logOut and clearFilters reset them. The waiting helpers take turns draining the paused
 * main looper and sleeping, because background tasks run on real threads and post their results
 * back to that looper. next and launch build on waitFor to follow activity starts as Android
 * would.
 */
package com.elravex.inzonata.ro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.elravex.inzonata.ro.activities.BaseActivity;
import com.elravex.inzonata.ro.activities.OffersMapActivity;
import com.elravex.inzonata.ro.activities.SplashActivity;
import com.elravex.inzonata.ro.webapi.WebApi;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the stand-in server, points the app at it through the proxy settings and runs the app as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.ManagedDialogs.class)
public abstract class AppTestBase
{
    /** Android's own managed dialogs: Robolectric's shadow asks only onCreateDialog(int), the screens answer onCreateDialog(int, Bundle). */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity
    {
        @ForType(Activity.class)
        interface Real { @Direct void showDialog(int id); @Direct boolean showDialog(int id, Bundle args); @Direct void dismissDialog(int id); @Direct void removeDialog(int id); }

        /**
         * realActivity is the Activity this shadow wraps. A reflector is built on every call, so
         * nothing is cached between activities.
         */
        private Real real() { return Reflector.reflector(Real.class, realActivity); }
        @Implementation protected void showDialog(int id) { real().showDialog(id); }
        @Implementation protected boolean showDialog(int id, Bundle args) { return real().showDialog(id, args); }
        @Implementation protected void dismissDialog(int id) { real().dismissDialog(id); }
        @Implementation protected void removeDialog(int id) { real().removeDialog(id); }
    }

    /**
     * The field is static and shared by every subclass, so a server started once is reused rather
     * than started again.
     */
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Repeated @BeforeClass calls find the field set and skip setup, so the port and the
        // system properties stay as first set.
        if (server == null)
        {
            // Port 0 lets the OS choose a free port, and server.port() reads it back for the proxy
            // properties.
            server = StubServer.start(0);
            // Connections that use the JVM's default proxy settings go to this server whatever
            // host they name.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(server.port()));
            // The path is relative, so it resolves against the test's working directory.
            System.setProperty("javax.net.ssl.trustStore", "stubs/server/stubserver/yahoo.p12");
            System.setProperty("javax.net.ssl.trustStorePassword", "stubserver");
        }
    }

    /** Runs the main looper until the condition holds (background tasks use real threads). */
    protected static void waitFor(final BooleanSupplier condition)
    {
        // The deadline is 20 seconds. Past it, the assertion below fails with "timed out".
        final long end = System.currentTimeMillis() + 20000;
        while (true)
        {
            // The looper is drained before each check, so results that background threads posted
            // are delivered before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // This fails only once the condition is still false after the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives background threads time to run. An interruption is rethrown
            // unchecked, which ends the wait.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Ends the app's session, which lives on between tests. */
    protected static void logOut() throws Throwable
    {
        // A null token means no session is open, so no logout request is sent.
        if (WebApi.getInstance().getSessionInfo().getToken() != null)
            WebApi.getInstance().logout();
    }

    /** Forgets the filters drawer's data and choice, kept in BaseActivity's statics between tests. */
    protected static void clearFilters() throws Exception
    {
        // String.matches needs the whole name to match, and ".*" allows any suffix. For example, a
        // static named sCityList would be set to null, while sOther would not.
        for (Field f : BaseActivity.class.getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers()) && f.getName().matches("s(Category|County|City|Selected).*")) { f.setAccessible(true); f.set(null, null); }
    }

    /** Runs the main looper until the background tasks started so far (run one after another) have ended and reported. */
    protected static void finishBackgroundWork()
    {
        // AsyncTask.SERIAL_EXECUTOR runs tasks in the order they were queued, so countDown runs
        // only after every task queued before it has finished.
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
        // A task's onPostExecute is posted to the main looper after its work ends, so a further
        // idle delivers it along with any delayed follow-ups.
        idle();
    }

    /** Runs the main looper a second on, as the screen's animations and delays need. */
    protected static void idle()
    {
        // The paused looper's clock moves on one second, and every message due by then runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps a list row as a user does. */
    protected static void tap(final ListView list, final int position)
    {
        // Idling first lets pending adapter changes and layout settle before the row is built.
        idle();
        // The row view and the item id come from the adapter, so the click listener gets the same
        // arguments a real tap would give.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** The next activity that the given one starts, created and shown as Android would. */
    protected static <T extends Activity> T next(final Activity from, final Class<T> type)
    {
        // peekNextStartedActivity leaves the intent queued, and getNextStartedActivity below takes
        // it off. A later call therefore sees the start after this one.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        final Intent intent = shadowOf(from).getNextStartedActivity();
        // This fails if the activity started was of another class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and makes the activity visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the app from its launcher intent, through SplashActivity to the main screen. */
    protected static OffersMapActivity launch()
    {
        // The launcher intent names the activity declared for the launcher in the manifest.
        final Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, main).setup().get();
        // This expects the splash screen itself to start OffersMapActivity.
        return next(splash, OffersMapActivity.class);
    }
}
