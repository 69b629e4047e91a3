/*
 * Shows one offer, fetched by the id passed in EXTRA_OFFER_ID, and lets the user see where it is,
 * share it and buy it. onCreate wires up the views, the location providers, the share drawer and
 * the Facebook share callback. onPostCreate then downloads the offer off the UI thread, and setup
 * fills the page only when that succeeds, so mOfferInfo stays null until then. Once the static map
 * image is downloaded, tapping it runs a zoom animation into a live Google Map;
 * initializeGoogleMap, onGoogleMapInitialized and showRoute chain map readiness, marker, camera
 * and directions, while setActiveRoute and showActiveRoute draw and frame the route. Buying goes
 * through the package selection or payment screens, and onActivityResult leads from there to the
 * vouchers screen.
 */
package com.elravex.inzonata.ro.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.elravex.android.google.directions.Directions;
import com.elravex.android.google.directions.model.DirectionsLatLng;
import com.elravex.android.google.directions.model.DirectionsLeg;
import com.elravex.android.google.directions.model.DirectionsPolyline;
import com.elravex.android.google.directions.model.DirectionsResponse;
import com.elravex.android.google.directions.model.DirectionsRoute;
import com.elravex.android.google.directions.model.DirectionsStep;
import com.elravex.android.google.directions.requests.GetDirections;
import com.elravex.android.http.HttpResponse;
import com.elravex.android.managers.BitmapManager;
import com.elravex.android.managers.NetworkManager;
import com.elravex.android.managers.PreferencesManager;
import com.elravex.android.util.HtmlTagHandlerEx;
import com.elravex.android.util.Util;
import com.elravex.android.yahoo.messenger.exceptions.YMCaptchaRequiredException;
import com.elravex.android.yahoo.messenger.exceptions.YMContradictingParamsException;
import com.elravex.android.yahoo.messenger.exceptions.YMInvalidConsumerKeyException;
import com.elravex.android.yahoo.messenger.exceptions.YMInvalidCredentialsException;
import com.elravex.android.yahoo.messenger.exceptions.YMTemporaryException;
import com.elravex.android.yahoo.messenger.exceptions.YMUserMustLoginException;
import com.elravex.android.yahoo.messenger.model.YMContact;
import com.elravex.android.yahoo.messenger.model.YMSession;
import com.elravex.inzonata.ro.GoogleAnalyticsTracker;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.model.ContactInfo;
import com.elravex.inzonata.ro.model.EmailService;
import com.elravex.inzonata.ro.model.OfferInfo;
import com.elravex.inzonata.ro.model.OfferPackageInfo;
import com.elravex.inzonata.ro.model.SessionInfo;
import com.elravex.inzonata.ro.webapi.WebApi;
import com.elravex.inzonata.ro.widget.ImageViewEx;
import com.elravex.inzonata.ro.widget.TextViewEx;
import com.elravex.inzonata.ro.widget.YahooSharePopupWindow;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * UI results of the background tasks are written back in onPostExecute on the UI thread, but
 * several doInBackground bodies read fields such as mExtraOfferId, mOfferInfo and mMapView from
 * worker threads.
 */
public final class OfferDetailsActivity extends BaseActivity {

	/**
	 * Tag used by every Log.e call in this activity.
	 */
	private static final String APP_LOG_TAG = "InZonaTa.roApp";

	/**
	 * Prefix of the analytics screen name; setup sends it as "<prefix> - <offer title>".
	 */
	private static final String ANALYTICS_NAME = "Offer page";
	
	/**
	 * Required extra holding the offer id; onCreate throws a RuntimeException when it is absent,
	 * so callers must always supply it.
	 */
	public static final String EXTRA_OFFER_ID = "EXTRA_OFFER_ID";
	
	/**
	 * A string resource id doubles as the dialog id; onCreateDialog matches on it, and the dismiss
	 * listener removes the dialog by the same id so each show builds a fresh one.
	 */
	private static final int DIALOG_ID_SHARE_EMAIL = R.string.KEmail;
	
	/**
	 * Request codes also reuse resource ids; onActivityResult tells them apart, though a RESULT_OK
	 * from either ends in onOfferBuyComplete.
	 */
	private static final int REQUEST_CODE_SELECT_PACKAGE = R.string.KSelectOfferPackage;
	private static final int REQUEST_CODE_CONFIRM_ORDER = R.string.KConfirmOrder;
	
	/**
	 * Bundle key under which mPendingPublishAuthorization is saved and restored.
	 */
	private static final String EXTRA_PENDING_PUBLISH_AUTHORIZATION = "EXTRA_PENDING_PUBLISH_AUTHORIZATION";
	
	/**
	 * the zoom level of the map when showing an offer locations.
	 */
	private static final int MAP_ZOOM_LEVEL = 16;
	
	/**
	 * ARGB colour handed to PolylineOptions.color in setActiveRoute; the leading ff byte makes the
	 * route line fully opaque.
	 */
	private static final int DEFAULT_ROUTE_COLOR = 0xff86b400;
	/**
	 * Route line width in dp; setActiveRoute multiplies it by the display density, e.g. 6 × 2.0 =
	 * 12 pixels.
	 */
	private static final int DEFAULT_ROUTE_WIDTH_DP = 6;
	
	/**
	 * The dialog is registered against mCallbackManager in onCreate; its callbacks fire only
	 * because onActivityResult forwards every result to that manager.
	 */
	private ShareDialog mShareDialog;
	private CallbackManager mCallbackManager;
	
	/**
	 * Read from the worker thread of the offer download started in onPostCreate.
	 */
	private String mExtraOfferId;
	/**
	 * Null until the offer download succeeds; setup and most share handlers dereference it without
	 * checks, and onShareButtonPressed opens the share drawer only once it is set.
	 */
	private OfferInfo mOfferInfo;
	
	/**
	 * Receives the lifecycle calls forwarded from onCreate, onResume, onPause, onDestroy,
	 * onSaveInstanceState and onLowMemory, as a MapView requires.
	 */
	private MapView mMapView;
	/**
	 * Null until initializeGoogleMap obtains the map; onAnimationStart and showRoute test it
	 * before use.
	 */
	private GoogleMap mGoogleMap;
	/**
	 * Non-null while the enlarge animation runs; onMapClicked ignores taps during that time and
	 * onAnimationEnd clears it under the activity lock.
	 */
	private Animation mMapAnimation;
	/**
	 * Static map image kept so onMapClicked can show a copy of it while the copy grows to fill the
	 * screen.
	 */
	private Bitmap mMapImageBitmap;
	private SlidingDrawer mShareSlidingDrawer;
	/**
	 * Non-null only while the Twitter share web view is on screen; onBackPressed removes that view
	 * and clears the field.
	 */
	private RelativeLayout mTwitterWebViewContainer;
	
	/*flag telling whether a publish authorization request is pending;
	 * it is kept across instance state changes*/
	private boolean mPendingPublishAuthorization;
	
	/**
	 * Used by showRoute to tell "no fix yet" apart from "no provider enabled".
	 */
	private LocationManager mLocationManager;
	/**
	 * Order matters: showRoute checks GPS before network and stops at the first enabled one.
	 */
	private static final String[] DEFAULT_LOCATION_PROVIDERS = new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	/**
	 * Subset of DEFAULT_LOCATION_PROVIDERS that this device reports, in the same order.
	 */
	private String[] mLocationProviders;
	/**
	 * Route line currently on the map; setActiveRoute removes it before drawing a new one, and
	 * onAnimationStart asks for a route when it is null.
	 */
	private Polyline mActiveRoutePolyline;
	
    /**
     * Builds the page frame only; the offer itself is fetched later in onPostCreate, so nothing
     * here may touch mOfferInfo.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle(R.string.KOfferDetails);
        setTitleGravity(Gravity.CENTER_HORIZONTAL);
        setContentView(R.layout.activity_offer_details);
        setActionBarIconVisibility(View.GONE);
        
        //mark the map button as selected by default
        findViewById(R.id.button_map).setSelected(true);
        // Overlay holding the live map; its close button and onBackPressed both hide it and
        // restore the page title.
        final View mapOverlayContainer = findViewById(R.id.container_map_overlay);
        
        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Keeps the default providers the device knows about. Example: if the device reports
        // [passive, network], mLocationProviders becomes [network]; a null or empty list gives an
        // empty array, and showRoute then reports that no location sources are available.
        final List<String> supportedLocationProviders = mLocationManager.getAllProviders();
        final List<String> locationProvidersList = new ArrayList<String>();
        if (null != supportedLocationProviders && supportedLocationProviders.size() > 0) {
        	for (final String locationProvider : DEFAULT_LOCATION_PROVIDERS) {
        		if (supportedLocationProviders.contains(locationProvider)) {
        			locationProvidersList.add(locationProvider);
        		}
        	}
        }
        mLocationProviders = locationProvidersList.toArray(new String[locationProvidersList.size()]);
        
        mMapView = (MapView)mapOverlayContainer.findViewById(R.id.map);
        // A MapView must receive onCreate with the saved state before it can render; the later
        // lifecycle calls depend on this one having run.
        mMapView.onCreate(savedInstanceState);
        // Closing the map hides the overlay but keeps the GoogleMap, its marker and any drawn
        // route for the next opening.
        mapOverlayContainer.findViewById(R.id.button_close_map).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setTitle(R.string.KOfferDetails);
				mapOverlayContainer.setVisibility(View.GONE);
				
			}
        	
        });
        
        // Inflated without a parent and installed as the action bar content; a tap toggles the
        // share drawer.
        final View shareButton = getLayoutInflater().inflate(R.layout.view_button_share, null);
        shareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onShareButtonPressed();
				
			}
		});
        setActionBarContent(shareButton);
        
        /*create the listener used to handle the sharing option clicks*/
        mShareSlidingDrawer = (SlidingDrawer)findViewById(R.id.view_share_sliding_drawer);
        // One listener serves every share option, switching on the id of the clicked view, so the
        // image and the text of an option act the same.
        final OnClickListener shareClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				final int viewId = v.getId();
				
