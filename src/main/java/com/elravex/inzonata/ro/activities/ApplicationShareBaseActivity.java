/*
 * Implements the application's share actions for email, SMS, WhatsApp, Facebook, Twitter and Yahoo
 * Messenger, each sending a fixed invitation message with a store link or a mobile link. Facebook
 * results return through the callback manager, so every activity result is passed on to it.
 * Twitter sharing places a web view over the content area, and the back key removes that view
 * before any normal back handling. Email sharing opens a managed dialog that checks a
 * comma-separated address list and posts it to the web API on a background task, then reports the
 * result as a notification. A pending-publish flag is kept across restarts through the saved
 * instance state.
 */
package com.elravex.inzonata.ro.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.elravex.android.http.HttpResponse;
import com.elravex.android.managers.NetworkManager;
import com.elravex.android.yahoo.messenger.exceptions.YMCaptchaRequiredException;
import com.elravex.android.yahoo.messenger.exceptions.YMContradictingParamsException;
import com.elravex.android.yahoo.messenger.exceptions.YMInvalidConsumerKeyException;
import com.elravex.android.yahoo.messenger.exceptions.YMInvalidCredentialsException;
import com.elravex.android.yahoo.messenger.exceptions.YMTemporaryException;
import com.elravex.android.yahoo.messenger.exceptions.YMUserMustLoginException;
import com.elravex.android.yahoo.messenger.model.YMContact;
import com.elravex.android.yahoo.messenger.model.YMSession;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.model.EmailService;
import com.elravex.inzonata.ro.webapi.WebApi;
import com.elravex.inzonata.ro.widget.YahooSharePopupWindow;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;

/**
 * Serves as a base class which implements the generic components for sharing specific to the application itself.
 */
