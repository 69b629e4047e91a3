/*
 * Login screen reached when a protected activity finds no session token. It offers three routes:
 * registration and email login run as child activities whose results come back through
 * onActivityResult, while Facebook login uses the SDK's LoginManager, fetches the user's profile
 * with a Graph request and sends it to WebApi.loginWithFacebook on a background task. Every route
 * ends the same way: the session token stored in WebApi decides success, after which the saved
 * return intent is relaunched (or a success message is shown) and this screen finishes. A separate
 * background request fills in the profile-completion bonus text.
 */
package com.elravex.inzonata.ro.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.elravex.android.http.HttpResponse;
import com.elravex.android.managers.NetworkManager;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.model.SessionInfo;
import com.elravex.inzonata.ro.webapi.GetServerVariables;
import com.elravex.inzonata.ro.webapi.WebApi;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONObject;

public final class AuthenticationActivity extends ApplicationShareBaseActivity {

    /**
     * Holds the Intent of the activity to reopen once a session exists; AuthBaseActivity sets it
     * when it redirects here.
     */
    public static final String EXTRA_RETURN_ACTIVITY_INTENT = "EXTRA_RETURN_ACTIVITY_INTENT";
    /**
     * When true, the Facebook flow starts as soon as the buttons are wired up in onPostCreate.
     */
    public static final String EXTRA_LOGIN_WITH_FACEBOOK = "EXTRA_LOGIN_WITH_FACEBOOK";

    @Override
    protected boolean isGoogleAnalyticsTrackable() {

        return true;
    }

    @Override
    protected String getGoogleAnalyticsTrackingName() {

        return ANALYTICS_NAME;
    }

    /**
     * Read permissions requested from Facebook at login.
     */
    private static final Collection<String> FACEBOOK_PERMISSION_ARRAY = Arrays.asList("email", "public_profile");

    private static final String ANALYTICS_NAME = "My account login page";

    /**
     * Created in onCreate; onActivityResult feeds it every result so the Facebook SDK can deliver
     * login outcomes to the callback registered in onButtonAuthenticateFacebookPressed.
     */
    private CallbackManager mCallbackManager;

    /**
     * Null when this screen was started without the extra; in that case a success message is shown
     * instead of navigating back.
     */
    private Intent mReturnToActivityIntent;

