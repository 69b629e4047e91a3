/*
 * Robolectric tests that drive push registration, notification taps, the scheduled location push
 * and analytics logging end to end against StubServer, then check what StubServer recorded or what
 * the shadows hold. Robolectric does not run started services, so every test calls runService to
 * pull the next queued service intent and handle it on the test thread; push and open build on it
 * to fake a GCM message and a tap. The NotificationsHelper singleton outlives each test's
 * application, so @Before logs out and resets the server and @After unregisters. The registration
 * id is only read after the service has handled the launch's registration intent.
 */
package com.elravex.inzonata.ro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Base64;

import com.elravex.inzonata.ro.activities.OffersMapActivity;
import com.elravex.inzonata.ro.notifications.LocationProvider;
import com.elravex.inzonata.ro.notifications.NotificationsHelper;
import com.elravex.inzonata.ro.notifications.NotificationsService;
import com.elravex.inzonata.ro.webapi.WebApi;
import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import stubserver.StubServer;

/** J23 push notifications, J24 scheduled location push, J26 analytics and crash reporting. */
public class NotificationsTest extends AppTestBase
{
    /**
     * Path of the key-publishing call, used both to swap its route and to find its last request.
     */
    private static final String SET_APP_KEY = "/api/execute/set_app_key";

    /**
     * Each test starts logged out, with StubServer's recorded calls, keys and locations emptied,
     * so counts and lookups see only this test's traffic.
     */
    @Before
    public void loggedOut() throws Throwable
    {
        logOut();
        StubServer.reset();
    }

    /** The helper outlives the test's application: leave it unregistered, as the next test's start expects. */
    @After
    public void unregister()
    {
        // Unregistering starts one more service intent; handling it here keeps it from being the
        // intent the next test's runService picks up.
        if (NotificationsHelper.getInstance().isRegistered())
        {
            NotificationsHelper.getInstance().unregister();
            runService();
        }
    }

