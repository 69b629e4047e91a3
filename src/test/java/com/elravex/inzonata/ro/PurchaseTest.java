/*
 * Robolectric tests for buying an offer, walking the screens from offer details through package,
 * payment method, invoice and payment, and checking the prices, rules and orders the stub server
 * produces. Every test starts logged in through the WebApi singleton and ends by resetting
 * Billing's paid flag and the stub server, so orders, points and route changes never leak between
 * tests. Because Robolectric does not pass results between activities, result() waits for each
 * called screen to finish and hands its result to its caller. Intents for single screens are built
 * directly with order() and started with build() or pay().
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elravex.inzonata.ro.activities.InvoiceInformationActivity;
import com.elravex.inzonata.ro.activities.OfferDetailsActivity;
import com.elravex.inzonata.ro.activities.PaymentActivity;
import com.elravex.inzonata.ro.activities.PaymentMethodActivity;
import com.elravex.inzonata.ro.activities.SelectOfferPackageActivity;
import com.elravex.inzonata.ro.activities.VouchersActivity;
import com.elravex.inzonata.ro.model.OfferInfo;
import com.elravex.inzonata.ro.webapi.WebApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import stubserver.Billing;
import stubserver.StubServer;

/** J10: buying an offer, from its screen through package, payment method, invoice and payment to the vouchers list. */
public class PurchaseTest extends AppTestBase
{
    @Before
    public void logIn() throws Throwable
    {
        // Logs in before each test; the tests that need a guest call logout themselves.
        assertEquals(200, WebApi.getInstance().login("ana.popescu@example.ro", "parola123").getCode());
    }

    @After
    public void restore() throws Exception
    {
        // Both resets are needed: a test may set Billing to paid, and payments change the orders
        // and points kept by StubServer.
        Billing.setPaid(false);
        StubServer.reset();
    }

    @Test
    public void buyFromOfferScreenToVouchers()
    {
        final Intent open = new Intent(Intent.ACTION_VIEW).putExtra(OfferDetailsActivity.EXTRA_OFFER_ID, "1");
        final OfferDetailsActivity details = Robolectric.buildActivity(OfferDetailsActivity.class, open).setup().get();
        // The validity text fills in once offer 1 has loaded, so buying before that would act on
        // an empty offer.
        waitFor(() -> text(details, R.id.text_offer_validity).length() > 0);
        details.findViewById(R.id.button_buy).performClick();

        final SelectOfferPackageActivity select = next(details, SelectOfferPackageActivity.class);
        final ListView packages = select.findViewById(R.id.list_packages);
        // The clicked view comes from the adapter for position 1, so the second package is chosen.
        packages.performItemClick(packages.getAdapter().getView(1, null, packages), 1, 1);

        final PaymentMethodActivity method = next(select, PaymentMethodActivity.class);
        // Polls until the card method shows the package price of 45 RON.
        waitFor(() -> price(method, R.id.container_method_card).equals("45 RON"));
        // Set before the card is chosen so the payment is recorded as paid; unpaid, the card
        // payment is cancelled (see paymentAnswersAsTheServerRules).
        Billing.setPaid(true);
        method.findViewById(R.id.container_method_card).performClick();

        final InvoiceInformationActivity invoice = next(method, InvoiceInformationActivity.class);
        // Polls until the profile's city has been filled in, which shows the invoice form has
        // loaded.
        waitFor(() -> text(invoice, R.id.button_city).equals("Sector 2"));
        invoice.findViewById(R.id.button_buy).performClick();

        // Results travel innermost first, because each screen finishes only after receiving its
        // callee's result: payment to invoice, then to method, to package and to details.
        result(invoice, next(invoice, PaymentActivity.class));
        result(method, invoice);
        result(select, method);
        result(details, select);

        // Once the purchase result reaches the details screen, it opens the vouchers list.
        final VouchersActivity vouchers = next(details, VouchersActivity.class);
        final ListView orders = vouchers.findViewById(R.id.list_order_history);
        waitFor(() -> vouchers.findViewById(R.id.progress).getVisibility() == View.GONE);
        final View row = orders.getAdapter().getView(0, null, orders);
        assertEquals("Pizza Napoli pentru unu sau doi", text(row, R.id.text_order_title));
        // The order list shows the total with two decimals, unlike the whole-RON prices on the
        // method screen.
        assertEquals("45.00 RON", text(row, R.id.text_total_price));
        // A paid card order has a downloadable voucher, unlike a bank transfer still waiting for
        // payment.
        assertTrue(row.findViewById(R.id.button_download_voucher).isEnabled());
    }

