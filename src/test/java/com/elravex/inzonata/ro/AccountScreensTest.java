/*
 * Exercises the my-account screens after logging in through the real login flow. It covers profile
 * editing and its field checks, interest categories and locations, fidelity points, vouchers,
 * terms and the feedback mail. account() walks from the main screen through authentication and
 * login back to my account, and open() clicks a button and takes the screen it starts. Assertions
 * read both the screens and StubServer's stored account, so renaming a server field or changing
 * the server data breaks them. Routes a test replaces are put back in finally.
 */
package com.elravex.inzonata.ro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elravex.android.managers.PreferencesManager;
import com.elravex.inzonata.ro.activities.AuthenticationActivity;
import com.elravex.inzonata.ro.activities.LoginActivity;
import com.elravex.inzonata.ro.activities.MyAccountActivity;
import com.elravex.inzonata.ro.activities.OfferDetailsActivity;
import com.elravex.inzonata.ro.activities.OffersMapActivity;
import com.elravex.inzonata.ro.activities.PointsHistoryActivity;
import com.elravex.inzonata.ro.activities.ProfileEditActivity;
import com.elravex.inzonata.ro.activities.SelectProfileCategoriesActivity;
import com.elravex.inzonata.ro.activities.SelectProfileLocationsActivity;
import com.elravex.inzonata.ro.activities.TermsActivity;
import com.elravex.inzonata.ro.activities.VouchersActivity;
import com.elravex.inzonata.ro.model.UserPointsInfo;
import com.elravex.inzonata.ro.webapi.WebApi;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import stubserver.StubServer;

/** J16 (sub-screens, feedback) to J22: the account screens, logged in through the app, against the stand-in server. */
public class AccountScreensTest extends AppTestBase
{
    /**
     * The account whose stored profile, categories, locations, points and voucher the tests below
     * expect.
     */
    private static final String EMAIL = "ana.popescu@example.ro", PASSWORD = "parola123";

    /** Each test starts logged out (the app's session is static and outlives a test) with the server's data as in data.json. */
    @Before
    public void loggedOut() throws Throwable
    {
        logOut();
        StubServer.reset();
    }

    /** From the app's start: my account → authentication → login, then back to my account. */
    private static MyAccountActivity account()
    {
        final OffersMapActivity main = launch();
        main.findViewById(R.id.button_my_account).performClick();
        final AuthenticationActivity auth = next(next(main, MyAccountActivity.class), AuthenticationActivity.class);
        auth.findViewById(R.id.button_authenticate).performClick();
        final LoginActivity login = next(auth, LoginActivity.class);
        ((TextView) login.findViewById(R.id.edit_email)).setText(EMAIL);
        ((TextView) login.findViewById(R.id.edit_password)).setText(PASSWORD);
        login.findViewById(R.id.button_authenticate).performClick();
        // Login finishes asynchronously, so the result can be handed over only after it is
        // finishing. Only the result code is passed on, and it makes authentication continue to my
        // account.
        waitFor(login::isFinishing);
        shadowOf(auth).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        return next(auth, MyAccountActivity.class);
    }

    /**
     * Clicks a button and returns the screen it started, checked against the given type.
     */
    private static <T extends Activity> T open(Activity from, int button, Class<T> type)
    {
        from.findViewById(button).performClick();
        return next(from, type);
    }

    /** The text of the last notification the screen shows. */
    private static String shown(Activity a)
    {
        final ViewGroup c = a.findViewById(R.id.container_activity_notifications);
        // Only the newest notification counts, and null is returned when none is shown.
        // assertEquals therefore fails if a stale or unexpected message is last.
        return c.getChildCount() == 0 ? null : ((TextView) c.getChildAt(c.getChildCount() - 1).findViewById(R.id.text_notification)).getText().toString();
    }

    /**
     * The account as StubServer holds it; tests read what the app saved and, in some cases, change
     * values in it.
     */
    private static Map<String, Object> user() { return StubServer.account(EMAIL); }

    private static ProfileEditActivity profile(MyAccountActivity account)
    {
        final ProfileEditActivity p = open(account, R.id.button_edit_profile, ProfileEditActivity.class);
        // The profile loads from the server; a non-empty first name marks that it has arrived.
        waitFor(() -> ((TextView) p.findViewById(R.id.text_profile_first_name)).getText().length() > 0);
        return p;
    }

    private static void type(Activity a, int id, String text) { ((TextView) a.findViewById(id)).setText(text); }

