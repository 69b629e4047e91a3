/*
 * Robolectric tests that drive the offer details screen and every share channel against the stub
 * server, checking both what the screens show and what the server or messenger recorded. Each test
 * opens a screen through offer() or launch(), then composes the share(), send(), yahoo(),
 * whatsApp() and yahooSend() helpers, which tap views and idle the main looper. Outcomes are read
 * back from shared static state: StubServer.EMAILS, YahooMessenger.MESSAGES and the WebApi
 * singleton's session, so a test that logs in has to log out before it ends.
 */
package com.elravex.inzonata.ro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elravex.inzonata.ro.activities.AuthenticationActivity;
import com.elravex.inzonata.ro.activities.LoginActivity;
import com.elravex.inzonata.ro.activities.MyAccountActivity;
import com.elravex.inzonata.ro.activities.OfferDetailsActivity;
import com.elravex.inzonata.ro.activities.OffersMapActivity;
import com.elravex.inzonata.ro.webapi.WebApi;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import stubserver.StubServer;
import stubserver.YahooMessenger;

/** J7 offer details, J8 sharing an offer on every channel, J9 sharing the app; the e-mail and Yahoo login rules.
 *  Yahoo's session lasts as long as the process, so the methods run by name: the login errors before the first login. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OfferShareTest extends AppTestBase
{
    /**
     * Offer 2's title and link and the app-share text, as the stub server serves them; the asserts
     * compare exact concatenations of these, so they must change with the fixture.
     */
    private static final String TITLE = "Cafea și desert la Boabe", LINK = "http://www.api.example/oferta/2", APP = "Incearca aplicatia InZonaTa! Nu se poate mai simplu!";

    /**
     * Every case here must be refused by the dialog before anything reaches the server.
     */
    @Test
    public void checksEmailAddresses()
    {
        final OfferDetailsActivity offer = offer("2");
        share(offer, R.id.image_share_email);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Counts the e-mails already recorded, so the last assert can prove that none of the
        // invalid inputs sent anything.
        final int kept = StubServer.EMAILS.size();
        // Each case pairs an input with its expected error: a blank address, a list with one
        // non-address, and a second address whose domain ends in a single letter.
        for (Object[] c : new Object[][] { { " ", R.string.KErrPleaseEnterValidEmail }, { "a@b.ro, nu-e-adresa", R.string.KErrOneOrMoreEmailsAreInvalid }, { "a@b.ro,c@d.r", R.string.KErrOneOrMoreEmailsAreInvalid } })
        {
            // shows() matches the exact message text anywhere under the dialog's notification
            // container.
            send(dialog, (String) c[0]);
            assertTrue((String) c[0], shows(dialog.findViewById(R.id.container_notifications), str((Integer) c[1])));
            // Advances the main looper's clock three seconds so delayed work posted by this
            // attempt runs before the next case is typed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        // The dialog stays open on every error, so the same dialog object is reused across all
        // cases.
        assertTrue(dialog.isShowing());
        assertEquals(kept, StubServer.EMAILS.size());
    }

    @Test
    public void checksYahooLogin()
    {
        final View popup = yahoo(offer("2"));
        // Cases are an empty username, an empty password, a wrong password for a known user and an
        // unknown user; the last two share one error.
        for (Object[] c : new Object[][] { { "", "x", R.string.KErrPleaseEnterYahooUsername }, { "ana.popescu", "", R.string.KErrPleaseEnterYahooPassword },
                { "ana.popescu", "gresita", R.string.KErrYahooInvalidCredentials }, { "nimeni", "mesaj123", R.string.KErrYahooInvalidCredentials } })
        {
            ((EditText) popup.findViewById(R.id.edit_username)).setText((String) c[0]);
            ((EditText) popup.findViewById(R.id.edit_password)).setText((String) c[1]);
            popup.findViewById(R.id.button_login).performClick();
            // Login answers asynchronously, so the test polls with waitFor instead of asserting at
            // once.
            waitFor(() -> shows(popup.findViewById(R.id.container_notifications), str((Integer) c[2])));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // A visible login button after the error means the popup stayed on its login form
            // rather than closing or moving to the contacts.
            assertTrue(popup.findViewById(R.id.button_login).isShown());
        }
    }

    @Test
    public void opensOfferDetails()
    {
        // A simulated GPS fix is set before launch, so the map screen and the route distance on
        // the offer have a position to work from.
        final Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.43);
        here.setLongitude(26.10);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        final OffersMapActivity main = launch();
        final ListView list = main.findViewById(R.id.list_offers_exclusive);
        // Offers load asynchronously; both a positive count and a non-null first item are needed
        // before the row can be clicked.
        waitFor(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) != null);
        // A null view is enough for the click, because only the position is used to pick offer 0.
        list.performItemClick(null, 0, 0);
        final OfferDetailsActivity offer = next(main, OfferDetailsActivity.class);
        // The route info becomes visible only once the route has loaded, which is why it is the
        // readiness signal for the checks below.
        waitFor(() -> offer.findViewById(R.id.view_map_route_info).getVisibility() == View.VISIBLE);
        assertEquals(2, ((ViewGroup) offer.findViewById(R.id.image_flipper)).getChildCount());
        assertEquals("12 RON", text(offer, R.id.text_offer_price_new));
        assertEquals("22 RON", text(offer, R.id.text_offer_price_old));
        assertEquals("Un espresso dublu și o prăjitură a casei.", text(offer, R.id.text_offer_short_description));
        assertTrue(text(offer, R.id.text_address).startsWith("Str. Dacia, Nr. 44"));
        assertEquals("10:00 - 18:00", text(offer, R.id.text_schedule_saturday));
        assertEquals(View.VISIBLE, offer.findViewById(R.id.container_offer_valid).getVisibility());
        ((ViewGroup) offer.findViewById(R.id.container_telephones)).getChildAt(0).performClick();
        // getNextStartedActivity pops the intent, so each tap is asserted right after it, before
        // the next one starts another activity.
        assertEquals("tel:0213100002", shadowOf(offer).getNextStartedActivity().getDataString());
        offer.findViewById(R.id.text_website).performClick();
        assertEquals("http://www.boabe.example", shadowOf(offer).getNextStartedActivity().getDataString());
        assertTrue(text(offer, R.id.text_route_distance).contains("km"));

        // The overlay appears after the map image is tapped; the 500 ms idle lets its posted work
        // run.
        offer.findViewById(R.id.image_map).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, offer.findViewById(R.id.container_map_overlay).getVisibility());
        final GoogleMap map = ((MapView) offer.findViewById(R.id.map)).getMap();
        // One polyline is the drawn route; the first marker's click opens a popup whose title must
        // be offer 2's.
        assertEquals(1, map.getPolylines().size());
        map.clickMarker(map.getMarkers().get(0));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        assertEquals(TITLE, text(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.text_offer_title));
        // Back closes the map overlay and leaves the offer screen open.
        offer.onBackPressed();
        assertEquals(View.GONE, offer.findViewById(R.id.container_map_overlay).getVisibility());

        // Offer 9's website keeps its https scheme in the started intent.
        final OfferDetailsActivity shop = offer("9");                        // a website given with its https scheme
        shop.findViewById(R.id.text_website).performClick();
        assertEquals("https://www.sunet.example", shadowOf(shop).getNextStartedActivity().getDataString());

        // An unknown id loads no offer and shows KErrShowOffer in the activity's notification
        // area.
        final OfferDetailsActivity unknown = offer("999");
        assertTrue(shows(unknown.findViewById(R.id.container_activity_notifications), str(R.string.KErrShowOffer)));
    }

    @Test
    public void sharesAppFromAccountScreens() throws Throwable
    {
        final OffersMapActivity main = launch();
        main.findViewById(R.id.button_my_account).performClick();
        // With no session, the account button leads through MyAccountActivity on to
        // AuthenticationActivity, hence the nested next() calls.
        final AuthenticationActivity auth = next(next(main, MyAccountActivity.class), AuthenticationActivity.class);
        share(auth, R.id.text_share_email);
        send(ShadowDialog.getLatestDialog(), "prieten@example.ro");
        waitFor(() -> shows(auth.findViewById(R.id.container_activity_notifications), str(R.string.KMsgOfferSendSuccessful)));
        // The app share is recorded with recommendation type "4"; an offer share records "1" (see
        // sharesOfferByEmail).
        assertEquals("4", StubServer.EMAILS.get(StubServer.EMAILS.size() - 1).get("tip_recomandare"));
        // WhatsApp joins text and link with a blank line, Yahoo with a single space.
        assertEquals(APP + "\n\nhttp://shareapp.example/mobile", whatsApp(auth));
        assertEquals(APP + " http://shareapp.example/mobile", yahooSend(auth).get("message"));

        auth.findViewById(R.id.button_authenticate).performClick();
        final LoginActivity login = next(auth, LoginActivity.class);
        share(login, R.id.text_share_sms);
        // The guest SMS ends with the app's store id.
        assertTrue(shadowOf(login).getNextStartedActivity().getStringExtra("sms_body").endsWith("details?id=com.elravex.inzonata.ro"));
        ((EditText) login.findViewById(R.id.edit_email)).setText("ana.popescu@example.ro");
        ((EditText) login.findViewById(R.id.edit_password)).setText("parola123");
        login.findViewById(R.id.button_authenticate).performClick();
        waitFor(login::isFinishing);
        // Robolectric does not deliver results between activities, so the login screen's RESULT_OK
        // is handed to the authentication screen by hand, which then opens the account screen.
        shadowOf(auth).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
        final MyAccountActivity account = next(auth, MyAccountActivity.class);
        share(account, R.id.text_share_facebook);
        waitFor(() -> shows(account.findViewById(R.id.container_activity_notifications), str(R.string.KMsgFacebookShareAppSuccessful)));
        share(account, R.id.text_share_twitter);
        final WebView twitter = twitter(account);
        assertTrue(twitter.isAttachedToWindow());
        // Once logged in, the app link points to a different host than the guest link used above.
        assertTrue(shadowOf(twitter).getLastLoadedUrl().endsWith("&url=http://offers-portal.example/mobile"));
        account.onBackPressed();
        assertFalse(twitter.isAttachedToWindow());
        assertEquals(APP + "\n\nhttp://offers-portal.example/mobile", whatsApp(account));
        assertEquals(APP + " http://offers-portal.example/mobile", yahooSend(account).get("message"));
        // Logs out because the WebApi session is process-wide and would carry into later tests.
        WebApi.getInstance().logout();
    }

    @Test
    public void sharesOfferByEmail()
    {
        final OfferDetailsActivity offer = offer("2");
        share(offer, R.id.text_share_email);
        send(ShadowDialog.getLatestDialog(), "ion@example.ro, maria@example.ro");
        waitFor(() -> shows(offer.findViewById(R.id.container_activity_notifications), str(R.string.KMsgOfferSendSuccessful)));
        // The last recorded e-mail is this test's, because nothing else sends between the dialog
        // and this read.
        final Map<String, String> kept = StubServer.EMAILS.get(StubServer.EMAILS.size() - 1);
        assertEquals("ion@example.ro, maria@example.ro", kept.get("emails"));
        // param carries the offer id and tip_recomandare the offer-share type "1".
        assertEquals("2", kept.get("param"));
        assertEquals("1", kept.get("tip_recomandare"));
    }

    @Test
    public void sharesOfferBySmsAndWhatsApp()
    {
        final OfferDetailsActivity offer = offer("2");
        share(offer, R.id.text_share_sms);
        // SMS joins title and link with a space; WhatsApp below uses a blank line.
        assertEquals(TITLE + " " + LINK, shadowOf(offer).getNextStartedActivity().getStringExtra("sms_body"));

        assertEquals(TITLE + "\n\n" + LINK, whatsApp(offer));
    }

    @Test
    public void sharesOfferOnFacebook()
    {
        final OfferDetailsActivity offer = offer("2");
        share(offer, R.id.image_share_facebook);
        waitFor(() -> shows(offer.findViewById(R.id.container_activity_notifications), str(R.string.KMsgFacebookShareOfferSuccessful)));
    }

    @Test
    public void sharesOfferOnTwitter()
    {
        final OfferDetailsActivity offer = offer("2");
        share(offer, R.id.text_share_twitter);
        final WebView twitter = twitter(offer);
        assertTrue(twitter.isAttachedToWindow());
        // The share URL starts with the Twitter share endpoint followed by the form-encoded title,
        // and ends with the offer link.
        assertTrue(shadowOf(twitter).getLastLoadedUrl().startsWith("https://twitter.com/share?text=Cafea+%C8%99i+desert"));
        assertTrue(shadowOf(twitter).getLastLoadedUrl().endsWith("&url=" + LINK));
        // Back only removes the WebView; the offer screen itself must not finish.
        offer.onBackPressed();
        assertFalse(twitter.isAttachedToWindow());
        assertFalse(offer.isFinishing());
    }

    @Test
    public void sharesOfferOnYahoo()
    {
        final Map<String, Object> sent = yahooSend(offer("2"));
        // One string checks sender, the first contact and the message text together.
        assertEquals("ana.popescu ion.ionescu " + TITLE + " " + LINK, sent.get("from") + " " + sent.get("to") + " " + sent.get("message"));
    }

    /** The offer screen as a list or a marker opens it, with its offer loaded. */
    private static OfferDetailsActivity offer(String id)
    {
        // setup() runs the activity through create, start and resume, so its offer request is
        // already under way when this returns.
        final OfferDetailsActivity offer = Robolectric.buildActivity(OfferDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OfferDetailsActivity.class).putExtra(OfferDetailsActivity.EXTRA_OFFER_ID, id)).setup().get();
        // The progress view is hidden once the offer has loaded or failed, so this returns in both
        // cases.
        waitFor(() -> offer.findViewById(R.id.progress).getVisibility() == View.GONE);
        return offer;
    }

    /** Opens the share drawer with the action bar's share button and taps a channel. */
    private static void share(Activity activity, int channel)
    {
        ((ViewGroup) activity.findViewById(R.id.container_action_bar_content)).getChildAt(0).performClick();
        // Lets the drawer's posted work settle before the channel is tapped, and again afterwards
        // so the channel's dialog or popup exists when the caller reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.findViewById(channel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Types the addresses and presses send; the result is read later from the screen or
     * StubServer.EMAILS.
     */
    private static void send(Dialog dialog, String emails)
    {
        ((EditText) dialog.findViewById(R.id.edit_email)).setText(emails);
        dialog.findViewById(R.id.button_send).performClick();
    }

    private static View yahoo(Activity activity)
    {
        share(activity, R.id.text_share_yahoo);
        // The popup is read from the application shadow, which holds the latest popup of any
        // activity.
        final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /** Shares on WhatsApp without it (the install prompt opens the store), then with it installed; gives the text sent. */
    private static String whatsApp(Activity activity)
    {
        // The first share runs with no WhatsApp package installed, so an install prompt must
        // appear.
        share(activity, R.id.text_share_whatsapp);
        final AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.KMsgPleaseInstallWhatsApp), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the store page for WhatsApp; this also pops that intent, so
        // the next read sees only the share intent.
        assertEquals("market://details?id=com.whatsapp", shadowOf(activity).getNextStartedActivity().getDataString());
        final PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // The package is installed only for the second share and removed right after, so later
        // calls start without it and meet the prompt again.
        shadowOf(activity.getPackageManager()).installPackage(whatsApp);
        share(activity, R.id.text_share_whatsapp);
        shadowOf(activity.getPackageManager()).removePackage("com.whatsapp");
        final Intent sent = shadowOf(activity).getNextStartedActivity();
        // The share intent is addressed to the WhatsApp package; its EXTRA_TEXT is the text
        // returned.
        assertEquals("com.whatsapp", sent.getPackage());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Sends the popup's text to the first contact on Yahoo, logging in first unless the session (kept for the process) already is; gives the message kept. */
    private static Map<String, Object> yahooSend(Activity activity)
    {
        final View popup = yahoo(activity);
        // No login button means a session from an earlier call is still active, so the form is
        // skipped.
        if (popup.findViewById(R.id.button_login) != null)
        {
            ((EditText) popup.findViewById(R.id.edit_username)).setText("ana.popescu");
            ((EditText) popup.findViewById(R.id.edit_password)).setText("mesaj123");
            popup.findViewById(R.id.button_login).performClick();
        }
        // Waits until the contacts list exists and holds the stub's two contacts; the list only
        // appears after login.
        waitFor(() -> popup.findViewById(R.id.list_contacts) != null && ((ListView) popup.findViewById(R.id.list_contacts)).getAdapter().getCount() == 2);
        ((ListView) popup.findViewById(R.id.list_contacts)).performItemClick(null, 0, 0);
        popup.findViewById(R.id.button_send).performClick();
        waitFor(() -> shows(activity.findViewById(R.id.container_activity_notifications), str(R.string.KMsgYahooMessageSent)));
        // A successful send closes the popup.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        return YahooMessenger.MESSAGES.get(YahooMessenger.MESSAGES.size() - 1);
    }

    private static WebView twitter(Activity activity)
    {
        final ViewGroup area = activity.findViewById(R.id.container_content_area);
        // The Twitter WebView is the first child of the last view added to the content area, so
        // this depends on that layout order.
        return (WebView) ((ViewGroup) area.getChildAt(area.getChildCount() - 1)).getChildAt(0);
    }

    private static String str(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    private static String text(Activity activity, int id) { return text(activity.getWindow().getDecorView(), id); }

    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /** Whether a text view under the view shows the text. */
    private static boolean shows(View view, String text)
    {
        // Depth-first search for a TextView whose whole text equals the given text; partial
        // matches do not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