    @Test
    public void paymentMethodsFollowQuantityPriceAndPoints() throws Throwable
    {
        final OfferInfo gym = WebApi.getInstance().getOffer("4").getObject(); // 99 RON, 990 points; Ana has 1200
        final PaymentMethodActivity method = build(PaymentMethodActivity.class, new Intent()
                .putExtra(PaymentMethodActivity.EXTRA_OFFER, gym).putExtra(PaymentMethodActivity.EXTRA_OFFER_PACKAGE, gym.getPackages()[0]));
        waitFor(() -> price(method, R.id.container_method_card).equals("99 RON"));
        // At quantity 1 the 99 RON total is below the 300 RON instalment minimum, so instalments
        // are disabled with that minimum in the message, while 990 points fit within 1200.
        final ViewGroup installments = method.findViewById(R.id.container_method_installments_advantage_card), points = method.findViewById(R.id.container_method_fidelity_points);
        assertFalse(installments.isEnabled());
        assertEquals(method.getString(R.string.KErrBuyWithInstallmentsAdvantageCard, 300), text(installments, R.id.text_unavailable));
        assertTrue(points.isEnabled());
        assertEquals("990 puncte", price(method, R.id.container_method_fidelity_points));

        // Quantity 4 gives 4 × 99 = 396 RON, which reaches the 300 minimum and enables
        // instalments, and 4 × 990 = 3960 points, which exceeds 1200 and disables points.
        type(method, R.id.edit_quantity, "4");
        waitFor(() -> price(method, R.id.container_method_card).equals("396 RON"));
        assertTrue(installments.isEnabled());
        assertFalse(points.isEnabled());
        assertEquals(method.getString(R.string.KErrBuyWithFidelityPointsNotEnough), text(points, R.id.text_error));
        installments.performClick();
        // The instalment count reaches the payment screen inside the EXTRA_PAYMENT_ARGS bundle.
        assertEquals(2, shadowOf(method).getNextStartedActivity().getBundleExtra("EXTRA_PAYMENT_ARGS").getInt("PAYMENT_ARG_INSTALLMENTS_COUNT"));

        // Typing 40 leaves 16 in the field, so the quantity is capped.
        type(method, R.id.edit_quantity, "40");
        assertEquals("16", text(method, R.id.edit_quantity));
        // An empty quantity shows KErrInvalidQuantity and starts no activity.
        type(method, R.id.edit_quantity, "");
        method.findViewById(R.id.container_method_card).performClick();
        waitShown(method, method.getString(R.string.KErrInvalidQuantity));
        assertNull(shadowOf(method).getNextStartedActivity());
    }

    @Test
    public void pointsStayUnavailableWhenThePriceHasNoPoints() throws Throwable
    {
        // Replaces the prices route with one that has only the instalment minimum and no points
        // price; put returns the old route so the finally block can restore it, since ROUTES is
        // static and shared by every test.
        final StubServer.Route prices = StubServer.ROUTES.put("/api/execute/get_prices", r -> StubServer.ok(Collections.singletonMap("installments_minimum_ammount", 300)));
        try
        {
            final OfferInfo gym = WebApi.getInstance().getOffer("4").getObject();
            final PaymentMethodActivity method = build(PaymentMethodActivity.class, new Intent()
                    .putExtra(PaymentMethodActivity.EXTRA_OFFER, gym).putExtra(PaymentMethodActivity.EXTRA_OFFER_PACKAGE, gym.getPackages()[0]));
            waitFor(() -> price(method, R.id.container_method_card).equals("99 RON"));
            final ViewGroup points = method.findViewById(R.id.container_method_fidelity_points);
            // With no points price, the points method shows its unavailable text and stays
            // disabled.
            assertEquals(View.VISIBLE, points.findViewById(R.id.text_unavailable).getVisibility());
            assertFalse(points.isEnabled());
        }
        finally
        {
            StubServer.ROUTES.put("/api/execute/get_prices", prices);
        }
    }