				switch (viewId){
				case R.id.image_share_email:
				case R.id.text_share_email:
					onEmailShareButtonPressed();
					break;
				case R.id.image_share_sms:
				case R.id.text_share_sms:
					onSMSShareButtonPressed();
					break;
				case R.id.image_share_whatsapp:
				case R.id.text_share_whatsapp:
					onWhatsAppShareButtonPressed();
					break;
				case R.id.image_share_facebook:
				case R.id.text_share_facebook:
					onFacebookShareButtonPressed();
					break;
				case R.id.image_share_twitter:
				case R.id.text_share_twitter:
					onTwitterShareButtonPressed();
					break;
				case R.id.image_share_yahoo:
				case R.id.text_share_yahoo:
					onYahooShareButtonPressed();
					break;
				case R.id.button_share_cancel:
					// Cancel only closes the drawer; the other options close it themselves, except
					// the SMS option.
					mShareSlidingDrawer.animateClose();
					break;
				}
				
			}
		};
		
		/*set the listeners for each of the available sharing
		 * options - the position of the image or text which will 
		 * receive the click may vary*/
		
		/*email option listener*/
		mShareSlidingDrawer.findViewById(R.id.image_share_email).setOnClickListener(shareClickListener);
		mShareSlidingDrawer.findViewById(R.id.text_share_email).setOnClickListener(shareClickListener);
		
		/*sms option listener*/
		mShareSlidingDrawer.findViewById(R.id.image_share_sms).setOnClickListener(shareClickListener);
		mShareSlidingDrawer.findViewById(R.id.text_share_sms).setOnClickListener(shareClickListener);
		
		/*whatsapp option listener*/
		mShareSlidingDrawer.findViewById(R.id.image_share_whatsapp).setOnClickListener(shareClickListener);
		mShareSlidingDrawer.findViewById(R.id.text_share_whatsapp).setOnClickListener(shareClickListener);
		
		/*facebook option listener*/
		mShareSlidingDrawer.findViewById(R.id.image_share_facebook).setOnClickListener(shareClickListener);
		mShareSlidingDrawer.findViewById(R.id.text_share_facebook).setOnClickListener(shareClickListener);
		
		/*twitter option listener*/
		mShareSlidingDrawer.findViewById(R.id.image_share_twitter).setOnClickListener(shareClickListener);
		mShareSlidingDrawer.findViewById(R.id.text_share_twitter).setOnClickListener(shareClickListener);
		
		/*yahoo option listener*/
		mShareSlidingDrawer.findViewById(R.id.image_share_yahoo).setOnClickListener(shareClickListener);
		mShareSlidingDrawer.findViewById(R.id.text_share_yahoo).setOnClickListener(shareClickListener);
		
		/* the cancel button listener*/
		mShareSlidingDrawer.findViewById(R.id.button_share_cancel).setOnClickListener(shareClickListener);
        
        //validate extras
        mExtraOfferId = getIntent().getStringExtra(EXTRA_OFFER_ID);
        // Fails fast, before any network work, because the download in onPostCreate needs the id.
        if (null == mExtraOfferId) {
        	throw new RuntimeException(String.format("Extra %1$s not supplied!", EXTRA_OFFER_ID));
        }
        
        //check if we have a pending publish authorization request
        mPendingPublishAuthorization = savedInstanceState != null ? savedInstanceState.getBoolean(EXTRA_PENDING_PUBLISH_AUTHORIZATION, false) : false;
        
        /*initialize the facebook SDK objects used to handle
         * the share of an offer*/
        mCallbackManager = CallbackManager.Factory.create();
        mShareDialog = new ShareDialog(this);
        mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
			
			@Override
			public void onSuccess(Sharer.Result result) {
				// A share counts as posted only when Facebook returns a post id; a success without
				// one shows nothing.
				if (null != result.getPostId()){
					showInfoNotification(R.string.KMsgFacebookShareOfferSuccessful, 
							getString(R.string.KMsgFacebookShareOfferSuccessful));
				}
				
			}
			
			@Override
			public void onError(FacebookException e) {
				showErrorNotification(R.string.KErrFacebookShareOfferFail, 
						getString(R.string.KErrFacebookShareOfferFail));
				
			}
			
			// Cancelling the share dialog is deliberately silent.
			@Override
			public void onCancel() {
				/* do nothing*/
				
			}
		});
    }
    
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Fetches the offer on a worker thread while the progress view replaces the content; setup
		// runs on the UI thread only when the response is usable.
		new AsyncTask<Void, Void, HttpResponse<OfferInfo>>() {
    		
    		private Throwable mError;
    		
    		@Override
    		protected void onPreExecute() {
    			findViewById(R.id.progress).setVisibility(View.VISIBLE);
    			findViewById(R.id.container_content).setVisibility(View.GONE);
    		}

			@Override
			protected HttpResponse<OfferInfo> doInBackground(Void... params) {
				HttpResponse<OfferInfo> rc = null;
				
				try {
					// Any exception, including runtime ones, is caught so onPostExecute can report
					// it instead of the task crashing.
					rc = WebApi.getInstance().getOffer(mExtraOfferId);
				}
				catch(Throwable e) {
					Log.e(APP_LOG_TAG, e.getMessage(), e);
					rc = null;
					mError = e;
				}
				
				return rc;
			}
			
			@Override
			protected void onPostExecute(final HttpResponse<OfferInfo> result) {
				
				findViewById(R.id.progress).setVisibility(View.GONE);
				findViewById(R.id.container_content).setVisibility(View.VISIBLE);
				
				// Four ways to fail: an exception, no response, a status other than 200, or a 200
				// without a parsed offer. Each hides the content and shows one error.
				if (mError != null || result == null || result.getCode() != HttpURLConnection.HTTP_OK || result.getObject() == null) {
					setContentViewVisibility(View.GONE);
					showErrorNotification(R.string.KErrShowOffer, getString(R.string.KErrShowOffer));
					return;
				}
				
				// Must be set before setup, which reads it throughout.
				mOfferInfo = result.getObject();
				
				setup();
			}
		}.execute();		
	}
    
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	mMapView.onResume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	mMapView.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	mMapView.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// The MapView writes its own state into the same bundle the activity saves.
    	mMapView.onSaveInstanceState(outState);
    	
    	/*save the pending publish authorization check as well if we have one*/
    	outState.putBoolean(EXTRA_PENDING_PUBLISH_AUTHORIZATION, mPendingPublishAuthorization);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	/*restore the pending publish authorization check*/
    	mPendingPublishAuthorization = savedInstanceState != null ? savedInstanceState.getBoolean(EXTRA_PENDING_PUBLISH_AUTHORIZATION, false) : false;
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    	
    	mMapView.onLowMemory();
    }
    
    /**
     * Runs once per download, on the UI thread; it appends views (flipper images, phone links), so
     * calling it again would duplicate them.
     */
    @SuppressWarnings("deprecation")
	private final void setup() {
    	
    	/*track the screen*/
    	if (null != mOfferInfo){
    		
    		/* if the info ,downloaded for this offer contains information about
    		 * the title of the offer, use it also for the screen name in the 
    		 * analytics*/
    		GoogleAnalyticsTracker.getInstance().sendScreen
    			(
    					String.format("%1$s - %2$s", ANALYTICS_NAME, mOfferInfo.getTitle())
    			);	
    	}

    	final ViewFlipper flipper = (ViewFlipper)findViewById(R.id.image_flipper);
    	
    	//display available images, in case the list is not empty
    	final String[] offerImagesUrls = mOfferInfo.getImages();
    	
    	// Without image URLs the whole flipper is hidden.
    	if (offerImagesUrls == null || offerImagesUrls.length == 0) {
    		flipper.setVisibility(View.GONE);
    	}
    	else {
    		final BitmapManager bitmapManager = BitmapManager.getInstance();
    		Bitmap offerBitmap;
    		final ArrayList<String> unavailableOfferImageUrls = new ArrayList<String>();
    		
    		// Each image is first looked up in the bitmap cache, then in local storage; any
    		// exception in either lookup is logged and treated as "not available", and such URLs
    		// are queued for download.
    		for (int k = 0; k < offerImagesUrls.length; ++k) {
    			final String offerImageUrl = offerImagesUrls[k];
    			offerBitmap = null;
    			
    			try {
    				try {    				
    	    			offerBitmap = bitmapManager.getCachedBitmap(offerImageUrl);
    	    		}
    	    		catch(IOException e) {
    	    			Log.e(APP_LOG_TAG, e.getMessage(), e);
    	    		}
    	    		
    	    		if (offerBitmap == null) {
    	    			try {
    	    				offerBitmap = bitmapManager.getLocalBitmap(offerImageUrl);
    	    			}
    	    			catch(IOException e) {
    	    				Log.e(APP_LOG_TAG, e.getMessage(), e);
    	    			}
    	    		}
    			}
    			catch(Throwable e) {
    				Log.e(APP_LOG_TAG, e.getMessage(), e);
    				offerBitmap = null;
    			}
	    		
	    		if (offerBitmap == null) {
	    			unavailableOfferImageUrls.add(offerImageUrl);
	    		}
	    		else {
					final ImageViewEx imageView = (ImageViewEx)getLayoutInflater().inflate(R.layout.view_offer_details_image, null);
					// Each slide is full width and 200 dp tall, e.g. 300 pixels at density 1.5.
					imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics()))));
					imageView.setImageBitmap(offerBitmap);
					flipper.addView(imageView);
	    		}
	    		
	    		// Flipping starts as soon as a second image is present; a single image stays
	    		// static.
	    		if (flipper.getChildCount() > 1){
	    			flipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		    		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		    		flipper.startFlipping();
	    		}
    		}
    		
    		// Missing images are downloaded in one background task. Failed downloads are skipped,
    		// and the ones that succeed are appended after the images already shown, so the slide
    		// order can differ from the URL order.
    		if (unavailableOfferImageUrls.size() > 0) {
    			new AsyncTask<Void, Void, ArrayList<Bitmap>>() {

    				@Override
    				protected ArrayList<Bitmap> doInBackground(Void... params) {
    					final ArrayList<Bitmap> downloadedOfferImages = new ArrayList<Bitmap>();

    					for (final String offerImageUrl : unavailableOfferImageUrls) {
    						try {
    	    					downloadedOfferImages.add(bitmapManager.getBitmap(offerImageUrl));
    						}
    						catch(Throwable e) {
    							Log.e(APP_LOG_TAG, e.getMessage(), e);
    						}
    					}
    					
    					return downloadedOfferImages;
    				}
    				
    				@Override
    				protected void onPostExecute(final ArrayList<Bitmap> downloadedOfferImages) {
    					// Same view setup as the synchronous path, so downloaded slides look
    					// identical.
    					if (downloadedOfferImages != null && downloadedOfferImages.size() > 0) {
    						for (final Bitmap downloadedOfferImage : downloadedOfferImages) {
    							final ImageViewEx imageView = (ImageViewEx)getLayoutInflater().inflate(R.layout.view_offer_details_image, null);
    							imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics()))));
    							imageView.setImageBitmap(downloadedOfferImage);
    							flipper.addView(imageView);
    			    		}
    						
    						if (flipper.getChildCount() > 1){
    							flipper.setInAnimation(AnimationUtils.loadAnimation(OfferDetailsActivity.this, android.R.anim.fade_in));
    				    		flipper.setOutAnimation(AnimationUtils.loadAnimation(OfferDetailsActivity.this, android.R.anim.fade_out));
    				    		flipper.startFlipping();
    			    		}
    					}
    				}
        				
    			}.execute();
    		}
    	}
    	
    	//display information about the cost of the offer
    	TextView textView;
    	
    	textView = (TextView)findViewById(R.id.text_offer_price_old);
    	// "#.##" prints at most two decimals and no trailing zeros: 49.5 gives "49.5", 100.0 gives
    	// "100" and 19.999 gives "20".
    	textView.setText(String.format(getString(R.string.KPriceRON), new DecimalFormat("#.##").format(mOfferInfo.getOldPrice())));
    	// Adds the strike-through flag to the existing paint flags, so the old price shows crossed
    	// out.
    	textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    	
    	textView = (TextView)findViewById(R.id.text_offer_price_new);
    	textView.setText(String.format(getString(R.string.KPriceRON), new DecimalFormat("#.##").format(mOfferInfo.getNewPrice())));
    	
    	
    	//display detailed information about the offer
    	((TextViewEx)findViewById(R.id.text_offer_short_description)).setText(Html.fromHtml(mOfferInfo.getShortDescription()));
    	
    	((CheckBox)findViewById(R.id.checkbox_offer_description_title)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			// The checkbox shows or hides the long description; the text is set below
    			// regardless of the checkbox state.
    			findViewById(R.id.text_offer_description).setVisibility(isChecked ? View.VISIBLE : View.GONE); 
    		}
    	});
    	((TextViewEx)findViewById(R.id.text_offer_description)).setText(Html.fromHtml(mOfferInfo.getDescription(), null, new HtmlTagHandlerEx()));

    	((CheckBox)findViewById(R.id.checkbox_voucher_terms)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			findViewById(R.id.text_voucher_terms).setVisibility(isChecked ? View.VISIBLE : View.GONE); 
    		}
    	});
    	((TextViewEx)findViewById(R.id.text_voucher_terms)).setText(Html.fromHtml(mOfferInfo.getVoucherTerms(), null, new HtmlTagHandlerEx()));
    	
    	((CheckBox)findViewById(R.id.checkbox_company_description)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			// When the company section is expanded, the scroll view is then moved down by 10
    			// pixels.
    			findViewById(R.id.section_company_description_content).setVisibility(isChecked ? View.VISIBLE : View.GONE); 
    			
    			if (isChecked) {
    				final Rect scrollViewRect = new Rect();
    				final Rect buttonViewRect = new Rect();
    				
    				final ScrollView scrollView = (ScrollView)findViewById(R.id.scrollview);
    				scrollView.getGlobalVisibleRect(scrollViewRect);
    				buttonView.getGlobalVisibleRect(buttonViewRect);
    				
    				scrollView.smoothScrollBy(0, 10);
    			}
    		}
    	});
    	((TextViewEx)findViewById(R.id.text_company_description)).setText(Html.fromHtml(mOfferInfo.getCompanyDescription()));
    	
    	//address infos - we display first available contact info
    	final ContactInfo[] contactInfoArray = mOfferInfo.getContactInfo();
    	
    	// Only the first contact entry is shown; with none, the map, address and phone sections
    	// are all hidden.
    	if (contactInfoArray != null && contactInfoArray.length != 0) {
    		final ContactInfo contactInfo = contactInfoArray[0];
    		
    		final String latitudeString = contactInfo.getLatitude();
        	final String longitudeString = contactInfo.getLongitude();
        	
        	// Both coordinates must be non-empty for the static map, and with it the live map, to
        	// be offered.
        	if (latitudeString == null || latitudeString.length() == 0 || longitudeString == null || longitudeString.length() == 0) {
        		findViewById(R.id.image_map).setVisibility(View.GONE);
        	}
        	else {
        		final ImageViewEx imageView = (ImageViewEx)findViewById(R.id.image_map); 
            	
        		final DisplayMetrics metrics = new DisplayMetrics();
        		getWindowManager().getDefaultDisplay().getMetrics(metrics);
        		final int screenWidth = metrics.widthPixels;
    			// The map image is as wide as the screen and 60% as tall, e.g. a 720-pixel screen
    			// gives 720×432, which goes into the size parameter.
    			final int mapHeight = (int)(0.6f * screenWidth); 
        		final String pinImageUrl = mOfferInfo.getPinImage();
                // Static map request centred on the offer at zoom 16, the same level as
                // MAP_ZOOM_LEVEL; the offer's pin image becomes the marker icon when it has one,
                // otherwise a red marker is used.
                final StringBuilder staticMapUrlBuilder = new StringBuilder("http://maps.google.com/maps/api/staticmap?");
            	staticMapUrlBuilder.append("key=YOUR_GOOGLE_MAPS_API_KEY&");
            	staticMapUrlBuilder.append("sensor=false&");
            	staticMapUrlBuilder.append(String.format("center=%1$s,%2$s&", latitudeString, longitudeString));
            	staticMapUrlBuilder.append(String.format("size=%1$dx%2$d&", screenWidth, mapHeight));
            	if (pinImageUrl != null) {
            		staticMapUrlBuilder.append(String.format("markers=icon:%1$s|shadow:false|%2$s,%3$s&", pinImageUrl, latitudeString, longitudeString));
            	}
            	else {
            		staticMapUrlBuilder.append(String.format("markers=|color:red|shadow:false|%1$s,%2$s&", latitudeString, longitudeString));
            	}
            	staticMapUrlBuilder.append("zoom=16&format=png&maptype=roadmap&");
            	
            	// The image stays hidden until the download succeeds; the live map and the tap
            	// handler are set up only after that, and only when Google Play services report
            	// SUCCESS.
            	new AsyncTask<Void, Void, Bitmap>() {
            		
            		@Override
            		protected void onPreExecute() {
            			imageView.setVisibility(View.GONE);
            		}

    				@Override
    				protected Bitmap doInBackground(Void... params) {
    					Bitmap rc = null;
    					
    					try {
    						// The stream and the connection are closed in nested finally blocks,
    						// so both are released even when decoding throws.
    						final HttpURLConnection connection = (HttpURLConnection)new URL(staticMapUrlBuilder.toString()).openConnection();
    						try {
    							final InputStream inputStream = connection.getInputStream();
    							try {
    								rc = BitmapFactory.decodeStream(inputStream);
    							}
    							finally {
    								inputStream.close();
    							}
    						}
    						finally {
    							connection.disconnect();
    						}
    					}
    					catch(Throwable e) {
    						Log.e(APP_LOG_TAG, e.getMessage(), e);
    						rc = null;
    					}
    					
    					return rc;
    				}
    				
    				@Override
    				protected void onPostExecute(final Bitmap result) {
    					if (result == null) {
    						imageView.setVisibility(View.GONE);
    					}
    					else {
    						// Kept for onMapClicked, which draws a copy of this bitmap during the
    						// enlarge animation.
    						mMapImageBitmap = result;
    						imageView.setVisibility(View.VISIBLE);
    						imageView.setImageDrawable(new BitmapDrawable(mMapImageBitmap));
    						
    						final int googlePlayServicesAvailableResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(OfferDetailsActivity.this);
                			if (googlePlayServicesAvailableResult == ConnectionResult.SUCCESS) {
                				try {
                					// The maps library must be initialized before the map is used;
                					// any exception here leaves the image shown but with no tap
                					// handler.
                					MapsInitializer.initialize(OfferDetailsActivity.this);
                					
                					/* SETUP ONCLICK LISTENER FOR MAP IMAGE BUTTON */
                					imageView.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											onMapClicked();
										}
	                					
									});
                					
									/*initialize google map*/
                					initializeGoogleMap();
									
								} catch (Exception e) {
			    					Log.e(APP_LOG_TAG, e.getMessage(), e);
								}
                			}
    					}
    				}
            	}.execute();
        	}
        	
			final String street = contactInfo.getStreet();
        	final String streetNumber = contactInfo.getStreetNumber();
        	final String block = contactInfo.getBuilding();
        	final String blockEntry = contactInfo.getEntry();
        	final String floor = contactInfo.getFloor();
        	final String flat = contactInfo.getAppartment();
        	final String city = contactInfo.getCity();
        	final String county = contactInfo.getCounty();
        	
        	// Each non-empty part is added with its localized label, and a ", " goes in front of
        	// every part after the first. City and county get no label. Example: street "Main",
        	// number "5", city "X" give "<street label> Main, <number label> 5, X".
        	final StringBuilder addressBuilder = new StringBuilder();
        	if (street != null && street.length() > 0) {
        		addressBuilder.append(String.format("%1$s%2$s %3$s", addressBuilder.length() > 0 ? ", " : "", getString(R.string.KAddressStreet), street));
        	}
        	if (streetNumber != null && streetNumber.length() > 0) {
        		addressBuilder.append(String.format("%1$s%2$s %3$s", addressBuilder.length() > 0 ? ", " : "", getString(R.string.KAddressNumber), streetNumber));
        	}
        	if (block != null && block.length() > 0) {
        		addressBuilder.append(String.format("%1$s%2$s %3$s", addressBuilder.length() > 0 ? ", " : "", getString(R.string.KAddressBlock), block));
        	}
        	if (blockEntry != null && blockEntry.length() > 0) {
        		addressBuilder.append(String.format("%1$s%2$s %3$s", addressBuilder.length() > 0 ? ", " : "", getString(R.string.KAddressBlockEntry), blockEntry));
        	}
        	if (floor != null && floor.length() > 0) {
        		addressBuilder.append(String.format("%1$s%2$s %3$s", addressBuilder.length() > 0 ? ", " : "", getString(R.string.KAddressFloor), floor));
        	}
        	if (flat != null && flat.length() > 0) {
        		addressBuilder.append(String.format("%1$s%2$s %3$s", addressBuilder.length() > 0 ? ", " : "", getString(R.string.KAddressFlat), flat));
        	}
        	if (city != null && city.length() > 0) {
        		addressBuilder.append(String.format("%1$s%2$s", addressBuilder.length() > 0 ? ", " : "", city));
        	}
        	if (county != null && county.length() > 0) {
        		addressBuilder.append(String.format("%1$s%2$s", addressBuilder.length() > 0 ? ", " : "", county));
        	}
        	
        	// The address section is shown only when at least one part was present.
        	if (addressBuilder.length() == 0) {
        		findViewById(R.id.section_address).setVisibility(View.GONE);
        	}
        	else {
        		findViewById(R.id.section_address).setVisibility(View.VISIBLE);
        		((TextView)findViewById(R.id.text_address)).setText(addressBuilder.toString());
        	}
        	
        	final String telephoneInfo = contactInfo.getTelephone();
        	// Several numbers may be separated by a comma, semicolon or slash. A value made only
        	// of separators, such as "/", splits into an empty array and hides the section.
        	final String[] telephones = telephoneInfo != null && telephoneInfo.length() > 0 ? telephoneInfo.split("[,;/]") : null;
        	if (telephones == null || telephones.length == 0) {
        		findViewById(R.id.section_phone).setVisibility(View.GONE);
        	}
        	else {
        		findViewById(R.id.section_phone).setVisibility(View.VISIBLE);
        		final ViewGroup telephonesContainer = (ViewGroup)findViewById(R.id.container_telephones);
        		for (int k = 0; k < telephones.length; ++k) {
        			// Spaces and dots are removed before display and dialling: "021 123.45 / 0722"
        			// yields "02112345" and "0722".
        			final String telephoneParsed = telephones[k].replaceAll("[ \\.]", "");
        			final TextView telephoneTextView = new TextView(this);
        			telephoneTextView.setTextAppearance(this, R.style.Text_Link);
        			telephoneTextView.setText(Html.fromHtml(String.format("<u>%1$s</u>", telephoneParsed)));
        			telephoneTextView.setOnClickListener(
        					new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// ACTION_DIAL opens the dialer with the number filled in; it
									// does not place the call.
									startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%1$s", telephoneParsed))));
								}
							}
        			);
        			
        			telephonesContainer.addView(telephoneTextView);
        		}
        	}
    	}
    	else {
    		findViewById(R.id.image_map).setVisibility(View.GONE);
    		findViewById(R.id.section_address).setVisibility(View.GONE);
    		findViewById(R.id.section_phone).setVisibility(View.GONE);
    	}
    	
    	
    	//setup website
    	final String website = mOfferInfo.getWebsite();
    	
    	if (website == null || website.length() == 0) {
    		findViewById(R.id.section_website).setVisibility(View.GONE);
    	}
    	else {
    		findViewById(R.id.section_website).setVisibility(View.VISIBLE);
    		
    		final TextView websiteTextView = ((TextView)findViewById(R.id.text_website));
			websiteTextView.setText(Html.fromHtml(String.format("<u>%1$s</u>", website)));
			websiteTextView.setOnClickListener(
					new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							final String url = website.startsWith("http://") || website.startsWith("https://") ? website : String.format("http://%1$s", website);  
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
					}
			);
    	}
    	
    	
    	//setup schedule
    	final String scheduleMondayFriday = mOfferInfo.getScheduleMondayFriday();
    	final String scheduleSaturday = mOfferInfo.getScheduleSaturday();
    	final String scheduleSunday = mOfferInfo.getScheduleSunday();
    	
    	// The schedule section is hidden only when all three day ranges are empty; otherwise each
    	// row's label and value are shown or hidden on their own.
    	if ((scheduleMondayFriday == null || scheduleMondayFriday.length() == 0) &&
    			(scheduleSaturday == null || scheduleSaturday.length() == 0) &&
    			(scheduleSunday == null || scheduleSunday.length() == 0)) {
    		findViewById(R.id.section_schedule).setVisibility(View.GONE);
    	}
    	else {
    		findViewById(R.id.section_schedule).setVisibility(View.VISIBLE);
    		
    		if (scheduleMondayFriday == null || scheduleMondayFriday.length() == 0) {
    			findViewById(R.id.text_label_schedule_weekday).setVisibility(View.GONE);
    			findViewById(R.id.text_schedule_weekday).setVisibility(View.GONE);
    		}
    		else {
    			findViewById(R.id.text_label_schedule_weekday).setVisibility(View.VISIBLE);
    			((TextView)findViewById(R.id.text_schedule_weekday)).setVisibility(View.VISIBLE);
    			((TextView)findViewById(R.id.text_schedule_weekday)).setText(scheduleMondayFriday);
    		}
    		
    		if (scheduleSaturday == null || scheduleSaturday.length() == 0) {
    			findViewById(R.id.text_label_schedule_saturday).setVisibility(View.GONE);
    			findViewById(R.id.text_schedule_saturday).setVisibility(View.GONE);
    		}
    		else {
    			findViewById(R.id.text_label_schedule_saturday).setVisibility(View.VISIBLE);
    			((TextView)findViewById(R.id.text_schedule_saturday)).setVisibility(View.VISIBLE);
    			((TextView)findViewById(R.id.text_schedule_saturday)).setText(scheduleSaturday);
    		}
    		
    		if (scheduleSunday == null || scheduleSunday.length() == 0) {
    			findViewById(R.id.text_label_schedule_sunday).setVisibility(View.GONE);
    			findViewById(R.id.text_schedule_sunday).setVisibility(View.GONE);
    		}
    		else {
    			findViewById(R.id.text_label_schedule_sunday).setVisibility(View.VISIBLE);
    			((TextView)findViewById(R.id.text_schedule_sunday)).setVisibility(View.VISIBLE);
    			((TextView)findViewById(R.id.text_schedule_sunday)).setText(scheduleSunday);
    		}
    	}
    	
    	
    	//setup validity and buy button
    	final long timeToValidityExpire = mOfferInfo.getEndDate().getTime() + 86400000L - new Date().getTime();
    	if (timeToValidityExpire <= 0) {
    		findViewById(R.id.container_offer_valid).setVisibility(View.GONE);
    		findViewById(R.id.container_offer_invalid).setVisibility(View.VISIBLE);
    	}
    	else {
    		findViewById(R.id.container_offer_valid).setVisibility(View.VISIBLE);
    		findViewById(R.id.container_offer_invalid).setVisibility(View.GONE);
    		
    		/*Set buy button OnClickListener*/
			findViewById(R.id.button_buy).setOnClickListener
    		(
    				new OnClickListener() {
    					
    					@Override
    					public void onClick(final View view) {
    						/*retrieve the packages for the current offer*/
    						final OfferPackageInfo[] offerPackages = mOfferInfo.getPackages();
    						
    						// One package goes straight to payment, several go to package
    						// selection first, and none makes the offer itself act as a single
    						// package.
    						if (null != offerPackages && offerPackages.length > 0){
    							
    							/*A single package doesn't need the user to select
    							 * his / hers option even*/
        						if (offerPackages.length == 1){
            						final Intent confirmOrder = new Intent(OfferDetailsActivity.this, PaymentMethodActivity.class);
            						confirmOrder.putExtra("EXTRA_OFFER", mOfferInfo);
            						confirmOrder.putExtra("EXTRA_OFFER_PACKAGE", offerPackages[0]);
            						startActivityForResult(confirmOrder, REQUEST_CODE_CONFIRM_ORDER);
        							
        						}
        						else {
        							final Intent selectOfferPackage = new Intent(OfferDetailsActivity.this, SelectOfferPackageActivity.class);
        							selectOfferPackage.putExtra("EXTRA_OFFER", mOfferInfo);
        							startActivityForResult(selectOfferPackage, REQUEST_CODE_SELECT_PACKAGE);
        						}
    						}
    						else {
    							//offer does not have packages
    							final OfferPackageInfo singleOfferPackage = new OfferPackageInfo
    								(
    										String.valueOf(mOfferInfo.getCampaignEmailId()),
    										String.valueOf(mOfferInfo.getCampaignEmailId()),
    										mOfferInfo.getDescription(),
    										mOfferInfo.getOldPrice(),
    										mOfferInfo.getNewPrice()
    								);
    							
    							final Intent confirmOrder = new Intent(OfferDetailsActivity.this, PaymentMethodActivity.class);
        						confirmOrder.putExtra("EXTRA_OFFER_PACKAGE", singleOfferPackage);
    							confirmOrder.putExtra("EXTRA_OFFER", mOfferInfo);
    							startActivityForResult(confirmOrder, REQUEST_CODE_CONFIRM_ORDER);
    						}
    						
    					}
    				}
    		);
    		
    		((TextView)findViewById(R.id.text_offer_validity)).setText(Util.formatTimespanDaysHoursMinutes(timeToValidityExpire, getString(R.string.KDaysFormat), getString(R.string.KHoursFormat), getString(R.string.KMinutesFormat)));
    	}
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// Both purchase paths report completion the same way; cancelled or failed results are
    	// ignored.
    	if (requestCode==REQUEST_CODE_CONFIRM_ORDER){
    		if (resultCode==RESULT_OK){
    			onOfferBuyComplete(data);
    		}
    	}
    	else if (requestCode==REQUEST_CODE_SELECT_PACKAGE){
    		if (resultCode==RESULT_OK){
    			onOfferBuyComplete(data);
    		}
    	}
    	else {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
        
    	/* notify the Facebook callbackManger which is used when sharing offers on Facebook
         * that an activity result occurred*/
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
    	/* if the share sliding drawer is opened,
    	 * then close it*/
    	if (mShareSlidingDrawer.isOpened()){
    		mShareSlidingDrawer.animateClose();
			return;
    	}
    	/*if the twitter web view is shown, then remove it*/
    	if (mTwitterWebViewContainer != null){
    		((RelativeLayout)findViewById(R.id.container_content_area)).removeView(mTwitterWebViewContainer);
    		mTwitterWebViewContainer = null;
			return;
    	}
    	
    	//close the map window when back is pressed, in case it's displayed
    	final View mapOverlayContainer = findViewById(R.id.container_map_overlay);
    	if (mapOverlayContainer.getVisibility() == View.VISIBLE) {
    		setTitle(R.string.KOfferDetails);
    		mapOverlayContainer.setVisibility(View.GONE);
			return;
    	}
    	
    	super.onBackPressed();
    }
    
	///////////////////////////////////////////////////////////////////////////////
	// Dialogs
	///////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		
		// Builds the email-recipients dialog; other ids go to the base class.
		final Dialog dialog;
		
		if (id == DIALOG_ID_SHARE_EMAIL) {
			
			final View content = getLayoutInflater().inflate(R.layout.view_emails_input, null);
			
    		dialog = new Dialog(this, R.style.Dialog);
    		dialog.setTitle(null);
    		dialog.setCancelable(true);
    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		dialog.setContentView(content);
    		dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
    		dialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Removing the dialog on dismiss, and a cancel dismisses it too, makes the
					// next show build a new one with an empty field.
					OfferDetailsActivity.this.removeDialog(DIALOG_ID_SHARE_EMAIL);
				}
			});
    		
    		((TextView)content.findViewById(R.id.text_caption)).setText(R.string.KMsgEmailsCommaSeparated);
    		
    		content.findViewById(R.id.button_send).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					final String emailAddressesString = ((EditText)content.findViewById(R.id.edit_email)).getText().toString().trim();
					
					// An empty field, after trimming, gets its own message, separate from
					// malformed addresses.
					if (emailAddressesString.length() == 0) {
						showErrorNotification((ViewGroup)content.findViewById(R.id.container_notifications), R.string.KErrPleaseEnterValidEmail, getString(R.string.KErrPleaseEnterValidEmail), 2000);
					}
					else {
						final String[] emailAddressValidationTokens = emailAddressesString.split(",");
						for (final String addressToken : emailAddressValidationTokens) {
							if (!addressToken.trim().toUpperCase().matches("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}")) {
								showErrorNotification((ViewGroup)content.findViewById(R.id.container_notifications), R.string.KErrOneOrMoreEmailsAreInvalid, getString(R.string.KErrOneOrMoreEmailsAreInvalid), 2000);
								return;
							}
						}
						
						dialog.dismiss();
						// The whole trimmed string, commas included, is sent on; the split served
						// only for validation.
						onEmailShare(emailAddressesString);
					}
				}
			});
		}
		else {
			dialog = super.onCreateDialog(id, args);
		}
		
		return dialog;
	}

	///////////////////////////////////////////////////////////////////////////////
	// Listeners
	///////////////////////////////////////////////////////////////////////////////
	
    private final synchronized void onMapClicked() {
    	// The synchronized method and the null check let only one enlarge animation run at a time;
    	// taps during it do nothing.
    	if (mMapAnimation == null) {
    		final ViewGroup contentOverlayContainer = (ViewGroup)findViewById(R.id.container_content_overlay);
    		final ViewGroup mapImageContainer = (ViewGroup)findViewById(R.id.container_image_map);
    		final ImageViewEx mapImageView = (ImageViewEx)mapImageContainer.findViewById(R.id.image_map);
    		
    		/* GET LOCATION OF THE IMAGE ON SCREEN */
    		final int[] contentOverlayContainerLocation = new int[2];
    		contentOverlayContainer.getLocationOnScreen(contentOverlayContainerLocation);
    		
    		final int[] mapImageLocation = new int[2];
    		mapImageView.getLocationOnScreen(mapImageLocation);
    		
    		final int[] mapImageOverlayLocalPos = new int[2];
    		// Screen positions are turned into offsets inside the overlay container, because the
    		// copy is placed there with margins.
    		mapImageOverlayLocalPos[0] = mapImageLocation[0] - contentOverlayContainerLocation[0];
    		mapImageOverlayLocalPos[1] = mapImageLocation[1] - contentOverlayContainerLocation[1];
    		
    		/* GET DIM. OF THE IMAGE */
    		final int mapImageWidth = mapImageView.getWidth();
    		final int mapImageHeight = mapImageView.getHeight();
    		
    		/* GET DIM. OF THE CONTENT OVERLAY: WIDTH AND HEIGHT */
    		final int parchmentWidth = contentOverlayContainer.getWidth();
    		final int parchmentHeight = contentOverlayContainer.getHeight();
    		
    		/* COMPUTE SCALE FACTOR TO ENLARGE IMG IN THE CENTER OF THE CONTENT OVERLAY */
    		float widthScaleFactor =  ((float)parchmentWidth) / mapImageWidth;
        	float heightScaleFactor = ((float)parchmentHeight) / mapImageHeight;
            
            // The image grows by the larger of the two ratios, so it covers the overlay in both
            // directions. Example: a 720×432 image in a 720×1000 overlay gives 1.0 and about 2.31,
            // so 2.31 is used.
            if(Float.compare(widthScaleFactor, heightScaleFactor) >= 0)
    			heightScaleFactor = widthScaleFactor;
            
            /* TAKE COPY OF ANIMATION IMG AND MAKE READY TO ANIMATE */
            final RelativeLayout.LayoutParams mapImageOverlayParameters = new RelativeLayout.LayoutParams(mapImageWidth, mapImageHeight);
            mapImageOverlayParameters.leftMargin = mapImageOverlayLocalPos[0];
            mapImageOverlayParameters.topMargin = mapImageOverlayLocalPos[1];
            
            final ImageViewEx mapImageOverlay = new ImageViewEx(this);
    		// The copy sits exactly over the real image, so the animation seems to start from it.
    		mapImageOverlay.setImageDrawable(new BitmapDrawable(mMapImageBitmap));		
    		contentOverlayContainer.addView(mapImageOverlay, mapImageOverlayParameters);
    		
    		/* CREATE ENLARGE ANIMATION */
    		final AnimationSet animSet = new AnimationSet(true);
			  animSet.setDuration(300);
			  // Scaling pivots on the copy's top-left corner, so the translation below has to
			  // account for how far the centre moves.
			  animSet.addAnimation(new ScaleAnimation(1.0f, heightScaleFactor, 1.0f,
					  heightScaleFactor, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f));
			  
			  final float halfWidth = mapImageWidth / 2.0f;
			  final float halfHeight = mapImageHeight / 2.0f;
	          // Moves the scaled centre to the overlay centre: after scaling by s, the centre lies
	          // at pos + half·s, and this offset is target − pos − half·s. Example: pos 0, width
	          // 720, overlay 720, s 2.31 gives about −471.6, bringing the centre to 360.
	          final float translateX = -(halfWidth) * (heightScaleFactor - 1.0f)
	          		+ (parchmentWidth / 2.0f) - (mapImageOverlayLocalPos[0] + halfWidth);
	          // Same rule vertically: top 300, height 432, overlay 1000, s 2.31 gives about −299,
	          // placing the centre at 500.
	          final float translateY = -(halfHeight) * (heightScaleFactor - 1.0f) 
	          		+ (parchmentHeight / 2.0f) - (mapImageOverlayLocalPos[1] + halfHeight);
			  
			  animSet.addAnimation(new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
	          		Animation.ABSOLUTE, translateX, Animation.ABSOLUTE, 0.0f,
	          		Animation.ABSOLUTE, translateY));
			  
			  animSet.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					// Recentres the camera while the copy grows, so the real map shows the offer's
					// position once it is revealed. The marker is added once, when the map arrives
					// (a map still on its way is centred then); a route not drawn by then, for want
					// of a location, is asked for now.
					if (mGoogleMap != null) {
						final ContactInfo contactInfo = mOfferInfo.getContactInfo()[0];
						mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(contactInfo.getLatitude()), Double.parseDouble(contactInfo.getLongitude())), MAP_ZOOM_LEVEL));
						if (mActiveRoutePolyline == null) {
							showRoute();
						}
					}
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) { }
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The copy is removed only when the real map overlay is revealed, which keeps
					// the screen covered throughout.
					contentOverlayContainer.removeView(mapImageOverlay);
					setTitle(R.string.KMap);
					findViewById(R.id.container_map_overlay).setVisibility(View.VISIBLE);
					
					// Cleared under the same lock as onMapClicked so the next tap can start a new
					// animation.
					synchronized(OfferDetailsActivity.this) {
						mMapAnimation = null;
					}
				}
			  });
			  
			  mMapAnimation = animSet;
			  mapImageOverlay.startAnimation(mMapAnimation);
    	}
    }
    
    private final void onShareButtonPressed() {
    	// Nothing can be shared before the offer has been loaded.
    	if (null != mOfferInfo) {
    		mShareSlidingDrawer.animateToggle();
    	}
    }
    
    private final void onEmailShareButtonPressed() {
    	if (mShareSlidingDrawer.isOpened()){
    		mShareSlidingDrawer.animateClose();
    	}
    	// The drawer is closed first so it does not stay open behind the dialog.
    	showDialogSafe(DIALOG_ID_SHARE_EMAIL);
    }
    
    private final void onSMSShareButtonPressed() {
    	try {
    		/*set the default messenger app for Android*/
    		final Intent shareSMSIntent = new Intent(Intent.ACTION_VIEW);
    		final StringBuilder shareSMSMessageBuilder = new StringBuilder();
    		
    		// The message is the title, a space and the offer link; the drawer is left as it is
    		// for this option.
    		shareSMSMessageBuilder.append(mOfferInfo.getTitle() + " " + mOfferInfo.getCanonical());
    		shareSMSIntent.putExtra("sms_body", shareSMSMessageBuilder.toString());
    		// This MIME type addresses the device's messaging app; if nothing handles it, the
    		// catch shows an "application not found" error.
    		shareSMSIntent.setType("vnd.android-dir/mms-sms");
    		
    		/* start the SMS activity*/
    		startActivity(shareSMSIntent);
    	}
    	catch (ActivityNotFoundException e) {
    		showErrorNotification(R.string.KErrApplicationNotFound, getString(R.string.KErrApplicationNotFound));
        }
    }
    
    private final void onWhatsAppShareButtonPressed() {
    	
    	/*close the sharing drawer*/
    	if (mShareSlidingDrawer.isOpened()){
    		mShareSlidingDrawer.animateClose();
        }
    	
    	/*check if WhatsApp is installed on the user device*/
    	boolean bIsWhatsAppInstalled = false;
    	final String whatsAppPackageName = "com.whatsapp";
    	try{
    		PackageManager packageManager = getPackageManager();
    		// getApplicationInfo throws NameNotFoundException for a missing package, so in that
    		// case the flag stays false and the install prompt is shown.
    		ApplicationInfo   info = packageManager.getApplicationInfo( whatsAppPackageName, 0 );
    		  if( info == null )
    		  {
    		    /*not installed*/
    			  bIsWhatsAppInstalled = false;
    		  }
    		  else
    		  {
    		    /* installed*/
    			  bIsWhatsAppInstalled = true;
    		  }
    	}
    	catch( PackageManager.NameNotFoundException e )
    	{
    		  Log.e(APP_LOG_TAG, e.getMessage(), e);
    	}
    	
    	/*in case WhatsApp is installed, send the offer info via WhatsApp app*/
    	if (bIsWhatsAppInstalled){
    		final Intent shareOverWhatsAppIntent = new Intent(Intent.ACTION_SEND);
    		// setPackage limits the send intent to WhatsApp so no app chooser appears.
    		shareOverWhatsAppIntent.setPackage( "com.whatsapp" );
    		
    		/* create the intent*/
    		shareOverWhatsAppIntent.setType("text/plain");
        	shareOverWhatsAppIntent.putExtra(Intent.EXTRA_SUBJECT, "");
    		StringBuilder messageBuilder = new StringBuilder();
    		// The message is the title, a blank line and the offer link.
    		messageBuilder.append(String.format("%1$s\n\n%2$s",mOfferInfo.getTitle(), mOfferInfo.getCanonical()));
    		shareOverWhatsAppIntent.putExtra(Intent.EXTRA_TEXT, messageBuilder.toString() );

    		/*Try to open the WhatsApp activity*/
    		try {
    			startActivity(shareOverWhatsAppIntent);
			} catch (ActivityNotFoundException e) {
				Log.e(APP_LOG_TAG, e.getMessage(), e);
			}
    	}
    	/*in case the user has no WhatsApp installed, prompt for him to install this application*/
    	else{
    		
    		new AlertDialog.Builder(this)
    		.setTitle(null)
    		.setMessage(R.string.KMsgPleaseInstallWhatsApp)
    		.setPositiveButton(R.string.KOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                	
                	// The store app is tried first; without a handler for market: links the
                	// store's web page is opened instead.
                	try {
			    		final Intent whatsapiAppGOOGLEPlayStoreIntent = new Intent(
			    				Intent.ACTION_VIEW,   Uri.parse( String.format("market://details?id=%1$s", whatsAppPackageName)	) );
			    		
			    		startActivity(whatsapiAppGOOGLEPlayStoreIntent);
			    	} catch (ActivityNotFoundException e) {
			    		Log.e(APP_LOG_TAG, e.getMessage(), e);
			    		/*in case the user has no GOOGLE Play Store, open up the app download
			    		 * page of that application in the default web page*/
			    		startActivity( new Intent(Intent.ACTION_VIEW,
			    				Uri.parse(String.format("https://play.google.com/store/apps/details?id=%1$s" ,  whatsAppPackageName))) );
			    	}
                	
                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.KCancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            })
            .create()
            .show();
    		
    	}
    	
    }
    
    private final void onEmailShare(final String to) {
    	// The service request carries the raw recipients string, the offer's campaign id and the
    	// recommendation type.
    	final EmailService emailService = new EmailService(to, mOfferInfo.getCampaignEmailId(), EmailService.OFFER_RECOMANDATION);
    	
    	new AsyncTask<Void, Void, HttpResponse<Void>>() {
    		
    		private Throwable mError;
    		private ProgressDialog mProgressDialog;
    		
    		@Override
    		protected void onPreExecute() {
    			// A modal progress dialog covers the request; onPostExecute dismisses it first,
    			// catching failures so the result is still reported.
    			mProgressDialog = showProgressDialogSafe(null, getString(R.string.KMsgPleaseWait), true, false);
    		}

			@Override
			protected HttpResponse<Void> doInBackground(Void... params) {
				HttpResponse<Void> rc = null;
				
				try {
					rc = WebApi.getInstance().sendEmailShareRequest(emailService);
				}
				catch(Throwable e) {
					Log.e(APP_LOG_TAG, e.getMessage(), e);
					rc = null;
					mError = e;
				}
				
				return rc;
			}
			
			@Override
			protected void onPostExecute(final HttpResponse<Void> result) {
				
				try {
					mProgressDialog.dismiss();
				}
				catch(Throwable e) {
					Log.e(APP_LOG_TAG, e.getMessage(), e);
				}
				
				// An exception and a non-200 status give the same send error, and a null response
				// gives the generic one.
				if (mError != null) {
					Log.e(APP_LOG_TAG, mError.getMessage(), mError);
					showErrorNotification(R.string.KErrSendOffer, getString(R.string.KErrSendOffer));
					return;
				}
				
				if (result == null) {
					showErrorNotification(R.string.KErrUnknown, getString(R.string.KErrUnknown));
				}
				else if (result.getCode() != HttpURLConnection.HTTP_OK) {
					showErrorNotification(R.string.KErrSendOffer, getString(R.string.KErrSendOffer));
				}
				else {
					showInfoNotification(R.string.KMsgOfferSendSuccessful, getString(R.string.KMsgOfferSendSuccessful));
				}
			}
		}.execute();
    }
    
    /**
     * Builds the facebook share dialog for the current
     * displayed offer*/
    private final void onFacebookShareButtonPressed() {
		
		// Needs a connection; the drawer is closed only when sharing can go ahead.
		if (false == NetworkManager.getInstance().isConnected()){
			showDialogSafe(R.string.KMsgCheckConnection, null);
		}
		else{
			
			/*close the sharing drawer*/
	    	if (mShareSlidingDrawer.isOpened()){
	    		mShareSlidingDrawer.animateClose();
	        }

	    	/*retrieve information to be displayed as part of the
	    	 * sharing dialog*/
	    	final String name = mOfferInfo.getTitle();
	    	final String description = mOfferInfo.getShortDescription();
	    	final String link = mOfferInfo.getCanonical();
	    	
	    	/*get the urls of the images, and take only the first one*/
	    	final String[] pictures = mOfferInfo.getImages();
	    	String picture = null;
	    	// Only the first offer image, if any, goes with the shared link.
	    	if (null != pictures && pictures.length > 0){
	    		picture = pictures[0];
	    	}
	    	
	    	/*build the dialog*/
	    	if (ShareDialog.canShow(ShareLinkContent.class)) {
	            final ShareLinkContent adShareContent = new ShareLinkContent.Builder()
	                    .setContentTitle(Html.fromHtml(name).toString())
	                    .setContentDescription(Html.fromHtml(description).toString())
	                    .setContentUrl(Uri.parse(link))
	                    .setImageUrl((null != picture) ? Uri.parse(picture) : null)
	                    .build();
	            mShareDialog.show(adShareContent);
	    	}
	    	
			
		}
    }
    
    private final void onTwitterShareButtonPressed() {
    	if (false == NetworkManager.getInstance().isConnected()){
			showDialogSafe(R.string.KMsgCheckConnection, null);
		}
    	else {
    		//close the sharing drawer
	    	if (mShareSlidingDrawer.isOpened()){
	    		mShareSlidingDrawer.animateClose();
	        }
	    	
	    	// Share page address: the title is URL-encoded with the platform default charset, and
	    	// the offer link follows as it is.
	    	final String offerUrl = String.format("https://twitter.com/share?text=%1$s&url=%2$s",
					URLEncoder.encode(mOfferInfo.getTitle()),
					mOfferInfo.getCanonical());
	    	
	    	final WebView webView = new WebView(this);
	    	webView.requestFocus();

	    	webView.setWebViewClient(new WebViewClient() {
	    		
	    		private ProgressDialog mProgressDialog;
	    		private boolean mShowProgress = true;
	    		
	    		@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    			// Links followed inside the share page load in the same web view instead of
	    			// starting a browser.
	    			view.loadUrl(url);
	    			return true;
				}
	    		
	    		@Override
	    		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	    			// A page with an SSL error is not loaded.
	    			handler.cancel();
	    	    }
	    		
	    		@Override
	    		public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    			super.onPageStarted(view, url, favicon);
	    			
	    			// The progress dialog appears only for the first page start, and the next page
	    			// finish clears it, so redirects do not stack dialogs.
	    			if (mShowProgress) {
	    				mShowProgress = false;
	    				mProgressDialog = showProgressDialogSafe(null, getString(R.string.KMsgPleaseWait), true, false);
	    			}
	    		}
	    		
	    		@Override
	    		public void onPageFinished(WebView view, String url) {
	    			super.onPageFinished(view, url);
	    			
	    			if (mProgressDialog != null) {
	    				try {
	    					mProgressDialog.dismiss();
	    				}
	    				catch(Throwable e) {
	    					Log.e(APP_LOG_TAG, e.getMessage(), e);
	    				}
	    				finally {
	    					mProgressDialog = null;
	    				}
	    			}
	    		}
	    	});

	    	webView.loadUrl(offerUrl);
	    	webView.setBackgroundResource(R.drawable.image_border_white);
	    	final WebSettings webSettings = webView.getSettings();
	    	webSettings.setUseWideViewPort(true);
	    	webSettings.setJavaScriptEnabled(true);  

	    	// The web view is wrapped in a bordered container placed over the content area with
	    	// 20-pixel margins; keeping the container in the field lets onBackPressed remove it.
	    	mTwitterWebViewContainer = new RelativeLayout(this);
	    	
	    	mTwitterWebViewContainer.setBackgroundResource(R.drawable.image_border_white);
	    	mTwitterWebViewContainer.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    	
	    	final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	    	layoutParams.setMargins(20, 20, 20, 20);
	    	((RelativeLayout)findViewById(R.id.container_content_area)).addView(mTwitterWebViewContainer, layoutParams);
		}
    }
    
    private final void onYahooShareButtonPressed() {
    	
    	if (false == NetworkManager.getInstance().isConnected()){
			showDialogSafe(R.string.KMsgCheckConnection, null);
		}
    	else {
    		
    		/*close the sharing drawer*/
    		if (mShareSlidingDrawer.isOpened()){
    			mShareSlidingDrawer.animateClose();
    		}
    		
    		/*compute the dimensions of the window based on physical
    		 * display metrics*/
    		final DisplayMetrics metrics = new DisplayMetrics();
    		getWindowManager().getDefaultDisplay().getMetrics(metrics);
    		
    		final YahooSharePopupWindow yahooSharePopupWindow = new YahooSharePopupWindow(
    				this,
    				String.format("%1$s %2$s", mOfferInfo.getTitle(), mOfferInfo.getCanonical()),
    				(int)(metrics.widthPixels * 0.9),
    				(int)(metrics.heightPixels * 0.6),
    				true
    		);
    		
    		yahooSharePopupWindow.setHandler(new YahooSharePopupWindow.Handler() {

				@Override
				public void onLoginUsernameMissing() {
					// Most failures show inside the popup's own notification area while it stays
					// open; a few are shown on the activity instead.
					showErrorNotification((ViewGroup)yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications), R.string.KErrPleaseEnterYahooUsername, getString(R.string.KErrPleaseEnterYahooUsername), 2000);
				}
				
				@Override
				public void onLoginPasswordMissing() {
					showErrorNotification((ViewGroup)yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications), R.string.KErrPleaseEnterYahooPassword, getString(R.string.KErrPleaseEnterYahooPassword), 2000);
				}
				
				@Override
				public void onLoginFinished(final HttpResponse<YMSession> result, final Throwable error) {
					if (error != null) {
						if (error instanceof YMInvalidCredentialsException) {
							showErrorNotification((ViewGroup)yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications), R.string.KErrYahooInvalidCredentials, getString(R.string.KErrYahooInvalidCredentials), 2000);
						}
						else if (error instanceof YMInvalidConsumerKeyException) {
							showErrorNotification(R.string.KErrYahooInvalidCredentials, getString(R.string.KErrYahooInvalidCredentials));
						}
						else if (error instanceof YMInvalidConsumerKeyException) {
							showErrorNotification((ViewGroup)yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications), R.string.KErrYahooInvalidConsumerKey, getString(R.string.KErrYahooInvalidConsumerKey), 2000);
						}
						else if (error instanceof YMContradictingParamsException) {
							showErrorNotification((ViewGroup)yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications), R.string.KErrYahooContradictingParameters, getString(R.string.KErrYahooContradictingParameters), 2000);
						}
						else if (error instanceof YMCaptchaRequiredException) {
							showErrorNotification((ViewGroup)yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications), R.string.KErrYahooCaptchaRequired, getString(R.string.KErrYahooCaptchaRequired), 2000);
						}
						else if (error instanceof YMUserMustLoginException) {
							showErrorNotification(R.string.KErrYahooUserMustLogin, getString(R.string.KErrYahooUserMustLogin));
						}
						else if (error instanceof YMTemporaryException) {
							showErrorNotification((ViewGroup)yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications), R.string.KErrYahooTemporaryError, getString(R.string.KErrYahooTemporaryError), 2000);
						}
						else {
							showErrorNotification((ViewGroup)yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications), R.string.KErrUnknown, getString(R.string.KErrUnknown), 2000);
						}
					}
					else {
						// A login without an exception but with a status other than 200 counts as
						// an unknown error; a successful login shows nothing here.
						if (result.getCode() != HttpURLConnection.HTTP_OK) {
							showErrorNotification((ViewGroup)yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications), R.string.KErrUnknown, getString(R.string.KErrUnknown), 2000);
						}
					}
				}
				
				@Override
				public void onLoadContactsFinished(final HttpResponse<List<YMContact>> result, final Throwable error) {
					if (error != null || result.getCode() != HttpURLConnection.HTTP_OK) {
						showErrorNotification((ViewGroup)yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications), R.string.KErrYahooLoadContacts, getString(R.string.KErrYahooLoadContacts), 2000);
					}
				}
				
				@Override
				public void onSendMessageFinished(final HttpResponse<Void> result, final Throwable error) {
					if (error != null || result.getCode() != HttpURLConnection.HTTP_OK) {
						showErrorNotification((ViewGroup)yahooSharePopupWindow.getContentView().findViewById(R.id.container_notifications), R.string.KErrYahooSendMessage, getString(R.string.KErrYahooSendMessage), 2000);
					}
					else {
						// Only a successful send closes the popup; failed sends keep it open with
						// an error so the user can retry.
						yahooSharePopupWindow.dismiss();
						showInfoNotification(R.string.KMsgYahooMessageSent, getString(R.string.KMsgYahooMessageSent));
					}
				}
			});
    		
    		yahooSharePopupWindow.setBackgroundDrawable(new BitmapDrawable());
    		yahooSharePopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    		// Shown centred over the content container.
    		yahooSharePopupWindow.showAtLocation((View) findViewById(R.id.container_content), Gravity.CENTER, 0, 0);
    	}
    }
    
    private final void onOfferBuyComplete(Intent data) {
    	/*check if the user has a valid session*/
		final SessionInfo sessionInfo = WebApi.getInstance().getSessionInfo();
		// The returned intent is not read; only a logged-in user with a non-empty token is sent to
		// the vouchers screen.
		final String userToken = sessionInfo != null ? sessionInfo.getToken() : null;
		
		if (userToken != null && userToken.length() > 0) {
			/*set as intent flags not to rebuild this activity, but use the already instantiated
			 * one in the stack, if there's any*/
			final Intent myVouchersActivityIntent = new Intent(OfferDetailsActivity.this, VouchersActivity.class);
			// These flags bring an existing vouchers screen to the front instead of adding a new
			// one to the stack.
			myVouchersActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(myVouchersActivityIntent);
		}
    }
    
    /**
     * Waits in the background until the map view provides its Google Map,
     * then sets the map up.
     */
    private final void initializeGoogleMap()
    {
    	// Polls on a worker thread because the map may not be ready right after MapsInitializer
    	// runs.
    	new AsyncTask<Void, Void, GoogleMap>() {
    		
    		private Throwable mError;

			@Override
			protected GoogleMap doInBackground(Void... params) {
				GoogleMap googleMap = null;
				
				/**It will wait until the Google Map is loaded**/				
    			try {
					// There is no time limit: the loop ends when the map is available or the sleep
					// is interrupted, and in that case mError is set and mGoogleMap stays null.
					while (true) {
						googleMap = mMapView.getMap();
						if (googleMap != null) {
							break;
						}

						Thread.sleep(100);
					}
				}
				catch(Throwable e) {
					Log.e(APP_LOG_TAG, e.getMessage(), e);
					mError = e;
				}
				
				return googleMap;
			}
			
			@Override
			protected void onPostExecute(final GoogleMap result) {
				
				if (mError != null) {
					Log.e(APP_LOG_TAG, mError.getMessage(), mError);
					return;
				}
				
				// Set on the UI thread, so onAnimationStart and showRoute see it only after this
				// point.
				mGoogleMap = result;
				
				if (mGoogleMap != null) {
					onGoogleMapInitialized();
				}					
			}
		}.execute();
    }
    
    /**
     * Configures the map UI and marker clicks, centers the camera on the
     * offer's location and adds the offer's marker.
     */
    private final void onGoogleMapInitialized()
    {    	    	
    	/**Set the UI settings for the Map**/
    	final UiSettings mGoogleMapUiSettings = mGoogleMap.getUiSettings();
    	// All gestures are enabled while the built-in compass, my-location button and zoom
    	// controls are hidden.
    	mGoogleMapUiSettings.setAllGesturesEnabled(true);
    	mGoogleMapUiSettings.setCompassEnabled(false);
    	mGoogleMapUiSettings.setMyLocationButtonEnabled(false);
    	mGoogleMapUiSettings.setZoomControlsEnabled(false);
    	
    	/**Show the user location on the map**/
    	mGoogleMap.setMyLocationEnabled(true);
    	
    	/**Set the marker-click listener**/
    	mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(final Marker marker) {
				/*auto zoom the map to the marker and center it on the current
				 *offer's location*/
	        	final CameraPosition currentCameraPosition = mGoogleMap.getCameraPosition();
	            final LatLng mapCenter = currentCameraPosition.target;
	            final LatLng markerPosition = marker.getPosition();
    			
    			/* compare with latitude and longitude with an "epsilon" of 10^-5*/
    			if (
    					Math.abs(mapCenter.latitude - markerPosition.latitude) < 0.00001 && //epsilon
    					Math.abs(mapCenter.longitude - markerPosition.longitude) < 0.00001 && //epsilon
    					currentCameraPosition.zoom > 16.5f
    			) {
    				showOfferInfoMarkerWindow();
    			}
    			else {
    				// A one-shot camera listener opens the popup after the move, and the zoom
    				// never drops below 16, e.g. a zoom of 12 becomes 16 and 18 stays 18.
    				mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
						
						@Override
						public void onCameraChange(final CameraPosition cameraPosition) {
							mGoogleMap.setOnCameraChangeListener(null);
							showOfferInfoMarkerWindow();
						}
					});
    				mGoogleMap.animateCamera(
    						CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(
    										marker.getPosition()).zoom(currentCameraPosition.zoom > 16f ? currentCameraPosition.zoom : 16f	).build()
    						)
    				);
    			} 
            		
            	// Returning true consumes the click, so the map's own marker handling does not
            	// also run.
            	return true;
			}
    	});
    	
		/**Center the camera on the offer's location and show the route once the camera moved**/		
		final ContactInfo contactInfo = mOfferInfo.getContactInfo()[0];
		final LatLng mapPosition = new LatLng(Double.parseDouble(contactInfo.getLatitude()), Double.parseDouble(contactInfo.getLongitude()));
		
		// Registered before moveCamera so the camera change it causes triggers exactly one route
		// request, after which the listener removes itself.
		mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			
			@Override
			public void onCameraChange(final CameraPosition cameraPosition) {
				mGoogleMap.setOnCameraChangeListener(null);
				showRoute();
			}
		});
		mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapPosition, MAP_ZOOM_LEVEL));		
		
		/**Add the offer marker, using the density specific pin image when the offer has one**/
		final String pinImageUrl = mOfferInfo.getPinImage();
		// Without a pin image the marker gets the bundled default pin.
		if (pinImageUrl == null || pinImageUrl.length() <= 0) {
			addMarker(mapPosition.latitude, mapPosition.longitude, mOfferInfo.getTitle(), mOfferInfo.getShortDescription(), null);
		}
		else {
			final DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			String suffix;
			// Density buckets map to folder names; densities other than the four listed fall back
			// to "mdpi".
			switch(metrics.densityDpi) {
				case DisplayMetrics.DENSITY_LOW:
					suffix = "ldpi";
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					suffix = "mdpi";
					break;
				case DisplayMetrics.DENSITY_HIGH:
					suffix = "hdpi";
					break;
				case DisplayMetrics.DENSITY_XHIGH:
					suffix = "xhdpi";
					break;
				default:
					suffix = "mdpi";
					break;
			}
			// The density path goes between the directory part, which keeps its trailing slash,
			// and the file name. A URL with no slash gives index 0, so the whole value counts as
			// the file name.
			final int fileNameIndex = pinImageUrl != null ?  pinImageUrl.lastIndexOf('/') + 1 : -1;
			final String newPinImageUrl = fileNameIndex == -1 ? null : (pinImageUrl.substring(0, fileNameIndex) + String.format("/mobile/android/%1$s/", suffix) + pinImageUrl.substring(fileNameIndex));
			 			
			Bitmap markerIcon = null;
			final BitmapManager bitmapManager = BitmapManager.getInstance();
			try {
				try {    				
	    			markerIcon = bitmapManager.getCachedBitmap(newPinImageUrl);
	    		}
	    		catch(IOException e) {
	    			Log.e(APP_LOG_TAG, e.getMessage(), e);
	    		}
	    		
	    		if (markerIcon == null) {
	    			try {
	    				markerIcon = bitmapManager.getLocalBitmap(newPinImageUrl);
	    			}
	    			catch(IOException e) {
	    				Log.e(APP_LOG_TAG, e.getMessage(), e);
	    			}
	    		}
	    		
	    		// If neither the cache nor local storage has the icon, it is loaded
	    		// asynchronously; the marker is then added with it, or with the default pin on
	    		// error, so the marker is added exactly once.
	    		if (markerIcon == null) {
	    			bitmapManager.getBitmapAsync(newPinImageUrl, new BitmapManager.BitmapLoadListener() {
						
						@Override
						public void onBitmapLoaded(Bitmap result) {
							addMarker(mapPosition.latitude, mapPosition.longitude, mOfferInfo.getTitle(), mOfferInfo.getShortDescription(), result);
						}
						
						@Override
						public void onBitmapLoadError(Throwable error) {
							Log.e(APP_LOG_TAG, error.getMessage(), error);
			    			addMarker(mapPosition.latitude, mapPosition.longitude, mOfferInfo.getTitle(), mOfferInfo.getShortDescription(), null);
						}
					});
	    		}
	    		
	    		if (markerIcon != null) {
	    			addMarker(mapPosition.latitude, mapPosition.longitude, mOfferInfo.getTitle(), mOfferInfo.getShortDescription(), markerIcon);
	    		}
			}
			catch(Throwable e) {
				Log.e(APP_LOG_TAG, e.getMessage(), e);
			}
		}
    }
    
    @Override
    protected void onSearchFiltersSlidingDrawerClosed() {
    	super.onSearchFiltersSlidingDrawerClosed();
    	
    	// Restores the map button's selected state that onCreate sets.
    	findViewById(R.id.button_map).setSelected(true);    	
    }
    
    /**
     * A simple function, which adds a new Marker to the Google Map and returns it.
     * @param latitude the latitude in degree units
     * @param longitude the longitude in degree units
     * @param title the title of the marker
     * @param description a description for the marker
     * @param pinImage the marker icon, or null for the default pin
     * @return the Marker object
     */
    protected final Marker addMarker(final double latitude, final double longitude, final String title, final String description, final Bitmap pinImage)
    {
    	// Uses the bundled pin, decoded on every call, when no icon is given; the returned marker
    	// goes into the map held in mGoogleMap, which must already be set.
    	return mGoogleMap.addMarker(new MarkerOptions().
				position(new LatLng(latitude, longitude)).
				icon(BitmapDescriptorFactory.fromBitmap(pinImage == null ? BitmapFactory.decodeResource(getResources(), R.drawable.pin) : pinImage))
		);
    }
    
    /**
     * Shows a popup window with information about the offer, which was selected before
     */
    private final void showOfferInfoMarkerWindow()
	{
		/**Get the view and the data**/
		final View convertView = getLayoutInflater().inflate(R.layout.view_map_marker_offer, null);
		// Title and description are converted from HTML to plain text for the popup.
		final String offerTitle = Html.fromHtml(mOfferInfo.getTitle()).toString();
    	final String offerDescription = Html.fromHtml(mOfferInfo.getShortDescription()).toString();
    	
    	((TextViewEx)convertView.findViewById(R.id.text_offer_title)).setText(offerTitle);
    	((TextViewEx)convertView.findViewById(R.id.text_offer_description)).setText(offerDescription);

		/**Create the popup window**/
		final PopupWindow infoViewPopupWindow = new PopupWindow(convertView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);		
		infoViewPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
		
		/**Create the click listeners**/
		final OnClickListener infoViewPopupWindowClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch(v.getId()) {
					case R.id.button_close:
						infoViewPopupWindow.dismiss();
						break;
					// Closes the popup before requesting a route so the progress dialog is not
					// hidden behind it.
					case R.id.button_show_route:
						infoViewPopupWindow.dismiss();
						showRoute();
						break;	
				}
			}
		};
		
		/**Add them to the buttons**/
		convertView.findViewById(R.id.button_close).setOnClickListener(infoViewPopupWindowClickListener);
		convertView.findViewById(R.id.button_show_route).setOnClickListener(infoViewPopupWindowClickListener);
		// The details button of the shared marker layout is hidden because this screen already is
		// the details view.
		convertView.findViewById(R.id.button_details).setVisibility(View.GONE);
		
		/**Show the popup window**/
		infoViewPopupWindow.showAtLocation(mMapView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (mMapView.getHeight() / 2) + 5);
	}
    
    private final void showRoute() {
    	Location myLocation = null;
    	
    	if (mGoogleMap != null) {
    		// The map's own location layer is the only source of the start point.
    		myLocation = mGoogleMap.getMyLocation(); 
    	}
    	
    	if (myLocation == null) { //this is true if, after location sources have been enabled, my location is still not available
    		// Without a fix, the enabled providers decide the message: any enabled one means "no
    		// location yet", none means "no location sources".
    		boolean locationProviderEnabled = false;
    		for (final String locationProvider : mLocationProviders) {
    			locationProviderEnabled = mLocationManager.isProviderEnabled(locationProvider);
    			if (true == locationProviderEnabled) {
    				break;
    			}
    		}
    		if (locationProviderEnabled) {
    			showInfoNotification(R.string.KErrNoLocationAvailable, getString(R.string.KErrNoLocationAvailable));
    		}
    		else {
    			showErrorNotification(R.string.KErrNoLocationSourcesAvailable, getString(R.string.KErrNoLocationSourcesAvailable));
    		}
    	}
    	else {
    		final Location location = myLocation;
    		new AsyncTask<Void, Void, HttpResponse<DirectionsResponse>>() {
    			
    			private Throwable mError;
    			private ProgressDialog mProgressDialog;
    			private Directions.TravelMode mTravelMode;
    			
    			@Override
    			protected void onPreExecute() {
    				mProgressDialog = showProgressDialogSafe(null, getString(R.string.KMsgPleaseWait), true, false);
    				// The travel mode is stored as an enum ordinal, with DRIVING as the default;
    				// e.g. a stored 0 selects values()[0].
    				mTravelMode = Directions.TravelMode.values()[PreferencesManager.getInstance().get("PREFERENCE_ROUTE_METHOD", Directions.TravelMode.DRIVING.ordinal())];
    			}
    			
				@Override
				protected HttpResponse<DirectionsResponse> doInBackground(Void... params) {
					HttpResponse<DirectionsResponse> rc = null;
					
					try {
						// The route goes from the user's position to the first contact's
						// coordinates, with metric units and JSON output.
						final GetDirections request = new GetDirections(
								Directions.RequestOutput.JSON, 
								mTravelMode,
								location.getLatitude(),
								location.getLongitude(),
								Double.parseDouble(mOfferInfo.getContactInfo()[0].getLatitude()),
								Double.parseDouble(mOfferInfo.getContactInfo()[0].getLongitude()),
								true, 
								Directions.Unit.METRIC
						);
						
						rc = request.execute();
					}
					catch(Throwable e) {
						Log.e(APP_LOG_TAG, e.getMessage(), e);
						rc = null;
						mError = e;
					}
					
					return rc;
				}
				
				@Override
				protected void onPostExecute(final HttpResponse<DirectionsResponse> result) {
					
					try {
						mProgressDialog.dismiss();
					}
					catch(Throwable e) {
						Log.e(APP_LOG_TAG, e.getMessage(), e);
					}
					
					// Any failure shows a directions error and keeps the current route; success
					// replaces it with the first route returned, or clears it when there is none.
					if (mError != null || result == null || result.getCode() != HttpURLConnection.HTTP_OK) {
						showErrorNotification(R.string.KErrDirections, getString(R.string.KErrDirections));
					}
					else {
						final DirectionsResponse directionsResponse = result.getObject();
						final DirectionsRoute[] routes = directionsResponse != null ? directionsResponse.getRoutes() : null;
						final DirectionsRoute route = routes != null && routes.length > 0 ? routes[0] : null;
						setActiveRoute(route);
						showActiveRoute();
					}
				}
    		}.execute();
    		
    	}
    }
    
    public final void setActiveRoute(final DirectionsRoute route) {
    	// The old line is removed from the map before anything else, so at most one route line is
    	// visible.
    	if (mActiveRoutePolyline != null) {
    		mActiveRoutePolyline.remove();
    	}
    	
    	final View routeInfoView = findViewById(R.id.view_map_route_info);
    	// The distance and duration panel is shown only when a route was given.
    	routeInfoView.setVisibility(route != null ? View.VISIBLE : View.GONE);
    	
    	final DirectionsLeg[] legs = route != null ? route.getLegs() : null;
    	if (legs != null && legs.length > 0) {
    		final PolylineOptions polylineOptions = new PolylineOptions();
    		polylineOptions.color(DEFAULT_ROUTE_COLOR);
    		polylineOptions.geodesic(true);
    		
    		final DisplayMetrics metrics = new DisplayMetrics();
    		getWindowManager().getDefaultDisplay().getMetrics(metrics);
    		
    		polylineOptions.width((int)(DEFAULT_ROUTE_WIDTH_DP * metrics.density));
    		
    		// Points from every step of every leg are added in order into one polyline; the panel
    		// labels are rewritten for each leg, so the last leg's values stay on screen.
    		for (int k = 0; k < legs.length; ++k) {
    			final DirectionsLeg leg = legs[k];
    			
    			((TextView)routeInfoView.findViewById(R.id.text_route_distance)).setText(String.format(getString(R.string.KDistanceLabel, leg.getDistanceText())));
    			((TextView)routeInfoView.findViewById(R.id.text_route_duration)).setText(String.format(getString(R.string.KDurationLabel, leg.getDurationText())));
    			((ImageView)routeInfoView.findViewById(R.id.button_close)).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View view) {
						// Closing the panel calls setActiveRoute(null), which hides the panel and
						// removes the line.
						setActiveRoute(null);
					}
    				
    			});
    			
    			final DirectionsStep[] steps = leg.getSteps();
    			if (steps != null && steps.length > 0) {
    				for (int l = 0; l < steps.length; ++l) {
    					final DirectionsStep step = steps[l];
    					final DirectionsPolyline stepPolyline = step != null ? step.getPolyline() : null;
    					final DirectionsLatLng[] polylinePoints = stepPolyline != null ? stepPolyline.getPoints() : null;
    					if (polylinePoints != null && polylinePoints.length > 0) {
    						for (int m = 0; m < polylinePoints.length; ++m) {
    							final DirectionsLatLng polylinePoint = polylinePoints[m];
    							polylineOptions.add(new LatLng(polylinePoint.getLatitude(), polylinePoint.getLongitude()));
    						}
    					}
    				}
    			}
    		}
    		
    		// The polyline is kept so showActiveRoute can frame it and a later call can remove it.
    		mActiveRoutePolyline = mGoogleMap.addPolyline(polylineOptions);
    	}
    }
    
    private final void showActiveRoute() {
    	if (mActiveRoutePolyline != null) {
    		// The starting values are the opposite extremes, so the first point sets both bounds
    		// of each axis.
    		double minLatitude = 90.0;
    		double maxLatitude = -90.0;
    		double minLongitude = 180.0;
    		double maxLongitude = -180.0;
    		
    		final List<LatLng> points = mActiveRoutePolyline.getPoints();
    		for (final LatLng point : points) {
    			if (minLatitude > point.latitude) {
    				minLatitude = point.latitude;
    			}
    			
    			if (maxLatitude < point.latitude) {
    				maxLatitude = point.latitude;
    			}
    			
    			if (minLongitude > point.longitude) {
    				minLongitude = point.longitude;
    			}
    			
    			if (maxLongitude < point.longitude) {
    				maxLongitude = point.longitude;
    			}
    		}
    		
    		final int mapWidth = mMapView.getWidth();
    		final int mapHeight = mMapView.getHeight();
    		
    		final DisplayMetrics metrics = new DisplayMetrics();
    		getWindowManager().getDefaultDisplay().getMetrics(metrics);
    		
    		// A map view that has not been laid out reports 0×0, so the screen size is given
    		// explicitly; the bounds overload without a size needs a laid-out map.
    		if (mapWidth == 0 || mapHeight == 0) {
    			final Display display = getWindowManager().getDefaultDisplay();
        		mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude,maxLongitude)), display.getWidth(), display.getHeight(), (int)(75 * metrics.density)));
    		}
    		else {
    			// The padding is 75 dp, e.g. 150 pixels at density 2.0, so the route ends stay
    			// clear of the map edges.
    			mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude,maxLongitude)), (int)(75 * metrics.density)));
    		}
        }
    }
}
