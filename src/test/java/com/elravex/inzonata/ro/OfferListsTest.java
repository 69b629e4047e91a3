/*
 * Robolectric tests of the main screen's offer tabs, search, filters drawer and navigation bar,
 * run against StubServer's offers. A test launches OffersMapActivity, swipes to a tab with list
 * and waits for its ListView to show a given number of offers, then acts on views and checks the
 * last recorded request's parameters, the list's ids or saved state. The drawer's chosen filters
 * live in BaseActivity statics and a preference that outlive an activity, so every test starts and
 * ends from emptied filters and a reset server, after background work has finished. Tests may add
 * offers, or add or remove types in StubServer's offer maps, before launching; the server then
 * answers from the changed data.
 */
package com.elravex.inzonata.ro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TabHost;
import android.widget.TextView;

import com.elravex.android.managers.PreferencesManager;
import com.elravex.inzonata.ro.activities.BaseActivity;
import com.elravex.inzonata.ro.activities.MyAccountActivity;
import com.elravex.inzonata.ro.activities.OfferDetailsActivity;
import com.elravex.inzonata.ro.activities.OffersMapActivity;
import com.elravex.inzonata.ro.model.OfferInfo;
import com.elravex.inzonata.ro.webapi.WebApi;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** J2 offer lists, J3 search, J4 filters drawer and the navigation bar of the main screen. */
public class OfferListsTest extends AppTestBase
{
    /**
     * Path of the paged offers request whose start, limit, search and filter parameters most tests
     * check.
     */
    private static final String OFFERS = "/api/execute/get_offers";

    /** The drawer keeps its filters in BaseActivity's statics for the whole process: each test starts and ends as a fresh process. */
    @Before
    public void fresh() throws Exception
    {
        // Touch mode changes how ListView selection and focus behave, so it is set before any
        // activity is built.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);   // a phone's screen, touched
        StubServer.reset();
        clearFilters();
    }

    /** Lets the app's background work end first. */
    @After
    public void settle() throws Exception
    {
        // Running fresh again leaves no filters or server changes behind for the next test.
        finishBackgroundWork();
        fresh();
    }

