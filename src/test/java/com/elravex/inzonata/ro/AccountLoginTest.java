/*
 * Drives the login, registration, password-recovery, Facebook and logout screens through
 * Robolectric against StubServer, and checks both what the screens show and what the server
 * recorded. Each test starts and ends logged out, then reaches the authentication screen the way a
 * user does, from the main screen's my-account button. Helpers type into fields, gather
 * notification texts and deliver a finished screen's result to its caller. Server state is read
 * through StubServer's TOKENS, RECOVERIES and CALLS. Tests that swap a route, a system property or
 * an account value restore it in finally, so later tests see the normal server.
 */
package com.elravex.inzonata.ro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elravex.inzonata.ro.activities.AuthenticationActivity;
import com.elravex.inzonata.ro.activities.LoginActivity;
import com.elravex.inzonata.ro.activities.MyAccountActivity;
import com.elravex.inzonata.ro.activities.OffersMapActivity;
import com.elravex.inzonata.ro.activities.PasswordRecoveryActivity;
import com.elravex.inzonata.ro.activities.RegisterActivity;
import com.elravex.inzonata.ro.model.SessionInfo;
import com.elravex.inzonata.ro.webapi.WebApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import stubserver.StubServer;

/** J11 login gate, J12 login, J13 registration, J14 password recovery, J15 Facebook login, J16 logout, J25 re-login on 401. */
public class AccountLoginTest extends AppTestBase
{
    /**
     * Credentials of an account already held by StubServer: logging in with them succeeds, and
     * registering the same address again is refused.
     */
    static final String EMAIL = "ana.popescu@example.ro", PASSWORD = "parola123";

    /**
     * Runs both before and after each test because the session outlives a test. Logging out
     * afterwards stops a test that logged in from leaking its session into the next one.
     */
    @Before @After
    public void loggedOut() throws Throwable
    {
        logOut();
    }

    /** The authentication screen, reached as a logged-out user reaches it: the my account button. */
    static AuthenticationActivity auth()
    {
        // Being logged out is what makes my account pass straight on to authentication, giving the
        // path main, then my account, then authentication.
        final OffersMapActivity main = launch();
        main.findViewById(R.id.button_my_account).performClick();
        return next(next(main, MyAccountActivity.class), AuthenticationActivity.class);
    }

    /** Waits for the called screen to finish and hands its result to the caller, as Android does. */
    static void result(Activity caller, Activity called)
    {
        // Robolectric does not deliver onActivityResult by itself. Without receiveResult the
        // caller would never react to a finished login or registration.
        waitFor(called::isFinishing);
        shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
    }

    static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    /** The texts of the notifications the screen shows. */
    static String shown(Activity a)
    {
        final ViewGroup g = a.findViewById(R.id.container_activity_notifications);
        final StringBuilder b = new StringBuilder();
        // Every notification text is joined with a newline, so callers match with contains, and an
        // older notification that is still shown also counts.
        for (int i = 0; i < g.getChildCount(); i++) b.append(((TextView) g.getChildAt(i).findViewById(R.id.text_notification)).getText()).append('\n');
        return b.toString();
    }

    /**
     * Polls until some notification contains the text; needed where the message follows an answer
     * from the server.
     */
    static void waitShown(Activity a, String text) { waitFor(() -> shown(a).contains(text)); }

    /**
     * Complete-profile bonus text that StubServer sends; the screens' text is compared with it
     * exactly.
     */
    private static final String BONUS = "Completeaza-ti profilul si primesti 100 puncte de fidelitate.";

    /**
     * Null once logged out, which the logout and refusal tests assert.
     */
    static String token() { return WebApi.getInstance().getSessionInfo().getToken(); }