    @Test
    public void j16SubScreensAndFeedback()
    {
        final MyAccountActivity account = account();
        open(account, R.id.button_edit_profile, ProfileEditActivity.class);
        open(account, R.id.button_my_vouchers, VouchersActivity.class);
        open(account, R.id.button_fidelity_points, PointsHistoryActivity.class);
        open(account, R.id.button_terms_conditions, TermsActivity.class);

        // checkActivities(true) makes starting an intent that nothing can handle fail. With no
        // mail app installed, the feedback button must therefore show the not-found toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        account.findViewById(R.id.button_feedback).performClick();
        assertEquals(account.getString(R.string.KErrApplicationNotFound), ShadowToast.getTextOfLatestToast());

        // Registers one app for plain-text ACTION_SEND, so the second click can start the mail
        // intent.
        final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        final ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(account.getPackageManager()).addResolveInfoForIntent(send, mailApp);
        account.findViewById(R.id.button_feedback).performClick();
        final Intent mail = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The first EXTRA_EMAIL recipient must be the support address.
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void j17EditProfile() throws Throwable
    {
        // The expected values are the account's stored profile.
        final ProfileEditActivity p = profile(account());
        assertEquals("Ana", ((TextView) p.findViewById(R.id.text_profile_first_name)).getText().toString());
        assertEquals("Popescu", ((TextView) p.findViewById(R.id.text_profile_last_name)).getText().toString());
        assertTrue(((RadioButton) p.findViewById(R.id.radio_button_female)).isChecked());
        assertEquals(EMAIL, ((TextView) p.findViewById(R.id.text_profile_email)).getText().toString());
        assertTrue(((RadioButton) p.findViewById(R.id.radio_route_driving)).isChecked());
        assertTrue(((CheckBox) p.findViewById(R.id.checkbox_geo_notifications)).isChecked());

        type(p, R.id.text_profile_first_name, "Anna");
        type(p, R.id.text_profile_email, "anna@example.ro");
        type(p, R.id.text_profile_current_password, PASSWORD);
        type(p, R.id.text_profile_new_password, "parola456");
        type(p, R.id.text_profile_password_confirm, "parola456");
        p.findViewById(R.id.radio_route_walking).performClick();
        p.findViewById(R.id.checkbox_geo_notifications).performClick();
        p.findViewById(R.id.button_save).performClick();
        // The success message follows the server's answer, so it is awaited.
        waitFor(() -> p.getString(R.string.KMsgProfileEditSuccessfull).equals(shown(p)));

        // After the change the account is stored under the new address.
        final Map<String, Object> u = StubServer.account("anna@example.ro");
        assertEquals("Anna", u.get("prenume"));
        // Unticking geo notifications is stored as "0".
        assertEquals("0", u.get("boo_api_geo"));
        assertEquals("anna@example.ro", WebApi.getInstance().getSessionInfo().getEmail());
        assertEquals("parola456", WebApi.getInstance().getSessionInfo().getPassword());
        // Choosing walking is saved locally as 1 under PREFERENCE_ROUTE_METHOD.
        assertEquals(1, PreferencesManager.getInstance().get("PREFERENCE_ROUTE_METHOD", 0));
        // The session now holds the new email and password, so the re-login after dropping tokens
        // only succeeds with 200 if both were updated.
        StubServer.forgetTokens();
        assertEquals(200, WebApi.getInstance().getUserInfo().getCode());
    }

    @Test
    public void profileFieldChecks()
    {
        final ProfileEditActivity p = profile(account());
        // Each row holds first name, last name, current, new and confirmation password, and the
        // message expected. A digit in the last name is refused, and filling any password field,
        // here only the confirmation, asks for the current password first.
        final Object[][] cases = {
            { "", "Popescu", "", "", "", R.string.KErrPleaseEnterFirstName },
            { "Ana", "Pop3scu", "", "", "", R.string.KErrPleaseEnterLastName },
            { "Ana", "Popescu", "", "", "x", R.string.KErrPleaseEnterPasswordCurrent },
            { "Ana", "Popescu", PASSWORD, "", "", R.string.KErrPleaseEnterPassword },
            { "Ana", "Popescu", PASSWORD, "abc", "", R.string.KErrPasswordTooShort },
            { "Ana", "Popescu", PASSWORD, "parola456", "", R.string.KErrPleaseEnterPasswordConfirm },
            { "Ana", "Popescu", PASSWORD, "parola456", "parola457", R.string.KErrPleaseEnterPasswordConfirmMismatch },
        };
        for (Object[] c : cases)
        {
            type(p, R.id.text_profile_first_name, (String) c[0]);
            type(p, R.id.text_profile_last_name, (String) c[1]);
            type(p, R.id.text_profile_current_password, (String) c[2]);
            type(p, R.id.text_profile_new_password, (String) c[3]);
            type(p, R.id.text_profile_password_confirm, (String) c[4]);
            p.findViewById(R.id.button_save).performClick();
            final int id = (Integer) c[5];
            // The too-short message is a format string, filled here with 6 as the minimum length.
            assertEquals(id == R.string.KErrPasswordTooShort ? String.format(p.getString(id), 6) : p.getString(id), shown(p));
        }
        // A wrong current password passes every local check and is refused by the server. The new
        // password and confirmation both hold "parola456", and the session's password must stay
        // unchanged.
        type(p, R.id.text_profile_current_password, "gresita1");
        type(p, R.id.text_profile_password_confirm, "parola456");
        p.findViewById(R.id.button_save).performClick();
        waitFor(() -> "Parola curentă este greșită.".equals(shown(p)));
        assertEquals(PASSWORD, WebApi.getInstance().getSessionInfo().getPassword());

        type(p, R.id.text_profile_first_name, "Ana-Maria");                   // a hyphen and this locale's letters
        type(p, R.id.text_profile_last_name, "Știrbu");
        // With all password fields empty no password change is asked for, so only the names are
        // saved.
        for (int id : new int[] { R.id.text_profile_current_password, R.id.text_profile_new_password, R.id.text_profile_password_confirm }) type(p, id, "");
        p.findViewById(R.id.button_save).performClick();
        waitFor(() -> p.getString(R.string.KMsgProfileEditSuccessfull).equals(shown(p)));
        assertEquals("Știrbu", user().get("nume"));
    }

    @Test
    public void j18InterestCategories()
    {
        final MyAccountActivity account = account();
        account.findViewById(R.id.button_edit_profile).performClick();
        // Built directly with Robolectric so the test can pause and resume it; resuming is when
        // the interests icon is refreshed.
        final ActivityController<ProfileEditActivity> profile = Robolectric.buildActivity(ProfileEditActivity.class, shadowOf(account).getNextStartedActivity()).setup();
        final Button interests = profile.get().findViewById(R.id.button_interest_domains);
        // A green check icon means interests are set; the orange error icon means none are.
        waitFor(() -> icon(interests) == R.drawable.icon_checkmark_green_round_white);

        SelectProfileCategoriesActivity s = categories(profile.get());
        final ListView list = s.findViewById(R.id.list_categories);
        // Row 0 is the select-all row, so row 2 holds the second category.
        assertEquals("Frumusețe & Spa", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.text_filter_name)).getText().toString());
        assertTrue(ticked(list, 1) && ticked(list, 2) && !ticked(list, 3));
        // Unticking both chosen categories saves an empty list.
        list.performItemClick(null, 1, 0);
        list.performItemClick(null, 2, 0);
        save(s);
        assertEquals("", user().get("categorii_interes"));
        profile.pause().resume();
        waitFor(() -> icon(interests) == R.drawable.icon_error_orange_round_white);