    @Test
    public void j2_eachTabLoadsItsOffersThirtyAtATimeAndOpensOne()
    {
        // Fifty copies of offer 4 bring the ALL list from 12 offers to 62, which loads as pages of
        // 30, 30 and 2.
        addOffers(50);
        final OffersMapActivity a = launch();
        final ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        // Six tabs when the server has exclusive offers, and the pager opens on the exclusive one.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(a.getString(R.string.KExclusiveOffers), pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        assertEquals(Arrays.asList(2, 3, 8), ids(list(a, R.string.KExclusiveOffers, R.id.list_offers_exclusive, 3)));
        assertEquals(Arrays.asList(7, 8), ids(list(a, R.string.KTourism, R.id.list_offers_tourism, 2)));
        assertEquals(Arrays.asList(1, 5, 11), ids(list(a, R.string.KDailyOffers, R.id.list_offers_daily, 3)));
        assertEquals(Arrays.asList(9, 10), ids(list(a, R.string.KNationalOffers, R.id.list_offers_national, 2)));

        final ListView all = list(a, R.string.KAllOffers, R.id.list_offers_all, 30);
        assertEquals(31, all.getAdapter().getCount());                       // 30 offers and the loading row
        assertEquals("0", StubServer.last(OFFERS).p("start"));
        assertEquals("30", StubServer.last(OFFERS).p("limit"));
        // Reaching the loading row asks for the next page: start 30 for offers 31 to 60, then
        // start 60 for the last 2.
        scrollToEnd(all, 60);
        assertEquals("30", StubServer.last(OFFERS).p("start"));
        scrollToEnd(all, 62);
        assertEquals("60", StubServer.last(OFFERS).p("start"));
        // With all 62 loaded the list has no extra row, so the count equals the offers.
        assertEquals(62, all.getAdapter().getCount());                       // the total reached: no loading row
        // Selecting the last row once the total is reached must not send a fourth request.
        all.setSelection(61);
        idle();
        assertEquals(3, calls(OFFERS));

        final int position = all.getFirstVisiblePosition();
        // The clicked row's offer id is passed as a string extra to the details screen.
        all.performItemClick(all.getChildAt(0), position, position);
        final Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(OfferDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(String.valueOf(ids(all).get(position)), intent.getStringExtra("EXTRA_OFFER_ID"));
    }

    @Test
    public void j3_searchReloadsWithTheTextClearEmptiesItAndTextsAreSuggested()
    {
        final OffersMapActivity a = launch();
        final ListView all = list(a, R.string.KAllOffers, R.id.list_offers_all, 12);
        final View page = (View) all.getParent();
        final AutoCompleteTextView search = (AutoCompleteTextView) page.findViewById(R.id.edit_text_search);
        search.setText("Pizza");
        // The keyboard's search action reloads from start 0 with the typed text.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> ids(all).equals(Arrays.asList(1)));
        assertEquals("Pizza", StubServer.last(OFFERS).p("search_string"));
        assertEquals("0", StubServer.last(OFFERS).p("start"));

        // Clearing empties the field and reloads with an empty search_string, back to all 12
        // offers.
        page.findViewById(R.id.button_clear_text_search).performClick();
        assertEquals("", search.getText().toString());
        waitFor(() -> ids(all).size() == 12);
        assertEquals("", StubServer.last(OFFERS).p("search_string"));

        // The suggestions database keeps the searched text in lower case and exactly one row, so
        // the empty search after the clear is not kept.
        final SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("SEARCH_SUGGESTIONS").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT SUGGESTION FROM SEARCH_SUGGESTIONS_TABLE", null))
        {
            assertTrue(c.moveToNext());
            assertEquals("pizza", c.getString(0));
            assertFalse(c.moveToNext());                                        // the empty text is not kept
        }
        db.close();

        // The start page (EXCLUSIVE) offers the kept text while typing.
        final AutoCompleteTextView other = (AutoCompleteTextView) ((View) list(a, R.string.KExclusiveOffers, R.id.list_offers_exclusive, 3).getParent()).findViewById(R.id.edit_text_search);
        other.setText("piz");
        // The suggestion list is shared between pages: typing "piz" on another tab offers the one
        // kept text.
        waitFor(() -> other.getAdapter() != null && other.getAdapter().getCount() == 1);
        assertEquals("pizza", other.getAdapter().getItem(0));
    }

    @Test
    public void j4_filtersDrawerChoiceIsSavedAndTheListsReloadWithIt()
    {
        final OffersMapActivity a = launch();
        final ListView all = list(a, R.string.KAllOffers, R.id.list_offers_all, 12);
        final SlidingDrawer drawer = (SlidingDrawer) a.findViewById(R.id.view_search_filters_sliding_drawer);
        a.findViewById(R.id.button_filter_search).performClick();
        idle();
        assertTrue(drawer.isOpened());
        final ListView categories = (ListView) drawer.findViewById(R.id.list_search_filters);
        waitFor(() -> categories.getVisibility() == View.VISIBLE && categories.getAdapter() != null && categories.getAdapter().getCount() == 7);   // "all" and 6 categories, reloaded on opening
        // Tapping the "all" row while everything is chosen turns every category off, so the next
        // tap chooses only the first category.
        tap(categories, 0);                                                  // all were selected: none now
        tap(categories, 1);                                                  // Restaurante

        final TabHost tabs = (TabHost) drawer.findViewById(android.R.id.tabhost);
        // The drawer's second tab holds the counties as an expandable list of six groups.
        tabs.setCurrentTab(1);                                               // the County tab
        final ExpandableListView counties = (ExpandableListView) drawer.findViewById(R.id.expandable_list_search_filters);
        waitFor(() -> counties.getExpandableListAdapter() != null && counties.getExpandableListAdapter().getGroupCount() == 6);
        expand(counties, 2);                                                 // Ilfov: its cities come from the server
        assertEquals("2", StubServer.last("/api/execute/get_cities").p("county_id"));
        // A single city is sent in orase, a Bucharest sector in zone and a whole county in judete;
        // the assertions below check 202, 101 and 3.
        tap(counties, counties.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 1)));   // Otopeni
        expand(counties, 1);                                                 // Bucuresti: its sectors are zones
        tap(counties, counties.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)));   // Sector 1
        counties.getExpandableListAdapter().getGroupView(3, false, null, counties).findViewById(R.id.image_checked).performClick();   // all of Cluj

        drawer.findViewById(R.id.button_done).performClick();
        idle();
        assertFalse(drawer.isOpened());
        // Only offers 1, 11 and 12 match these filters.
        waitFor(() -> ids(all).equals(Arrays.asList(1, 11, 12)));
        final StubServer.Req r = StubServer.last(OFFERS);
        assertEquals("0", r.p("start"));
        assertEquals("1", r.p("categorii"));
        assertEquals("3", r.p("judete"));
        assertEquals("202", r.p("orase"));
        assertEquals("101", r.p("zone"));
        final String saved = PreferencesManager.getInstance().get("PREFERENCE_KEY_FILTERS", null);
        // The choice is saved as JSON in a preference, checked through fragments of its text.
        assertTrue(saved, saved.contains("\"CATEGORIES\":[1]") && saved.contains("\"COUNTY_ID\":3,\"COUNTY_COMPLETE\":true") && saved.contains("[202]") && saved.contains("[101]"));

        // The national list sends the categories only (and has no restaurant).
        list(a, R.string.KNationalOffers, R.id.list_offers_national, 0);
        // Opening the national tab sends exactly one request, carrying the categories but no
        // county.
        waitFor(() -> calls("/api/execute/get_national_offers") == 1);
        assertEquals("1", StubServer.last("/api/execute/get_national_offers").p("categorii"));
        assertNull(StubServer.last("/api/execute/get_national_offers").p("judete"));
    }

    @Test
    public void navigationBarAndBack()
    {
        final OffersMapActivity a = launch();
        final ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        list(a, R.string.KAllOffers, R.id.list_offers_all, 12);
        // The tab the test was on and the tab that back leads to differ, so the pager index shows
        // whether back moved one tab.
        a.onBackPressed();                                                   // one tab back, to LOCAL
        idle();
        assertEquals(0, pager.getCurrentItem());
        list(a, R.string.KNationalOffers, R.id.list_offers_national, 2);
        a.findViewById(R.id.button_map).performClick();                      // the map is on LOCAL
        idle();
        assertEquals(0, pager.getCurrentItem());

        final SlidingDrawer drawer = (SlidingDrawer) a.findViewById(R.id.view_search_filters_sliding_drawer);
        a.findViewById(R.id.button_filter_search).performClick();
        idle();
        // The filter button stays selected while the drawer is open.
        assertTrue(drawer.isOpened() && a.findViewById(R.id.button_filter_search).isSelected());
        a.onBackPressed();                                                   // back closes the drawer first
        idle();
        assertFalse(drawer.isOpened());
        // Once the drawer closes, the map button is the selected one again.
        assertTrue(a.findViewById(R.id.button_map).isSelected());

        a.findViewById(R.id.button_my_account).performClick();
        final Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(MyAccountActivity.class.getName(), intent.getComponent().getClassName());
        // The flags must equal CLEAR_TOP exactly, so no other flag is added.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
    }

    @Test
    public void exclusiveTabFollowsTheServer()
    {
        final List<Object> exclusive = new ArrayList<>();
        // Removing "exclusive" from every offer's _tip list empties the exclusive list,
        // remembering which offers had it; the screen then shows five tabs and starts on index 0.
        for (Map<String, Object> o : StubServer.offers())
            if (((List<?>) o.get("_tip")).remove("exclusive")) exclusive.add(o);
        final OffersMapActivity a = launch();
        final ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        waitFor(() -> calls("/api/execute/get_exclusive_offers") == 2);     // the splash's probe and the main screen's
        idle();
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        // Restoring the type makes a newly built screen add the sixth tab once its probe answers,
        // while its current tab stays at index 0.
        for (Object o : exclusive) addType(o, "exclusive");
        final OffersMapActivity b = Robolectric.buildActivity(OffersMapActivity.class).setup().get();
        final ViewPager pagerB = (ViewPager) b.findViewById(R.id.pager);
        waitFor(() -> pagerB.getAdapter().getCount() == 6);                  // added by the main screen's probe
        assertEquals(0, pagerB.getCurrentItem());

        // Removing the type again empties the list the sixth tab loads, so opening it removes the
        // tab and moves back to index 0.
        for (Map<String, Object> o : StubServer.offers()) ((List<?>) o.get("_tip")).remove("exclusive");
        pagerB.setCurrentItem(5);
        waitFor(() -> pagerB.getAdapter().getCount() == 5);                  // its list came back empty
        assertEquals(0, pagerB.getCurrentItem());
    }

    @Test
    public void listsStartAgainFromZeroAndShowNoResultsAndErrors()
    {
        addOffers(50);
        final OffersMapActivity a = launch();
        final ListView all = list(a, R.string.KAllOffers, R.id.list_offers_all, 30);
        scrollToEnd(all, 60);
        final View page = (View) all.getParent();
        final AutoCompleteTextView search = (AutoCompleteTextView) page.findViewById(R.id.edit_text_search);
        search.setText("abonament");                                          // offer 4 and its 50 copies
        page.findViewById(R.id.button_search).performClick();
        // A new search starts again from 0 even though the list had paged to start 60.
        waitFor(() -> ids(all).size() == 30);
        assertEquals("0", StubServer.last(OFFERS).p("start"));
        assertEquals("abonament", StubServer.last(OFFERS).p("search_string"));
        // The 51 matches load as 30 and 21; with the total reached no loading row remains, so the
        // count is 51.
        scrollToEnd(all, 51);
        assertEquals("30", StubServer.last(OFFERS).p("start"));
        assertEquals("abonament", StubServer.last(OFFERS).p("search_string"));
        assertEquals(51, all.getAdapter().getCount());

        search.setText("nimic");
        page.findViewById(R.id.button_search).performClick();
        // A search without matches shows a dialog and leaves one null row that renders the "no
        // results" text.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, all.getAdapter().getCount());                        // the "no results" row
        assertNull(all.getAdapter().getItem(0));
        assertEquals(a.getString(R.string.KMsgNoSearchResults), ((TextView) all.getAdapter().getView(0, null, all)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_change_filters).performClick();   // the dialog opens the filters
        idle();
        assertTrue(((SlidingDrawer) a.findViewById(R.id.view_search_filters_sliding_drawer)).isOpened());

        StubServer.offer("9").put("data_start", "never");                   // a page the app cannot read
        // The national tab is expected to show no offers; the error message is then looked up
        // among the screen's notifications.
        final ListView national = list(a, R.string.KNationalOffers, R.id.list_offers_national, 0);
        waitFor(() -> notified(a, R.string.KErrLoadNationalOffers));
        assertEquals(1, national.getAdapter().getCount());                   // paging stopped: no loading row
    }

    @Test
    public void citiesOfAWholeCountyAreNotSentAndARestoredCityTicksItsOwnCounty() throws Exception
    {
        final OffersMapActivity a = launch();
        final ListView all = list(a, R.string.KAllOffers, R.id.list_offers_all, 12);
        final SlidingDrawer drawer = (SlidingDrawer) a.findViewById(R.id.view_search_filters_sliding_drawer);
        final ExpandableListView counties = countiesTab(a);
        // Picking both of Cluj's cities one by one counts as the whole county, so only judete 3 is
        // sent and its cities are left out.
        expand(counties, 3);                                                 // Cluj: both cities picked one by one make it whole
        tap(counties, counties.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 0)));
        tap(counties, counties.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 1)));
        expand(counties, 2);                                                 // Ilfov: one city
        tap(counties, counties.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 2)));
        drawer.findViewById(R.id.button_done).performClick();
        idle();
        waitFor(() -> ids(all).equals(Arrays.asList(9, 11)));
        StubServer.Req r = StubServer.last(OFFERS);
        assertEquals("3", r.p("judete"));
        assertEquals("203", r.p("orase"));                                   // not Cluj's 301, 302
        // No sector was chosen, and every category is still chosen, so neither parameter is sent.
        assertNull(r.p("zone"));
        assertNull(r.p("categorii"));                                        // all categories: no filter

        // Loaded anew (as in a new process, the saved choice in memory), Ilfov's cities tick Ilfov's third city, not Bucharest's.
        for (String name : new String[] { "sCountyFilters", "sCityFilters" })
        {
            // Nulling the statics makes the next screen rebuild the choice from the saved
            // preference.
            final Field f = BaseActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        final OffersMapActivity b = Robolectric.buildActivity(OffersMapActivity.class).setup().get();
        final ExpandableListView countiesB = countiesTab(b);
        expand(countiesB, 2);
        // Saved city 203 ticks only the third child of its own county; none of Bucharest's six
        // children is ticked.
        assertEquals(Arrays.asList(false, false, true), ticked(countiesB, 2, 3));
        expand(countiesB, 1);
        assertEquals(Arrays.asList(false, false, false, false, false, false), ticked(countiesB, 1, 6));
    }

    @Test
    public void aRowReusedForAnOfferWithoutImagesShowsNone()
    {
        addOffers(1);
        // The last added offer, id 100, gets an empty image list.
        StubServer.offers().get(StubServer.offers().size() - 1).put("imagini_slide", "");
        final ListView all = list(launch(), R.string.KAllOffers, R.id.list_offers_all, 13);
        // Row 0 is built fresh and loads an image; the same row is then reused for offer 100's
        // position, which must clear the image.
        final View row = all.getAdapter().getView(0, null, all);
        final ImageView image = (ImageView) row.findViewById(R.id.image_offer);
        waitFor(() -> image.getDrawable() != null);
        all.getAdapter().getView(ids(all).indexOf(100), row, all);
        assertNull(image.getDrawable());
    }

    @Test
    public void categoriesClearedAtLogOutAreAllChosenAsTheListShows() throws Throwable
    {
        WebApi.getInstance().login("ana.popescu@example.ro", "parola123");
        // Kept as a controller so that pause and resume can bring the main screen back after
        // logging out.
        final ActivityController<OffersMapActivity> main = Robolectric.buildActivity(OffersMapActivity.class).setup();
        final OffersMapActivity a = main.get();
        final ListView all = list(a, R.string.KAllOffers, R.id.list_offers_all, 12);
        final SlidingDrawer drawer = (SlidingDrawer) a.findViewById(R.id.view_search_filters_sliding_drawer);
        final ListView categories = (ListView) drawer.findViewById(R.id.list_search_filters);
        a.findViewById(R.id.button_filter_search).performClick();
        idle();
        waitFor(() -> categories.getVisibility() == View.VISIBLE && categories.getAdapter() != null && categories.getAdapter().getCount() == 7);
        // Done with all categories still chosen, before logging out.
        drawer.findViewById(R.id.button_done).performClick();
        idle();

        final MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        account.findViewById(R.id.button_logout).performClick();              // clears the filters
        waitFor(() -> shadowOf(account).peekNextStartedActivity() != null);
        main.pause().resume();                                               // back on the main screen
        a.findViewById(R.id.button_filter_search).performClick();
        idle();
        waitFor(() -> categories.getVisibility() == View.VISIBLE);
        // After the logout every category is shown as chosen, so one tap turns only Restaurante
        // off.
        tap(categories, 1);                                                  // Restaurante off, the others as shown
        drawer.findViewById(R.id.button_done).performClick();
        idle();
        waitFor(() -> ids(all).equals(Arrays.asList(3, 4, 5, 6, 7, 8, 9, 10)));   // no restaurant
        // The chosen category ids are sent comma-separated.
        assertEquals("2,3,4,5,6", StubServer.last(OFFERS).p("categorii"));
    }

    @Test
    public void aCountyExpandedAgainWhileItsCitiesLoadListsThemOnce()
    {
        final OffersMapActivity a = launch();
        final ExpandableListView counties = countiesTab(a);
        counties.expandGroup(2);                                             // Ilfov, closed and opened before its cities come
        counties.collapseGroup(2);
        counties.expandGroup(2);
        // Both requests for Ilfov's cities finish here; the group must still list three cities,
        // not six.
        finishBackgroundWork();
        assertEquals(3, counties.getExpandableListAdapter().getChildrenCount(2));
    }

    // ---- helpers ----

    /** Swipes to the tab with this title and returns its list once it shows this many offers. */
    private static ListView list(OffersMapActivity a, int title, int listId, int offers)
    {
        // Sets the pager to the tab whose title matches; if none matches, the pager stays where it
        // was.
        final ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            if (a.getString(title).equals(String.valueOf(pager.getAdapter().getPageTitle(i)))) pager.setCurrentItem(i);
        waitFor(() -> a.findViewById(listId) != null);
        final ListView list = (ListView) a.findViewById(listId);
        // Counts only non-null items, so a loading or "no results" row never counts as an offer.
        waitFor(() -> list.getAdapter() != null && ids(list).size() == offers);
        return list;
    }

    private static List<Integer> ids(ListView list)
    {
        // Null items are the loading row and the "no results" row; every other item is an
        // OfferInfo.
        final List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) != null) ids.add(((OfferInfo) list.getAdapter().getItem(i)).getCampaignEmailId());
        return ids;
    }

    /** Scrolls to the loading row at the end of the list and waits for the next page. */
    private static void scrollToEnd(ListView list, int offers)
    {
        // Selects the last row, which is the loading row while more offers remain.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor(() -> ids(list).size() == offers);
    }

    /** Opens the filters drawer on its County tab and returns the counties once all six have come. */
    private static ExpandableListView countiesTab(OffersMapActivity a)
    {
        // Opens the drawer, then its County tab, and waits until all six counties have been
        // loaded.
        final SlidingDrawer drawer = (SlidingDrawer) a.findViewById(R.id.view_search_filters_sliding_drawer);
        a.findViewById(R.id.button_filter_search).performClick();
        idle();
        ((TabHost) drawer.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        final ExpandableListView counties = (ExpandableListView) drawer.findViewById(R.id.expandable_list_search_filters);
        waitFor(() -> counties.getExpandableListAdapter() != null && counties.getExpandableListAdapter().getGroupCount() == 6);
        return counties;
    }

    private static void expand(ExpandableListView list, int group)
    {
        // Idling before and after the tap lets earlier animations and the expansion finish; the
        // wait ends once the first child exists, so cities that come from the server have arrived.
        idle();
        tap(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)));
        waitFor(() -> list.getExpandableListAdapter().getChild(group, 0) != null);
        idle();
    }

    private static List<Boolean> ticked(ExpandableListView list, int group, int children)
    {
        // Each child view is built fresh, and a visible check image means the child is ticked.
        final List<Boolean> ticks = new ArrayList<>();
        for (int i = 0; i < children; i++)
            ticks.add(list.getExpandableListAdapter().getChildView(group, i, false, null, list).findViewById(R.id.image_checked).getVisibility() == View.VISIBLE);
        return ticks;
    }

    private static boolean notified(OffersMapActivity a, int message)
    {
        // Searches the screen's notification container for a child whose text equals the message.
        final ViewGroup notifications = (ViewGroup) a.findViewById(R.id.container_activity_notifications);
        for (int i = 0; i < notifications.getChildCount(); i++)
            if (a.getString(message).equals(((TextView) notifications.getChildAt(i).findViewById(R.id.text_notification)).getText().toString())) return true;
        return false;
    }

    private static int calls(String path)
    {
        // Counts every recorded request with exactly this path.
        int n = 0;
        for (StubServer.Req r : StubServer.CALLS) if (r.path.equals(path)) n++;
        return n;
    }

    /** Runs the main looper on, past animations. */

    /** Copies of offer 4 (no special type), ids 100 and up, at the end of the ALL list. */
    private static void addOffers(int count)
    {
        // Each copy is a new map with its own id, 100 plus its index, so 50 copies get ids 100 to
        // 149; the copy is shallow, so nested values such as the _tip list stay shared with offer
        // 4.
        for (int i = 0; i < count; i++)
        {
            final Map<String, Object> o = new HashMap<>(StubServer.offer("4"));
            o.put("campanie_email_id", 100 + i);
            StubServer.offers().add(o);
        }
    }

    /**
     * Appends the type to the offer's _tip list, which the server reads to decide which tabs list
     * the offer.
     */
    @SuppressWarnings("unchecked")
    private static void addType(Object offer, String type)
    {
        ((List<Object>) ((Map<String, Object>) offer).get("_tip")).add(type);
    }
}
