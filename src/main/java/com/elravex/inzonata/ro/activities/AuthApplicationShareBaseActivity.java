/*
 * Implements the share actions that this activity inherits as hooks: email, SMS, WhatsApp,
 * Facebook, Twitter and Yahoo, using fixed message and link constants. Facebook sharing goes
 * through a ShareDialog whose result arrives via the CallbackManager, so onActivityResult has to
 * forward to it. Twitter opens a WebView overlay inside the content area, and onBackPressed
 * removes that overlay before any normal back handling. Yahoo uses a popup window whose handler
 * turns login, contact and send results into notifications inside the popup. Email sharing uses a
 * managed dialog from onCreateDialog that checks comma-separated addresses and posts them through
 * WebApi on an AsyncTask.
 */
package com.elravex.inzonata.ro.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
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
import android.view.ViewGroup.LayoutParams;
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
 * Supplies the concrete share behaviour for the hooks declared higher up the AuthShareBaseActivity
 * chain; the hooks themselves only start an intent, dialog, overlay or popup.
 */
public class AuthApplicationShareBaseActivity extends AuthShareBaseActivity {

    /**
     * The id is taken from a string resource; onCreateDialog matches on this exact value to build
     * the email dialog, and every other id goes to the superclass.
     */
    private static final int DIALOG_ID_SHARE_EMAIL = R.string.KEmail;

    private static final String SHARE_MESSAGE = "Incearca aplicatia InZonaTa! "
            + "Nu se poate mai simplu!";

    private static final String SHARE_TITLE = "Afla de ofertele din zona ta, "
            + "direct de pe mobil!";

    /**
     * Link sent by the WhatsApp, Facebook, Twitter and Yahoo shares.
     */
    private static final String SHARE_LINK_IZT_MOBILE=
    		"http://offers-portal.example/mobile";

    /**
     * Store link, used only in the SMS body.
     */
    private static final String SHARE_LINK_GOOGLE_PLAY =
            "https://play.google.com/store/apps/details?id=com.example.app";

    /**
     * Bundle key used to persist mPendingPublishAuthorization; it is read back in both onCreate
     * and onRestoreInstanceState.
     */
    private static final String EXTRA_PENDING_PUBLISH_AUTHORIZATION =
    		"EXTRA_PENDING_PUBLISH_AUTHORIZATION";

    /**
     * Survives recreation through the saved bundle and is false whenever there is no saved state.
     */
    private boolean mPendingPublishAuthorization;

    /**
     * Routes activity results to the share dialog callback; it has to exist before
     * registerCallback runs.
     */
    private CallbackManager mCallbackManager;

    private ShareDialog mShareDialog;

    /**
     * Non-null only while the Twitter overlay is attached. onBackPressed uses this to choose
     * between closing the overlay and leaving the activity.
     */
    private RelativeLayout mTwitterWebViewContainer;