    private boolean mLoginAutomaticallyWithFacebook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.KMyAccount);

        // Set the layout
        setContentView(R.layout.activity_authentication);

        // Set this button as selected
        findViewById(R.id.button_my_account).setSelected(true);

        // Set the complete profile bonus to 0
        ((TextView) findViewById(R.id.text_bonus)).setText(Html.fromHtml(String.format(getString(R.string.KCompleteProfileBonus), Integer.valueOf(0))));

        final Intent intent = getIntent();
        // Absent extras give null and false, which select the message-only success path and no
        // automatic Facebook login.
        mReturnToActivityIntent = intent.getParcelableExtra(EXTRA_RETURN_ACTIVITY_INTENT);
        mLoginAutomaticallyWithFacebook = intent.getBooleanExtra(EXTRA_LOGIN_WITH_FACEBOOK, false);

        // Must exist before onPostCreate, which may start Facebook login straight away.
        mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final int viewId = view.getId();
                switch (viewId) {
                    case R.id.button_create_account:
                        onButtonCreateAccountPressed();
                        break;
                    case R.id.button_connect_facebook:
                        onButtonAuthenticateFacebookPressed();
                        break;
                    case R.id.button_authenticate:
                        onButtonAuthenticatePressed();
                        break;
                }
            }
        };

        findViewById(R.id.button_create_account).setOnClickListener(clickListener);
        findViewById(R.id.button_connect_facebook).setOnClickListener(clickListener);
        findViewById(R.id.button_authenticate).setOnClickListener(clickListener);

        // Automatic login reuses the button handler, so it behaves exactly like a tap on the
        // Facebook button.
        if (mLoginAutomaticallyWithFacebook) {

            onButtonAuthenticateFacebookPressed();
        }

        // Get the complete profile points
        if (NetworkManager.getInstance().isConnected()) {

            // Runs the request off the main thread; any failure is kept in mError, and the label
            // then keeps its zero placeholder.
            new AsyncTask<Void, Void, HttpResponse<JSONObject>>() {

                private Throwable mError;

                @Override
                protected HttpResponse<JSONObject> doInBackground(Void... params) {

                    HttpResponse<JSONObject> response = null;
                    try {

                        // Requests only the POINT_PROFILE_COMPLETE_FULL variable; its value is
                        // read back under the profile_complete_full key.
                        response = WebApi.getInstance().getServerVariables(new GetServerVariables.Variable[]{GetServerVariables.Variable.POINT_PROFILE_COMPLETE_FULL});

                    } catch (Throwable t) {

                        Log.e("InZonaTa.roApp", t.getMessage(), t);
                        mError = t;
                    }

                    return response;
                }

                // Runs on the main thread, so it can update the view. The bonus is replaced only
                // after a 200 response with no error, and optInt yields 0 when the key is missing.
                protected void onPostExecute(HttpResponse<JSONObject> response) {

                    // Process the response
                    if (mError == null && response != null && response.getCode() == HttpURLConnection.HTTP_OK) {
                        ((TextView) findViewById(R.id.text_bonus)).setText(Html.fromHtml(String.format(getString(R.string.KCompleteProfileBonus), Integer.valueOf(response.getObject().optInt("profile_complete_full")))));
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding every result lets the Facebook CallbackManager pick out its own login result;
        // register and login results are handled by the checks below.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        // The string resource ids KRegister and KLoginToAccount double as request codes, matching
        // the ones passed to startActivityForResult below.
        if (requestCode == R.string.KRegister) {

            // RESULT_OK alone is not enough: success is confirmed by reading the token the child
            // activity left in WebApi. Other result codes leave this screen open with no message.
            if (resultCode == RESULT_OK) {

                final SessionInfo sessionInfo = WebApi.getInstance().getSessionInfo();
                final String sessionToken = sessionInfo != null ? sessionInfo.getToken() : null;

                if (sessionToken == null) {

                    showErrorNotification(R.string.KErrRegistration, getString(R.string.KErrRegistration));

                } else {

                    // Register
                    if (mReturnToActivityIntent != null) {

                        // Return to the acivity that called this one
                        startActivity(mReturnToActivityIntent);

                    } else {

                        // Registration success
                        showInfoNotification(R.string.KMsgRegistrationSuccessfull, getResources().getString(R.string.KMsgRegistrationSuccessfull));
                    }

                    // Finishes only on success, so a failed registration leaves the user here to
                    // try again.
                    finish();
                }
            }

        } else if (requestCode == R.string.KLoginToAccount) {

            if (resultCode == RESULT_OK) {

                final SessionInfo sessionInfo = WebApi.getInstance().getSessionInfo();

                final String sessionToken = sessionInfo != null ? sessionInfo.getToken() : null;

                if (sessionToken == null) {

                    // A login failure reuses the registration error text.
                    showErrorNotification(R.string.KErrRegistration, getString(R.string.KErrRegistration));

                } else {

                    if (mReturnToActivityIntent != null) {

                        // Return to the acivity that called this one
                        startActivity(mReturnToActivityIntent);

                    } else {

                        // Login success
                        showInfoNotification(R.string.KMsgAuthenticationSuccessfull, getResources().getString(R.string.KMsgAuthenticationSuccessfull));
                    }

                    // Finishing after startActivity removes this screen, so Back from the
                    // relaunched activity does not return to the login page.
                    finish();
                }
            }
        }
    }

    private final void onButtonCreateAccountPressed() {

        // Go to the register activity
        Intent registerIntent = new Intent(this, RegisterActivity.class);
        startActivityForResult(registerIntent, R.string.KRegister);
    }

    private final void onButtonAuthenticatePressed() {

        // Go to the login activity
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivityForResult(loginIntent, R.string.KLoginToAccount);
    }

    private final void onButtonAuthenticateFacebookPressed() {

        // Starts the Facebook login UI; its result comes back through onActivityResult and
        // mCallbackManager to the callback registered next.
        LoginManager.getInstance().logInWithReadPermissions(this, FACEBOOK_PERMISSION_ARRAY);

        // The result only arrives later through onActivityResult, so this callback is already
        // registered by the time the SDK delivers it.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Get the Access Token
                        final AccessToken accessToken = loginResult.getAccessToken();

                        // Fetches the signed-in user's own profile with the new token; the fields
                        // parameter set below limits what comes back.
                        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(final JSONObject user, GraphResponse response) {

                                        final String email = user.optString("email");
                                        final String username = user.optString("username");

                                        // Fall back to a username-based address when no email is returned
                                        final String facebookEmail = (email != null && !email.isEmpty() ? email.toString() : username.toString()+"@facebook.com");
                                        // The id and names are captured as finals so the
                                        // background task can send them.
                                        final String facebookId = user.optString("id");
                                        final String facebookFirstName = user.optString("first_name");
                                        final String facebookLastName = user.optString("last_name");

                                        // The server login runs on a background task while a
                                        // please-wait progress dialog is shown.
                                        new AsyncTask<Void, Void, HttpResponse>() {

                                            private Throwable mError;
                                            private ProgressDialog mProgressDialog;

                                            @Override
                                            protected void onPreExecute() {
                                                super.onPreExecute();

                                                mProgressDialog = showProgressDialogSafe(null, getString(R.string.KMsgPleaseWait), true, false);
                                            }

                                            @Override
                                            protected HttpResponse doInBackground(Void... params) {

                                                HttpResponse response = null;

                                                try {

                                                    // Any exception, whether network or parsing, is
                                                    // caught and kept in mError for onPostExecute
                                                    // instead of being thrown on the worker thread.
                                                    response = WebApi.getInstance().loginWithFacebook(facebookEmail, facebookId, facebookFirstName, facebookLastName);

                                                } catch (Throwable t) {

                                                    Log.e("InZonaTa.roApp", t.getMessage(), t);
                                                    mError = t;
                                                }

                                                return response;
                                            }

                                            @Override
                                            protected void onPostExecute(HttpResponse response) {
                                                // Failures are told apart by a numbered prefix: (1)
                                                // an exception, (3) a missing or non-200 response,
                                                // (2) a 200 response but no stored token, and (4) a
                                                // Facebook SDK error.
                                                super.onPostExecute(response);

                                                // Dismissal is wrapped so that any failure there,
                                                // including a null dialog, is only logged and the
                                                // response is still processed.
                                                try {

                                                    mProgressDialog.dismiss();

                                                } catch (Throwable t) {

                                                    Log.e("InZonaTa.roApp", t.getMessage(), t);
                                                }

                                                // Process response
                                                if (mError != null) {

                                                    Log.e("InZonaTa.roApp", mError.getMessage(), mError);
                                                    showErrorNotification(R.string.KErrAuthentication, "(1) " + getString(R.string.KErrAuthentication));

                                                } else if (response == null || response.getCode() != HttpURLConnection.HTTP_OK) {

                                                    showErrorNotification(R.string.KErrAuthentication, "(3) " + getString(R.string.KErrAuthentication));

                                                } else {

                                                    // As in onActivityResult, the token WebApi holds
                                                    // after the call is the final test of success.
                                                    final SessionInfo sessionInfo = WebApi.getInstance().getSessionInfo();
                                                    final String sessionToken = sessionInfo != null ? sessionInfo.getToken() : null;

                                                    if (sessionToken == null) {

                                                        showErrorNotification(R.string.KErrAuthentication, "(2) " + getString(R.string.KErrAuthentication));

                                                    } else {

                                                        // Finally login!!!
                                                        if (mReturnToActivityIntent != null) {

                                                            // Return to the activity that called this one
                                                            startActivity(mReturnToActivityIntent);

                                                        } else {

                                                            // Login success
                                                            showInfoNotification(R.string.KMsgAuthenticationSuccessfull, getString(R.string.KMsgAuthenticationSuccessfull));
                                                        }

                                                        // Closes the activity itself, not the task, and does
                                                        // so only on success.
                                                        AuthenticationActivity.this.finish();
                                                    }
                                                }
                                            }
                                        }.execute();
                                    }
                                });
                        Bundle parameters = new Bundle();
                        // Asks the Graph API only for the email, first_name and last_name fields.
                        parameters.putString("fields", "email, first_name,last_name");
                        request.setParameters(parameters);
                        // Runs the Graph call asynchronously; onCompleted above then starts the
                        // server login.
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled login is only logged; the screen stays as it is and shows no
                        // message.
                        Log.d("InZonaTa.roApp", "On cancel");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        showErrorNotification(R.string.KErrAuthentication, "(4) " + getString(R.string.KErrAuthentication));
                    }
                });
    }

    @Override
    protected void onSearchFiltersSlidingDrawerClosed() {
        // The base class handles the close first; the My Account button is then marked selected
        // again, as it was in onCreate.
        super.onSearchFiltersSlidingDrawerClosed();

        // Re-set this button as selected
        findViewById(R.id.button_my_account).setSelected(true);
    }
}
