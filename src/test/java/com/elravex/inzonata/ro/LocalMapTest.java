/*
 * Tests the map page of OffersMapActivity, its marker popup and the offer map in
 * OfferDetailsActivity, against the replies the local server gives. Each test sets a GPS state
 * through the shadow LocationManager and launches a screen. It then taps views, markers and popups
 * and checks the markers, list order, dialogs, notifications and the request parameters recorded
 * in StubServer.CALLS. fresh() runs both before and after every test, so the filter statics and
 * preferences do not carry over from one test to the next. The helpers at the end find the map, a
 * marker by title and the newest popup window, and count the requests sent to each path.
 */
package com.elravex.inzonata.ro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.elravex.android.google.directions.Directions;
import com.elravex.android.managers.PreferencesManager;
import com.elravex.inzonata.ro.activities.OfferDetailsActivity;
import com.elravex.inzonata.ro.activities.OffersMapActivity;
import com.elravex.inzonata.ro.model.OfferInfo;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;

/** J5 the LOCAL page (map, fix, pins, nearby list, geo set) and J6 the marker popup (details, route). */
public class LocalMapTest extends AppTestBase
{
    /**
     * These are the request paths as the server records them. StubServer.last and count use them
     * to find a page's requests.
     */
    private static final String PINS = "/api/execute/get_pin_offers", LOCAL = "/api/execute/get_local_offers", ROUTE = "/maps/api/directions/json";

    /** Filters live in BaseActivity's statics and preferences in a process-wide manager: each test starts afresh. */
    @Before
    @After
    public void fresh() throws Exception
    {
        StubServer.reset();
        clearFilters();
        // With no saved filters, every category starts selected. The tutorial and the disclaimer
        // are turned off so no overlay or dialog covers the map unless a test turns them back on.
        PreferencesManager.getInstance().set("PREFERENCE_KEY_FILTERS", (String) null);
        PreferencesManager.getInstance().set("PREFERENCE_KEY_SHOW_TUTORIAL", false);
        PreferencesManager.getInstance().set("PREFERENCE_KEY_SHOW_NOTIFICATIONS_DISCLAIMER", false);
        // The route mode is stored as the enum ordinal. j6 switches it to WALKING and expects
        // "walking" in the route request.
        PreferencesManager.getInstance().set("PREFERENCE_ROUTE_METHOD", Directions.TravelMode.DRIVING.ordinal());
    }