    @Test
    public void j23_registersPublishesTheKeyAndOpensThePushedPage() throws Throwable
    {
        launch();
        runService();                                                        // the REGISTRATION broadcast sent by the start
        // The launch's registration intent has now been handled, so the id is expected to be
        // non-empty.
        final String key = GCMRegistrar.getRegistrationId(app());
        assertTrue(key.length() > 0);
        // A null user matches only a key published without an account, i.e. before the login
        // below.
        waitFor(() -> published(key, null));
        WebApi.getInstance().login("ana.popescu@example.ro", "parola123");
        waitFor(() -> published(key, "ana.popescu@example.ro"));           // again for the account after a login

        // The notification type picks the tab the tapped notification opens: "0" the daily page,
        // "2" the exclusive one; push itself checks that the shown text is the decoded title.
        assertEquals(app().getString(R.string.KDailyOffers), pageTitle(open(push("0", "Oferta zilei", null))));
        assertEquals(app().getString(R.string.KExclusiveOffers), pageTitle(open(push("2", "Oferte exclusive", null))));
        // Two geo pushes carrying different offers_set_id values stay in the manager together, so
        // each pending intent has to keep its own extras.
        final Notification first = push("1", "Oferte în zona ta", "7");
        final Notification second = push("1", "Alte oferte în zona ta", "12");   // both shown before either is tapped
        final OffersMapActivity geo = open(first);
        assertEquals(app().getString(R.string.KOffersInYourArea), pageTitle(geo));
        geo.findViewById(R.id.button_show_offers_local).performClick();     // the list of offers in the drawer: the geo set
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));     // the drawer slides open
        // Polls until the local offers request carries set id "7", the one from the first push.
        waitFor(() -> StubServer.last("/api/execute/get_local_offers") != null
                && "7".equals(StubServer.last("/api/execute/get_local_offers").p("geo_offers_set_id")));
        assertEquals("12", open(second).getIntent().getStringExtra("EXTRA_NOTIFICATION_OFFERS_SET_ID"));   // each opens its own set
    }

    @Test
    public void j24_firstFixStartsTheScheduledLocationPush() throws Exception
    {
        launch();
        runService();
        final LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        waitFor(() -> !shadowOf(manager).getLocationUpdateListeners().isEmpty());   // the fused location stand-in asked for fixes
        // The fix is stamped with the current time, so it counts as fresh.
        final Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(44.4268);
        fix.setLongitude(26.1025);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        waitFor(() -> !StubServer.LOCATIONS.isEmpty());                       // the ticker pushes at once
        final Map<String, String> pushed = StubServer.LOCATIONS.get(0);
        // Coordinates reach the server with six decimal places: 44.4268 is sent as "44.426800".
        assertEquals("44.426800", pushed.get("lat"));
        assertEquals("26.102500", pushed.get("long"));
        // The location push carries the same registration id and app id as the published key.
        assertEquals(GCMRegistrar.getRegistrationId(app()), pushed.get("key"));
        assertEquals(((com.elravex.android.app.Application) app()).getApplicationId(), pushed.get("app_id"));
    }

    /**
     * Analytics hits and the crash reporter's start are read back from ShadowLog under their log
     * tags.
     */
    @Test
    public void j26_screenHitsReachAnalyticsAndCrashReportingStarts()
    {
        final OffersMapActivity main = launch();
        assertTrue(logs("Crashlytics").contains("start " + app().getPackageName()));
        final ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(4);                                             // DAILY
        waitFor(() -> logs("GoogleAnalytics").contains("&cd=Daily offer page"));
        final String hits = logs("GoogleAnalytics");
        // The hit log is the failure message; the loading page must be reported before the
        // exclusive page, the start tab.
        assertTrue(hits, hits.indexOf("&cd=Loading page") < hits.indexOf("&cd=Exclusive offer page"));
    }

    @Test
    public void locationPushLetsItsWakeLockGoOnFailureAndStaysOffOnceTurnedOff() throws Exception
    {
        // A one-element array, so that the proxy's lambda can set the flag.
        final boolean[] connected = { false };
        final LocationProvider provider = new LocationProvider(app());
        // The first client is dropped while still connecting; only the second listener's flag is
        // read, so a callback from the dropped client cannot pass the check.
        provider.connect(listener(new boolean[1]));
        provider.disconnect();                                               // while still connecting
        provider.connect(listener(connected));
        idle();
        assertTrue(connected[0]);                                            // a new client, not the dropped one

        launch();
        runService();
        // The scheduled push holds a wake lock while its location client connects.
        waitFor(() -> ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld());
        // The failure callback has to release that lock.
        pushListener().onConnectionFailed(null);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        NotificationsHelper.getInstance().setScheduledLocationsPushEnabled(true);
        idle();
        // A suspended connection schedules a rebuild one minute later; idling 61 seconds runs past
        // that delay, so a rebuild that still ran would hold the lock again.
        pushListener().onConnectionSuspended(1);                             // a rebuild is due in a minute,
        NotificationsHelper.getInstance().setScheduledLocationsPushEnabled(false);   // but the push is turned off first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private static LocationProvider.Listener listener(final boolean[] connected)
    {
        // Every interface method is answered with null and ignored, except onConnected, which is
        // OR-ed in so that later callbacks cannot clear the flag.
        return (LocationProvider.Listener) Proxy.newProxyInstance(LocationProvider.class.getClassLoader(), new Class<?>[] { LocationProvider.Listener.class },
                (proxy, method, args) -> { connected[0] |= method.getName().equals("onConnected"); return null; });
    }

    /** The scheduled location push's own listener, for what the stand-in never reports: a failed or suspended connection. */
    private static LocationProvider.Listener pushListener() throws Exception
    {
        // Reads two private fields by name; a renamed field throws NoSuchFieldException and fails
        // the test.
        final Field provider = NotificationsHelper.class.getDeclaredField("mLocationProvider"), listener = LocationProvider.class.getDeclaredField("mListener");
        provider.setAccessible(true);
        listener.setAccessible(true);
        return (LocationProvider.Listener) listener.get(provider.get(NotificationsHelper.getInstance()));
    }

    @Test
    public void unknownTypesAreIgnoredAndARefusedKeyIsPublishedAgain() throws Exception
    {
        launch();
        // put hands back the route it replaced, restored in finally so that later calls get the
        // normal answer again.
        final StubServer.Route setAppKey = StubServer.ROUTES.put(SET_APP_KEY, r -> StubServer.ok(false));
        try
        {
            runService();                                                    // registered: the key is sent and refused
            waitFor(() -> StubServer.last(SET_APP_KEY) != null);
        }
        finally
        {
            StubServer.ROUTES.put(SET_APP_KEY, setAppKey);
        }
        // A refused key is not recorded in KEYS.
        assertTrue(StubServer.KEYS.isEmpty());
        // Each poll advances the main looper 60 seconds, so the one-minute retry timer fires
        // before the next check.
        waitFor(() -> {                                                      // retried a minute later
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            return published(GCMRegistrar.getRegistrationId(app()), null);
        });

        // Type "3" shows no notification, so push returns null.
        assertEquals(null, push("3", "Necunoscut", null));
    }

    private static android.app.Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the NotificationsService that the GCM receiver started (Robolectric does not run started services). */
    private static void runService()
    {
        // Waits until the receiver has queued a service intent, then consumes it; creating the
        // service and calling onHandleIntent directly runs its work synchronously here.
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        final Intent intent = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(NotificationsService.class, intent).create().get().onHandleIntent(intent);
    }

    /** Sends a GCM message as the push server would and returns the notification it shows (or null). */
    private static Notification push(final String type, final String title, final String offersSetId)
    {
        // Counts notifications before the broadcast: a new one shows as a larger count and is
        // taken as the last entry, otherwise the result is null.
        final NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        final int shown = shadowOf(manager).getAllNotifications().size();
        // The title travels Base64-encoded, and the package category and explicit package make the
        // broadcast reach this app's receiver.
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
                .addCategory(app().getPackageName()).putExtra("notification_type", type)
                .putExtra("title", Base64.encodeToString(title.getBytes(), Base64.DEFAULT)).putExtra("offers_set_id", offersSetId));
        runService();
        final int now = shadowOf(manager).getAllNotifications().size();
        final Notification notification = now > shown ? shadowOf(manager).getAllNotifications().get(now - 1) : null;
        if (notification != null)
            assertEquals(title, shadowOf(notification).getContentText());
        return notification;
    }

    /** Taps the notification: the activity its intent starts, created and shown. */
    private static OffersMapActivity open(final Notification notification) throws Exception
    {
        // Every notification is titled with the app name; sending its content intent records the
        // started activity, which is then built and set up.
        assertEquals(app().getString(R.string.KApplicationName), shadowOf(notification).getContentTitle());
        notification.contentIntent.send();
        final Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(OffersMapActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OffersMapActivity.class, intent).setup().get();
    }

    private static CharSequence pageTitle(final OffersMapActivity activity)
    {
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        return pager.getAdapter().getPageTitle(pager.getCurrentItem());
    }

    private static boolean published(final String key, final String user)
    {
        // Objects.equals lets a null user match only a record without a user; the key and app id
        // must both match.
        return StubServer.KEYS.stream().anyMatch(k -> key.equals(k.get("app_and_key")) && Objects.equals(user, k.get("user"))
                && ((com.elravex.android.app.Application) app()).getApplicationId().equals(k.get("app_id")));
    }

    private static String logs(final String tag)
    {
        // Joins every message under the tag with newlines, so a contains check covers all of them.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }
}
