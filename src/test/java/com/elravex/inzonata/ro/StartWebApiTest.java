/*
 * Tests the start screen and the WebApi calls against StubServer. The launch test polls the view
 * tree of a real OffersMapActivity, the API tests read each HttpResponse's code and parsed object
 * from the WebApi singleton, and the model test builds models straight from JSON. ROUTES is
 * static, so a test that swaps a route must put the old one back.
 */
package com.elravex.inzonata.ro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elravex.android.http.HttpResponse;
import com.elravex.inzonata.ro.activities.OffersMapActivity;
import com.elravex.inzonata.ro.model.ContestInfo;
import com.elravex.inzonata.ro.model.FilterSubcategoryInfo;
import com.elravex.inzonata.ro.model.OfferInfo;
import com.elravex.inzonata.ro.model.OfferPinInfo;
import com.elravex.inzonata.ro.model.UserInfo;
import com.elravex.inzonata.ro.webapi.WebApi;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;

/** J1 (start) and J27 (the WebApi calls no screen makes), against the stand-in server. */
public class StartWebApiTest extends AppTestBase
{
    @Test
    public void startShowsExclusiveOffers()
    {
        final OffersMapActivity activity = launch();
        // Passes only if the activity was started with the exclusive-offers page requested; the
        // wait below then passes once some shown list holds at least one row.
        assertEquals(OffersMapActivity.Page.EXCLUSIVE, activity.getIntent().getSerializableExtra("EXTRA_STARTUP_PAGE"));
        waitFor(() -> shownOffers(activity.getWindow().getDecorView()) > 0);
    }

    /**
     * Adds up the adapter row counts of every shown ListView, walking the tree depth first. A
     * shown ListView's count is taken without looking inside it, and a missing adapter counts 0. A
     * hidden ListView is walked like any other group. For example, a window with a shown list of
     * 12 offers and a hidden one of 5 gives 12.
     */
    private static int shownOffers(final View view)
    {
        if (view instanceof ListView && view.isShown())
            return ((ListView) view).getAdapter() == null ? 0 : ((ListView) view).getAdapter().getCount();
        int count = 0;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                count += shownOffers(((ViewGroup) view).getChildAt(i));
        return count;
    }

    @Test
    public void otherCallsReturnTheServersData() throws Throwable
    {
        final WebApi api = WebApi.getInstance();
        // Every subcategory asked for with category 1 must carry category id 1, and the unfiltered
        // call must return strictly more, which shows that the argument narrows the list.
        final List<FilterSubcategoryInfo> subcategories = api.getFilterSubcategories(1).getObject();
        assertTrue(subcategories.size() > 0);
        for (FilterSubcategoryInfo subcategory : subcategories)
            assertEquals(1, subcategory.getCategoryId());
        assertTrue(api.getFilterSubcategories().getObject().size() > subcategories.size());
        // Only the first company's title is compared, so this relies on the order the server lists
        // companies in.
        assertEquals("Napoli Trattoria", api.getCompanies().getObject().get(0).getTitle());
        // Exactly one active contest must come back, and asking for it by its id must give the
        // same title.
        final List<ContestInfo> active = api.getContests(ContestInfo.Type.ACTIVE, 0, 10, true).getObject();
        assertEquals(1, active.size());
        assertEquals(active.get(0).getTitle(), api.getContest(active.get(0).getId()).getObject().getTitle());
        // Integer.MIN_VALUE fills all four numeric arguments; the first result for the term must
        // carry the title below.
        final List<OfferInfo> found = api.search("masaj", Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE).getObject();
        assertEquals("Masaj de relaxare", found.get(0).getTitle());

        // Token expiry needs a session: refused without one, extended after a login.
        logOut();
        assertEquals(HttpResponse.HTTP_UNAUTHORIZED, api.updateTokenExpiry().getCode());
        assertEquals(HttpResponse.HTTP_OK, api.login("ana.popescu@example.ro", "parola123").getCode());
        final HttpResponse<String> expiry = api.updateTokenExpiry();
        assertEquals(HttpResponse.HTTP_OK, expiry.getCode());
        assertNotNull(expiry.getObject());
        assertNotNull(StubServer.last("/api/execute/update_token_expire").p("usertoken"));
        // Logs out so that the WebApi singleton does not carry this session into later tests.
        api.logout();
    }

    @Test
    public void modelsOrderAbsentValuesFirstAndReadNullDates() throws Exception
    {
        final OfferInfo typed = new OfferInfo(new JSONObject("{\"order_type\":1,\"ordering\":1,\"data_start\":\"2024-01-15\"}"));
        final OfferInfo untyped = new OfferInfo(new JSONObject("{\"ordering\":1,\"data_start\":\"2024-01-15\"}"));
        final OfferInfo undated = new OfferInfo(new JSONObject("{\"order_type\":1,\"ordering\":1}"));
        // An offer with no order_type sorts before one that has it, and one with no data_start
        // sorts before a dated one; each case is checked both ways.
        assertTrue(untyped.compareTo(typed) < 0 && typed.compareTo(untyped) > 0);
        assertTrue(undated.compareTo(typed) < 0 && typed.compareTo(undated) > 0);

        final String pin = "{\"campanie_email_id\":\"7\",\"latitudine\":44.4,\"longitudine\":26.1}";
        // Two pins built from the same JSON must count once in a HashSet, so equals and hashCode
        // must both agree on the pin's data.
        assertEquals(1, new HashSet<>(Arrays.asList(new OfferPinInfo(new JSONObject(pin)), new OfferPinInfo(new JSONObject(pin)))).size());

        final UserInfo user = new UserInfo(new JSONObject("{\"prenume\":\"Ana\",\"data_nastere\":null,\"last_login\":null}"));
        // JSON null in both date fields must read back as null rather than fail to parse.
        assertNull(user.getBirthDate());
        assertNull(user.getLastLogin());
    }

    @Test
    public void answersWithNoBodyReachTheHandler() throws Throwable
    {
        // A 204 has neither body nor error stream: the GET and the POST still hand on its code.
        final String get = "/api/execute/get_companies", post = "/api/execute/update_token_expire";
        // put hands back the route it replaces; both are kept so that finally can restore them
        // even when an assertion fails.
        final StubServer.Route companies = StubServer.ROUTES.put(get, r -> new StubServer.Resp(204, "text/plain", new byte[0]));
        final StubServer.Route expiry = StubServer.ROUTES.put(post, r -> new StubServer.Resp(204, "text/plain", new byte[0]));
        try
        {
            assertEquals(204, WebApi.getInstance().getCompanies().getCode());
            assertEquals(204, WebApi.getInstance().updateTokenExpiry().getCode());
        }
        finally
        {
            StubServer.ROUTES.put(get, companies);
            StubServer.ROUTES.put(post, expiry);
        }
    }
}