    @Test
    public void j11MyAccountWhileLoggedOutAsksForLogin()
    {
        final AuthenticationActivity auth = auth();
        // The authentication screen carries the intent to resume after login, and for this path it
        // must name MyAccountActivity.
        final Intent back = auth.getIntent().getParcelableExtra(AuthenticationActivity.EXTRA_RETURN_ACTIVITY_INTENT);
        assertEquals(MyAccountActivity.class.getName(), back.getComponent().getClassName());
        final TextView bonus = (TextView) auth.findViewById(R.id.text_bonus);   // the server's complete-profile points
        // Polls because the bonus text arrives from the server after the screen has opened.
        waitFor(() -> bonus.getText().toString().equals(BONUS));
    }

    @Test
    public void j12LoginReturnsToTheScreenAskedFor()
    {
        final AuthenticationActivity auth = auth();
        auth.findViewById(R.id.button_authenticate).performClick();
        final LoginActivity login = next(auth, LoginActivity.class);
        type(login, R.id.edit_email, EMAIL);
        type(login, R.id.edit_password, PASSWORD);
        login.findViewById(R.id.button_authenticate).performClick();
        // The login screen must finish with RESULT_OK; that result makes authentication open my
        // account and finish itself.
        result(auth, login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        next(auth, MyAccountActivity.class);
        assertTrue(auth.isFinishing());
        // TOKENS maps each issued token to the account it was issued for, so this checks which
        // account the app's session belongs to.
        assertEquals(EMAIL, StubServer.TOKENS.get(token()).get("email"));
    }

    @Test
    public void j13RegisterReturnsToTheScreenAskedFor()
    {
        final AuthenticationActivity auth = auth();
        auth.findViewById(R.id.button_create_account).performClick();
        final RegisterActivity register = next(auth, RegisterActivity.class);
        type(register, R.id.edit_email, "nou.cont@example.ro");
        type(register, R.id.edit_password, "secret7");
        type(register, R.id.edit_password_confirm, "secret7");
        register.findViewById(R.id.button_register).performClick();
        result(auth, register);
        // Registering also logs the new account in, so the server's record for the current token
        // carries the new address.
        final MyAccountActivity account = next(auth, MyAccountActivity.class);
        assertEquals("nou.cont@example.ro", StubServer.TOKENS.get(token()).get("email"));
        waitFor(() -> account.findViewById(R.id.container_view_account_bonus).getVisibility() == View.VISIBLE);   // its profile is not complete
        assertEquals(BONUS, ((TextView) account.findViewById(R.id.text_bonus)).getText().toString());
    }

    @Test
    public void j14PasswordRecoveryShowsTheServersAnswer()
    {
        final AuthenticationActivity auth = auth();
        auth.findViewById(R.id.button_authenticate).performClick();
        final LoginActivity login = next(auth, LoginActivity.class);
        login.findViewById(R.id.text_recover_password).performClick();
        final PasswordRecoveryActivity recovery = next(login, PasswordRecoveryActivity.class);
        type(recovery, R.id.edit_email, EMAIL);
        recovery.findViewById(R.id.button_send).performClick();
        // RECOVERIES keeps every recovery request in order, so its last entry is the one this test
        // sent.
        waitShown(recovery, "V-am trimis un e-mail");
        assertEquals(EMAIL, StubServer.RECOVERIES.get(StubServer.RECOVERIES.size() - 1).get("email"));
    }

    @Test
    public void j15FacebookLoginReturnsToTheScreenAskedFor()
    {
        // These properties name the Facebook account the login uses. Clearing them in finally
        // matters, because with none set the login is cancelled, and another test relies on that.
        System.setProperty("facebook.email", "ion.fb@example.ro");
        System.setProperty("facebook.id", "10001");
        System.setProperty("facebook.first_name", "Ion");
        System.setProperty("facebook.last_name", "Ionescu");
        try
        {
            final AuthenticationActivity auth = auth();
            auth.findViewById(R.id.button_connect_facebook).performClick();
            next(auth, MyAccountActivity.class);
            final SessionInfo session = WebApi.getInstance().getSessionInfo();
            assertEquals(SessionInfo.Type.FACEBOOK, session.getType());
            // The server ties the issued token to the Facebook id that was sent, here 10001.
            assertEquals("10001", StubServer.TOKENS.get(session.getToken()).get("fb_id"));
        }
        finally
        {
            for (String p : new String[] { "email", "id", "first_name", "last_name" }) System.clearProperty("facebook." + p);
        }
    }

    @Test
    public void j16LogoutGoesBackToTheMainScreenLoggedOut() throws Throwable
    {
        // Logs in through WebApi directly, skipping the screens, so the app starts already logged
        // in.
        WebApi.getInstance().login(EMAIL, PASSWORD);
        final String old = token();
        final OffersMapActivity main = launch();
        main.findViewById(R.id.button_my_account).performClick();
        final MyAccountActivity account = next(main, MyAccountActivity.class);
        account.findViewById(R.id.button_logout).performClick();
        next(account, OffersMapActivity.class);
        assertNull(token());
        // Logout must end the token on the server as well, not only drop it locally.
        assertFalse(StubServer.TOKENS.containsKey(old));
    }

    @Test
    public void j25ExpiredTokenLogsInAgainAndRetries() throws Throwable
    {
        WebApi.getInstance().login(EMAIL, PASSWORD);
        final String old = token();
        // Drops every token on the server, so the app's stored token is refused on its next secure
        // request.
        StubServer.forgetTokens();
        final OffersMapActivity main = launch();
        main.findViewById(R.id.button_my_account).performClick();
        next(main, MyAccountActivity.class);
        // Passes once the app holds a new token and the latest get_user_info call carried it,
        // which shows the request was retried after the fresh login.
        waitFor(() -> !old.equals(token()) && token().equals(StubServer.last("/api/execute/get_user_info").p("usertoken")));
        assertTrue(StubServer.TOKENS.containsKey(token()));
    }

    @Test
    public void registerChecksEachFieldAndShowsTheServersRefusal()
    {
        final AuthenticationActivity auth = auth();
        auth.findViewById(R.id.button_create_account).performClick();
        final RegisterActivity r = next(auth, RegisterActivity.class);
        // Each row holds email, password, confirmation and the expected message. Rows run in the
        // order the checks fail, so each check is reached only once the ones before it pass. For
        // example "abc" is shorter than KMinPasswordLength, and the last row reaches the server,
        // which refuses the existing address.
        final String[][] steps = {
            { "", "", "", r.getString(R.string.KErrPleaseEnterEmail) },
            { "ana@", "", "", r.getString(R.string.KErrPleaseEnterValidEmail) },
            { EMAIL, "", "", r.getString(R.string.KErrPleaseEnterPassword) },
            { EMAIL, "abc", "", String.format(r.getString(R.string.KErrPasswordTooShort), r.getResources().getInteger(R.integer.KMinPasswordLength)) },
            { EMAIL, PASSWORD, "", r.getString(R.string.KErrPleaseEnterPasswordConfirm) },
            { EMAIL, PASSWORD, "parola124", r.getString(R.string.KErrPleaseEnterPasswordConfirmMismatch) },
            { EMAIL, PASSWORD, PASSWORD, "Există deja un cont cu această adresă de e-mail." } };
        for (String[] s : steps)
        {
            type(r, R.id.edit_email, s[0]);
            type(r, R.id.edit_password, s[1]);
            type(r, R.id.edit_password_confirm, s[2]);
            r.findViewById(R.id.button_register).performClick();
            waitShown(r, s[3]);
        }
        // After every refusal the screen is still open and no session exists.
        assertFalse(r.isFinishing());
        assertNull(token());
    }

    @Test
    public void loginChecksFieldsAndMapsErrorCodesToMessages()
    {
        final AuthenticationActivity auth = auth();
        auth.findViewById(R.id.button_authenticate).performClick();
        final LoginActivity l = next(auth, LoginActivity.class);
        // Kept so the login route can be put back in finally; the last step swaps it for one that
        // answers 500.
        final StubServer.Route real = StubServer.ROUTES.get("/api/execute/login");
        final String[][] steps = {
            { "", "", l.getString(R.string.KErrPleaseEnterEmail) },
            { EMAIL, "", l.getString(R.string.KErrPleaseEnterPassword) },
            { EMAIL, "gresita", l.getString(R.string.KErrAuthenticationInvalidCredentials) },
            { "firma@example.ro", "firma123", l.getString(R.string.KErrAuthenticationAsLegalPerson) },
            { EMAIL, PASSWORD, l.getString(R.string.KErrAuthentication) } };
        try
        {
            for (String[] s : steps)
            {
                // Compares row identity, so only the fifth step replaces the route: valid
                // credentials then meet a server error and must show the generic authentication
                // message.
                if (s == steps[4]) StubServer.ROUTES.put("/api/execute/login", q -> StubServer.fail(500, "Eroare server"));
                type(l, R.id.edit_email, s[0]);
                type(l, R.id.edit_password, s[1]);
                l.findViewById(R.id.button_authenticate).performClick();
                waitShown(l, s[2]);
            }
        }
        finally
        {
            StubServer.ROUTES.put("/api/execute/login", real);
        }
        assertFalse(l.isFinishing());
        assertNull(token());
    }

    @Test
    public void passwordRecoveryChecksTheAddressAndShowsTheServersRefusal()
    {
        final AuthenticationActivity auth = auth();
        auth.findViewById(R.id.button_authenticate).performClick();
        final LoginActivity login = next(auth, LoginActivity.class);
        login.findViewById(R.id.text_recover_password).performClick();
        final PasswordRecoveryActivity r = next(login, PasswordRecoveryActivity.class);
        // Empty and malformed addresses are refused on the screen; an unknown address reaches the
        // server, and the server's refusal text is shown.
        for (String[] s : new String[][] { { "", r.getString(R.string.KErrPleaseEnterEmail) }, { "ana.popescu", r.getString(R.string.KErrPleaseEnterValidEmail) },
                { "nimeni@example.ro", "Nu există niciun cont cu această adresă de e-mail." } })
        {
            type(r, R.id.edit_email, s[0]);
            r.findViewById(R.id.button_send).performClick();
            waitShown(r, s[1]);
        }
    }

    @Test
    public void facebookLoginWithNoAccountNamedIsCancelledAndChangesNothing()
    {
        final AuthenticationActivity auth = auth();
        auth.findViewById(R.id.button_connect_facebook).performClick();
        waitFor(() -> true);
        // With no facebook properties set, the login is cancelled: there is no token, the screen
        // stays open and nothing new is started.
        assertNull(token());
        assertFalse(auth.isFinishing());
        assertNull(shadowOf(auth).getNextStartedActivity());
    }

    @Test
    public void secureRequestsLogInAgainOnlyOnce() throws Throwable
    {
        // One lost token is recovered by a fresh login, and the retried request carries the new
        // token.
        WebApi.getInstance().login(EMAIL, PASSWORD);
        StubServer.forgetTokens();
        assertEquals(200, WebApi.getInstance().requestEditProfileCategories(Arrays.asList(1, 2)).getCode());
        assertEquals(token(), StubServer.last("/api/execute/edit_categories").p("usertoken"));

        // The server no longer takes the stored password: one login attempt, then the 401 is answered.
        final String token = token();
        // Replacing the account's _md5 value is what makes StubServer refuse the stored password;
        // the old value is kept to restore in finally.
        final Object md5 = StubServer.account(EMAIL).put("_md5", "changed");
        StubServer.forgetTokens();
        // Index into CALLS before the request, so only calls made by getUserInfo are counted
        // below.
        final int calls = StubServer.CALLS.size();
        try
        {
            assertEquals(401, WebApi.getInstance().getUserInfo().getCode());
            // Exactly one login attempt: a failing re-login is not repeated.
            assertEquals(1, StubServer.CALLS.subList(calls, StubServer.CALLS.size()).stream().filter(c -> c.path.endsWith("/login")).count());
            // A failed re-login leaves the app's token as it was.
            assertEquals(token, token());
        }
        finally
        {
            StubServer.account(EMAIL).put("_md5", md5);
        }
    }
}