	/**
	 * Restores the flag and wires the Facebook share dialog to its callback, so that a result
	 * returned later through onActivityResult has a listener.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mPendingPublishAuthorization=
        		savedInstanceState != null? savedInstanceState
        				.getBoolean(EXTRA_PENDING_PUBLISH_AUTHORIZATION, false):
        					false;
        // Created before the ShareDialog registration below, which needs it.
        mCallbackManager = CallbackManager.Factory.create();

        mShareDialog = new ShareDialog(this);
        mShareDialog.registerCallback(mCallbackManager,
                new FacebookCallback<Sharer.Result>() {
        			@Override
        			public void onSuccess(Sharer.Result result) {
        				// A success message appears only when a post id comes back; a result with
        				// a null id shows nothing.
        				if(result.getPostId() != null) {
        					showInfoNotification(
        							R.string.KMsgFacebookShareAppSuccessful,
        							getString(
        									R.string.KMsgFacebookShareAppSuccessful));
        				}
        			}

        			@Override
        			public void onCancel() {
        				// Do nothing
        			}

        			@Override
        			public void onError(FacebookException error) {
        				// Any SDK error produces a single generic failure notification; the
        				// exception itself is not shown or logged.
        				showErrorNotification(R.string.KErrFacebookShareAppFail,
        						getString(R.string.KErrFacebookShareAppFail));
        			}
        		});

	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	// Reads the same key that onCreate read, so the flag matches the bundle again after
    	// restoration.
    	mPendingPublishAuthorization=
    			savedInstanceState != null? savedInstanceState
    					.getBoolean(EXTRA_PENDING_PUBLISH_AUTHORIZATION, false):
    						false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the flag under the key that onCreate and onRestoreInstanceState read.
        outState.putBoolean(EXTRA_PENDING_PUBLISH_AUTHORIZATION,
        		mPendingPublishAuthorization);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the ShareDialog callback never fires, because the SDK returns
        // its result through the activity result.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	protected void onEmailShare() {
    	// Goes through the managed-dialog path, so onCreateDialog builds the email dialog for
    	// DIALOG_ID_SHARE_EMAIL.
    	showDialogSafe(DIALOG_ID_SHARE_EMAIL);
	}

    @Override
	protected void onSMSShare() {
    	try {
	    	// ACTION_VIEW with the sms/mms type and an sms_body extra opens a messaging app with
	    	// the body filled in: the message, a space, then the store link.
	    	Intent smsShareIntent=
	    			new Intent(android.content.Intent.ACTION_VIEW);
	        smsShareIntent.putExtra(
	        		"sms_body",
					String.format("%1$s %2$s", SHARE_MESSAGE,
							SHARE_LINK_GOOGLE_PLAY));
	        smsShareIntent.setType("vnd.android-dir/mms-sms");
	        startActivity(smsShareIntent);
    	}	catch (ActivityNotFoundException exc)	{
    		// Reached when no installed app handles this intent.
    		showErrorNotification(R.string.KErrApplicationNotFound,
    				getString(R.string.KErrApplicationNotFound));
    	}
	}

    @Override
    protected void onWhatsAppShare() {
       	// getApplicationInfo throws NameNotFoundException when the package is absent. The flag
       	// then stays false, and the install prompt below is shown instead.
       	boolean isWhatsAppInstalled=false;
		try {
			ApplicationInfo whatsAppInfo=
					getPackageManager().getApplicationInfo("com.whatsapp", 0);
			isWhatsAppInstalled=whatsAppInfo!=null;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("InZonaTa.roApp", e.getMessage(), e);
		}
		if(isWhatsAppInstalled){
	        Intent whatsAppShareIntent=
	        		new Intent(android.content.Intent.ACTION_SEND);
	        // Restricting the send intent to that one package skips the app chooser.
	        whatsAppShareIntent.setPackage("com.whatsapp");
	        whatsAppShareIntent.setType("text/plain");
	        whatsAppShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
	        		"");
	        // Message and link are separated by a blank line.
	        whatsAppShareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
	        		String.format("%1$s\n\n%2$s", SHARE_MESSAGE,
	        				SHARE_LINK_IZT_MOBILE));
		    // If the app is installed but cannot take this intent, the failure is only logged and
		    // the user sees nothing.
		    try	{
			    startActivity(whatsAppShareIntent);
	        } catch (ActivityNotFoundException exc)	{
	        	Log.e("InZonaTa.roApp", exc.getMessage(), exc);
	        }
		}	else	{
			// Install prompt: OK opens the store listing for the package, and Cancel only
			// dismisses.
			new AlertDialog.Builder(this)
				.setTitle(null)
				.setMessage(R.string.KMsgPleaseInstallWhatsApp)
				.setPositiveButton(
						R.string.KOk, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog, int whichButton) {
				    	try {
					        // Tries the market: scheme first. If no store app handles it, the
					        // catch opens the same listing as an https URL in whatever app handles
					        // that.
					        Intent whatsAppPlayIntent=
					        		new Intent(
					        				android.content.Intent.ACTION_VIEW,
					        				Uri.parse(String.format(
					        					"market://details?id=%1$s",
					        					"com.whatsapp")));
					        startActivity(whatsAppPlayIntent);
				    	} catch(ActivityNotFoundException exc){
				    		Log.e("InZonaTa.roApp", exc.getMessage(), exc);
					        startActivity(
					        		new Intent(
					        				android.content.Intent.ACTION_VIEW,
						        			Uri.parse(String.format(
						        					"https://play."
						        					+ "google.com/store/apps"
						        					+ "/details?id=%1$s",
									        		"com.whatsapp"))));
				    	}
						// The dialog is dismissed after either path.
						dialog.dismiss();
					}
	        	})
				.setNegativeButton(R.string.KCancel,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
	        	})
				.create()
				.show();
		}
    }

    @Override
	protected void onFacebookShare() {
    	// When offline, a connection message is shown and nothing is shared.
    	if(!NetworkManager.getInstance().isConnected()) {
    		showDialogSafe(R.string.KMsgCheckConnection, null);
    		return;
    	}
        // If the dialog cannot show link content, the method returns without any message.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            // Html.fromHtml(...).toString() turns each constant into plain text, resolving any
            // HTML entities, before it goes into the link content.
            ShareLinkContent adShareContent=
            		new ShareLinkContent.Builder()
            			.setContentTitle(
            					Html.fromHtml(SHARE_TITLE).toString())
                        .setContentDescription(
                        		Html.fromHtml(SHARE_MESSAGE).toString())
                        .setContentUrl(Uri.parse(SHARE_LINK_IZT_MOBILE))
                        .build();
            // The outcome arrives through the callback registered in onCreate.
            mShareDialog.show(adShareContent);
        }
	}

    @SuppressLint("SetJavaScriptEnabled")
    @Override
	protected void onTwitterShare() {
    	if(!NetworkManager.getInstance().isConnected()) {
    		showDialogSafe(R.string.KMsgCheckConnection, null);
    		return;
    	}
		// Only the message is URL-encoded, and the link is inserted as it is. For example,
		// "Incearca aplicatia InZonaTa!" becomes "Incearca+aplicatia+InZonaTa%21".
		final String tweetUrl=
				String.format(
						"https://twitter.com/share?text=%1$s&url=%2$s",
						URLEncoder.encode(SHARE_MESSAGE),
						SHARE_LINK_IZT_MOBILE);
		final WebView twitterWebView=new WebView(this);
		twitterWebView.setWebViewClient(
				new WebViewClient() {
					// Opened on the first page start only. mShowProgress flips to false there, so
					// redirects and later navigations do not open it again.
					private ProgressDialog mProgressDialog;

					private boolean mShowProgress=true;

					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// Loads every followed link inside this same WebView instead of handing it
						// to an external browser; returning true marks the URL as handled.
						view.loadUrl(url);
						return(true);
					}

					@Override
					public void onReceivedSslError(WebView view,
							SslErrorHandler handler, SslError error) {
						// Any certificate error cancels the load rather than proceeding with it.
						handler.cancel();
					}

					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						if(mShowProgress) {
							mShowProgress=false;
							mProgressDialog=
									showProgressDialogSafe(
											null,
											getString(R.string.KMsgPleaseWait),
											true,
											false);
						}
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						// Null once the first load has finished, so later page finishes skip the
						// dismiss.
						if(mProgressDialog!=null){
							try	{
								mProgressDialog.dismiss();
							}catch(Throwable th){
								Log.e("InZonaTa.roApp", th.getMessage(), th);
							}	finally{
								mProgressDialog=null;
							}
						}
					}
	        });
        twitterWebView.loadUrl(tweetUrl);
        twitterWebView.setBackgroundResource(R.drawable.image_border_white);
        WebSettings twitterWebViewSettings=twitterWebView.getSettings();
        twitterWebViewSettings.setUseWideViewPort(true);
        // JavaScript is switched on for the loaded share page, which the lint suppression on this
        // method covers.
        twitterWebViewSettings.setJavaScriptEnabled(true);
        // The container is kept in a field so that onBackPressed can detach the whole overlay.
        mTwitterWebViewContainer=new RelativeLayout(this);
        mTwitterWebViewContainer.setBackgroundResource(
        		R.drawable.image_border_white);
        mTwitterWebViewContainer.addView(twitterWebView,
        		new RelativeLayout.LayoutParams(
        				LayoutParams.MATCH_PARENT,
        				LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams twitterWebViewContainerLayoutParams=
        	new RelativeLayout.LayoutParams(
    			LayoutParams.MATCH_PARENT,
    			LayoutParams.MATCH_PARENT);
        // setMargins takes pixels, so the overlay is inset by 20 px on every side of the content
        // area it is added to.
        twitterWebViewContainerLayoutParams.setMargins(20, 20, 20, 20);
        ((RelativeLayout)findViewById(R.id.container_content_area))
        	.addView(mTwitterWebViewContainer,
        			twitterWebViewContainerLayoutParams);
	}

    @Override
	protected void onYahooShare() {
    	if(!NetworkManager.getInstance().isConnected()) {
    		showDialogSafe(R.string.KMsgCheckConnection, null);
    		return;
    	}
    	// The popup is sized from the display metrics at 90% of the width and 60% of the height. A
    	// 1080x1920 display gives 972x1152.
    	final DisplayMetrics displayMetrics=new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    	final YahooSharePopupWindow yahooSharePopupWindow=
    		new YahooSharePopupWindow(
    				this,
    				String.format("%1$s %2$s", SHARE_MESSAGE,
    						SHARE_LINK_IZT_MOBILE),
					(int)(displayMetrics.widthPixels*0.9),
					(int)(displayMetrics.heightPixels*0.6),
					true);
    	// Every handler callback posts its notification into the popup's own
    	// container_notifications view, passing 2000 as the last argument, so the messages appear
    	// on top of the popup.
    	yahooSharePopupWindow.setHandler(
    			new YahooSharePopupWindow.Handler() {
					@Override
					public void onLoginUsernameMissing() {
						showErrorNotification(
								(ViewGroup)yahooSharePopupWindow
										.getContentView()
										.findViewById(
												R.id.container_notifications),
								R.string.KErrPleaseEnterYahooUsername,
								getString(
										R.string.KErrPleaseEnterYahooUsername),
								2000);
					}
					@Override
					public void onLoginPasswordMissing() {
						showErrorNotification(
								(ViewGroup)yahooSharePopupWindow
										.getContentView()
										.findViewById(
												R.id.container_notifications),
								R.string.KErrPleaseEnterYahooPassword,
								getString(
										R.string.KErrPleaseEnterYahooPassword),
								2000);
					}
					@Override
					public void onLoginFinished(
							HttpResponse<YMSession> result, Throwable error) {
						// The exception type selects the message, and any type not matched by a
						// branch falls to the generic unknown-error message.
						if(error!=null){
							if(error instanceof YMInvalidCredentialsException){
								showErrorNotification(
										(ViewGroup)yahooSharePopupWindow
												.getContentView()
												.findViewById(
														R.id
														.container_notifications),
										R.string.KErrYahooInvalidCredentials,
										getString(
												R.string
												.KErrYahooInvalidCredentials),
										2000);
							}	else if(error
									instanceof YMInvalidConsumerKeyException){
								showErrorNotification(
										(ViewGroup)yahooSharePopupWindow
												.getContentView()
												.findViewById(
														R.id
														.container_notifications),
										R.string.KErrYahooInvalidCredentials,
										getString(
												R.string
												.KErrYahooInvalidCredentials),
										2000);
							}	else if(error
									instanceof YMInvalidConsumerKeyException){
								showErrorNotification(
										(ViewGroup)yahooSharePopupWindow
												.getContentView()
												.findViewById(
														R.id.container_notifications),
										R.string.KErrYahooInvalidConsumerKey,
										getString(
												R.string
												.KErrYahooInvalidConsumerKey),
										2000);
							}	else if(error
									instanceof YMContradictingParamsException){
								showErrorNotification(
										(ViewGroup)yahooSharePopupWindow
												.getContentView()
												.findViewById(
														R.id
														.container_notifications),
										R.string.KErrYahooContradictingParameters,
										getString(
												R.string
												.KErrYahooContradictingParameters),
										2000);
							}	else if(error
									instanceof YMCaptchaRequiredException){
								showErrorNotification(
										(ViewGroup)yahooSharePopupWindow
												.getContentView()
												.findViewById(
														R.id
														.container_notifications),
										R.string.KErrYahooCaptchaRequired,
										getString(
												R.string
												.KErrYahooCaptchaRequired),
										2000);
							}	else if(error
									instanceof YMUserMustLoginException){
								showErrorNotification(
										(ViewGroup)yahooSharePopupWindow
												.getContentView()
												.findViewById(
														R.id
														.container_notifications),
										R.string.KErrYahooUserMustLogin,
										getString(
												R.string
												.KErrYahooUserMustLogin),
										2000);
							}	else if(error
									instanceof YMTemporaryException){
								showErrorNotification(
										(ViewGroup)yahooSharePopupWindow
												.getContentView()
												.findViewById(
														R.id
														.container_notifications),
										R.string.KErrYahooTemporaryError,
										getString(
												R.string
												.KErrYahooTemporaryError),
										2000);
							}	else{
								showErrorNotification(
										(ViewGroup)yahooSharePopupWindow
												.getContentView()
												.findViewById(
														R.id
														.container_notifications),
										R.string.KErrUnknown,
										getString(
												R.string
												.KErrUnknown),
										2000);
							}
						}	else if(result.getCode()!=HttpURLConnection.HTTP_OK) {
							// Reached with no exception but a non-200 status. A 200 login result
							// produces no notification here.
							showErrorNotification(
									(ViewGroup)yahooSharePopupWindow
											.getContentView()
											.findViewById(
													R.id
													.container_notifications),
									R.string.KErrUnknown,
									getString(
											R.string
											.KErrUnknown),
									2000);
						}
					}
					@Override
					public void onLoadContactsFinished(
							HttpResponse<List<YMContact>> result,
							Throwable error) {
						// The error is tested first, so result is dereferenced only when no
						// exception occurred; both cases show the same message.
						if(error!=null || result.getCode()!=HttpURLConnection.HTTP_OK){
			    			showErrorNotification(
			    					(ViewGroup)yahooSharePopupWindow
			    							.getContentView()
			    							.findViewById(
			    									R.id
			    									.container_notifications),
			        				R.string.KErrYahooLoadContacts,
			        				getString(
			        						R.string.KErrYahooLoadContacts),
									2000);
						}
					}
					@Override
					public void onSendMessageFinished(
							HttpResponse<Void> result, Throwable error) {
						// Only a 200 send closes the popup. The confirmation then uses the
						// activity-level notification, since the popup container is gone.
						if(error==null && result.getCode()==HttpURLConnection.HTTP_OK){
							yahooSharePopupWindow.dismiss();
			    			showInfoNotification(
			        				R.string.KMsgYahooMessageSent,
			        				getString(R.string.KMsgYahooMessageSent));
						}	else{
							showErrorNotification(
									(ViewGroup)yahooSharePopupWindow
											.getContentView()
											.findViewById(
													R.id
													.container_notifications),
									R.string.KErrYahooSendMessage,
									getString(
											R.string.KErrYahooSendMessage),
									2000);
						}
					}
    	});
    	// Gives the popup a non-null background made from a blank BitmapDrawable.
    	yahooSharePopupWindow.setBackgroundDrawable(new BitmapDrawable());
    	// The keyboard starts hidden, and the window resizes when the keyboard opens.
    	yahooSharePopupWindow.setSoftInputMode(
    			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
    				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    	// The popup is centred over container_content.
    	yahooSharePopupWindow.showAtLocation(
    			(View) findViewById(R.id.container_content), Gravity.CENTER, 0, 0);
	}

    @Override
    public void onBackPressed() {
    	// The first back press closes an open Twitter overlay; back only leaves the activity when
    	// no overlay is attached.
    	if(mTwitterWebViewContainer!=null){
    		((RelativeLayout)findViewById(R.id.container_content_area))
	    		.removeView(mTwitterWebViewContainer);
    		mTwitterWebViewContainer=null;
    	}	else	{
    		super.onBackPressed();
    	}
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Stays null only until the branch below assigns either the email dialog or the superclass
        // result.
        Dialog result=null;
    	if(id==DIALOG_ID_SHARE_EMAIL){
    		final View emailShareDialogView=
    				getLayoutInflater().inflate(R.layout.view_emails_input, null);
    		result=new Dialog(this, R.style.Dialog);
    		result.setTitle(null);
    		result.setCancelable(true);
    		// requestWindowFeature must come before setContentView; the platform rejects feature
    		// requests once content has been set.
    		result.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		result.setContentView(emailShareDialogView);
    		final Dialog dialog=result;
    		result.setOnCancelListener(
    				new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface dialogInterface) {
    				// Cancelling dismisses, which in turn fires the dismiss listener below.
    				dialogInterface.dismiss();
    			}
			});
    		result.setOnDismissListener(
    				new DialogInterface.OnDismissListener() {
    			@Override
    			public void onDismiss(DialogInterface dialogInterface) {
    				// removeDialog drops the managed instance. The next showDialogSafe therefore
    				// calls onCreateDialog again and gets an empty input field instead of the old
    				// dialog.
    				removeDialog(id);
    			}
			});

    		((TextView)emailShareDialogView.findViewById(R.id.text_caption))
    			.setText(R.string.KMsgEmailsCommaSeparated);

		    emailShareDialogView.findViewById(R.id.button_send)
		    	.setOnClickListener(
		    			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The whole input is trimmed first, so input made only of spaces counts as
					// empty and goes to the else branch.
					String emails=((EditText)emailShareDialogView
							.findViewById(R.id.edit_email)).getText().toString()
							.trim();
					if(emails.length()!=0){
						final String[] emailsArr=emails.split(",");
						for(final String email : emailsArr){
							boolean emailValid=
									email
										.trim()
										.toUpperCase()
										.matches(
					            				"[A-Z0-9._%+-]+@[A-Z0-9.-]"
					            						+ "+\\.[A-Z]{2,}");
				            if(!emailValid){
				            	showErrorNotification(
				        		(ViewGroup)
				        		emailShareDialogView
				        		.findViewById(
				        				R.id.container_notifications),
					        			R.string
					        			.KErrOneOrMoreEmailsAreInvalid,
					        		getString(
					        			R.string
					        			.KErrOneOrMoreEmailsAreInvalid),
					        		2000);
				            	// The first invalid address stops the whole send and leaves the
				            	// dialog open showing the error.
				            	return;
				            }
						}
			            // Dismissed before the request starts, which also removes the managed
			            // dialog through the dismiss listener.
			            dialog.dismiss();
			            // The full trimmed input string is passed on, not the individually trimmed
			            // parts.
			            final EmailService emailService=
			            		new EmailService(emails,
			            				0, EmailService.MOBILE_APP_INVITATION);
			            new AsyncTask<Void, Void, HttpResponse<Void>>(){
			            	private ProgressDialog mProgressDialog;

			            	private Throwable mError;

			            	@Override
			        	    protected void onPreExecute() {
			        	    	// Runs on the UI thread before doInBackground, so the progress
			        	    	// dialog is showing before the request starts.
			        	    	mProgressDialog=showProgressDialogSafe(
			        	    			null,
			        	    			getString(R.string.KMsgPleaseWait),
			        	    			true,
			        	    			false);
			        	    }

			        		@Override
							protected HttpResponse<Void> doInBackground(
									Void... params) {
			        			// Exceptions are caught and stored in mError rather than
			        			// propagated, so onPostExecute can report them on the UI thread;
			        			// result stays null in that case.
			        			HttpResponse<Void> result=null;
			        			try{
			                    	result=WebApi.getInstance()
				                    		.sendEmailShareRequest(emailService);
			        			}	catch(Throwable th){
			        				Log.e("InZonaTa.roApp", th.getMessage(),
			        						th);
			        				mError=th;
			        			}
			        			return(result);
			        		}

			            	@Override
			            	protected void onPostExecute(
			            			HttpResponse<Void> result) {
			            		// The progress window may already be detached, so a failed dismiss
			            		// is only logged.
			            		try	{
				            		mProgressDialog.dismiss();
			            		} catch(Throwable th){
			            			Log.e("InZonaTa.roApp", th.getMessage(), th);
			            		}
			            		// Checked in order: an exception gives the send error; a null
			            		// result without one gives the unknown error; a non-200 status
			            		// gives the send error; anything else shows the success message.
			            		if(mError!=null){
			            			Log.e("InZonaTa.roApp", mError.getMessage(),
			            					mError);
			    	    			showErrorNotification(R.string.KErrSendOffer,
			    	        				getString(R.string.KErrSendOffer));
			            		}	else if(result==null)	{
			    	    			showErrorNotification(R.string.KErrUnknown,
			    	        				getString(R.string.KErrUnknown));
			            		}	else if(result.getCode()!=HttpURLConnection.HTTP_OK)	{
			    	    			showErrorNotification(R.string.KErrSendOffer,
			    	        				getString(R.string.KErrSendOffer));
			    	    		}	else	{
			    	    			showInfoNotification(
			    	        				R.string.KMsgOfferSendSuccessful,
			    	        				getString(
			    	        						R.string.KMsgOfferSendSuccessful));
			    	    		}
			            	}
			            	
			            }.execute();
			            return;
					}	else	{
		            	// Shown inside the dialog, which stays open for correction.
		            	showErrorNotification(
		        		(ViewGroup)emailShareDialogView
		        		.findViewById(R.id.container_notifications),
		        		R.string.KErrPleaseEnterValidEmail,
		        		getString(R.string.KErrPleaseEnterValidEmail),
		        		2000);
		            }
				}
	    	});
    	}	else	result=super.onCreateDialog(id, args);
		// Returns the email dialog for DIALOG_ID_SHARE_EMAIL and the superclass result for every
		// other id.
		return(result);
    }

}