public class ApplicationShareBaseActivity
	extends ShareBaseActivity
{
    // dialogs
    private static final int DIALOG_ID_SHARE_EMAIL = R.string.KEmail;

    // extras
    private static final String EXTRA_PENDING_PUBLISH_AUTHORIZATION = "EXTRA_PENDING_PUBLISH_AUTHORIZATION";

    // share content
    private static final String SHARE_TITLE         = "Afla de ofertele din zona ta, direct de pe mobil!";
    /**
     * Body text used by the SMS, WhatsApp, Facebook, Twitter and Yahoo shares; the email share
     * builds its request from the addresses alone and does not include it.
     */
    private static final String SHARE_MESSAGE       = "Incearca aplicatia InZonaTa! Nu se poate mai simplu!";
    /**
     * Store link, used only by the SMS share; the other link-carrying channels use
     * SHARE_LINK_IZT_MOBILE.
     */
    private static final String SHARE_LINK_GOOGLE_PLAY = "https://play.google.com/store/apps/details?id=com.elravex.inzonata.ro";
    /**
     * Mobile link used by WhatsApp and Yahoo as message text, by Twitter as the url query
     * parameter, and by Facebook as the content URL.
     */
    private static final String SHARE_LINK_IZT_MOBILE  = "http://shareapp.example/mobile";


    // variables
    private boolean mPendingPublishAuthorization;
    /**
     * Created in onCreate; receives every activity result from onActivityResult so that the share
     * dialog's callback can fire.
     */
    private CallbackManager mCallbackManager;
    /**
     * Bound to this activity and registered once in onCreate, before onFacebookShare can call show
     * on it.
     */
    private ShareDialog mShareDialog;

    /**
     * Restores the flag before creating the Facebook objects; a null bundle or a missing key
     * leaves the flag false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // restore extras
        mPendingPublishAuthorization = (savedInstanceState != null) ? savedInstanceState.getBoolean(EXTRA_PENDING_PUBLISH_AUTHORIZATION, false) : false;

        // create callback manager
        mCallbackManager = CallbackManager.Factory.create();

        // create the share dialog
        mShareDialog = new ShareDialog(this);
        // The callback must be registered with mCallbackManager; without that, and without the
        // forwarding in onActivityResult, none of these three methods is called.
        mShareDialog.registerCallback(mCallbackManager,  new FacebookCallback<Sharer.Result>()
        {
            @Override
            public void onSuccess(Sharer.Result result)
            {
                // The string resource id serves both as the notification id and as the source of
                // the displayed text, the same pattern used by every notification in this class.
                showInfoNotification(R.string.KMsgFacebookShareAppSuccessful, getString(R.string.KMsgFacebookShareAppSuccessful));
            }

            // A cancel is deliberately silent, so the user sees neither a success nor an error
            // notification.
            @Override
            public void onCancel()
            {
                // nothing to do when the user cancels sharing
            }

            @Override
            public void onError(FacebookException error)
            {
                // Any failure reported by the share flow ends up here with a generic failure
                // message; the exception details are not shown or logged.
                showErrorNotification(R.string.KErrFacebookShareAppFail, getString(R.string.KErrFacebookShareAppFail));
            }
        });
    }

    /**
     * Uses the same key and the same false default as onCreate, so both restore paths always give
     * the same value.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // restore extras
        mPendingPublishAuthorization = (savedInstanceState != null) ? savedInstanceState.getBoolean(EXTRA_PENDING_PUBLISH_AUTHORIZATION, false) : false;
    }

    /**
     * Stores the flag under the key that onCreate and onRestoreInstanceState read back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // save extras
        outState.putBoolean(EXTRA_PENDING_PUBLISH_AUTHORIZATION, mPendingPublishAuthorization);
    }

    /**
     * The base class handles the result first; the Facebook callback manager then receives the
     * same request code, result code and data unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // forward the result to the facebook callback manager
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sharing by email runs entirely through the managed dialog built in onCreateDialog under
     * DIALOG_ID_SHARE_EMAIL, whose id is a string resource id.
     */
    @Override
    protected void onEmailShare()
    {
        showDialogSafe(DIALOG_ID_SHARE_EMAIL);
    }

    @Override
    protected void onSMSShare()
    {
        try
        {
            // start sms application if found
            Intent smsShareIntent = new Intent(android.content.Intent.ACTION_VIEW);
            // The SMS body is the message, one space, then the store link, for example "<message>
            // <store link>".
            smsShareIntent.putExtra("sms_body", String.format("%1$s %2$s", SHARE_MESSAGE, SHARE_LINK_GOOGLE_PLAY));
            // This MIME type targets the messaging app; if no activity accepts the intent, the
            // ActivityNotFoundException below shows the application-not-found error.
            smsShareIntent.setType("vnd.android-dir/mms-sms");
            startActivity(smsShareIntent);
        }
        catch (ActivityNotFoundException e)
        {
            // display an error notification since the sms app could not be started
            showErrorNotification(R.string.KErrApplicationNotFound, getString(R.string.KErrApplicationNotFound));
        }
    }

    @Override
    protected void onWhatsAppShare()
    {
        // Stays false unless the package lookup succeeds; a missing package raises
        // NameNotFoundException, which is logged and leads to the install prompt.
        boolean bIsWhatsAppInstalled = false;

        try
        {
            // try to retrieve install app info
            bIsWhatsAppInstalled = getPackageManager().getApplicationInfo("com.whatsapp", 0) != null;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // log the exception
            Log.e("InZonaTa.roApp", e.getMessage(), e);
        }

        // Installed: send the text straight to WhatsApp. Not installed: ask the user to install it
        // from the store.
        if (bIsWhatsAppInstalled)
        {
            // prepare whatsapp intent
            Intent whatsAppShareIntent = new Intent(Intent.ACTION_SEND);
            // Limiting the send intent to the WhatsApp package stops the system chooser from
            // offering other apps.
            whatsAppShareIntent.setPackage("com.whatsapp");
            whatsAppShareIntent.setType("text/plain");
            whatsAppShareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            // Two line breaks separate the message from the mobile link, so the link appears on
            // its own line.
            whatsAppShareIntent.putExtra(Intent.EXTRA_TEXT, String.format("%1$s\n\n%2$s", SHARE_MESSAGE, SHARE_LINK_IZT_MOBILE));

            // If the launch still fails after the install check, the failure is only logged and
            // the user sees no notification.
            try
            {
                // start whatsapp
                startActivity(whatsAppShareIntent);
            }
            catch (ActivityNotFoundException e)
            {
                // log the exception
                Log.e("InZonaTa.roApp", e.getMessage(), e);
            }
        }
        else
        {
            // request user to install whatsapp
            new AlertDialog.Builder(this)
                .setTitle(null)
                .setMessage(R.string.KMsgPleaseInstallWhatsApp)
                .setPositiveButton(R.string.KOk, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Tries the market: scheme first so the store app opens; if no app handles
                        // it, opens the web store page for the same package in a browser.
                        try
                        {
                            // try to display the market app first
                            Intent whatsAppPlayIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("market://details?id=%1$s", "com.whatsapp")));
                            startActivity(whatsAppPlayIntent);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            // log the error
                            Log.e("InZonaTa.roApp", e.getMessage(), e);

                            // try play store web page instead
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://play.google.com/store/apps/details?id=%1$s", "com.whatsapp"))));
                        }

                        // dismiss the dialog
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.KCancel, new DialogInterface.OnClickListener()
                {
                    // Cancel only closes the prompt; nothing else is launched.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // close the dialog
                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();
        }
    }

    /**
     * Does nothing unless the device is connected and the share dialog can show link content; if
     * it cannot, the method returns without any notification. The title and message pass through
     * Html.fromHtml and toString, which turns any markup in them into plain text.
     */
    @Override
    protected void onFacebookShare()
    {
        // there is needed an internet connection in order to share with facebook
        if (!NetworkManager.getInstance().isConnected())
        {
            // display the check connection dialog
            showDialogSafe(R.string.KMsgCheckConnection, null);
        }
        else
        {
            // share only if the dialog can display link content
            if (ShareDialog.canShow(ShareLinkContent.class))
            {
                // prepare the share content
                ShareLinkContent adShareContent = new ShareLinkContent.Builder()
                    .setContentTitle(Html.fromHtml(SHARE_TITLE).toString())
                    .setContentDescription(Html.fromHtml(SHARE_MESSAGE).toString())
                    .setContentUrl(Uri.parse(SHARE_LINK_IZT_MOBILE))
                    .build();
    
                // display the share widget
                mShareDialog.show(adShareContent);
            }
        }
    }

    /**
     * Needs a connection, then shows the Twitter share page in a web view wrapped in a container
     * over the content area. The message is URL-encoded into the text parameter, while the link is
     * added to the url parameter as it is.
     */
    @Override
    protected void onTwitterShare()
    {
        // there is needed an internet connection in order to share with twitter
        if (!NetworkManager.getInstance().isConnected())
        {
            // display the check connection dialog
            showDialogSafe(R.string.KMsgCheckConnection, null);
        }
        else
        {
            // prepare the url
            String twitterShareUrl = String.format("https://twitter.com/share?text=%1$s&url=%2$s", URLEncoder.encode(SHARE_MESSAGE), SHARE_LINK_IZT_MOBILE);

            // create the twitter webview
            WebView twitterWebView = new WebView(this);
            // This client keeps all navigation inside the web view and shows one progress dialog
            // while the first page loads.
            twitterWebView.setWebViewClient(new WebViewClient()
            {
                // Shared by onPageStarted and onPageFinished: set when the first page starts and
                // cleared once it has been dismissed.
                private ProgressDialog mProgressDialog;
                // One-shot switch, so redirects and later navigations inside the Twitter page do
                // not open further progress dialogs.
                private boolean mShowProgress = true;

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Loading the URL in the same view and returning true keeps navigation out of
                    // the external browser.
                    view.loadUrl(url);
                    return true;
                }

                // Cancelling the handler makes the page fail to load on any certificate error
                // instead of going ahead.
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
                {
                    // do not load pages with invalid certificates
                    handler.cancel();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    super.onPageStarted(view, url, favicon);

                    // True only for the first page start; it is cleared before the dialog is
                    // shown.
                    if (mShowProgress)
                    {
                        // show only once
                        mShowProgress = false;

                        // display the progress dialog
                        mProgressDialog = showProgressDialogSafe(null, getString(R.string.KMsgPleaseWait), true, false);
                    }
                }

                // Runs on every page finish, but only the first one finds a dialog to dismiss
                // because the reference is cleared afterwards.
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);

                    // dismiss the progress dialog if any
                    if (mProgressDialog != null)
                    {
                        // The dismiss call is guarded because the dialog may no longer be attached
                        // to a window; any Throwable is logged, and the finally block still clears
                        // the reference.
                        try
                        {
                            // dismiss the progress dialog
                            mProgressDialog.dismiss();
                        }
                        catch(Throwable t)
                        {
                            // log the error
                            Log.e("InZonaTa.roApp", t.getMessage(), t);
                        }
                        finally
                        {
                            // clear the reference
                            mProgressDialog = null;
                        }
                    }
                }
            });
            // The page starts loading before the settings below are applied; the view has not yet
            // been added to the layout at this point.
            twitterWebView.loadUrl(twitterShareUrl);
            twitterWebView.setBackgroundResource(R.drawable.image_border_white);

            // configure the web view
            WebSettings twitterWebViewSettings = twitterWebView.getSettings();
            // A wide viewport lets the page use its own viewport width instead of the view's
            // width.
            twitterWebViewSettings.setUseWideViewPort(true);
            // JavaScript is switched on for the share page.
            twitterWebViewSettings.setJavaScriptEnabled(true);

            // create the twitter web view container
            mTwitterWebViewContainer = new RelativeLayout(this);
            // Gives the container the same white border drawable as the web view inside it.
            mTwitterWebViewContainer.setBackgroundResource(R.drawable.image_border_white);

            // add the twitter webview to the container
            mTwitterWebViewContainer.addView(twitterWebView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            // prepare the twitter web view layout params
            RelativeLayout.LayoutParams twitterWebViewContainerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Inset of 20 pixels on each side from the content area, so the overlay does not cover
            // it edge to edge.
            twitterWebViewContainerLayoutParams.setMargins(20, 20, 20, 20);

            // add the twitter webview container
            RelativeLayout contentAreaContainer = (RelativeLayout) findViewById(R.id.container_content_area);
            // The container is kept in mTwitterWebViewContainer so that onBackPressed can remove
            // it; calling this method again adds another container and replaces the stored
            // reference.
            contentAreaContainer.addView(mTwitterWebViewContainer, twitterWebViewContainerLayoutParams);
        }
    }

    // intermediate variables
    private RelativeLayout mTwitterWebViewContainer;

    /**
     * Needs a connection, then shows a centred popup that logs in, loads contacts and sends the
     * message. Each step reports its outcome through the handler below.
     */
    @Override
    protected void onYahooShare()
    {
        // there is needed an internet connection in order to share with yahoo
        if (!NetworkManager.getInstance().isConnected())
        {
            // display the check connection dialog
            showDialogSafe(R.string.KMsgCheckConnection, null);
        }
        else
        {
            // display the yahoo messenger login popup
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // The screen size sets the popup size: 90% of the width and 60% of the height, for
            // example 1080x1920 pixels gives 972x1152, with fractions cut off by the int cast.
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // create the yahoo share popup window
            final YahooSharePopupWindow yahooSharePopupWindow = new YahooSharePopupWindow(this, String.format("%1$s %2$s", SHARE_MESSAGE, SHARE_LINK_IZT_MOBILE), (int) (displayMetrics.widthPixels * 0.9), (int) (displayMetrics.heightPixels * 0.60), true);
            // Errors are shown in the popup's own notification container, passing 2000 as the last
            // argument, so they appear inside the popup rather than behind it.
            yahooSharePopupWindow.setHandler(new YahooSharePopupWindow.Handler()
            {
                // Called when the login is tried with an empty username field.
                @Override
                public void onLoginUsernameMissing()
                {
                    // display the login error inside the popup window
                    showErrorNotification((ViewGroup) yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications),
                                           R.string.KErrPleaseEnterYahooUsername,
                                           getString(R.string.KErrPleaseEnterYahooUsername),
                                           2000);
                }

                // Called when the login is tried with an empty password field.
                @Override
                public void onLoginPasswordMissing()
                {
                    // display the login error inside the popup window
                    showErrorNotification((ViewGroup) yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications),
                                          R.string.KErrPleaseEnterYahooPassword,
                                          getString(R.string.KErrPleaseEnterYahooPassword),
                                          2000);
                }

                // An exception is matched against the exception types in order, and the first
                // matching branch chooses the message; unmatched types show the unknown-error
                // text. With no exception, a status other than 200 also shows unknown-error, and a
                // successful login shows nothing.
                @Override
                public void onLoginFinished(HttpResponse<YMSession> response, Throwable error)
                {
                    // notify the user if an error occurred
                    if (error != null)
                    {
                        if (error instanceof YMInvalidCredentialsException)
                        {
                            showErrorNotification((ViewGroup) yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications),
                                                   R.string.KErrYahooInvalidCredentials,
                                                   getString(R.string.KErrYahooInvalidCredentials),
                                                   2000);
                        }
                        else if (error instanceof YMInvalidConsumerKeyException)
                        {
                            showErrorNotification((ViewGroup) yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications),
                                                   R.string.KErrYahooInvalidCredentials,
                                                   getString(R.string.KErrYahooInvalidCredentials),
                                                   2000);
                        }
                        else if (error instanceof YMInvalidConsumerKeyException)
                        {
                            showErrorNotification((ViewGroup) yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications),
                                                   R.string.KErrYahooInvalidConsumerKey,
                                                   getString(R.string.KErrYahooInvalidConsumerKey),
                                                   2000);
                        }
                        else if (error instanceof YMContradictingParamsException)
                        {
                            showErrorNotification((ViewGroup) yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications),
                                                   R.string.KErrYahooContradictingParameters,
                                                   getString(R.string.KErrYahooContradictingParameters),
                                                   2000);
                        }
                        else if (error instanceof YMCaptchaRequiredException)
                        {
                            showErrorNotification((ViewGroup) yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications),
                                                   R.string.KErrYahooCaptchaRequired,
                                                   getString(R.string.KErrYahooCaptchaRequired),
                                                   2000);
                        }
                        else if (error instanceof YMUserMustLoginException)
                        {
                            showErrorNotification((ViewGroup) yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications),
                                                   R.string.KErrYahooUserMustLogin,
                                                   getString(R.string.KErrYahooUserMustLogin),
                                                   2000);
                        }
                        else if (error instanceof YMTemporaryException)
                        {
                            showErrorNotification((ViewGroup) yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications),
                                                   R.string.KErrYahooTemporaryError,
                                                   getString(R.string.KErrYahooTemporaryError),
                                                   2000);
                        }
                        else
                        {
                            // Fallback for any exception type not listed above.
                            showErrorNotification((ViewGroup) yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications),
                                                   R.string.KErrUnknown,
                                                   getString(R.string.KErrUnknown),
                                                   2000);
                        }
                    }
                    else if (response.getCode() != HttpURLConnection.HTTP_OK)
                    {
                        // Reached only when no exception occurred but the HTTP status is not 200.
                        showErrorNotification((ViewGroup) yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications),
                                               R.string.KErrUnknown,
                                               getString(R.string.KErrUnknown),
                                               2000);
                    }
                }

                // An exception or a status other than 200 gives one load-contacts error; a
                // successful load is silent.
                @Override
                public void onLoadContactsFinished(HttpResponse<List<YMContact>> response, Throwable error)
                {
                    // notify the user if an error occurred
                    if ( (error != null) || (response.getCode() != HttpURLConnection.HTTP_OK) )
                    {
                        showErrorNotification((ViewGroup) yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications),
                                               R.string.KErrYahooLoadContacts,
                                               getString(R.string.KErrYahooLoadContacts),
                                               2000);
                    }
                }

                // On failure the popup stays open with an error; on success the popup is dismissed
                // first.
                @Override
                public void onSendMessageFinished(HttpResponse<Void> response, Throwable error)
                {
                    // notify the user if an error occurred
                    if ( (error != null) || (response.getCode() != HttpURLConnection.HTTP_OK) )
                    {
                        showErrorNotification((ViewGroup) yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications),
                                               R.string.KErrYahooSendMessage,
                                               getString(R.string.KErrYahooSendMessage),
                                               2000);
                    }
                    else
                    {
                        // display the message sent notification
                        yahooSharePopupWindow.dismiss();
                        // Shown through the activity's notifications because the popup has just
                        // been dismissed.
                        showInfoNotification(R.string.KMsgYahooMessageSent, getString(R.string.KMsgYahooMessageSent));
                    }
                }
            });
            // An empty BitmapDrawable gives the popup a background, which PopupWindow uses to
            // handle touches outside it and the back key.
            yahooSharePopupWindow.setBackgroundDrawable(new BitmapDrawable());
            // Keeps the keyboard hidden when the popup opens and resizes the window when the
            // keyboard appears, so the input fields stay visible.
            yahooSharePopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                                                   WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Centred over the content view with no offset.
            yahooSharePopupWindow.showAtLocation((View) findViewById(R.id.container_content), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * While the Twitter overlay is present, the first back press closes only the overlay; the next
     * one goes to the base behaviour.
     */
    @Override
    public void onBackPressed()
    {
        // Only a container created by onTwitterShare makes this non-null, and it is set back to
        // null here, so each overlay is removed once.
        if (mTwitterWebViewContainer != null)
        {
            // remove the web view container
            RelativeLayout contentAreaContainer = (RelativeLayout) findViewById(R.id.container_content_area);
            contentAreaContainer.removeView(mTwitterWebViewContainer);

            // set to null for releasing the reference
            mTwitterWebViewContainer = null;
        }
        else
        {
            // call the base method
            super.onBackPressed();
        }
    }

    /**
     * Builds the email dialog for DIALOG_ID_SHARE_EMAIL; every other id is passed to the base
     * class, whose result is returned as is.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId, Bundle args)
    {
        Dialog dialog = null;

        // prepare the dialog
        if (dialogId == DIALOG_ID_SHARE_EMAIL)
        {
            // share email dialog
            final View emailShareDialogView = getLayoutInflater().inflate(R.layout.view_emails_input, (ViewGroup) null);
            // Uses the app's Dialog style, and the dialog can be cancelled with the back key.
            dialog = new Dialog(this, R.style.Dialog);
            dialog.setTitle(null);
            dialog.setCancelable(true);
            // A window feature must be requested before content is set, so this line has to stay
            // above setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(emailShareDialogView);
            // Cancelling dismisses the dialog, which then runs the dismiss listener below.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    // close the dialog
                    dialogInterface.dismiss();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                    // Removing the managed dialog makes the next email share build a fresh dialog
                    // with an empty field instead of reusing the old one.
                    removeDialog(DIALOG_ID_SHARE_EMAIL);
                }
            });

            // set caption text
            ((TextView) emailShareDialogView.findViewById(R.id.text_caption)).setText(R.string.KMsgEmailsCommaSeparated);

            // set the click listener for the send button
            final Dialog emailShareDialog = dialog;
            // Checks the input first, then dismisses the dialog and sends the request; any invalid
            // input keeps the dialog open with an inline error.
            emailShareDialogView.findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // get the emails to share offer
                    String sEmails = ((EditText)emailShareDialogView.findViewById(R.id.edit_email)).getText().toString().trim();

                    // Input that is empty after trimming, including input made only of spaces, is
                    // refused before any parsing.
                    if (sEmails.length() == 0)
                    {
                        // an email is required
                        showErrorNotification((ViewGroup) emailShareDialogView.findViewById(R.id.container_notifications),
                                               R.string.KErrPleaseEnterValidEmail,
                                               getString(R.string.KErrPleaseEnterValidEmail),
                                               2000);
                    }
                    else
                    {
                        // validate emails
                        for (String sEmail : sEmails.split(","))
                        {
                            if (!sEmail.trim().toUpperCase().matches("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}"))
                            {
                                // one ore more emails are invalid
                                showErrorNotification((ViewGroup) emailShareDialogView.findViewById(R.id.container_notifications),
                                                       R.string.KErrOneOrMoreEmailsAreInvalid,
                                                       getString(R.string.KErrOneOrMoreEmailsAreInvalid),
                                                       2000);
                                // Returning here leaves the dialog open so the user can correct
                                // the list.
                                return;
                            }
                        }

                        // dismiss the dialog
                        emailShareDialog.dismiss();

                        // prepare the request data for sharing via email
                        final EmailService emailService = new EmailService(sEmails, 0, EmailService.MOBILE_APP_INVITATION);

                        // send the request data to the remote
                        new AsyncTask<Void, Void, HttpResponse<Void>>()
                        {
                            // Set on the background thread in doInBackground and read in
                            // onPostExecute on the UI thread; AsyncTask makes the value written in
                            // one callback visible in the next.
                            private Throwable mError;
                            // Shown in onPreExecute and dismissed in onPostExecute.
                            private ProgressDialog mProgressDialog;
                            // Runs on the UI thread before the request starts, so the progress
                            // dialog is up while the request runs.
                            @Override
                            protected void onPreExecute()
                            {
                                // start the progress dialog when sending
                                mProgressDialog = showProgressDialogSafe(null, getString(R.string.KMsgPleaseWait), true, false);
                            }

                            // Sends the whole trimmed input string, as given when EmailService was
                            // built, not the individually trimmed addresses.
                            @Override
                            protected HttpResponse<Void> doInBackground(Void... params)
                            {
                                // Stays null when the request throws, and onPostExecute then
                                // reports mError before it looks at the response.
                                HttpResponse<Void> response = null;

                                try
                                {
                                    // send the request for sharing via email
                                    response = WebApi.getInstance().sendEmailShareRequest(emailService);
                                }
                                catch (Throwable t)
                                {
                                    // log the error
                                    Log.e("InZonaTa.roApp", t.getMessage(), t);
                                    // Any Throwable is kept here so that the outcome can be
                                    // reported on the UI thread.
                                    mError = t;
                                }

                                // return the http response
                                return response;
                            }

                            // Checks run in order: an exception shows the send error, a null
                            // response the unknown error, a status other than 200 the send error,
                            // and only a 200 status the success message.
                            @Override
                            protected void onPostExecute(HttpResponse<Void> result)
                            {
                                // The dismiss call is guarded because the dialog may already be
                                // gone, for example after the activity's window has closed; a
                                // failure is only logged.
                                try
                                {
                                    // dismiss the progress dialog
                                    mProgressDialog.dismiss();
                                }
                                catch (Throwable t)
                                {
                                    // ignore the error
                                    Log.e("InZonaTa.roApp", t.getMessage(), t);
                                }

                                // notify the result
                                if (mError != null)
                                {
                                    // log the error
                                    Log.e("InZonaTa.roApp", mError.getMessage(), mError);

                                    // an error occurred when sending
                                    showErrorNotification(R.string.KErrSendOffer, getString(R.string.KErrSendOffer));
                                }
                                else if (result == null)
                                {
                                    // some unknown errors occurred
                                    showErrorNotification(R.string.KErrUnknown, getString(R.string.KErrUnknown));

                                }
                                else if (result.getCode() != HttpURLConnection.HTTP_OK)
                                {
                                    // an error occurred when sending
                                    showErrorNotification(R.string.KErrSendOffer, getString(R.string.KErrSendOffer));
                                }
                                else
                                {
                                    // the share was sent to the given emails
                                    showInfoNotification(R.string.KMsgOfferSendSuccessful, getString(R.string.KMsgOfferSendSuccessful));
                                }
                            }
                        }.execute();
                    }
                }
            });
        }
        else
        {
            // default dialog
            dialog = super.onCreateDialog(dialogId, args);
        }

        // return the dialog
        return dialog;
    }
}