    /**
     * The screen is fixed at 360 by 640 dp for the camera and layout checks.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void j5_localPageShowsThePinsAndOffersAroundTheFix()
    {
        // Both flags are on, so the first visit shows the tutorial overlay and then the disclaimer
        // dialog.
        PreferencesManager.getInstance().set("PREFERENCE_KEY_SHOW_TUTORIAL", true);
        PreferencesManager.getInstance().set("PREFERENCE_KEY_SHOW_NOTIFICATIONS_DISCLAIMER", true);
        fix(44.43, 26.10);
        final OffersMapActivity a = launch();
        a.findViewById(R.id.button_map).performClick();
        final View tutorial = a.findViewById(R.id.view_map_tutorial_overlay);
        waitFor(() -> tutorial.getVisibility() == View.VISIBLE);              // first use
        tutorial.performClick();
        final GoogleMap map = map(a);
        waitFor(() -> map.getMarkers().size() == 11);                          // 7 pins near the fix, then the 4 others
        // The first pins request carries the fix with six decimals, so 44.43 becomes "44.430000".
        // The last one carries no lat at all.
        assertEquals("44.430000", StubServer.CALLS.stream().filter(r -> r.path.equals(PINS)).findFirst().get().p("lat"));
        assertNull(StubServer.last(PINS).p("lat"));                            // all places
        final LatLng camera = map.getCameraPosition().target;                  // fitted to the fix and its pins
        // The camera target must lie in a small box around the fix at 44.43, 26.10.
        assertTrue(camera.latitude > 44.41 && camera.latitude < 44.51 && camera.longitude > 26.05 && camera.longitude < 26.13);

        final Dialog disclaimer = ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        // The disclaimer text is the string resource formatted with 10.
        assertEquals(a.getString(R.string.KGeoLocalizedNotificationsDisclaimer, 10), text(disclaimer.findViewById(R.id.text_message)));
        disclaimer.findViewById(R.id.button_ok).performClick();
        assertFalse(disclaimer.isShowing());

        final View show = a.findViewById(R.id.button_show_offers_local);
        assertEquals(View.VISIBLE, show.getVisibility());
        show.performClick();
        idle();
        assertTrue(((SlidingDrawer) a.findViewById(R.id.sliding_drawer_list_offers_local)).isOpened());
        final ListView list = (ListView) a.findViewById(R.id.list_offers_local);
        waitFor(() -> ids(list).size() == 7);
        assertEquals(Arrays.asList(3, 1, 2, 5, 4, 6, 12), ids(list));          // nearest first
        // The local request sends the fix with six decimals and a limit of 30.
        assertEquals("44.430000", StubServer.last(LOCAL).p("lat"));
        assertEquals("26.100000", StubServer.last(LOCAL).p("lon"));
        assertEquals("30", StubServer.last(LOCAL).p("limit"));

        // The tutorial's own dismissal, 20 s on, finds it dismissed already: no second location listener.
        final LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // The number of GPS listeners is taken before the clock moves on 20 seconds. An equal
        // count afterwards shows the late dismissal added no listener.
        final int listeners = shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(listeners, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void j6_markerPopupOpensTheOfferOrDrawsTheRouteToIt()
    {
        PreferencesManager.getInstance().set("PREFERENCE_ROUTE_METHOD", Directions.TravelMode.WALKING.ordinal());
        final OffersMapActivity a = localPage(44.43, 26.10);
        final GoogleMap map = map(a);
        final Marker marker = marker(map, "Masaj de relaxare");                 // offer 3
        assertTrue(map.clickMarker(marker));
        // Passing null accepts any popup that is showing.
        PopupWindow popup = popup(null);
        // The map zooms to 13 and centres on the marker's latitude, to within 1e-9, before the
        // popup shows.
        assertEquals(13f, map.getCameraPosition().zoom, 0.01);                   // centred on the marker first
        assertEquals(marker.getPosition().latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals("Masaj de relaxare", text(popup.getContentView().findViewById(R.id.text_offer_title)));
        popup.getContentView().findViewById(R.id.button_details).performClick();
        // The details button closes the popup and starts OfferDetailsActivity with the offer id
        // "3" as an extra.
        assertFalse(popup.isShowing());
        final Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(OfferDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("3", details.getStringExtra("EXTRA_OFFER_ID"));

        assertTrue(map.clickMarker(marker));                                    // already centred: at once
        // Passing the old popup makes the wait hold out for a new window, so a popup left over
        // from before cannot pass.
        popup = popup(popup);
        popup.getContentView().findViewById(R.id.button_show_route).performClick();
        waitFor(() -> map.getPolylines().size() == 1);
        final StubServer.Req r = StubServer.last(ROUTE);
        // The origin is the fix and the destination is offer 3's position, both with six decimals.
        assertEquals("44.430000,26.100000", r.p("origin"));
        assertEquals("44.425000,26.120000", r.p("destination"));
        assertEquals("walking", r.p("mode"));
        final List<LatLng> points = map.getPolylines().get(0).getPoints();
        // The polyline runs from the fix's longitude to the offer's, to within 1e-5.
        assertEquals(26.10, points.get(0).longitude, 1e-5);
        assertEquals(26.12, points.get(points.size() - 1).longitude, 1e-5);
        final View info = a.findViewById(R.id.view_map_route_info);
        assertEquals(View.VISIBLE, info.getVisibility());
        // The labels are the string resources formatted with the distance and duration texts from
        // the route reply.
        assertEquals(a.getString(R.string.KDistanceLabel, "1.7 km"), text(info.findViewById(R.id.text_route_distance)));
        assertEquals(a.getString(R.string.KDurationLabel, "20 min"), text(info.findViewById(R.id.text_route_duration)));

        info.findViewById(R.id.button_close).performClick();                    // the route goes, the popup comes back
        assertEquals(0, map.getPolylines().size());
        assertEquals(View.GONE, info.getVisibility());
        // A new popup window must show once the route is closed.
        popup(popup);
    }

    @Test
    public void offerMapOpenedTwiceKeepsOneMarkerAndRoute()
    {
        fix(44.43, 26.10);
        final OfferDetailsActivity offer = Robolectric.buildActivity(OfferDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OfferDetailsActivity.class).putExtra(OfferDetailsActivity.EXTRA_OFFER_ID, "2")).setup().get();
        // The route info view showing means the first route was drawn, so any request after this
        // one would be a second route.
        waitFor(() -> offer.findViewById(R.id.view_map_route_info).getVisibility() == View.VISIBLE);
        final GoogleMap map = ((MapView) offer.findViewById(R.id.map)).getMap();
        // Route requests made so far; the loop must add none.
        final int routes = count(ROUTE);
        for (int i = 0; i < 2; i++)
        {
            offer.findViewById(R.id.image_map).performClick();
            idle();
            assertEquals(View.VISIBLE, offer.findViewById(R.id.container_map_overlay).getVisibility());
            // Back closes the full-screen map overlay and returns to the details screen.
            offer.onBackPressed();
        }
        idle();
        // Opening the map twice must leave a single marker.
        assertEquals(1, map.getMarkers().size());
        assertEquals(routes, count(ROUTE));
    }

    @Test
    public void pinsOutsideTheLocalSetAreAddedOnceAndMarkersFollowTheCategories() throws Exception
    {
        final OffersMapActivity a = localPage(44.43, 26.10);
        final GoogleMap map = map(a);
        final HashSet<String> titles = new HashSet<>();
        for (Marker m : map.getMarkers()) titles.add(m.getTitle());
        // The set removes duplicate titles, so 11 distinct titles means no pin was added twice.
        assertEquals(11, titles.size());                                       // one marker a pin

        final SlidingDrawer drawer = (SlidingDrawer) a.findViewById(R.id.view_search_filters_sliding_drawer);
        a.findViewById(R.id.button_filter_search).performClick();
        idle();
        final ListView categories = (ListView) drawer.findViewById(R.id.list_search_filters);
        // The drawer reloads its categories when opened, so the wait lasts until all 7 rows show.
        waitFor(() -> categories.getVisibility() == View.VISIBLE && categories.getAdapter().getCount() == 7);   // reloaded on opening
        tap(categories, 0);                                                    // all were selected: none now
        tap(categories, 1);                                                    // Restaurante
        drawer.findViewById(R.id.button_done).performClick();
        idle();
        final List<String> shown = new ArrayList<>();
        // Markers outside the chosen category are hidden rather than removed, so only visible ones
        // count.
        for (Marker m : map.getMarkers()) if (m.isVisible()) shown.add(m.getTitle());
        assertEquals(4, shown.size());                                         // offers 1, 2, 11, 12
        assertTrue(shown.contains("Cină la restaurant în Otopeni"));

        // Far from every offer: the server's range in the dialog, and all pins still on the map.
        StubServer.reset();
        // This fix at 47.0, 28.0 is far from every offer, so the local set comes back empty.
        final OffersMapActivity b = localPage(47.0, 28.0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The dialog formats the server's range, 10, into the message.
        assertEquals(a.getString(R.string.KErrNoOffersInYourAreaFmt, 10), text(ShadowDialog.getLatestDialog().findViewById(R.id.text_message)));
        waitFor(() -> map(b).getMarkers().size() == 11);
        // With no local offers, the button that shows the list is hidden.
        assertEquals(View.GONE, b.findViewById(R.id.button_show_offers_local).getVisibility());
    }

    @Test
    public void geoNotificationListsItsOffersSetUntilTheDrawerCloses()
    {
        fix(44.43, 26.10);
        // The geo notification passes its offers set id "7" as an extra.
        final Intent geo = new Intent(RuntimeEnvironment.getApplication(), OffersMapActivity.class).putExtra("EXTRA_NOTIFICATION_OFFERS_SET_ID", "7");
        final OffersMapActivity a = Robolectric.buildActivity(OffersMapActivity.class, geo).setup().get();
        waitFor(() -> map(a).getMarkers().size() == 11);
        final SlidingDrawer drawer = (SlidingDrawer) a.findViewById(R.id.sliding_drawer_list_offers_local);
        a.findViewById(R.id.button_show_offers_local).performClick();
        idle();
        final ListView list = (ListView) a.findViewById(R.id.list_offers_local);
        waitFor(() -> ids(list).size() == 3);
        assertEquals(Arrays.asList(1, 3, 5), ids(list));
        // The local request for this list carries the set id rather than relying on the fix alone.
        assertEquals("7", StubServer.last(LOCAL).p("geo_offers_set_id"));

        a.onBackPressed();                                                     // closes the drawer
        idle();
        assertFalse(drawer.isOpened());
        a.findViewById(R.id.button_show_offers_local).performClick();
        idle();
        waitFor(() -> ids(list).size() == 7);                                  // by the fix again
        // After the drawer closes, the set id is gone from the next local request.
        assertNull(StubServer.last(LOCAL).p("geo_offers_set_id"));
    }

    @Test
    public void withoutProviderFixOrConnectionTheMessagesShow()
    {
        final LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS and network both off, the map page shows the location settings dialog.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        final OffersMapActivity a = launch();
        a.findViewById(R.id.button_map).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.button_location_settings) != null);
        idle();
        final View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();   // most of the screen wide, not a strip
        // The dialog must be wider than nine tenths of the screen: width × 10 > screen × 9. On a
        // 360-wide screen that means more than 324.
        assertTrue(window.getWidth() + " of " + a.getWindow().getDecorView().getWidth(), window.getWidth() * 10 > a.getWindow().getDecorView().getWidth() * 9);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_location_settings).performClick();
        // The settings button opens the system's location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        final GoogleMap map = map(a);                                          // no fix: the default place and all pins
        waitFor(() -> map.getMarkers().size() == 11);
        assertNull(StubServer.last(PINS).p("lat"));
        // Without a fix, the camera falls back to latitude 44.4325.
        assertEquals(44.4325, map.getCameraPosition().target.latitude, 1e-9);
        final Marker marker = marker(map, "Masaj de relaxare");
        route(map, marker);
        // With no provider on, a route request only posts this notification.
        assertTrue(notified(a, R.string.KErrNoLocationSourcesAvailable));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);   // enabled, no fix yet
        route(map, marker);
        assertTrue(notified(a, R.string.KErrNoLocationAvailablePleaseWait));

        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final PopupWindow popup = route(map, marker);
        // The popup stays open while the no-connection dialog shows.
        assertTrue(popup.isShowing());
        final Dialog offline = ShadowDialog.getLatestDialog();                 // the no-connection dialog
        assertTrue(offline.isShowing() && offline.findViewById(R.id.button_settings) != null);
        offline.findViewById(R.id.button_close).performClick();
        // Pin requests counted before the offline fix; the count must not change.
        final int pins = count(PINS);
        shadowOf(lm).simulateLocation(location(44.43, 26.10));                 // a fix while offline: the message, no request
        idle();
        // The fix brings a new no-connection dialog, a different one from the dialog closed above.
        assertTrue(ShadowDialog.getLatestDialog() != offline && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.button_settings) != null);
        assertEquals(pins, count(PINS));
        // No route request was made in the whole test.
        assertEquals(0, count(ROUTE));
    }

    // ---- helpers ----

    private static Location location(double lat, double lon)
    {
        // The fix is stamped with the current time.
        final Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** The device's GPS on, with this last fix. */
    private static void fix(double lat, double lon)
    {
        final LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Both the provider and the last known fix go through the shadow, so the activity reads
        // them at start.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(lat, lon));
    }