        s = categories(profile.get());
        final ListView all = s.findViewById(R.id.list_categories);
        assertFalse(ticked(all, 0) || ticked(all, 1));
        // Ticking row 0 selects all six categories, saved as ids each followed by ';'.
        all.performItemClick(null, 0, 0);
        save(s);
        assertEquals("1;2;3;4;5;6;", user().get("categorii_interes"));
        profile.pause().resume();
        waitFor(() -> icon(interests) == R.drawable.icon_checkmark_green_round_white);
    }

    private static SelectProfileCategoriesActivity categories(ProfileEditActivity p)
    {
        final SelectProfileCategoriesActivity s = open(p, R.id.button_interest_domains, SelectProfileCategoriesActivity.class);
        final ListView list = s.findViewById(R.id.list_categories);
        // Seven rows: the select-all row plus six categories.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 7);
        return s;
    }

    private static void save(Activity a)
    {
        a.findViewById(R.id.button_save).performClick();
        waitFor(a::isFinishing);
    }

    /**
     * A drawable is identified by the resource it was created from; the result is 0 when the
     * button has no left drawable.
     */
    private static int icon(Button b) { return b.getCompoundDrawables()[0] == null ? 0 : shadowOf(b.getCompoundDrawables()[0]).getCreatedFromResId(); }

    private static boolean ticked(ListView list, int row)
    {
        final ImageView check = list.getAdapter().getView(row, null, list).findViewById(R.id.image_checked);
        // Row 0 shows its state by which drawable it uses; the other rows show or hide the check
        // image.
        return row == 0 ? shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.checkbox_checked : check.getVisibility() == View.VISIBLE;
    }

    @Test
    public void j19InterestLocations()
    {
        final SelectProfileLocationsActivity s = open(profile(account()), R.id.button_interest_locations, SelectProfileLocationsActivity.class);
        final ExpandableListView list = s.findViewById(R.id.list_cities);
        // Six groups, one per county listed by the server.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getExpandableListAdapter().getGroupCount() == 6);
        assertTrue(ticked(list, 1, 1));
        assertFalse(ticked(list, 3, 0));
        list.expandGroup(3);
        // Child clicks go through flat list positions, so the packed position of group 3, child 0
        // is converted first.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 0)), 0);
        assertTrue(ticked(list, 3, 0));
        save(s);
        // Saving stores the ticked entries in both lists, each id followed by ';'.
        assertEquals("301;", user().get("oferta_oras"));
        assertEquals("102;", user().get("oferta_zona"));
    }

    @Test
    public void aCountyExpandedAgainWhileItsCitiesLoadListsThemOnce()
    {
        final String path = "/api/execute/get_cities";
        final StubServer.Route cities = StubServer.ROUTES.get(path);
        StubServer.ROUTES.put(path, r -> "3".equals(r.p("county_id")) ? StubServer.fail(500, "Eroare server") : cities.handle(r));   // Cluj's fail on opening
        try
        {
            final SelectProfileLocationsActivity s = open(profile(account()), R.id.button_interest_locations, SelectProfileLocationsActivity.class);
            final ExpandableListView list = s.findViewById(R.id.list_cities);
            waitFor(() -> list.getVisibility() == View.VISIBLE && list.getExpandableListAdapter().getGroupCount() == 6);
            // Restored before expanding, so the loads started below succeed.
            StubServer.ROUTES.put(path, cities);
            list.expandGroup(3);                                               // closed and opened before its cities come
            list.collapseGroup(3);
            list.expandGroup(3);
            finishBackgroundWork();
            // Two cities, not four, shows that the overlapping loads were not both appended.
            assertEquals(2, list.getExpandableListAdapter().getChildrenCount(3));
        }
        finally
        {
            StubServer.ROUTES.put(path, cities);
        }
    }

    private static boolean ticked(ExpandableListView list, int group, int child)
    {
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list).findViewById(R.id.image_checked).getVisibility() == View.VISIBLE;
    }

    @Test
    public void j20FidelityPoints()
    {
        final PointsHistoryActivity p = open(account(), R.id.button_fidelity_points, PointsHistoryActivity.class);
        final ListView list = p.findViewById(R.id.list_points_history);
        waitFor(() -> ((TextView) p.findViewById(R.id.text_points_total)).getText().length() > 0);
        // Totals come from the server's points info, and active points can be fewer than the
        // total.
        assertEquals("1500", ((TextView) p.findViewById(R.id.text_points_total)).getText().toString());
        assertEquals("1200", ((TextView) p.findViewById(R.id.text_points_total_active)).getText().toString());
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(3, ((UserPointsInfo) list.getAdapter().getItem(1)).getUserPointsId());
        assertEquals(1, ((UserPointsInfo) list.getAdapter().getItem(3)).getUserPointsId());
        // The format string is filled with a pattern, so any whole number of days matches.
        assertTrue(((TextView) p.findViewById(R.id.text_fidelity_points_status)).getText().toString().matches(String.format(p.getString(R.string.KFidelityPointsUseForFreeBeforeExpiry), "\\d+ zile")));

        final OffersMapActivity main = open(p, R.id.button_buy_with_points, OffersMapActivity.class);
        final ViewPager pager = main.findViewById(R.id.pager);
        // Buying with points goes to the main screen showing all offers.
        assertEquals(main.getString(R.string.KAllOffers), pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pointsStatusByExpiry()
    {
        final MyAccountActivity a = account();
        // Changed in place, so each new screen reads the altered values from StubServer.
        final Map<String, Object> info = (Map<String, Object>) user().get("_points_info");
        final String use = a.getString(R.string.KFidelityPointsUseForFreeBeforeExpiry);
        // Rows hold is_active, days until expiry and the expected status. A past date gives a
        // fixed expiry message, today gives the under-hours form with 48, ten days gives the days
        // form, and an inactive account asks for email confirmation.
        final Object[][] cases = { { 1, -1, "Punctele active expiră la 31.12.2030." },
            { 1, 0, String.format(use, String.format(a.getString(R.string.KFidelityPointsExpiryFormatLessThanHours), 48)) },
            { 1, 10, String.format(use, a.getString(R.string.KFidelityPointsExpiryFormatDays, 10)) }, { 0, 10, a.getString(R.string.KFidelityPointsConfirmEmail) } };
        for (Object[] c : cases)
        {
            info.put("is_active", c[0]);
            // Expiry is today plus the given days; for example 10 × 86400000 ms puts it ten days
            // ahead.
            info.put("expire_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + (Integer) c[1] * 86400000L)));
            // A new screen for each case, so it loads the changed info instead of reusing earlier
            // data.
            final PointsHistoryActivity p = Robolectric.buildActivity(PointsHistoryActivity.class).setup().get();
            waitFor(() -> ((TextView) p.findViewById(R.id.text_points_total)).getText().length() > 0);
            assertEquals(c[2], ((TextView) p.findViewById(R.id.text_fidelity_points_status)).getText().toString().trim());
        }
    }

    @Test
    public void j21Vouchers() throws Exception
    {
        final VouchersActivity v = open(account(), R.id.button_my_vouchers, VouchersActivity.class);
        final ListView list = v.findViewById(R.id.list_order_history);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
        final PackageInfo reader = new PackageInfo();
        reader.packageName = "com.adobe.reader";
        // With the reader package installed, the download opens the PDF instead of asking for the
        // reader.
        shadowOf(v.getPackageManager()).installPackage(reader);
        final File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "InZonaTa_voucher_1001.pdf");

        final View row = list.getAdapter().getView(0, null, list);
        assertEquals("Masaj de relaxare", ((TextView) row.findViewById(R.id.text_order_title)).getText().toString());
        row.findViewById(R.id.button_download_voucher).performClick();
        // The download runs in the background; the viewer intent appears only once it is done.
        waitFor(() -> shadowOf(v).peekNextStartedActivity() != null);
        final Intent open = shadowOf(v).getNextStartedActivity();
        assertEquals("com.adobe.reader", open.getPackage());
        assertEquals("application/pdf", open.getType());
        assertEquals(pdf.getPath(), open.getData().getPath());
        // The saved file must begin with the PDF signature.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));

        row.findViewById(R.id.text_order_title).performClick();
        // Tapping the title opens the offer the voucher was bought from.
        assertEquals("3", next(v, OfferDetailsActivity.class).getIntent().getStringExtra("EXTRA_OFFER_ID"));
    }

    @Test
    public void voucherReaderMissingAndAlreadyDownloaded() throws Exception
    {
        final VouchersActivity v = open(account(), R.id.button_my_vouchers, VouchersActivity.class);
        final ListView list = v.findViewById(R.id.list_order_history);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
        final View row = list.getAdapter().getView(0, null, list);

        // Without the reader installed, a dialog asks for it, and its positive button opens the
        // store page for that package.
        row.findViewById(R.id.button_download_voucher).performClick();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(v.getString(R.string.KMsgPleaseInstallAdobeReader), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(v).peekNextStartedActivity() != null);
        assertEquals("market://details?id=com.adobe.reader", shadowOf(v).getNextStartedActivity().getDataString());

        final PackageInfo reader = new PackageInfo();
        reader.packageName = "com.adobe.reader";
        shadowOf(v.getPackageManager()).installPackage(reader);
        final File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "InZonaTa_voucher_1001.pdf");
        pdf.getParentFile().mkdirs();
        // A file that already carries the voucher's name is opened as is: no download request is
        // made and its content stays untouched.
        Files.write(pdf.toPath(), "%PDF-1.4 kept".getBytes());
        row.findViewById(R.id.button_download_voucher).performClick();
        assertEquals(pdf.getPath(), shadowOf(v).getNextStartedActivity().getData().getPath());
        assertNull(StubServer.last("/voucher/1001"));
        assertEquals("%PDF-1.4 kept", new String(Files.readAllBytes(pdf.toPath())));
    }

    @Test
    public void j22Terms()
    {
        final TermsActivity t = open(account(), R.id.button_terms_conditions, TermsActivity.class);
        final ListView list = t.findViewById(R.id.list_terms);
        // Four sections, the last being the maps notice.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 4);
        assertEquals("Termeni și condiții", ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox_title)).getText().toString());
        assertEquals(t.getString(R.string.KGoogleMaps), ((CheckBox) list.getAdapter().getView(3, null, list).findViewById(R.id.checkbox_title)).getText().toString());
        assertFalse(((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.text_content)).getText().toString().isEmpty());

        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox_title)).setChecked(true);
        // Ticking a section's title shows its text.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.text_content).getVisibility());
        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.checkbox_title)).setChecked(true);
        // Ticking another title hides the first section's text, so only one section is open at a
        // time.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.text_content).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.text_content).getVisibility());
    }
}