    @Test
    public void invoiceFieldsAreCheckedInOrder() throws Throwable
    {
        WebApi.getInstance().logout(); // a guest's form starts empty
        final InvoiceInformationActivity invoice = build(InvoiceInformationActivity.class, order("2", WebApi.PaymentMethod.BANK_TRANSFER));
        // Each row gives the error expected next, the field that fixes it, and a String to type or
        // an Integer position to pick from that field's dialog; the rows follow the order the form
        // validates, so each press of buy reveals only the next error.
        final Object[][] steps = { { R.string.KErrPleaseEnterLastName, R.id.edit_last_name, "Ionescu" }, { R.string.KErrPleaseEnterFirstName, R.id.edit_first_name, "Ion" },
                { R.string.KErrPleaseEnterStreet, R.id.edit_street_name, "Str. Lunga" }, { R.string.KErrPleaseEnterStreetNumber, R.id.edit_street_number, "5" },
                { R.string.KErrPleaseSelectCounty, R.id.button_county, 2 }, { R.string.KErrPleaseSelectCity, R.id.button_city, 0 },
                { R.string.KErrPleaseEnterPhone, R.id.edit_phone, "0722000000" }, { R.string.KErrPleaseEnterEmail, R.id.edit_email, "ion@" },
                { R.string.KErrPleaseEnterValidEmail, R.id.edit_email, "ion@example.ro" } };
        for (Object[] step : steps)
        {
            invoice.findViewById(R.id.button_buy).performClick();
            waitShown(invoice, invoice.getString((Integer) step[0]));
            if (step[2] instanceof String)
                type(invoice, (Integer) step[1], (String) step[2]);
            else
            {
                // The previous dialog is kept so the wait below can tell the newly opened list
                // dialog apart from it.
                final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
                invoice.findViewById((Integer) step[1]).performClick();
                waitFor(() -> { final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); return d != before && d.isShowing() && d.getListView() != null; });
                ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, (Integer) step[2], 0);
            }
        }
        // With every field valid, buy starts PaymentActivity carrying the typed e-mail; county
        // position 2 shows Cluj.
        invoice.findViewById(R.id.button_buy).performClick();
        final Intent pay = shadowOf(invoice).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("Cluj", text(invoice, R.id.button_county));
        assertEquals("ion@example.ro", pay.getStringExtra("EXTRA_EMAIL"));
    }

    @Test
    public void invoicePrefillsTheProfileCityFromItsCountysList()
    {
        StubServer.account("ana.popescu@example.ro").put("judet_id", "4");     // Brașov, whose Făgăraș has id 1
        StubServer.account("ana.popescu@example.ro").put("oras_id", "1");
        // An empty intent: the county and city come only from the edited profile.
        final InvoiceInformationActivity invoice = build(InvoiceInformationActivity.class, new Intent());
        waitFor(() -> text(invoice, R.id.button_county).equals("Brașov"));
        assertEquals("Făgăraș", text(invoice, R.id.button_city));
        invoice.findViewById(R.id.button_city).performClick();
        assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());   // Brașov's cities, not the sectors
    }

    @Test
    public void paymentAnswersAsTheServerRules() throws Throwable
    {
        // A card payment the billing stand-in leaves unpaid is not bought: nothing is ordered.
        PaymentActivity pay = pay(order("2", WebApi.PaymentMethod.CARD));
        // Unpaid card: result canceled with KErrUnknown and the server's message, and no order is
        // stored.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        assertEquals(R.string.KErrUnknown, shadowOf(pay).getResultIntent().getIntExtra(PaymentActivity.EXTRA_BUY_RESULT, 0));
        assertEquals("Plata nu a fost efectuată.", shadowOf(pay).getResultIntent().getStringExtra(PaymentActivity.EXTRA_BUY_RESULT_MESSAGE));
        assertTrue(StubServer.ORDERS.isEmpty());

        // Points: 120 of Ana's 1200 are taken for a 12 RON package.
        pay = pay(order("2", WebApi.PaymentMethod.FIDELITY_POINTS));
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        // 1200 − 120 = 1080 points remain.
        assertEquals("1080", WebApi.getInstance().getUserPointsHistory().getObject().getActivePointsCount());

        // Bank transfer: the order waits for the transfer, its voucher not yet downloadable.
        pay = pay(order("2", WebApi.PaymentMethod.BANK_TRANSFER));
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        // The bank-transfer order is looked up by id in the last 10 orders and must be in RECEIVED
        // state.
        assertEquals("RECEIVED", WebApi.getInstance().getOrderHistory(10).getObject().stream().filter(o -> o.getOrderId().equals("2002")).findFirst().get().getStatus().name());

        // A guest using the e-mail of an account is asked to log in.
        WebApi.getInstance().logout();
        pay = pay(order("2", WebApi.PaymentMethod.BANK_TRANSFER));
        // The guest uses an e-mail that belongs to an account, so the result asks for login with
        // KErrBuyEmailRegistered.
        assertEquals(R.string.KErrBuyEmailRegistered, shadowOf(pay).getResultIntent().getIntExtra(PaymentActivity.EXTRA_BUY_RESULT, 0));
    }

    /** The extras InvoiceInformationActivity is started with, and (for PaymentActivity) those it adds, for Ana. */
    private static Intent order(String offerId, WebApi.PaymentMethod method) throws Throwable
    {
        // Loads the offer through WebApi so the extras hold exactly the offer and first package
        // the server serves, with a single voucher.
        final OfferInfo offer = WebApi.getInstance().getOffer(offerId).getObject();
        return new Intent().putExtra("EXTRA_OFFER", offer).putExtra("EXTRA_OFFER_PACKAGE", offer.getPackages()[0])
                .putExtra("EXTRA_OFFER_PACKAGE_VOUCHERS_COUNT", 1).putExtra("EXTRA_PAYMENT_METHOD", method)
                .putExtra("EXTRA_FIRST_NAME", "Ana").putExtra("EXTRA_LAST_NAME", "Popescu").putExtra("EXTRA_STREET_NAME", "Str. Vasile Lascar").putExtra("EXTRA_STREET_NUMBER", "31")
                .putExtra("EXTRA_COUNTY_ID", "1").putExtra("EXTRA_CITY_ID", "102").putExtra("EXTRA_MOBILE_PHONE", "0722123456").putExtra("EXTRA_EMAIL", "ana.popescu@example.ro");
    }

    private static PaymentActivity pay(Intent intent)
    {
        final PaymentActivity pay = build(PaymentActivity.class, intent);
        // PaymentActivity finishes itself once the server answers, so waiting for it to finish
        // means the result is set.
        waitFor(pay::isFinishing);
        return pay;
    }

    private static <T extends Activity> T build(Class<T> type, Intent intent) { return Robolectric.buildActivity(type, intent).setup().get(); }

    /** Waits for the called screen to finish and hands its result to the caller, as Android does. */
    private static void result(Activity caller, Activity called)
    {
        waitFor(called::isFinishing);
        // The called screen's own intent stands in as the request intent, and its result code and
        // data are passed on unchanged.
        shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
    }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /** The price shown on a payment method. */
    private static String price(Activity a, int container) { return text(a.findViewById(container), R.id.text_price); }

    private static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    /**
     * Scans the notification container's direct children for one whose text_notification equals
     * the text; unlike a recursive search, each child must hold that view.
     */
    private static void waitShown(Activity a, String text)
    {
        final ViewGroup g = a.findViewById(R.id.container_activity_notifications);
        waitFor(() -> {
            for (int i = 0; i < g.getChildCount(); i++)
                if (text(g.getChildAt(i), R.id.text_notification).equals(text)) return true;
            return false;
        });
    }
}