    /** The app started with this fix, on the LOCAL page (the map button), its pins loaded. */
    private static OffersMapActivity localPage(double lat, double lon)
    {
        fix(lat, lon);
        final OffersMapActivity a = launch();
        a.findViewById(R.id.button_map).performClick();
        // The map view must exist before map(a) can be called, so the null check comes first in
        // the condition.
        waitFor(() -> a.findViewById(R.id.map) != null && map(a).getMarkers().size() == 11);
        // Idling lets camera moves and animations after the pins finish.
        idle();
        return a;
    }

    private static GoogleMap map(OffersMapActivity a)
    {
        // The map is taken from the MapView in the activity's layout.
        return ((MapView) a.findViewById(R.id.map)).getMap();
    }

    private static Marker marker(GoogleMap map, String title)
    {
        // The first marker with an equal title is returned. If none matches, the AssertionError
        // names the title.
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
        throw new AssertionError(title);
    }

    /** The marker's popup once it shows (another than the last one). */
    private static PopupWindow popup(PopupWindow last)
    {
        waitFor(() -> {
            // Robolectric records the latest popup window on the application's shadow. The same
            // lookup is repeated below once the wait ends.
            final PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return p != null && p != last && p.isShowing();
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps the marker and its popup's route button; returns the popup. */
    private static PopupWindow route(GoogleMap map, Marker marker)
    {
        // The current popup is kept so popup(last) waits for the one this tap opens.
        final PopupWindow last = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(map.clickMarker(marker));
        final PopupWindow popup = popup(last);
        popup.getContentView().findViewById(R.id.button_show_route).performClick();
        // Idling runs whatever the route button started on the main looper.
        idle();
        return popup;
    }

    private static List<Integer> ids(ListView list)
    {
        final List<Integer> ids = new ArrayList<>();
        // A missing adapter gives an empty list, and null items are skipped. Each item is cast to
        // OfferInfo and listed by getCampaignEmailId.
        if (list.getAdapter() != null)
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (list.getAdapter().getItem(i) != null) ids.add(((OfferInfo) list.getAdapter().getItem(i)).getCampaignEmailId());
        return ids;
    }

    private static String text(View view)
    {
        // This casts to TextView, so it fails for any other view.
        return ((TextView) view).getText().toString();
    }

    private static boolean notified(OffersMapActivity a, int message)
    {
        // A notification matches when the text of any child's R.id.text_notification equals the
        // resolved message string.
        final ViewGroup notifications = (ViewGroup) a.findViewById(R.id.container_activity_notifications);
        for (int i = 0; i < notifications.getChildCount(); i++)
            if (a.getString(message).equals(text(notifications.getChildAt(i).findViewById(R.id.text_notification)))) return true;
        return false;
    }

    private static int count(String path)
    {
        // Every recorded call whose path matches exactly is counted, whatever its parameters.
        return (int) StubServer.CALLS.stream().filter(r -> r.path.equals(path)).count();
    }

    /** Runs the main looper on, past animations. */
}
