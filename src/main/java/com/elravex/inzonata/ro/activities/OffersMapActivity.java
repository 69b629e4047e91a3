/*
 * Shows offers in a swipeable set of pages. One page holds a map with offer pins and a sliding
 * list of nearby offers; the others list all, national, tourism, daily and exclusive offers.
 * onCreate inflates every page view up front into mPageViewsMap and builds mViewPagerModel, a list
 * that OffersPagerAdapter reads by reference, so adding or removing entries and calling
 * notifyDataSetChanged changes the visible tabs. Each page change goes from
 * MapHandler.onPageSelected to onPageSelected, which wires a page's list on its first visit with a
 * LoadMoreAdapterProxy whose handler fetches offers from WebApi in AsyncTasks, 30 at a time. On
 * the map page, the GoogleMap is obtained in the background; location fixes then drive
 * refreshLocalPins and refreshAllPins, which add markers recorded in mOfferPinsMap, and tapping a
 * marker opens a popup that can fetch directions and draw the route as a polyline.
 */
package com.elravex.inzonata.ro.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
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
import com.elravex.android.adapters.LoadMoreAdapterProxy;
import com.elravex.android.adapters.LoadMoreAdapterProxy.LoadMoreHandler;
import com.elravex.android.adapters.NoItemsAdapterProxy;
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
import com.elravex.android.managers.BitmapManager.BitmapLoadListener;
import com.elravex.android.managers.NetworkManager;
import com.elravex.android.managers.NetworkManager.NetworkListener;
import com.elravex.android.managers.PreferencesManager;
import com.elravex.android.util.ImmutableMapEntry;
import com.elravex.inzonata.ro.GoogleAnalyticsTracker;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.adapters.OffersListAdapter;
import com.elravex.inzonata.ro.adapters.SearchSuggestionsAdapter;
import com.elravex.inzonata.ro.model.OfferInfo;
import com.elravex.inzonata.ro.model.OfferPinInfo;
import com.elravex.inzonata.ro.webapi.PagedResponse;
import com.elravex.inzonata.ro.webapi.WebApi;
import com.elravex.inzonata.ro.widget.ViewPagerEx;

import org.apache.http.HttpStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Overrides several BaseActivity hooks (map button, filter drawer closed, filters changed, dialog
 * creation) and relies on its showDialogSafe, showErrorNotification and filter accessors; all page
 * state lives in the fields below and is built lazily as pages are selected.
 */
public final class OffersMapActivity extends BaseActivity {

    /**
     * Serializable {@link Page} extra specifying the page to display when opening this
     * activity.
     */
    public static final String EXTRA_STARTUP_PAGE = "EXTRA_STARTUP_PAGE";
    
    /**
     * String extra specifying the id of the offers set that generated a notification.
     */
    public static final String EXTRA_NOTIFICATION_OFFERS_SET_ID = "EXTRA_NOTIFICATION_OFFERS_SET_ID";
    
    /**
     * Preference flag read with a default of true when the map becomes ready; it is written false
     * just before the tutorial overlay appears, so later map initializations skip straight to
     * normal setup.
     */
    private static final String PREFERENCE_KEY_SHOW_TUTORIAL = "PREFERENCE_KEY_SHOW_TUTORIAL";

    /**
     * Preference flag read with a default of true after the first successful local pins load; it
     * is set false right after the disclaimer dialog is requested, so the dialog is asked for once
     * per stored preferences.
     */
    private static final String PREFERENCE_KEY_SHOW_NOTIFICATIONS_DISCLAIMER = "PREFERENCE_KEY_SHOW_NOTIFICATIONS_DISCLAIMER";
    
    /**
     * Minimum width in pixels for the tutorial overlay; on a smaller display the overlay is
     * skipped but the preference flag stays true, so the size check runs again on every later map
     * initialization.
     */
    private static final int MINIMUM_SHOW_TUTORIAL_DISPLAY_WIDTH = 320;

    /**
     * Minimum height in pixels for the tutorial overlay, checked together with the width against
     * the default display metrics.
     */
    private static final int MINIMUM_SHOW_TUTORIAL_DISPLAY_HEIGHT = 480;
    
    /**
     * Dialog ids reuse string resource ids, so each id also names its message; onCreateDialog
     * matches on these values, and this one formats mLocalOffersRange into the string before
     * showing it.
     */
    private static final int DIALOG_ID_NO_OFFERS_IN_YOUR_AREA = R.string.KErrNoOffersInYourAreaFmt;
    
    /**
     * Dialog shown when none of the usable location providers is enabled; it offers location
     * settings and the non-map pages.
     */
    private static final int DIALOG_ID_NO_LOCATION_PROVIDERS_ENABLED = R.string.KErrNoLocationSourcesAvailable;
    
    /**
     * Dialog shown when a list's first page comes back empty, or when local pins are empty and no
     * range is known.
     */
    private static final int DIALOG_ID_NO_OFFERS = R.string.KMsgNoSearchResults;
    
    /**
     * Dialog whose string is used as a format with the "offer_pins_range" value passed in the
     * dialog's argument bundle.
     */
    private static final int DIALOG_ID_NOTIFICATIONS_DISCLAIMER = R.string.KGeoLocalizedNotificationsDisclaimer;

    /**
     * Minimum time between location updates in milliseconds passed to requestLocationUpdates:
     * 30000 ms is 30 seconds.
     */
    private static final long LOCATION_UPDATE_INTERVAL = 30000;
    
    /**
     * Minimum movement in meters before another location update is delivered; together with the
     * interval, a fix needs both time and distance to arrive.
     */
    private static final float LOCATION_UPDATE_DISTANCE = 1000f;

    /**
     * Page size sent as the limit of each list request; the offset is the list's current size, so
     * the second request for a page asks for offset 30 with limit 30.
     */
    static final int OFFERS_LIST_PAGE_LIMIT = 30;
    
    /**
     * Camera zoom used when centering on the user or the default position, and the threshold above
     * which a tapped marker counts as already zoomed in.
     */
    private static final float DEFAULT_ZOOM_TO_LOCATION_LEVEL = 10f;
    
    /**
     * Zoom level a tapped marker is animated to when the camera is farther out; onMarkerClick
     * keeps the current zoom when it is already higher.
     */
    private static final float DEFAULT_ZOOM_TO_MARKER_LEVEL = 13f;
    
    /**
     * Route line width in density-independent pixels; setActiveRoute multiplies by display
     * density, so a density of 2.0 gives a 12 pixel line.
     */
    private static final int DEFAULT_ROUTE_WIDTH_DP = 6;
    
    /**
     * ARGB color with full alpha passed to PolylineOptions.color for the drawn route.
     */
    private static final int DEFAULT_ROUTE_COLOR = 0xff86b400;
        
    /**
     * Initial tab order. EXCLUSIVE is not here; it is appended only when onPostCreate finds
     * exclusive offers or when the startup extra asks for it.
     */
    private static final Page[] DEFAULT_PAGES = new Page[] {
        Page.LOCAL, Page.ALL, Page.NATIONAL, Page.TOURISM, Page.DAILY
    };
    
    /**
     * Location providers this screen will use, in preference order; onCreate keeps only those the
     * device reports, and the last-known-location lookups try them in this order, GPS first.
     */
    private static final String[] DEFAULT_LOCATION_PROVIDERS = new String[] {
        LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER
    };
    
    /**
     * Fallback camera target used when no location is known, the point the tutorial centers on,
     * and the seed of the bounds in showLocalPins when mMyLocation is null.
     */
    private static final LatLng DEFAULT_MAP_POSITION = new LatLng(44.4325, 26.103889);

    /**
     * Screen names sent to the analytics tracker when each page or the map/list state of the local
     * page is shown.
     */
    private static final String ANALYTICS_NAME_ALL_OFFERS_PAGE = "All offers page";
    private static final String ANALYTICS_NAME_DAILY_OFFERS_PAGE = "Daily offer page";
    private static final String ANALYTICS_NAME_EXCLUSIVE_OFFERS_PAGE = "Exclusive offer page";
    private static final String ANALYTICS_NAME_LOCAL_OFFERS_PAGE = "Your area page";
    private static final String ANALYTICS_NAME_MAP_PAGE = "Map page";
    private static final String ANALYTICS_NAME_NATIONAL_OFFERS_PAGE = "National offers page";
    private static final String ANALYTICS_NAME_TOURISM_PAGE = "Turism page";

    /**
     * Outermost adapter of each list: a NoItemsAdapterProxy around a LoadMoreAdapterProxy around
     * an OffersListAdapter. Each stays null until its page is first selected, and onFiltersChanged
     * uses that null to skip pages never built.
     */
    private NoItemsAdapterProxy mAllOffersListAdapter;
    
    private NoItemsAdapterProxy mNationalOffersListAdapter;
    
    private NoItemsAdapterProxy mTourismOffersListAdapter;
    
    private NoItemsAdapterProxy mDailyOffersListAdapter;
    
    private NoItemsAdapterProxy mExclusiveOffersListAdapter;
    
    private NoItemsAdapterProxy mLocalOffersListAdapter;

    /**
     * Pager that supports turning swiping on and off; the local page disables swiping while the
     * map is visible so horizontal drags move the map.
     */
    private ViewPagerEx mViewPager;

    /**
     * Ordered list of the pages currently in the pager; the same instance is held by
     * mViewPagerAdapter, so any change here must be followed by notifyDataSetChanged.
     */
    private List<Map.Entry<Page, View>> mViewPagerModel;

    /**
     * Pager adapter built over mViewPagerModel; also used to translate between Page values and
     * pager indexes.
     */
    private OffersPagerAdapter mViewPagerAdapter;

    /**
     * Single handler used as the pager's page-change listener and as the map's info window, marker
     * click and camera listener.
     */
    private MapHandler mMapHandler;

    /**
     * Null until the background map lookup finishes; code that touches it runs only after
     * onGoogleMapInitialized or catches failures, as the marker adder does.
     */
    private GoogleMap mGoogleMap;

    /**
     * Map view inside the local page's layout; the activity forwards its lifecycle calls to it
     * because a MapView needs them to render and keep state.
     */
    private MapView mMapView;

    /**
     * Offers shown on the ALL page; clearing it and invalidating mAllOffersListAdapter restarts
     * paging from offset zero.
     */
    List<OfferInfo> mAllOffersListData;

    private ListView mAllOffersListView;

    private List<OfferInfo> mNationalOffersListData;

    private ListView mNationalOffersListView;

    private List<OfferInfo> mTourismOffersListData;

    private ListView mTourismOffersListView;

    private List<OfferInfo> mDailyOffersListData;

    private ListView mDailyOffersListView;

    private List<OfferInfo> mExclusiveOffersListData;

    private ListView mExclusiveOffersListView;

    private List<OfferInfo> mLocalOffersListData;

    private ListView mLocalOffersListView;

    /**
     * Suggestions adapter shared by every page's search field; each search button press adds the
     * current text to it.
     */
    private SearchSuggestionsAdapter mSearchSuggestionsAdapter;
    
    /**
     * Range value taken from the "offer_pins_range" key of the local pins response; may be null,
     * and it is formatted into the no-offers-in-area and disclaimer messages.
     */
    private Integer mLocalOffersRange;
    
    /**
     * Most recent location; null until the first fix, and the transition from null to a fix moves
     * the camera to it once.
     */
    private Location mMyLocation;

    /**
     * Intersection of DEFAULT_LOCATION_PROVIDERS with the device's providers, in default order;
     * may be empty, in which case no updates are requested and the enabled-provider checks find
     * nothing.
     */
    private String[] mLocationProviders;

    /**
     * System location service used to register updates, read last known fixes and check whether
     * providers are enabled.
     */
    private LocationManager mLocationManager;

    /**
     * Created only once the map is set up; while it is null, onResume and onPause skip starting
     * and stopping location updates.
     */
    private LocationListener mLocationListener;
    /** Waits for the connection to refresh the local pins; removed when the screen is destroyed. */
    private NetworkListener mLocalPinsNetworkListener;

    /**
     * Drawer holding the local offers list over the map; assigned on the first selection of the
     * local page and read by back handling and swipe control.
     */
    private SlidingDrawer mLocalOffersSlidingDrawer;

    /**
     * Index into mViewPagerModel of the page last passed to onPageSelected; also the key under
     * which a newly built page registers its list adapter.
     */
    private int mActivePageIndex;

    /**
     * Set on the first successful local pins response so markers, camera fit and dialogs happen
     * once; later refreshes only update the pin list, range and list button.
     */
    private boolean mHasShownLocalPins;
    
    /**
     * Directions route currently drawn, or null after setActiveRoute clears it.
     */
    private DirectionsRoute mActiveRoute;
    
    /**
     * Pins from the most recent successful local pins response; refreshAllPins skips any pin
     * contained here so it is not added twice.
     */
    private List<OfferPinInfo> mLocalOfferPins;
    
    /**
     * Pins from the all-pins request; refreshLocalPins asks for them only while this is null or
     * empty.
     */
    private List<OfferPinInfo> mAllOfferPins;
    
    /**
     * Shared bitmap loader; its memory cache is cleared on each page change after the first.
     */
    private BitmapManager mBitmapManager;
    
    /**
     * Maps each offer marker to its pin data; onMarkerClick uses it to tell offer markers from
     * others, and onFiltersChanged walks it to show or hide markers.
     */
    private HashMap<Marker, OfferPinInfo> mOfferPinsMap;

    /**
     * True while a local pins refresh is in progress; read and written under
     * SYNC_REFRESH_LOCAL_PINS, set by onLocationChanged and reset when the refresh task finishes
     * on success or failure.
     */
    private boolean mIsRefreshingLocalPins;

    /**
     * Polyline of the drawn route; setActiveRoute removes the old one before drawing a new one,
     * and showActiveRoute fits the camera to its points.
     */
    private Polyline mActiveRoutePolyline;

    /**
     * Camera listener registered with the route polyline; setActiveRoute unregisters it together
     * with the polyline.
     */
    private OnCameraChangeListener mActiveRouteCameraChangeListener;

    /**
     * Every page view keyed by Page, including EXCLUSIVE even while that page is not in the pager,
     * so lookups of controls work for hidden pages.
     */
    private Map<Page, View> mPageViewsMap;

    /**
     * Offers-set id from the launching notification; while set, the local list queries by this id
     * instead of by position, and closing the list drawer clears it.
     */
    private String mNotificationsOffersSetId;

    /**
     * Lock guarding mIsRefreshingLocalPins so a new fix cannot start a second local pins request
     * while one is running.
     */
    private final Object SYNC_REFRESH_LOCAL_PINS = new Object();
    
    /**
     * Page view of the ALL page; also stored in mPageViewsMap under Page.ALL.
     */
    View mPageOffersAll;
    
    private View mPageOffersNational;
    
    private View mPageOffersTourism;
    
    private View mPageOffersDaily;
    
    private View mPageOffersExclusive;

    private View mPageOffersLocal;

    /**
     * List adapters keyed by the pager index they had when their page was built; on a page change
     * the previous index's adapter drops its thumbnail cache. Null until the first onPageSelected
     * call creates it.
     */
    private Map<Integer, OffersListAdapter> mPagesOffersListAdapterMap;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = this.getIntent(); 

        // The layout must be set before any findViewById call below, including the shared map
        // button and the pager.
        setContentView(R.layout.activity_offers_map);

        // Marks the map button as selected on this screen; onSearchFiltersSlidingDrawerClosed
        // selects it again after the filters drawer closes.
        final View mapButton = findViewById(R.id.button_map);
        mapButton.setSelected(true);

        setActionBarVisibility(View.GONE);

        // Created before the pager is wired because it is registered as the pager's page-change
        // listener.
        mMapHandler = new MapHandler();

        final LayoutInflater layoutInflater = getLayoutInflater();
        
        // Every page is inflated with no parent, so views stay detached until
        // OffersPagerAdapter.instantiateItem adds them to the pager; each assignment inside put
        // also fills that page's view field.
        mPageViewsMap = new HashMap<Page, View>();
        mPageViewsMap.put(Page.LOCAL, (mPageOffersLocal = layoutInflater.inflate(Page.LOCAL.layoutResourceId, null)));
        
        mPageViewsMap.put(Page.ALL, (mPageOffersAll = layoutInflater.inflate(Page.ALL.layoutResourceId, null)));

        mPageViewsMap.put(Page.NATIONAL, (mPageOffersNational = layoutInflater.inflate(Page.NATIONAL.layoutResourceId, null)));

        mPageViewsMap.put(Page.TOURISM, (mPageOffersTourism = layoutInflater.inflate(Page.TOURISM.layoutResourceId, null)));

        mPageViewsMap.put(Page.DAILY, (mPageOffersDaily = layoutInflater.inflate(Page.DAILY.layoutResourceId, null)));

        mPageViewsMap.put(Page.EXCLUSIVE, (mPageOffersExclusive = layoutInflater.inflate(Page.EXCLUSIVE.layoutResourceId, null)));

        // Builds the initial tab list in DEFAULT_PAGES order from the inflated views.
        mViewPagerModel = new ArrayList<Map.Entry<Page,View>>();
        for (Page page : DEFAULT_PAGES) {
            mViewPagerModel.add(new ImmutableMapEntry<Page, View>(page, 
                    mPageViewsMap.get(page)));
        }
        
        
        // The startup page comes from a serializable extra and defaults to the local map page when
        // absent.
        Page startupPage;
        if (intent.hasExtra(EXTRA_STARTUP_PAGE)) {
            startupPage = (Page) intent.getSerializableExtra(EXTRA_STARTUP_PAGE);
        }
        else {
            startupPage = Page.LOCAL;
        }
        
        // Finds the startup page among the default tabs; only EXCLUSIVE can be missing.
        int startupPageIndex = -1;
        for (int i = 0; i < mViewPagerModel.size(); i++) {
            if (mViewPagerModel.get(i).getKey() == startupPage) {
                startupPageIndex = i;
                break;
            }
        }
        // A missing startup page is appended as the last tab so it can be shown; with the five
        // default tabs, asking for EXCLUSIVE gives a model of six and an active index of 5.
        if (startupPageIndex == -1) {
            mViewPagerModel.add(new ImmutableMapEntry<Page, View>(startupPage, 
                    mPageViewsMap.get(startupPage)));
            mActivePageIndex = mViewPagerModel.size() - 1;
        }
        else {
            mActivePageIndex = startupPageIndex;
        }

        mSearchSuggestionsAdapter = new SearchSuggestionsAdapter(this);
        
        // The adapter keeps this very list, so later additions and removals in mViewPagerModel
        // show up after notifyDataSetChanged.
        mViewPagerAdapter = new OffersPagerAdapter(this, mViewPagerModel);

        mViewPager = (ViewPagerEx) findViewById(R.id.pager);
        // The page-change listener is set before the current item so pager selections reach
        // onPageSelected; onResume also calls onPageSelected for mActivePageIndex, so the startup
        // page is set up either way.
        mViewPager.setOnPageChangeListener(mMapHandler);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setCurrentItem(mActivePageIndex);

        
        // Reset first so a launch without the extra queries the local list by location.
        mNotificationsOffersSetId = null;
        if (intent.hasExtra(EXTRA_NOTIFICATION_OFFERS_SET_ID)) {
            mNotificationsOffersSetId = intent.getStringExtra(EXTRA_NOTIFICATION_OFFERS_SET_ID);
        }
        

        // The tab strip sits inside the pager; the full underline is turned off and the tab
        // indicator color set.
        final PagerTabStrip pagerTitleStrip = (PagerTabStrip) mViewPager.findViewById(R.id.pager_title_strip);
        pagerTitleStrip.setDrawFullUnderline(false);
        pagerTitleStrip.setTabIndicatorColor(0x00eb661c);
        
        mBitmapManager = BitmapManager.getInstance();
        
        // initialize location providers
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Keeps the default providers the device actually has, in default order; a device
        // reporting only the network provider gives an array with just that one, and a null or
        // empty provider list gives an empty array.
        final List<String> availableLocationProviders = mLocationManager.getAllProviders();
        final List<String> availableDefaultLocationProviders = new ArrayList<String>();
        if (availableLocationProviders != null && availableLocationProviders.size() > 0) {
            for (String locationProvider : DEFAULT_LOCATION_PROVIDERS) {
                if (availableLocationProviders.contains(locationProvider)) {
                    availableDefaultLocationProviders.add(locationProvider);
                }
            }
        }
        mLocationProviders = availableDefaultLocationProviders.toArray(
                new String[availableDefaultLocationProviders.size()]);
        
        // initialize map view
        mMapView = (MapView) mPageViewsMap.get(Page.LOCAL).findViewById(R.id.map);
        // MapView requires onCreate with the saved state before it can be used or resumed.
        mMapView.onCreate(savedInstanceState);
        
        // Filled as markers are added, from synchronous icon lookups or later from async icon
        // callbacks.
        mOfferPinsMap = new HashMap<Marker, OfferPinInfo>();
        
        
    }

    /** {@inheritDoc} */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs a one-item exclusive offers request to decide whether the EXCLUSIVE tab should
        // exist.
        super.onPostCreate(savedInstanceState);
        
        // Determine if Exclusive Offers page should be visible
        new AsyncTask<Void, Void, HttpResponse<PagedResponse<List<OfferInfo>>>>() {
         
            // Error from the background call; the result handler treats any stored error as a
            // reason to hide the page.
            private Throwable mError;

            /** {@inheritDoc} */
            @Override
            protected HttpResponse<PagedResponse<List<OfferInfo>>> doInBackground(Void... params) {
            
                HttpResponse<PagedResponse<List<OfferInfo>>> response = null;
                try {
                    
                    // Offset 0 and limit 1: a single item is enough to know that exclusive offers
                    // exist.
                    response = WebApi.getInstance().getOffersExclusive(0, 1, null);
                }
                catch (Throwable t) {
                    // Any failure is logged and kept instead of crashing the background thread;
                    // the response stays null.
                    Log.e("InZonaTa.roApp", t.getMessage(), t);
                    mError = t;
                }
                
                return response;
            }
            
            /** {@inheritDoc} */
            @Override
            protected void onPostExecute(HttpResponse<PagedResponse<List<OfferInfo>>> response) {
                // The page is shown only when there was no error, the status is 200 and the first
                // page holds at least one offer; every other outcome hides it.
                boolean bShowExclusivePage = false;
                
                if (mError == null && response != null && response.getCode() == HttpStatus.SC_OK) {
                    final PagedResponse<List<OfferInfo>> pagedResponse = response.getObject();
                    final List<OfferInfo> data = pagedResponse != null ? 
                            pagedResponse.getData() : null;
                    if (data != null && data.size() > 0) {
                        bShowExclusivePage = true;
                    }
                }
                
                // Appends the tab only if absent, since a startup request for EXCLUSIVE may
                // already have added it.
                if (bShowExclusivePage) {
                 // show Exclusive Offers page
                    if (mViewPagerAdapter.getPageIndex(Page.EXCLUSIVE) == -1) {
                        mViewPagerModel.add(new ImmutableMapEntry<Page, View>(Page.EXCLUSIVE, 
                                mPageViewsMap.get(Page.EXCLUSIVE)));
                        mViewPagerAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    // hide Exclusive Offers page
                    if (mViewPagerAdapter.getPageIndex(Page.EXCLUSIVE) != -1) {
                        // The index is looked up just before removal; removing by index shifts any
                        // later tabs left by one.
                        mViewPagerModel.remove(mViewPagerAdapter.getPageIndex(Page.EXCLUSIVE));
                        mViewPagerAdapter.notifyDataSetChanged();
                    }
                }
            }
            
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // The MapView must be resumed with the activity for the map to draw.
        mMapView.onResume();
        
        // Location updates restart only once the map has created the listener; before that,
        // onGoogleMapInitialized starts them itself.
        if (mLocationListener != null) {
            startLocationUpdates(mLocationListener);
        }
        
        // Re-runs page setup for the current index. Because previous and new index are equal here,
        // this clears the bitmap memory cache and the current page's thumbnail cache, re-sends the
        // analytics screen and, on the local page, repeats the enabled-provider check.
        onPageSelected(mActivePageIndex);
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Pausing the MapView and removing the listener stop map work and location callbacks while
        // the screen is not visible.
        mMapView.onPause();
        
        if (mLocationListener != null) {
            stopLocationUpdates(mLocationListener);
        }
        
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Destroys the map view, then drops the pending network listener so a later reconnect does
        // not refresh pins for a destroyed screen.
        mMapView.onDestroy();
        
        NetworkManager.getInstance().removeListener(mLocalPinsNetworkListener);
    }

    /** {@inheritDoc} */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Lets the MapView add its own state to the bundle that onCreate later passes back to it.
        mMapView.onSaveInstanceState(outState);
    }

    /** {@inheritDoc} */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        
        // Forwards low-memory events so the MapView can release its resources.
        mMapView.onLowMemory();
    }

    /** {@inheritDoc} */
    @Override
    protected void onButtonMapClicked() {
        // From another tab this swipes to the local page, whose selection clears the route;
        // already on the local page, the route is cleared directly. LOCAL is in DEFAULT_PAGES and
        // only EXCLUSIVE is ever removed, so its index is always found.
        final Page selectedPage = mViewPagerAdapter.getPageAt(mViewPager.getCurrentItem());
        if (selectedPage != Page.LOCAL) {
            mViewPager.setCurrentItem(mViewPagerAdapter.getPageIndex(Page.LOCAL), true);
        }
        else {
            mMapHandler.setActiveRoute(null, null);
        }
        
        // Closes the local list drawer so the map itself is visible.
        final SlidingDrawer slidingDrawer = (SlidingDrawer) mPageViewsMap.get(Page.LOCAL)
                .findViewById(R.id.sliding_drawer_list_offers_local);
        if (slidingDrawer.isOpened()) {
            slidingDrawer.animateClose();
        }
        
        // Also closes the base activity's search filters drawer if it is open.
        final SlidingDrawer searchFiltersSlidingDrawer = 
                (SlidingDrawer) findViewById(R.id.view_search_filters_sliding_drawer);
        if (searchFiltersSlidingDrawer.isOpened()) {
            searchFiltersSlidingDrawer.animateClose();
        }

    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        // Back steps one tab left: from index 3 it goes to 2. At the first tab an open local list
        // drawer closes first, and only then does back leave the screen.
        int selectedPageIndex = mViewPager.getCurrentItem();
        if (selectedPageIndex > 0) {
            mViewPager.setCurrentItem(selectedPageIndex - 1, true);
        }
        else if (mLocalOffersSlidingDrawer.isOpened()) {
            mLocalOffersSlidingDrawer.animateClose();
        }
        else {
            super.onBackPressed();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onSearchFiltersSlidingDrawerClosed() {
        // After the base class handles the drawer closing, the map button is marked selected
        // again.
        super.onSearchFiltersSlidingDrawerClosed();
        
        findViewById(R.id.button_map).setSelected(true);
    }

    /**
     * Central page setup, called for pager selections and from onResume; records the new index,
     * frees caches of the previous page, runs the page-specific setup and resets route and swipe
     * state.
     */
    private final void onPageSelected(int pageIndex) {
        // The previous index must be saved before mActivePageIndex is overwritten, since it keys
        // the adapter whose cache is cleared.
        final int previousSelectedPage = mActivePageIndex;
        mActivePageIndex = pageIndex;
        
        // The first call only creates the adapter map; later calls free the shared bitmap memory
        // cache and the thumbnails of the page being left, if that page built an adapter.
        if (mPagesOffersListAdapterMap == null) {
            mPagesOffersListAdapterMap = new HashMap<Integer, OffersListAdapter>();
        }
        else {
            mBitmapManager.clearMemoryCache();
            final OffersListAdapter previousOffersListAdapter = 
                    mPagesOffersListAdapterMap.get(previousSelectedPage);
            if (previousOffersListAdapter != null) {
                previousOffersListAdapter.clearOffersThumbnailsCache();
            }
        }
        
        // mActivePageIndex is already updated, so the setup methods register their new adapters
        // under the page now selected.
        final Page selectedPage = mViewPagerAdapter.getPageAt(pageIndex);
        switch (selectedPage) {
        
        case ALL:
            onAllOffersPageSelected();
            break;
            
        case DAILY:
            onDailyOffersPageSelected();
            break;
            
        case EXCLUSIVE:
            onExclusiveOffersPageSelected();
            break;
            
        case LOCAL:
            onLocalOffersPageSelected();
            break;
            
        case NATIONAL:
            onNationalOffersPageSelected();
            break;
            
        case TOURISM:
            onTourismOffersPageSelected();
            break;
        }
        
        // Any page selection removes a drawn route and hides its info view.
        mMapHandler.setActiveRoute(null, null);
        
        // Swiping is off on the map page unless the list drawer is open. The || short-circuits for
        // other pages, so the drawer field, set by onLocalOffersPageSelected, is read only for the
        // local page after its setup.
        mViewPager.setSwipeEnabled(selectedPage != Page.LOCAL || mLocalOffersSlidingDrawer.isOpened());
        
    }
    
    /**
     * Wires the local page once, using the drawer field as the marker of whether that was done,
     * then sends analytics and checks that some location provider is enabled on every selection.
     */
    private final void onLocalOffersPageSelected() {
        
        if (mLocalOffersSlidingDrawer == null) {
            
            // The drawer and its show button are looked up once and captured by the listeners
            // below.
            mLocalOffersSlidingDrawer = 
                    (SlidingDrawer) mPageViewsMap.get(Page.LOCAL).findViewById(R.id.sliding_drawer_list_offers_local);
            final Button buttonShowListOffersLocal = (Button) mPageViewsMap.get(Page.LOCAL).findViewById(R.id.button_show_offers_local);
            // The button hides itself while the drawer is open; the close listener shows it again.
            buttonShowListOffersLocal.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonShowListOffersLocal.setVisibility(View.GONE);
                    mLocalOffersSlidingDrawer.animateOpen();
                    
                }
            });
            
            // On close: sends the map screen name, restores the button, disables swiping again,
            // and if a notification offers set was being shown, clears that id and the list so the
            // next open queries by location.
            mLocalOffersSlidingDrawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {
                @Override
                public void onDrawerClosed() {
                    final GoogleAnalyticsTracker googleAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
                    googleAnalyticsTracker.sendScreen(ANALYTICS_NAME_MAP_PAGE);
                    
                    buttonShowListOffersLocal.setVisibility(View.VISIBLE);
                    
                    if (mNotificationsOffersSetId != null) {
                        mNotificationsOffersSetId = null;
                        mLocalOffersListData.clear();
                    }
                    
                    mViewPager.setSwipeEnabled(false);
                    
                }
            });
            
            // On open: sends the list screen name, builds the list on the first open, restarts
            // loading when the list is empty, and enables swiping.
            mLocalOffersSlidingDrawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {
                @Override
                public void onDrawerOpened() {
                    
                    final GoogleAnalyticsTracker googleAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
                    googleAnalyticsTracker.sendScreen(ANALYTICS_NAME_LOCAL_OFFERS_PAGE);
                    
                    // The list, adapters and search controls are created on the first drawer open
                    // only.
                    if (mLocalOffersListData == null) {
                        mLocalOffersListData = new ArrayList<OfferInfo>();
                        mLocalOffersListView = (ListView) mPageViewsMap.get(Page.LOCAL).findViewById(R.id.list_offers_local);
                        mLocalOffersListView.setVerticalFadingEdgeEnabled(true);
                        
                        
                        final OffersListAdapter localOffersListAdapter = new OffersListAdapter(
                                OffersMapActivity.this, 
                                mLocalOffersListData);
                        
                        // Registered under the current pager index, which is the local page's
                        // index at this point.
                        mPagesOffersListAdapterMap.put(mActivePageIndex, localOffersListAdapter);
                        
                        // View shown by the outer proxy in place of the list, with the
                        // no-search-results text.
                        final View noOffersView = getLayoutInflater().inflate(R.layout.view_list_no_items, null);
                        ((TextView) noOffersView.findViewById(R.id.text_no_items)).setText(R.string.KMsgNoSearchResults);
                        
                        // Paging handler that holds the query for the current run of pages; its
                        // fields are reset when the proxy invalidates it.
                        final LoadMoreAdapterProxy localOffersListAdapterProxy = new LoadMoreAdapterProxy(
                                OffersMapActivity.this, 
                                localOffersListAdapter, 
                                new LoadMoreHandler() {

                                    // Snapshot of the query taken at the first load of a run so
                                    // every following page uses the same set id, location, text
                                    // and categories even if they change meanwhile.
                                    private String mParamNotificationsOffersSetId;
                                    
                                    private Location mParamMyLocation;
                                    
                                    private String mParamSearchString;
                                    
                                    private int[] mParamFilterCategories;
                                    
                                    // Integer.MIN_VALUE means no page has arrived since the last
                                    // invalidation; after a response it holds the server's total
                                    // count, or 0 after a failure.
                                    private int mTotalCount = Integer.MIN_VALUE;

                                    /** {@inheritDoc} */
                                    @Override
                                    public boolean hasMore(
                                            LoadMoreAdapterProxy adapter) {
                                        // More pages exist only with a notification set id or a
                                        // known location, and only until the list reaches the
                                        // total. With a total of 75, a list of 60 has more; at 75
                                        // it has none.
                                        return (mNotificationsOffersSetId != null || mMyLocation != null) && 
                                                (mTotalCount == Integer.MIN_VALUE || 
                                                    mLocalOffersListData.size() < mTotalCount);
                                    }

                                    /** {@inheritDoc} */
                                    @Override
                                    public void onLoadMore(
                                            final LoadMoreAdapterProxy adapter) {
                                        
                                        new AsyncTask<Void, Void, HttpResponse<PagedResponse<List<OfferInfo>>>>() {
                                            
                                            private Throwable mError;

                                            /** {@inheritDoc} */
                                            @Override
                                            protected void onPreExecute() {
                                                
                                                // Parameters are captured only before the first
                                                // page, so later pages keep the original query.
                                                if (mTotalCount == Integer.MIN_VALUE) {
                                                    mParamMyLocation = mMyLocation;
                                                    mParamNotificationsOffersSetId = mNotificationsOffersSetId;
                                                    // The search text comes from the local page's search
                                                    // field at the moment the run starts.
                                                    mParamSearchString = ((EditText) mPageViewsMap.get(Page.LOCAL).findViewById(R.id.edit_text_search))
                                                            .getText().toString();
                                                    

                                                    // Both no selection and a selection of every
                                                    // category become null, meaning no category filter:
                                                    // with 5 categories, selecting all 5 sends null,
                                                    // selecting 2 sends those 2 ids.
                                                    int[] categoryIds = BaseActivity.getSelectedFilterCategoryIds();
                                                    if (categoryIds == null || categoryIds.length == 0 || 
                                                            (BaseActivity.getCategoryFilters() != null && 
                                                                categoryIds.length == BaseActivity.getCategoryFilters().size())) {
                                                        categoryIds = null;
                                                    }
                                                    mParamFilterCategories = categoryIds;
                                                }
                                                
                                            }

                                            /** {@inheritDoc} */
                                            @Override
                                            protected HttpResponse<PagedResponse<List<OfferInfo>>> doInBackground(
                                                    Void... _ignore) 
                                            {
                                                HttpResponse<PagedResponse<List<OfferInfo>>> response = null;
                                                // A notification set id takes priority: the list
                                                // then shows that set's offers, searched by the
                                                // text.
                                                if (mParamNotificationsOffersSetId != null) {
                                                    
                                                    try {
                                                        
                                                        // The offset is the list size, so each request
                                                        // continues after the offers already shown.
                                                        response = WebApi.getInstance().getOffersGeo(
                                                            mLocalOffersListData.size(), OFFERS_LIST_PAGE_LIMIT, 
                                                            mParamNotificationsOffersSetId, mParamSearchString);
                                                    }
                                                    catch (Throwable t) {
                                                        Log.e("InZonaTa.roApp", t.getMessage(), t);
                                                        mError = t;
                                                    }
                                                    
                                                }
                                                
                                                else {

                                                    // Without a set id, the query needs a location; with
                                                    // neither, the response stays null and the result
                                                    // handler takes the error path.
                                                    final LatLng myPosition = 
                                                            (mParamMyLocation != null) ? new LatLng(mParamMyLocation.getLatitude(), mParamMyLocation.getLongitude())
                                                                                      : null;
                                                    if (myPosition != null) {
                                                        try {
                                                            
                                                            // Local offers near the captured position, filtered
                                                            // by text and categories.
                                                            response = WebApi.getInstance().getOffersLocal(
                                                                    mLocalOffersListData.size(), OFFERS_LIST_PAGE_LIMIT, 
                                                                    myPosition.latitude, 
                                                                    myPosition.longitude, 
                                                                    mParamSearchString, 
                                                                    mParamFilterCategories);

                                                        }
                                                        catch (Throwable t) {
                                                            Log.e("InZonaTa.roApp", t.getMessage(), t);
                                                            mError = t;
                                                        }
                                                    }
                                                    
                                                }
                                                
                                                return response;
                                            }

                                            /** {@inheritDoc} */
                                            @Override
                                            protected void onPostExecute(HttpResponse<PagedResponse<List<OfferInfo>>> response) {
                                                // Any failure sets the total to 0; since the list
                                                // size is never below 0, hasMore then stays false
                                                // until an invalidation resets the run.
                                                if (mError != null || response == null || response.getCode() != HttpStatus.SC_OK) {
                                                    mTotalCount = 0;
                                                    showErrorNotification(R.string.KErrLoadLocalOffers, getString(R.string.KErrLoadLocalOffers));
                                                }
                                                
                                                else {
                                                    PagedResponse<List<OfferInfo>> pagedResponse = response.getObject();
                                                    final List<OfferInfo> offers = pagedResponse != null ? 
                                                            pagedResponse.getData() : null;
                                                    // Offers are appended; an empty first page shows the
                                                    // no-offers-in-area dialog, while an empty later
                                                    // page shows nothing.
                                                    if (offers != null && offers.size() > 0) {
                                                        mLocalOffersListData.addAll(offers);
                                                    }
                                                    else {
                                                        if (mTotalCount == Integer.MIN_VALUE) {
                                                            showDialogSafe(DIALOG_ID_NO_OFFERS_IN_YOUR_AREA);
                                                        }
                                                    }
                                                    
                                                    // The total comes from the paged response and
                                                    // becomes 0 when the body is missing.
                                                    mTotalCount = pagedResponse != null ? 
                                                            pagedResponse.getTotalCount() : 0;
                                                }
                                                
                                                // Redraws the list so new rows, or the end of
                                                // loading, appear.
                                                adapter.notifyDataSetChanged();
                                            }
                                            
                                        }.execute();
                                        
                                    }

                                    /** {@inheritDoc} */
                                    @Override
                                    public void onInvalidate(
                                            LoadMoreAdapterProxy adapter) {
                                        
                                        // Clearing the sentinel and every snapshot makes the next
                                        // load re-read the set id, location, search text and
                                        // filters.
                                        mTotalCount = Integer.MIN_VALUE;
                                        mParamMyLocation = null;
                                        mParamNotificationsOffersSetId = null;
                                        mParamSearchString = null;
                                        mParamFilterCategories = null;
                                    }
                            
                        }); 
                        
                        // The outer adapter puts the list and the empty view together; it is also
                        // the adapter that the search button and onFiltersChanged invalidate.
                        mLocalOffersListAdapter = new NoItemsAdapterProxy(localOffersListAdapterProxy, noOffersView);
                        mLocalOffersListView.setAdapter(mLocalOffersListAdapter);
                        mLocalOffersListView.setOnItemClickListener(new OnItemClickListener() {

                            @Override
                            public void onItemClick(
                                    AdapterView<?> parent,
                                    View view, 
                                    int position, 
                                    long id) 
                            {
                                // Items come from the list's outer adapter; a null item is
                                // ignored, so only real offers open details.
                                final Object item = mLocalOffersListView.getAdapter().getItem(position);
                                if (item != null) {
                                    final OfferInfo offerInfo = (OfferInfo) item;
                                    final Intent intent = new Intent(OffersMapActivity.this, OfferDetailsActivity.class);
                                    // The details screen receives the offer's campaign email id as
                                    // a string.
                                    intent.putExtra("EXTRA_OFFER_ID", 
                                            String.valueOf(offerInfo.getCampaignEmailId()));
                                    startActivity(intent);
                                }
                            }

                        });
                        
                        // All search fields share one suggestions adapter, so a term searched on
                        // one page is suggested on the others.
                        final AutoCompleteTextView autoCompleteSearchView = 
                                (AutoCompleteTextView) mPageViewsMap.get(Page.LOCAL).findViewById(R.id.edit_text_search);
                        autoCompleteSearchView.setAdapter(mSearchSuggestionsAdapter);
                        autoCompleteSearchView.setOnEditorActionListener(new OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                                
                                boolean eventConsumed = false;
                                // The keyboard's search action is routed to the search button so
                                // both paths run the same code.
                                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                    eventConsumed = true;
                                    mPageViewsMap.get(Page.LOCAL).findViewById(R.id.button_search).performClick();
                                }
                                return eventConsumed;
                            }
                        });
                        
                        // The clear button starts hidden and appears only while the field has
                        // text.
                        final View clearSearchTextView = mPageViewsMap.get(Page.LOCAL).findViewById(R.id.button_clear_text_search);
                        clearSearchTextView.setVisibility(View.INVISIBLE);
                        autoCompleteSearchView.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }
                   
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }
                   
                            @Override
                            public void afterTextChanged(Editable s) {
                                // Emptying the field runs a search at once, so clearing the text
                                // reloads the list without a search term.
                                if (s.length() == 0) {
                                    mPageViewsMap.get(Page.LOCAL).findViewById(R.id.button_search).performClick();
                                    clearSearchTextView.setVisibility(View.INVISIBLE);
                                }
                                else {
                                    clearSearchTextView.setVisibility(View.VISIBLE);
                                }
                            }
                            
                        });
                   
                        clearSearchTextView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Setting empty text triggers the text watcher, which hides this
                                // button and runs the search.
                                autoCompleteSearchView.setText("");
                            }
                        });
                              
                        
                        
                        mPageViewsMap.get(Page.LOCAL).findViewById(R.id.button_search).setOnClickListener(new OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                
                                final InputMethodManager inputMethodManager = 
                                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                // Hides the keyboard before reloading so the list is visible.
                                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                mSearchSuggestionsAdapter.addSuggestion(((EditText) mPageViewsMap.get(Page.LOCAL).findViewById(R.id.edit_text_search))
                                        .getText().toString());
                                
                                // Clearing the list and invalidating the adapter starts a new run
                                // of pages that reads the new text.
                                mLocalOffersListData.clear();
                                mLocalOffersListAdapter.notifyDataSetInvalidated();
                            }
                        });
                        
                    }
                    else if (mLocalOffersListData.size() == 0) {
                        // A reopened drawer with an empty list, for example after a close dropped
                        // the notification offers, starts loading again.
                        mLocalOffersListAdapter.notifyDataSetInvalidated();
                    }
                    
                    // Swiping is allowed while the list covers the map.
                    mViewPager.setSwipeEnabled(true);
                    
                }
            });
            
            // The map is prepared once, together with the local page's other one-time setup.
            initializeGoogleMap();
            
        }
        
        // GoogleAnalytics: track selected page
        final GoogleAnalyticsTracker googleAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
        // The screen name depends on whether the list drawer is open when the page is selected.
        googleAnalyticsTracker.sendScreen(
                mLocalOffersSlidingDrawer.isOpened() ? 
                        ANALYTICS_NAME_LOCAL_OFFERS_PAGE : ANALYTICS_NAME_MAP_PAGE);
        
        // Stops at the first enabled provider; with an empty provider array the flag stays false
        // and the dialog is shown.
        boolean bIsLocationProvider = false;
        for (String locationProvider : mLocationProviders) {
            bIsLocationProvider = mLocationManager.isProviderEnabled(locationProvider);
            if (true == bIsLocationProvider) {
                break;
            }
        }
        if (!bIsLocationProvider) {
            showDialogSafe(DIALOG_ID_NO_LOCATION_PROVIDERS_ENABLED);
        }

    }
    
    /**
     * Checks Google Play services, initializes the maps library, and then gets the GoogleMap in
     * the background before handing it to onGoogleMapInitialized.
     */
    private void initializeGoogleMap() {

        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(OffersMapActivity.this);
        
        // Without Play services the map is not set up: a recoverable problem shows the services
        // error dialog, any other problem shows an error notification.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                final Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, OffersMapActivity.this, 14423535);
                errorDialog.show();
            }
            else {
                showErrorNotification(R.string.KErrInitializeMap, getString(R.string.KErrInitializeMap));
            }
        }
        else {
            try {
                // Initialization failures are only logged; the map lookup below still runs.
                MapsInitializer.initialize(this);
            }
            catch (Exception e) {
                Log.e("InZonaTa.roApp", e.getMessage(), e);
            }
            
            new AsyncTask<Void, Void, GoogleMap>() {
                private Throwable mError;

                /** {@inheritDoc} */
                @Override
                protected GoogleMap doInBackground(Void... _ignore) {
                    GoogleMap googleMap = null;
                    try {
                        // Polls the MapView every 100 ms on a background thread until it returns a
                        // map; the loop ends with a map or with an exception such as an interrupt.
                        for (;;) {
                            googleMap = mMapView.getMap();
                            if (googleMap != null) {
                                break;
                            }
                            Thread.sleep(100);
                        }
                    }
                    catch (Throwable t) {
                        Log.e("InZonaTa.roApp", t.getMessage(), t);
                        mError = t;
                    }
                    return googleMap;
                }

                /** {@inheritDoc} */
                @Override
                protected void onPostExecute(GoogleMap googleMap) {
                    // A failure is only logged, so the map stays unconfigured and no location
                    // updates start.
                    if (mError != null) {
                        Log.e("InZonaTa.roApp", mError.getMessage(), mError);
                    }
                    else {
                        mGoogleMap = googleMap;
                        onGoogleMapInitialized(mGoogleMap);
                    }
                }
            }.execute();
        }

    
    }

    /**
     * Applies UI settings, may show the one-time tutorial, then registers map listeners, seeds the
     * location, creates the location listener and starts updates.
     */
    private final void onGoogleMapInitialized(GoogleMap googleMap) {
        // A null map is logged and nothing else is set up.
        if (googleMap == null) {
            Log.w("InZonaTa.roApp", "GoogleMap instance is null!");
        }
        else {
            
            final PreferencesManager preferencesManager = PreferencesManager.getInstance();
            
            boolean bShowTutorial = preferencesManager
                    .get(PREFERENCE_KEY_SHOW_TUTORIAL, true);
            
            // Gestures stay on while the built-in compass, my-location button and zoom controls
            // are hidden.
            final UiSettings mGoogleMapUiSettings = googleMap.getUiSettings();
            mGoogleMapUiSettings.setAllGesturesEnabled(true);
            mGoogleMapUiSettings.setCompassEnabled(false);
            mGoogleMapUiSettings.setMyLocationButtonEnabled(false);
            mGoogleMapUiSettings.setZoomControlsEnabled(false);
            
            
            // The tutorial runs only on a display of at least 320 by 480 pixels.
            if (bShowTutorial) {
                
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                if (dm.widthPixels >= MINIMUM_SHOW_TUTORIAL_DISPLAY_WIDTH && 
                        dm.heightPixels >= MINIMUM_SHOW_TUTORIAL_DISPLAY_HEIGHT) 
                {
                
                    // The flag is cleared before the overlay shows, so the overlay is shown once
                    // even if the screen goes away before it is dismissed.
                    preferencesManager.set(PREFERENCE_KEY_SHOW_TUTORIAL, false);
                    
                    // Centers on the default position at the location zoom as a backdrop for the
                    // overlay.
                    googleMap.moveCamera(
                            CameraUpdateFactory.newCameraPosition(
                                    new CameraPosition.Builder().target(DEFAULT_MAP_POSITION)
                                            .zoom(DEFAULT_ZOOM_TO_LOCATION_LEVEL).build()
                                    ));
                    
                    final View mapTutorialOverlayView = findViewById(R.id.view_map_tutorial_overlay);
                    mapTutorialOverlayView.setVisibility(View.VISIBLE);
                    // Dismissing the overlay calls this method again. The flag is now false, so
                    // the second pass runs the normal setup below. The first click removes this
                    // listener, so the setup runs once however the overlay is dismissed.
                    mapTutorialOverlayView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mapTutorialOverlayView.setOnClickListener(null);
                            mapTutorialOverlayView.setVisibility(View.GONE);
                            onGoogleMapInitialized(googleMap);
                        }
                    });
                    
                    // The overlay is dismissed by a simulated click 20 s (20000 ms) after it
                    // appears, unless the user has dismissed it before.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mapTutorialOverlayView.performClick();
                        }
                    }, 20000);
                    
                   // Returns before normal setup; that setup runs when the overlay's click
                   // listener calls this method again.
                   return;  
                }
                
            }
            
            // The map handler supplies info window contents and receives marker clicks and camera
            // changes; the map's own location layer is enabled so its fix can be read next.
            mGoogleMap = googleMap;
            mGoogleMap.setMyLocationEnabled(true);
            mGoogleMap.setInfoWindowAdapter(mMapHandler);
            mGoogleMap.setOnInfoWindowClickListener(mMapHandler);
            mGoogleMap.setOnMarkerClickListener(mMapHandler);
            mGoogleMap.setOnCameraChangeListener(mMapHandler);
            
            // Seeds the location from the map's fix first, then from the first provider with a
            // last known fix, in GPS-then-network order.
            final Location myLastLocation = mGoogleMap.getMyLocation();
            if (myLastLocation != null) {
                onLocationChanged(myLastLocation);
            }
            else {
                Location myLocation = null;
                for (String locationProvider : mLocationProviders) {
                    myLocation = mLocationManager.getLastKnownLocation(locationProvider);
                    if (myLocation != null) {
                        onLocationChanged(myLocation);
                        break;
                    }
                }
                
                // With no location, the camera goes to the default position and all pins are
                // loaded, because the local pins refresh needs a fix.
                if (myLocation == null) {
                    mGoogleMap.moveCamera(
                            CameraUpdateFactory.newCameraPosition(
                                    new CameraPosition.Builder().target(DEFAULT_MAP_POSITION)
                                            .zoom(DEFAULT_ZOOM_TO_LOCATION_LEVEL).build()
                                    ));

                    refreshAllPins();
                }
            }
                    
            // Forwards fixes to the activity's location handler, which moves the camera on the
            // first fix and refreshes local pins.
            mLocationListener = new LocationListener() {
                
                /** {@inheritDoc} */
                @Override
                public void onLocationChanged(Location location) {
                    OffersMapActivity.this.onLocationChanged(location);
                }
                
                /** {@inheritDoc} */
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
                
                /** {@inheritDoc} */
                @Override
                public void onProviderEnabled(String provider) {
                    // A newly enabled provider's last known fix, if any, is used at once instead
                    // of waiting for the next update.
                    final Location location = mLocationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        onLocationChanged(location);
                    }
                }
                
                /** {@inheritDoc} */
                @Override
                public void onProviderDisabled(String provider) {
                    
                }
            };
            
            // From here on, onResume and onPause restart and stop updates with this listener.
            startLocationUpdates(mLocationListener);
            
        }
    }

    /**
     * Registers the same listener with each usable provider; a failure for one provider is logged
     * and the others are still registered.
     */
    private final void startLocationUpdates(LocationListener locationListener) {
        if (locationListener != null) {
            for (String locationProvider : mLocationProviders) {
                try {
                    mLocationManager.requestLocationUpdates(locationProvider, 
                            LOCATION_UPDATE_INTERVAL, LOCATION_UPDATE_DISTANCE, locationListener);
                }
                catch (Throwable t) {
                    Log.e("InZonaTa.roApp", t.getMessage(), t);
                }
            }
        }
    }

    /**
     * One removeUpdates call detaches the listener from all providers at once.
     */
    private final void stopLocationUpdates(LocationListener locationListener) {
        if (locationListener != null) {
            mLocationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Sends analytics, builds the ALL page's list on its first selection, and restarts loading
     * whenever the list is empty.
     */
    private final void onAllOffersPageSelected() {
        
        // GoogleAnalytics: track selected page
        GoogleAnalyticsTracker.getInstance().sendScreen(ANALYTICS_NAME_ALL_OFFERS_PAGE);
        
        // The list view field marks whether the page was already built.
        if (mAllOffersListView == null) {
            mAllOffersListData = new ArrayList<OfferInfo>();
            mAllOffersListView = (ListView) mPageOffersAll.findViewById(R.id.list_offers_all);
            mAllOffersListView.setVerticalFadingEdgeEnabled(true);
            
            
            
            final OffersListAdapter allOffersListAdapter = new OffersListAdapter(
                    OffersMapActivity.this, 
                    mAllOffersListData);
            
            // Registered under the current pager index, the ALL page's index at this point.
            mPagesOffersListAdapterMap.put(mActivePageIndex, allOffersListAdapter);
                
            final View noOffersView = getLayoutInflater().inflate(R.layout.view_list_no_items, null);
            ((TextView) noOffersView.findViewById(R.id.text_no_items)).setText(R.string.KMsgNoSearchResults);
            
            // Unlike the other pages, paging is handled by a separate handler class constructed
            // with this activity rather than by an inline handler.
            final LoadMoreAdapterProxy allOffersListAdapterProxy = new LoadMoreAdapterProxy(
                    OffersMapActivity.this, 
                    allOffersListAdapter, 
                    new OffersMapLoadMoreHandler(OffersMapActivity.this));
            
            mAllOffersListAdapter = new NoItemsAdapterProxy(allOffersListAdapterProxy, noOffersView);
            mAllOffersListView.setAdapter(mAllOffersListAdapter);
            mAllOffersListView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(
                        AdapterView<?> parent,
                        View view, 
                        int position, 
                        long id) 
                {
                    // Opens the details screen for the tapped offer; null items are skipped.
                    final Object item = mAllOffersListView.getAdapter().getItem(position);
                    if (item != null) {
                        final OfferInfo offerInfo = (OfferInfo) item;
                        final Intent intent = new Intent(OffersMapActivity.this, OfferDetailsActivity.class);
                        intent.putExtra("EXTRA_OFFER_ID", 
                                String.valueOf(offerInfo.getCampaignEmailId()));
                        startActivity(intent);
                    }
                }

            });
            
            final AutoCompleteTextView autoCompleteSearchView = 
                    (AutoCompleteTextView) mPageOffersAll.findViewById(R.id.edit_text_search);
            autoCompleteSearchView.setAdapter(mSearchSuggestionsAdapter);
            // The keyboard's search action clicks this page's search button.
            autoCompleteSearchView.setOnEditorActionListener(new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    
                    boolean eventConsumed = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        eventConsumed = true;
                        mPageOffersAll.findViewById(R.id.button_search).performClick();
                    }
                    return eventConsumed;
                }
            });
            
            final View clearSearchTextView = mPageOffersAll.findViewById(R.id.button_clear_text_search);
            clearSearchTextView.setVisibility(View.INVISIBLE);
            autoCompleteSearchView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
       
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
       
                @Override
                public void afterTextChanged(Editable s) {
                    // Emptying the field runs a search so the list reloads without a term.
                    if (s.length() == 0) {
                        mPageOffersAll.findViewById(R.id.button_search).performClick();
                        clearSearchTextView.setVisibility(View.INVISIBLE);
                    }
                    else {
                        clearSearchTextView.setVisibility(View.VISIBLE);
                    }
                }
                
            });
       
            clearSearchTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting empty text triggers the watcher above, which hides the button and
                    // runs the search.
                    autoCompleteSearchView.setText("");
                }
            });
                  
            
            
            mPageOffersAll.findViewById(R.id.button_search).setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    final InputMethodManager inputMethodManager = 
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard, stores the term as a suggestion, then clears and
                    // invalidates the list so paging restarts with the new text.
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    mSearchSuggestionsAdapter.addSuggestion(((EditText) mPageOffersAll.findViewById(R.id.edit_text_search))
                            .getText().toString());
                    
                    mAllOffersListData.clear();
                    mAllOffersListAdapter.notifyDataSetInvalidated();
                }
            });
            
        }
        
        // Not in an else branch, so this also runs right after setup; an empty list is invalidated
        // so loading starts or restarts.
        if (mAllOffersListData.size() == 0) {
            mAllOffersListAdapter.notifyDataSetInvalidated();
        }
        
    }

    /**
     * Same setup pattern as the ALL page, with an inline handler that pages national offers by
     * search text and categories.
     */
    private final void onNationalOffersPageSelected() {
        
        // GoogleAnalytics: track selected page
        GoogleAnalyticsTracker.getInstance().sendScreen(ANALYTICS_NAME_NATIONAL_OFFERS_PAGE);
        
        if (mNationalOffersListView == null) {
            mNationalOffersListData = new ArrayList<OfferInfo>();
            mNationalOffersListView = (ListView) mPageOffersNational.findViewById(R.id.list_offers_national);
            mNationalOffersListView.setVerticalFadingEdgeEnabled(true);
            
            
            
            final OffersListAdapter nationalOffersListAdapter = new OffersListAdapter(
                    OffersMapActivity.this, 
                    mNationalOffersListData);
            
            mPagesOffersListAdapterMap.put(mActivePageIndex, nationalOffersListAdapter);
                
            final View noOffersView = getLayoutInflater().inflate(R.layout.view_list_no_items, null);
            ((TextView) noOffersView.findViewById(R.id.text_no_items)).setText(R.string.KMsgNoSearchResults);
            
            final LoadMoreAdapterProxy nationalOffersListAdapterProxy = new LoadMoreAdapterProxy(
                    OffersMapActivity.this, 
                    nationalOffersListAdapter, 
                    new LoadMoreHandler() {
                        
                        // Query snapshot and total for the current run; Integer.MIN_VALUE means no
                        // page has arrived since the last invalidation.
                        private String mParamSearchString;

                        private int mTotalCount = Integer.MIN_VALUE;
                        
                        private int[] mParamFilterCategories;
                        
                        /** {@inheritDoc} */
                        @Override
                        public boolean hasMore(
                                LoadMoreAdapterProxy adapter) {
                            // Unlike the local list, this needs no location: it loads until the
                            // list reaches the total. A total of 40 stops after 30 plus 10 offers.
                            return mTotalCount == Integer.MIN_VALUE || 
                                    mNationalOffersListData.size() < mTotalCount;
                        }

                        /** {@inheritDoc} */
                        @Override
                        public void onLoadMore(
                                final LoadMoreAdapterProxy adapter) 
                        {
                            
                            new AsyncTask<Void, Void, HttpResponse<PagedResponse<List<OfferInfo>>>>() {

                                private Throwable mError;

                                /** {@inheritDoc} */
                                @Override
                                protected void onPreExecute() {
                                    
                                    // Text and categories are captured only at the start of a run;
                                    // later pages reuse them.
                                    if (mTotalCount == Integer.MIN_VALUE) {
                                        mParamSearchString = ((EditText) mPageOffersNational.findViewById(R.id.edit_text_search))
                                                .getText().toString();
                                        
                                        // No selection and all categories selected both become
                                        // null, meaning no category filter.
                                        int[] categoryIds = BaseActivity.getSelectedFilterCategoryIds();
                                        if (categoryIds == null || categoryIds.length == 0 || 
                                                (BaseActivity.getCategoryFilters() != null && 
                                                    categoryIds.length == BaseActivity.getCategoryFilters().size())) {
                                            categoryIds = null;
                                        }
                                        mParamFilterCategories = categoryIds;
                                    }
                                    
                                }

                                /** {@inheritDoc} */
                                @Override
                                protected HttpResponse<PagedResponse<List<OfferInfo>>> doInBackground(Void... _ignore) {
                                    
                                    HttpResponse<PagedResponse<List<OfferInfo>>> response = null;
                                    
                                    try {
                                        
                                        // The offset is the current list size, so each call
                                        // continues where the last one stopped.
                                        response = WebApi.getInstance().getOffersNational(mNationalOffersListData.size(), 
                                                OFFERS_LIST_PAGE_LIMIT, mParamSearchString, mParamFilterCategories);
                                    }
                                    catch (Throwable t) {
                                        Log.e("InZonaTa.roApp", t.getMessage(), t);
                                        mError = t;
                                    }
                                    
                                    return response;
                                }

                                /** {@inheritDoc} */
                                @Override
                                protected void onPostExecute(HttpResponse<PagedResponse<List<OfferInfo>>> response) {
                                    // A failure ends paging by setting the total to 0 and shows an
                                    // error notification.
                                    if (mError != null || response == null || response.getCode() != HttpStatus.SC_OK) {
                                        mTotalCount = 0;
                                        showErrorNotification(R.string.KErrLoadNationalOffers, getString(R.string.KErrLoadNationalOffers));
                                    }
                                    else {
                                        final PagedResponse<List<OfferInfo>> pagedResponse = response.getObject();
                                        final List<OfferInfo> offers = pagedResponse != null ? 
                                                pagedResponse.getData() : null;
                                        // Offers are appended; an empty first page shows the
                                        // generic no-offers dialog.
                                        if (offers != null && offers.size() > 0) {
                                            mNationalOffersListData.addAll(offers);
                                        }
                                        else {
                                            if (mTotalCount == Integer.MIN_VALUE) {
                                                showDialogSafe(DIALOG_ID_NO_OFFERS);
                                            }
                                        }
                                        // The total is taken from the response, or 0 when the body
                                        // is missing.
                                        mTotalCount = pagedResponse != null ? 
                                                pagedResponse.getTotalCount() : 0;

                                    }
                                    adapter.notifyDataSetChanged();
                                }
                                
                            }.execute();
                            
                        }

                        /** {@inheritDoc} */
                        @Override
                        public void onInvalidate(
                                LoadMoreAdapterProxy adapter) {
                            // Resetting the sentinel and snapshot makes the next load re-read the
                            // search field and filters.
                            mTotalCount = Integer.MIN_VALUE;
                            mParamSearchString = null;
                            mParamFilterCategories = null;
                        }
                
            }); 
            
            // Outer adapter combining the paging list with the empty view; it is the one
            // invalidated by searches and filter changes.
            mNationalOffersListAdapter = new NoItemsAdapterProxy(nationalOffersListAdapterProxy, noOffersView);
            mNationalOffersListView.setAdapter(mNationalOffersListAdapter);
            mNationalOffersListView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(
                        AdapterView<?> parent,
                        View view, 
                        int position, 
                        long id) 
                {
                    // Tapping an offer opens its details with the campaign email id as a string.
                    final Object item = mNationalOffersListView.getAdapter().getItem(position);
                    if (item != null) {
                        final OfferInfo offerInfo = (OfferInfo) item;
                        final Intent intent = new Intent(OffersMapActivity.this, OfferDetailsActivity.class);
                        intent.putExtra("EXTRA_OFFER_ID", 
                                String.valueOf(offerInfo.getCampaignEmailId()));
                        startActivity(intent);
                    }
                }

            });
            
            final AutoCompleteTextView autoCompleteSearchView = 
                    (AutoCompleteTextView) mPageOffersNational.findViewById(R.id.edit_text_search);
            autoCompleteSearchView.setAdapter(mSearchSuggestionsAdapter);
            // The keyboard's search action clicks this page's search button.
            autoCompleteSearchView.setOnEditorActionListener(new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    
                    boolean eventConsumed = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        eventConsumed = true;
                        mPageOffersNational.findViewById(R.id.button_search).performClick();
                    }
                    return eventConsumed;
                }
            });
            
            final View clearSearchTextView = mPageOffersNational.findViewById(R.id.button_clear_text_search);
            clearSearchTextView.setVisibility(View.INVISIBLE);
            autoCompleteSearchView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
       
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
       
                @Override
                public void afterTextChanged(Editable s) {
                    // Emptying the field runs a search, so the list reloads without a term.
                    if (s.length() == 0) {
                        mPageOffersNational.findViewById(R.id.button_search).performClick();
                        clearSearchTextView.setVisibility(View.INVISIBLE);
                    }
                    else {
                        clearSearchTextView.setVisibility(View.VISIBLE);
                    }
                }
                
            });
       
            clearSearchTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    autoCompleteSearchView.setText("");
                }
            });
                  
            
            
            mPageOffersNational.findViewById(R.id.button_search).setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    final InputMethodManager inputMethodManager = 
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard, adds the suggestion, then clears the list and
                    // invalidates so the next run reads the new text.
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    mSearchSuggestionsAdapter.addSuggestion(((EditText) mPageOffersNational.findViewById(R.id.edit_text_search))
                            .getText().toString());
                    
                    mNationalOffersListData.clear();
                    mNationalOffersListAdapter.notifyDataSetInvalidated();
                }
            });
            
        }
        else if (mNationalOffersListData.size() == 0) {
            mNationalOffersListAdapter.notifyDataSetInvalidated();
        }

    }
    
    /**
     * Same setup as the national page, except that tourism requests carry only the search text and
     * no category filter.
     */
    private final void onTourismOffersPageSelected() {
        
        // GoogleAnalytics: track selected page
        GoogleAnalyticsTracker.getInstance().sendScreen(ANALYTICS_NAME_TOURISM_PAGE);
        
        if (mTourismOffersListView == null) {
            mTourismOffersListData = new ArrayList<OfferInfo>();
            mTourismOffersListView = (ListView) mPageOffersTourism.findViewById(R.id.list_offers_tourism);
            mTourismOffersListView.setVerticalFadingEdgeEnabled(true);
            
            
            
            final OffersListAdapter tourismOffersListAdapter = new OffersListAdapter(
                    OffersMapActivity.this, 
                    mTourismOffersListData);
            
            mPagesOffersListAdapterMap.put(mActivePageIndex, tourismOffersListAdapter);
                
            final View noOffersView = getLayoutInflater().inflate(R.layout.view_list_no_items, null);
            ((TextView) noOffersView.findViewById(R.id.text_no_items)).setText(R.string.KMsgNoSearchResults);
            
            final LoadMoreAdapterProxy tourismOffersListAdapterProxy = new LoadMoreAdapterProxy(
                    OffersMapActivity.this, 
                    tourismOffersListAdapter, 
                    new LoadMoreHandler() {
                
                        // Only the search text is captured; tourism requests take no categories,
                        // and onFiltersChanged leaves this list alone.
                        private String mParamSearchString;

                        private int mTotalCount = Integer.MIN_VALUE;

                        /** {@inheritDoc} */
                        @Override
                        public boolean hasMore(
                                LoadMoreAdapterProxy adapter) {
                            // Loads until the list reaches the total; Integer.MIN_VALUE means the
                            // first page is still to be fetched.
                            return mTotalCount == Integer.MIN_VALUE || 
                                    mTourismOffersListData.size() < mTotalCount;
                        }

                        /** {@inheritDoc} */
                        @Override
                        public void onLoadMore(
                                final LoadMoreAdapterProxy adapter) {
                            
                            new AsyncTask<Void, Void, HttpResponse<PagedResponse<List<OfferInfo>>>>() {

                                private Throwable mError;
                                
                                /** {@inheritDoc} */
                                @Override
                                protected void onPreExecute() {
                                    
                                    // The search text is read from the field only at the start of
                                    // a run.
                                    if (mTotalCount == Integer.MIN_VALUE) {
                                        mParamSearchString = ((EditText) mPageOffersTourism.findViewById(R.id.edit_text_search))
                                                .getText().toString();
                                        
                                    }
                                    
                                }

                                /** {@inheritDoc} */
                                @Override
                                protected HttpResponse<PagedResponse<List<OfferInfo>>> doInBackground(Void... _ignore) {
                                    
                                    HttpResponse<PagedResponse<List<OfferInfo>>> response = null;
                                    
                                    try {
                                        
                                        // Offset is the list size and the limit is the shared page
                                        // size.
                                        response = WebApi.getInstance().getOffersTourism(mTourismOffersListData.size(), 
                                                OFFERS_LIST_PAGE_LIMIT, mParamSearchString);
                                    }
                                    catch (Throwable t) {
                                        Log.e("InZonaTa.roApp", t.getMessage(), t);
                                        mError = t;
                                    }                                    
                                    
                                    return response;
                                }

                                /** {@inheritDoc} */
                                @Override
                                protected void onPostExecute(HttpResponse<PagedResponse<List<OfferInfo>>> response) {
                                    // A failure sets the total to 0, so hasMore becomes false
                                    // until the next invalidation.
                                    if (mError != null || response == null || response.getCode() != HttpStatus.SC_OK) {
                                        mTotalCount = 0;
                                        showErrorNotification(R.string.KErrLoadTourismOffers, getString(R.string.KErrLoadTourismOffers));
                                    }
                                    else {
                                        final PagedResponse<List<OfferInfo>> pagedResponse = response.getObject();
                                        final List<OfferInfo> offers = pagedResponse != null ? 
                                                pagedResponse.getData() : null;
                                        // Offers are appended; an empty first page shows the
                                        // generic no-offers dialog.
                                        if (offers != null && offers.size() > 0) {
                                            mTourismOffersListData.addAll(offers);
                                        }
                                        else {
                                            if (mTotalCount == Integer.MIN_VALUE) {
                                                showDialogSafe(DIALOG_ID_NO_OFFERS);
                                            }
                                        }
                                        mTotalCount = pagedResponse != null ? 
                                                pagedResponse.getTotalCount() : 0;

                                    }
                                    adapter.notifyDataSetChanged();
                                }
                                
                            }.execute();
                            
                        }

                        /** {@inheritDoc} */
                        @Override
                        public void onInvalidate(
                                LoadMoreAdapterProxy adapter) {
                            // Next load starts a new run and reads the search field again.
                            mTotalCount = Integer.MIN_VALUE;
                            mParamSearchString = null;
                        }
                
            }); 
            
            // Outer adapter joining the paging list with its empty view.
            mTourismOffersListAdapter = new NoItemsAdapterProxy(tourismOffersListAdapterProxy, noOffersView);
            mTourismOffersListView.setAdapter(mTourismOffersListAdapter);
            mTourismOffersListView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(
                        AdapterView<?> parent,
                        View view, 
                        int position, 
                        long id) 
                {
                    // Tapping an offer opens its details screen.
                    final Object item = mTourismOffersListView.getAdapter().getItem(position);
                    if (item != null) {
                        final OfferInfo offerInfo = (OfferInfo) item;
                        final Intent intent = new Intent(OffersMapActivity.this, OfferDetailsActivity.class);
                        intent.putExtra("EXTRA_OFFER_ID", 
                                String.valueOf(offerInfo.getCampaignEmailId()));
                        startActivity(intent);
                    }
                }

            });
            
            final AutoCompleteTextView autoCompleteSearchView = 
                    (AutoCompleteTextView) mPageOffersTourism.findViewById(R.id.edit_text_search);
            autoCompleteSearchView.setAdapter(mSearchSuggestionsAdapter);
            // The keyboard's search action clicks this page's search button.
            autoCompleteSearchView.setOnEditorActionListener(new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    
                    boolean eventConsumed = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        eventConsumed = true;
                        mPageOffersTourism.findViewById(R.id.button_search).performClick();
                    }
                    return eventConsumed;
                }
            });
            
            final View clearSearchTextView = mPageOffersTourism.findViewById(R.id.button_clear_text_search);
            clearSearchTextView.setVisibility(View.INVISIBLE);
            autoCompleteSearchView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
       
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
       
                @Override
                public void afterTextChanged(Editable s) {
                    // Emptying the field reloads the list without a search term.
                    if (s.length() == 0) {
                        mPageOffersTourism.findViewById(R.id.button_search).performClick();
                        clearSearchTextView.setVisibility(View.INVISIBLE);
                    }
                    else {
                        clearSearchTextView.setVisibility(View.VISIBLE);
                    }
                }
                
            });
       
            clearSearchTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    autoCompleteSearchView.setText("");
                }
            });
                  
            
            
            mPageOffersTourism.findViewById(R.id.button_search).setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    final InputMethodManager inputMethodManager = 
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard, stores the suggestion, then clears and invalidates the
                    // list to restart paging.
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    mSearchSuggestionsAdapter.addSuggestion(((EditText) mPageOffersTourism.findViewById(R.id.edit_text_search))
                            .getText().toString());
                    
                    mTourismOffersListData.clear();
                    mTourismOffersListAdapter.notifyDataSetInvalidated();
                }
            });
            
        }
        else if (mTourismOffersListData.size() == 0) {
            mTourismOffersListAdapter.notifyDataSetInvalidated();
        }

    }
    
    /**
     * Same setup as the tourism page, for daily offers, with only the search text as a query
     * parameter.
     */
    private final void onDailyOffersPageSelected() {
        
        // GoogleAnalytics: track selected page
        GoogleAnalyticsTracker.getInstance().sendScreen(ANALYTICS_NAME_DAILY_OFFERS_PAGE);
        
        if (mDailyOffersListView == null) {
            mDailyOffersListData = new ArrayList<OfferInfo>();
            mDailyOffersListView = (ListView) mPageOffersDaily.findViewById(R.id.list_offers_daily);
            mDailyOffersListView.setVerticalFadingEdgeEnabled(true);
            
            
            final OffersListAdapter dailyOffersListAdapter = new OffersListAdapter(
                    OffersMapActivity.this, 
                    mDailyOffersListData);
            
            mPagesOffersListAdapterMap.put(mActivePageIndex, dailyOffersListAdapter);
                
            final View noOffersView = getLayoutInflater().inflate(R.layout.view_list_no_items, null);
            ((TextView) noOffersView.findViewById(R.id.text_no_items)).setText(R.string.KMsgNoSearchResults);
            
            final LoadMoreAdapterProxy dailyOffersListAdapterProxy = new LoadMoreAdapterProxy(
                    OffersMapActivity.this, 
                    dailyOffersListAdapter, 
                    new LoadMoreHandler() {
                
                        // Query text and total for the current run, reset together on
                        // invalidation.
                        private String mParamSearchString;

                        private int mTotalCount = Integer.MIN_VALUE;

                        /** {@inheritDoc} */
                        @Override
                        public boolean hasMore(
                                LoadMoreAdapterProxy adapter) {
                            // Loads until the list reaches the server's total; Integer.MIN_VALUE
                            // means no page yet.
                            return mTotalCount == Integer.MIN_VALUE || 
                                    mDailyOffersListData.size() < mTotalCount;
                        }

                        /** {@inheritDoc} */
                        @Override
                        public void onLoadMore(
                                final LoadMoreAdapterProxy adapter) {
                            
                            new AsyncTask<Void, Void, HttpResponse<PagedResponse<List<OfferInfo>>>>() {

                                private Throwable mError;
                                
                                /** {@inheritDoc} */
                                @Override
                                protected void onPreExecute() {
                                    
                                    // The search text is taken from this page's field once per
                                    // run.
                                    if (mTotalCount == Integer.MIN_VALUE) {
                                        mParamSearchString = ((EditText) mPageOffersDaily.findViewById(R.id.edit_text_search))
                                                .getText().toString();
                                        
                                    }
                                    
                                }

                                /** {@inheritDoc} */
                                @Override
                                protected HttpResponse<PagedResponse<List<OfferInfo>>> doInBackground(Void... _ignore) {
                                    
                                    HttpResponse<PagedResponse<List<OfferInfo>>> response = null;
                                    
                                    try {
                                        
                                        // Offset is the number of offers already shown.
                                        response = WebApi.getInstance().getOffersDaily(mDailyOffersListData.size(), 
                                            OFFERS_LIST_PAGE_LIMIT, mParamSearchString);
                                    }
                                    catch (Throwable t) {
                                        Log.e("InZonaTa.roApp", t.getMessage(), t);
                                        mError = t;
                                    }                                    
                                    
                                    return response;
                                }

                                /** {@inheritDoc} */
                                @Override
                                protected void onPostExecute(HttpResponse<PagedResponse<List<OfferInfo>>> response) {
                                    // A failure sets the total to 0 and shows the daily offers
                                    // error notification.
                                    if (mError != null || response == null || response.getCode() != HttpStatus.SC_OK) {
                                        mTotalCount = 0;
                                        showErrorNotification(R.string.KErrLoadDailyOffers, getString(R.string.KErrLoadDailyOffers));
                                    }
                                    else {
                                        final PagedResponse<List<OfferInfo>> pagedResponse = response.getObject();
                                        final List<OfferInfo> offers = pagedResponse != null ? 
                                                pagedResponse.getData() : null;
                                        // Offers are appended; an empty first page shows the
                                        // generic no-offers dialog.
                                        if (offers != null && offers.size() > 0) {
                                            mDailyOffersListData.addAll(offers);
                                        }
                                        else {
                                            if (mTotalCount == Integer.MIN_VALUE) {
                                                showDialogSafe(DIALOG_ID_NO_OFFERS);
                                            }
                                        }
                                        mTotalCount = pagedResponse != null ? 
                                                pagedResponse.getTotalCount() : 0;

                                    }
                                    adapter.notifyDataSetChanged();
                                }
                                
                            }.execute();
                            
                        }

                        /** {@inheritDoc} */
                        @Override
                        public void onInvalidate(
                                LoadMoreAdapterProxy adapter) {
                            // Next load re-reads the search field and starts again at offset 0 of
                            // the cleared list.
                            mTotalCount = Integer.MIN_VALUE;
                            mParamSearchString = null;
                        }
                
            }); 
            
            // Outer adapter joining the paging list with its empty view.
            mDailyOffersListAdapter = new NoItemsAdapterProxy(dailyOffersListAdapterProxy, noOffersView);
            mDailyOffersListView.setAdapter(mDailyOffersListAdapter);
            mDailyOffersListView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(
                        AdapterView<?> parent,
                        View view, 
                        int position, 
                        long id) 
                {
                    // Tapping an offer opens its details screen.
                    final Object item = mDailyOffersListView.getAdapter().getItem(position);
                    if (item != null) {
                        final OfferInfo offerInfo = (OfferInfo) item;
                        final Intent intent = new Intent(OffersMapActivity.this, OfferDetailsActivity.class);
                        intent.putExtra("EXTRA_OFFER_ID", 
                                String.valueOf(offerInfo.getCampaignEmailId()));
                        startActivity(intent);
                    }
                }

            });
            
            final AutoCompleteTextView autoCompleteSearchView = 
                    (AutoCompleteTextView) mPageOffersDaily.findViewById(R.id.edit_text_search);
            autoCompleteSearchView.setAdapter(mSearchSuggestionsAdapter);
            // The keyboard's search action clicks this page's search button.
            autoCompleteSearchView.setOnEditorActionListener(new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    
                    boolean eventConsumed = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        eventConsumed = true;
                        mPageOffersDaily.findViewById(R.id.button_search).performClick();
                    }
                    return eventConsumed;
                }
            });
            
            final View clearSearchTextView = mPageOffersDaily.findViewById(R.id.button_clear_text_search);
            clearSearchTextView.setVisibility(View.INVISIBLE);
            autoCompleteSearchView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
       
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
       
                @Override
                public void afterTextChanged(Editable s) {
                    // Emptying the field reloads the list without a search term.
                    if (s.length() == 0) {
                        mPageOffersDaily.findViewById(R.id.button_search).performClick();
                        clearSearchTextView.setVisibility(View.INVISIBLE);
                    }
                    else {
                        clearSearchTextView.setVisibility(View.VISIBLE);
                    }
                }
                
            });
       
            clearSearchTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    autoCompleteSearchView.setText("");
                }
            });
                  
            
            
            mPageOffersDaily.findViewById(R.id.button_search).setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    final InputMethodManager inputMethodManager = 
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard, stores the suggestion, then clears and invalidates the
                    // list to restart paging.
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    mSearchSuggestionsAdapter.addSuggestion(((EditText) mPageOffersDaily.findViewById(R.id.edit_text_search))
                            .getText().toString());
                    
                    mDailyOffersListData.clear();
                    mDailyOffersListAdapter.notifyDataSetInvalidated();
                }
            });
            
        }
        else if (mDailyOffersListData.size() == 0) {
            mDailyOffersListAdapter.notifyDataSetInvalidated();
        }

    }
    
    /**
     * Same setup as the daily page for exclusive offers, except that a failed or empty first page
     * removes the EXCLUSIVE tab and returns to the map page.
     */
    private final void onExclusiveOffersPageSelected() {
        
        // GoogleAnalytics: track selected page
        GoogleAnalyticsTracker.getInstance().sendScreen(ANALYTICS_NAME_EXCLUSIVE_OFFERS_PAGE);
        
        if (mExclusiveOffersListView == null) {
            mExclusiveOffersListData = new ArrayList<OfferInfo>();
            mExclusiveOffersListView = (ListView) mPageOffersExclusive.findViewById(R.id.list_offers_exclusive);
            mExclusiveOffersListView.setVerticalFadingEdgeEnabled(true);
            
            
            final OffersListAdapter exclusiveOffersListAdapter = new OffersListAdapter(
                    OffersMapActivity.this, 
                    mExclusiveOffersListData);
            
            mPagesOffersListAdapterMap.put(mActivePageIndex, exclusiveOffersListAdapter);
                
            final View noOffersView = getLayoutInflater().inflate(R.layout.view_list_no_items, null);
            ((TextView) noOffersView.findViewById(R.id.text_no_items)).setText(R.string.KMsgNoSearchResults);
            
            final LoadMoreAdapterProxy exclusiveOffersListAdapterProxy = new LoadMoreAdapterProxy(
                    OffersMapActivity.this, 
                    exclusiveOffersListAdapter, 
                    new LoadMoreHandler() {
                
                        // Search text and total for the current run; Integer.MIN_VALUE marks a run
                        // with no page yet.
                        private String mParamSearchString;

                        private int mTotalCount = Integer.MIN_VALUE;

                        /** {@inheritDoc} */
                        @Override
                        public boolean hasMore(
                                LoadMoreAdapterProxy adapter) {
                            // Loads until the list reaches the total reported by the server.
                            return mTotalCount == Integer.MIN_VALUE || 
                                    mExclusiveOffersListData.size() < mTotalCount;
                        }

                        /** {@inheritDoc} */
                        @Override
                        public void onLoadMore(
                                final LoadMoreAdapterProxy adapter) {
                            
                            new AsyncTask<Void, Void, HttpResponse<PagedResponse<List<OfferInfo>>>>() {

                                private Throwable mError;
                                
                                /** {@inheritDoc} */
                                @Override
                                protected void onPreExecute() {
                                    
                                    // The search text is read once per run.
                                    if (mTotalCount == Integer.MIN_VALUE) {
                                        mParamSearchString = ((EditText) mPageOffersExclusive.findViewById(R.id.edit_text_search))
                                                .getText().toString();
                                        
                                    }
                                    
                                }

                                /** {@inheritDoc} */
                                @Override
                                protected HttpResponse<PagedResponse<List<OfferInfo>>> doInBackground(Void... _ignore) {
                                    
                                    HttpResponse<PagedResponse<List<OfferInfo>>> response = null;
                                    
                                    try {
                                    
                                        // Offset is the number of exclusive offers already shown.
                                        response = WebApi.getInstance().getOffersExclusive(mExclusiveOffersListData.size(), 
                                            OFFERS_LIST_PAGE_LIMIT, mParamSearchString);
                                    }
                                    catch (Throwable t) {
                                        Log.e("InZonaTa.roApp", t.getMessage(), t);
                                        mError = t;
                                    }                                    

                                    return response;
                                }

                                /** {@inheritDoc} */
                                @Override
                                protected void onPostExecute(HttpResponse<PagedResponse<List<OfferInfo>>> response) {
                                    // Set when the page has nothing to show: after any failure, or
                                    // when the first page of a run is empty.
                                    boolean bRemoveExclusivePage = false;
                                    
                                    if (mError != null || response == null || response.getCode() != HttpStatus.SC_OK) {
                                        mTotalCount = 0;
                                        bRemoveExclusivePage = true;
                                        showErrorNotification(R.string.KErrLoadExclusiveOffers, getString(R.string.KErrLoadExclusiveOffers));
                                    }
                                    else {
                                        final PagedResponse<List<OfferInfo>> pagedResponse = response.getObject();
                                        final List<OfferInfo> offers = pagedResponse != null ? 
                                                pagedResponse.getData() : null;
                                        // Offers are appended; only an empty first page counts as
                                        // no exclusive offers, while an empty later page changes
                                        // nothing.
                                        if (offers != null && offers.size() > 0) {
                                            mExclusiveOffersListData.addAll(offers);
                                        }
                                        else {
                                            if (mTotalCount == Integer.MIN_VALUE) {
                                                bRemoveExclusivePage = true;
                                                showDialogSafe(DIALOG_ID_NO_OFFERS);
                                            }
                                        }
                                        mTotalCount = pagedResponse != null ? 
                                                pagedResponse.getTotalCount() : 0;

                                    }
                                    
                                    // The tab is removed if still present, the pager is notified,
                                    // and then the LOCAL index, looked up after the removal,
                                    // becomes current.
                                    if (bRemoveExclusivePage) {
                                        // hide Exclusive Offers page
                                        if (mViewPagerAdapter.getPageIndex(Page.EXCLUSIVE) != -1) {
                                            mViewPagerModel.remove(mViewPagerAdapter.getPageIndex(Page.EXCLUSIVE));
                                            mViewPagerAdapter.notifyDataSetChanged();
                                        }
                                        mViewPager.setCurrentItem(mViewPagerAdapter.getPageIndex(Page.LOCAL), true);
                                    }
                                    
                                    adapter.notifyDataSetChanged();
                                }
                                
                            }.execute();
                            
                        }

                        /** {@inheritDoc} */
                        @Override
                        public void onInvalidate(
                                LoadMoreAdapterProxy adapter) {
                            // Next load starts a new run from the search field.
                            mTotalCount = Integer.MIN_VALUE;
                            mParamSearchString = null;
                        }
                
            }); 
            
            // Outer adapter joining the paging list with its empty view.
            mExclusiveOffersListAdapter = new NoItemsAdapterProxy(exclusiveOffersListAdapterProxy, noOffersView);
            mExclusiveOffersListView.setAdapter(mExclusiveOffersListAdapter);
            mExclusiveOffersListView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(
                        AdapterView<?> parent,
                        View view, 
                        int position, 
                        long id) 
                {
                    // Tapping an offer opens its details screen.
                    final Object item = mExclusiveOffersListView.getAdapter().getItem(position);
                    if (item != null) {
                        final OfferInfo offerInfo = (OfferInfo) item;
                        final Intent intent = new Intent(OffersMapActivity.this, OfferDetailsActivity.class);
                        intent.putExtra("EXTRA_OFFER_ID", 
                                String.valueOf(offerInfo.getCampaignEmailId()));
                        startActivity(intent);
                    }
                }

            });
            
            final AutoCompleteTextView autoCompleteSearchView = 
                    (AutoCompleteTextView) mPageOffersExclusive.findViewById(R.id.edit_text_search);
            autoCompleteSearchView.setAdapter(mSearchSuggestionsAdapter);
            // The keyboard's search action clicks this page's search button.
            autoCompleteSearchView.setOnEditorActionListener(new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    
                    boolean eventConsumed = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        eventConsumed = true;
                        mPageOffersExclusive.findViewById(R.id.button_search).performClick();
                    }
                    return eventConsumed;
                }
            });
            
            final View clearSearchTextView = mPageOffersExclusive.findViewById(R.id.button_clear_text_search);
            clearSearchTextView.setVisibility(View.INVISIBLE);
            autoCompleteSearchView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
       
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
       
                @Override
                public void afterTextChanged(Editable s) {
                    // Emptying the field reloads the list without a search term.
                    if (s.length() == 0) {
                        mPageOffersExclusive.findViewById(R.id.button_search).performClick();
                        clearSearchTextView.setVisibility(View.INVISIBLE);
                    }
                    else {
                        clearSearchTextView.setVisibility(View.VISIBLE);
                    }
                }
                
            });
       
            clearSearchTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    autoCompleteSearchView.setText("");
                }
            });
                  
            
            
            mPageOffersExclusive.findViewById(R.id.button_search).setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    final InputMethodManager inputMethodManager = 
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard, stores the suggestion, then clears and invalidates the
                    // list to restart paging.
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    mSearchSuggestionsAdapter.addSuggestion(((EditText) mPageOffersExclusive.findViewById(R.id.edit_text_search))
                            .getText().toString());
                    
                    mExclusiveOffersListData.clear();
                    mExclusiveOffersListAdapter.notifyDataSetInvalidated();
                }
            });
            
        }
        else if (mExclusiveOffersListData.size() == 0) {
            mExclusiveOffersListAdapter.notifyDataSetInvalidated();
        }
        
   
    }

    /** {@inheritDoc} */
    @Override
    protected final void onFiltersChanged() {
        
        // Clears the category-filtered lists of built pages and updates marker visibility. Only
        // the active page is invalidated at once; the others reload when next selected, because
        // their selection code invalidates an empty list.
        final Page activePage = mViewPagerAdapter.getPageAt(mActivePageIndex);

        // The local, all and national lists are the ones cleared here; tourism, daily and
        // exclusive keep their offers.
        if (mLocalOffersListAdapter != null) {
            mLocalOffersListData.clear();
            if (activePage == Page.LOCAL) {
                mLocalOffersListAdapter.notifyDataSetInvalidated();
            }
        }
        
        if (mAllOffersListAdapter != null) {
            mAllOffersListData.clear();
            if (activePage == Page.ALL) {
                mAllOffersListAdapter.notifyDataSetInvalidated();
            }
        }
        
        if (mNationalOffersListAdapter != null) {
            mNationalOffersListData.clear();
            if (activePage == Page.NATIONAL) {
                mNationalOffersListAdapter.notifyDataSetInvalidated();
            }
        }
        
        // Same rule as the list queries: no selection or every category selected means no filter,
        // so every offer marker is shown.
        final int[] selectedCategoryIds = BaseActivity.getSelectedFilterCategoryIds();
        if (selectedCategoryIds == null || selectedCategoryIds.length == 0 || 
                (BaseActivity.getCategoryFilters() != null && 
                    selectedCategoryIds.length == BaseActivity.getCategoryFilters().size())) {
            // show all markers
            for (Map.Entry<Marker, OfferPinInfo> pinMarkerEntry : mOfferPinsMap.entrySet()) {
                Marker offerPinMarker = pinMarkerEntry.getKey();
                offerPinMarker.setVisible(true);
            }
        }
        else {
            // filter markers
            for (Map.Entry<Marker, OfferPinInfo> pinMarkerEntry : mOfferPinsMap.entrySet()) {
                Marker offerPinMarker = pinMarkerEntry.getKey();
                OfferPinInfo offerPinInfo = pinMarkerEntry.getValue();
                
                boolean bVisible = false;
                final ArrayList<Integer> offerPinInfoCategoryIds = offerPinInfo.getCategoryIds();
                for (Integer offerPinInfoCategoryId : offerPinInfoCategoryIds) {
                    for (int selectedCategoryId : selectedCategoryIds) {
                        if (selectedCategoryId == offerPinInfoCategoryId) {
                            bVisible = true;
                            break;
                        }
                    }
                    if (bVisible) {
                        break;
                    }
                }
                offerPinMarker.setVisible(bVisible);
            }
            
        }
        
    }

    /**
     * Stores the fix and starts a local pins refresh unless one is running; a null location is
     * ignored.
     */
    private final void onLocationChanged(Location location) {
        if (location != null) {
            final Location myLastLocation = mMyLocation;
            mMyLocation = location;
            // Only the first fix moves the camera, so later fixes do not pull the map away from
            // where the user moved it.
            if (myLastLocation == null) {
                mGoogleMap.moveCamera(
                        CameraUpdateFactory.newCameraPosition(
                                new CameraPosition.Builder().target(new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude()))
                                        .zoom(DEFAULT_ZOOM_TO_LOCATION_LEVEL).build()
                                ));
            }

            // The flag is tested and set under the lock and cleared by the refresh task when it
            // finishes, so fixes arriving during a request start no second one.
            synchronized (SYNC_REFRESH_LOCAL_PINS) {
                if (mIsRefreshingLocalPins == false) {
                    mIsRefreshingLocalPins = true;

                    refreshLocalPins();
                }
            }
        }
    }

    /**
     * Requests pins near the current location and, on the first success, adds markers, fits the
     * camera, shows dialogs and loads all pins; offline, it waits for a connection and retries.
     */
    private final void refreshLocalPins() {
        
        LatLng myPosition = null;

        final NetworkManager networkManager = NetworkManager.getInstance();
        // Offline: shows the check-connection dialog and registers a listener that removes itself
        // and retries once connected; the field keeps it so onDestroy can remove it.
        if (networkManager.isConnected() == false) {
            showDialogSafe(R.string.KMsgCheckConnection, null);
            networkManager.addListener(mLocalPinsNetworkListener = new NetworkListener() {
                @Override
                public void onNetworkEvent(Intent eventIntent) {
                    if (networkManager.isConnected()) {
                        networkManager.removeListener(this);
                        refreshLocalPins();
                    }
                }
            });
        }
        
        else {
            // The position comes from the latest fix; with no fix nothing is requested.
            myPosition = mMyLocation != null ? 
                    new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude()) : null;
            
            if (myPosition != null) {
                final LatLng finalPosition = myPosition;
                new AsyncTask<Void, Void, HttpResponse<Map<String, Object>>>() {
                    
                    private Throwable mError;

                    /** {@inheritDoc} */
                    @Override
                    protected HttpResponse<Map<String, Object>> doInBackground(Void... _ignore) {
                        
                        HttpResponse<Map<String, Object>> response = null;
                        
                        try {
                            
                            response = WebApi.getInstance().getOfferPins(
                                    finalPosition.latitude, finalPosition.longitude);
                        } catch (Throwable t) {
                            Log.e("InZonaTa.roApp", t.getMessage(), t);
                            mError = t;
                        }
                        
                        return response;
                    }

                    /** {@inheritDoc} */
                    @SuppressWarnings("unchecked")
                    @Override
                    protected void onPostExecute(HttpResponse<Map<String, Object>> response) {
                        // On failure the show-list button is hidden, since there is no local list
                        // to show.
                        if (mError != null || response == null || response.getCode() != HttpStatus.SC_OK) {
                            mPageViewsMap.get(Page.LOCAL).findViewById(R.id.button_show_offers_local).setVisibility(View.GONE);
                            showErrorNotification(R.string.KErrLoadLocalOffers, getString(R.string.KErrLoadLocalOffers));
                        }
                        else {
                            Map<String, Object> responseMap = response.getObject();
                            // The response map carries the pin list under "offer_pins" and the
                            // range under "offer_pins_range"; both are cast unchecked.
                            mLocalOfferPins = (List<OfferPinInfo>) responseMap.get("offer_pins");
                            mLocalOffersRange = (Integer) responseMap.get("offer_pins_range");
                            // The button that opens the list is visible only when at least one pin
                            // came back.
                            mPageViewsMap.get(Page.LOCAL).findViewById(R.id.button_show_offers_local)
                                    .setVisibility(mLocalOfferPins == null || mLocalOfferPins.size() == 0 ? View.GONE : View.VISIBLE);
                            if (mHasShownLocalPins == false) {
                                mHasShownLocalPins = true;
                        
                                // With no pins, the no-offers-in-area dialog gets the range in a
                                // bundle; without a range, the generic no-offers dialog is shown.
                                if (mLocalOfferPins == null || mLocalOfferPins.size() == 0) {
                                    if (mLocalOffersRange != null) {
                                        final Bundle bundle = new Bundle();
                                        bundle.putInt("offer_pins_range", mLocalOffersRange);
                                        showDialogSafe(DIALOG_ID_NO_OFFERS_IN_YOUR_AREA, bundle);
                                    }
                                    else {
                                        showDialogSafe(DIALOG_ID_NO_OFFERS);
                                    }
                                }
                                else {

                                    // Local pins are added first so refreshAllPins can skip them.
                                    for (OfferPinInfo offerPin : mLocalOfferPins) {
                                        addMarker(offerPin);
                                    }
                                    
                                }
                                
                                showLocalPins();
                                
                                final PreferencesManager preferencesManager = PreferencesManager.getInstance();
                                final boolean bShowNotificationsDisclaimer = 
                                        preferencesManager.get(PREFERENCE_KEY_SHOW_NOTIFICATIONS_DISCLAIMER, true);
                                // The disclaimer needs a known range other than Integer.MIN_VALUE,
                                // and it is requested once since the flag is then set false.
                                if (bShowNotificationsDisclaimer && mLocalOffersRange != null
                                        && mLocalOffersRange != Integer.MIN_VALUE) {
                                    final Bundle bundle = new Bundle();
                                    bundle.putInt("offer_pins_range", mLocalOffersRange);
                                    showDialogSafe(DIALOG_ID_NOTIFICATIONS_DISCLAIMER, bundle);
                                    // don't show notifications disclaimer again
                                    preferencesManager.set(PREFERENCE_KEY_SHOW_NOTIFICATIONS_DISCLAIMER, false);
                                }
                                
                                // All pins are requested only while none are loaded, so a first
                                // all-pins load that already succeeded is not repeated.
                                if (mAllOfferPins == null || mAllOfferPins.size() == 0) {
                                    refreshAllPins();
                                }
                                
                            }
                        }
                        
                        // Cleared on every completion path so the next location fix can start
                        // another refresh.
                        synchronized (SYNC_REFRESH_LOCAL_PINS) {
                            mIsRefreshingLocalPins = false;
                        }
                    }
                }.execute();

            }
        }

    }

    /**
     * Requests pins without a position and adds markers for those not already among the local
     * pins.
     */
    private final void refreshAllPins() {
        
        new AsyncTask<Void , Void, HttpResponse<Map<String, Object>>>() {
            
            private Throwable mError;

            @Override
            protected HttpResponse<Map<String, Object>> doInBackground(Void... _ignore) {
                
                HttpResponse<Map<String, Object>> response = null;
                
                try {
                
                    // NaN coordinates are passed in place of a position for this request.
                    response = WebApi.getInstance().getOfferPins(Double.NaN, Double.NaN);
                }
                catch (Throwable t) {
                    Log.e("InZonaTa.roApp", t.getMessage(), t);
                    mError = t;
                }
                
                return response;
            }
            
            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(HttpResponse<Map<String, Object>> response) {
                
                if (mError != null || response == null || response.getCode() != HttpStatus.SC_OK) {
                    showErrorNotification(R.string.KErrLoadOffers, getString(R.string.KErrLoadOffers));
                }
                else {
                    Map<String, Object> responseMap = response.getObject();
                    mAllOfferPins = (List<OfferPinInfo>) responseMap.get("offer_pins");
                    // Each pin found in mLocalOfferPins, by List.contains and thus equals, is
                    // skipped because refreshLocalPins has already added its marker.
                    if (mAllOfferPins != null && mAllOfferPins.size() > 0) {
                        
                        
                        for (OfferPinInfo offerPin : mAllOfferPins) {
                            if (mLocalOfferPins != null && mLocalOfferPins.contains(offerPin)) {
                                continue;
                            }
                            
                            addMarker(offerPin);
                        }
                        
                    }
                    
                }
            }
            
        }.execute();
        
    }
    
    /**
     * Moves the camera so the user's position, or the default position without a fix, and every
     * local pin fit on screen.
     */
    private final void showLocalPins() {
        
        if (mLocalOfferPins != null && mLocalOfferPins.size() > 0) {
            // zoom to show local offers pins
            LatLng myPosition = null;
            if (mMyLocation != null) {
                myPosition = new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude());
            }
    
            LatLng mapPosition = myPosition != null ? myPosition : DEFAULT_MAP_POSITION;
    
            // The bounds start at the reference position and then grow to every pin. With the user
            // at (10.0, 20.0) and pins at (10.5, 20.2) and (9.8, 20.1), south is 9.8, north 10.5,
            // west 20.0 and east 20.2.
            double south = mapPosition != null ? mapPosition.latitude : 90;
            double north = mapPosition != null ? mapPosition.latitude : -90;
            double east = mapPosition != null ? mapPosition.longitude : -180;
            double west = mapPosition != null ? mapPosition.longitude : 180;
    
            for (OfferPinInfo offerPin : mLocalOfferPins) {
                if (south > offerPin.getLatitude()) {
                    south = offerPin.getLatitude();
                }
                if (north < offerPin.getLatitude()) {
                    north = offerPin.getLatitude();
                }
                if (west > offerPin.getLongitude()) {
                    west = offerPin.getLongitude();
                }
                if (east < offerPin.getLongitude()) {
                    east = offerPin.getLongitude();
                }
            }
    
            // the map may not be laid out yet, so fall back to the display size
            final int mapWidth = mMapView.getWidth();
            final int mapHeight = mMapView.getHeight();
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The padding is 75 dp converted to pixels and truncated: at density 1.5 that is
            // 112.5, cast to 112.
            if (mapWidth == 0 || mapHeight == 0) {
                final Display display = getWindowManager().getDefaultDisplay();
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                        new LatLngBounds(new LatLng(south, west), new LatLng(north, east)), display.getWidth(), display.getHeight(), 
                        (int) (75 * displayMetrics.density)));
            }
            else {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                    new LatLngBounds(new LatLng(south, west), new LatLng(north, east)), 
                    (int) (75 * displayMetrics.density)));
            }
        }
        
    }
    
    /**
     * Fits the camera to the points of the drawn route polyline; with no polyline it does nothing.
     */
    private final void showActiveRoute() {
        
        if (mActiveRoutePolyline != null) {
            // zoom to show the active route
            double south = 90;
            double north = -90;
            double east = -180;
            double west = 180;
            
            final List<LatLng> points = mActiveRoutePolyline.getPoints();
            for (LatLng point : points) {
                if (south > point.latitude) {
                    south = point.latitude;
                }
                if (north < point.latitude) {
                    north = point.latitude;
                }
                if (west > point.longitude) {
                    west = point.longitude;
                }
                if (east < point.longitude) {
                    east = point.longitude;
                }
            }
    
            // the map may not be laid out yet, so fall back to the display size
            final int mapWidth = mMapView.getWidth();
            final int mapHeight = mMapView.getHeight();
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Same layout fallback and 75 dp padding as showLocalPins.
            if (mapWidth == 0 || mapHeight == 0) {
                final Display display = getWindowManager().getDefaultDisplay();
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                        new LatLngBounds(new LatLng(south, west), new LatLng(north, east)), display.getWidth(), display.getHeight(), 
                        (int) (75 * displayMetrics.density)));
            }
            else {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                        new LatLngBounds(new LatLng(south, west), new LatLng(north, east)), 
                        (int) (75 * displayMetrics.density)));
            }
            
        }
        
    }

    /**
     * Adds a marker for one pin, with an icon for the screen density when the pin has an image
     * URL, or the default pin icon otherwise; each marker that is created is recorded in
     * mOfferPinsMap.
     */
    private final void addMarker(final OfferPinInfo offerPinInfo) {
        if (offerPinInfo != null) {
            Bitmap offerMarkerBitmap = null;
            
            String pinImageUrl = offerPinInfo.getPinImage();
            if (pinImageUrl != null && pinImageUrl.length() > 0) {
                final DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    
                String resolution = null;
                // Maps the display density to a folder name; densities not listed here fall back
                // to mdpi.
                switch (displayMetrics.densityDpi) {
                case DisplayMetrics.DENSITY_HIGH:
                    resolution = "hdpi";
                    break;
    
                case DisplayMetrics.DENSITY_LOW:
                    resolution = "ldpi";
                    break;
    
                case DisplayMetrics.DENSITY_MEDIUM:
                    resolution = "mdpi";
                    break;
    
                case DisplayMetrics.DENSITY_XHIGH:
                    resolution = "xhdpi";
                    break;
    
                default:
                    resolution = "mdpi";
                    break;
                }
                
                // Inserts the density folder before the file name: "img/pin.png" at high density
                // becomes "img/" + "/mobile/android/hdpi/" + "pin.png", that is
                // "img//mobile/android/hdpi/pin.png". A URL without a slash gets the folder as its
                // prefix.
                final int imageFileNameIndex = pinImageUrl != null ? 
                        (pinImageUrl.lastIndexOf('/') + 1) : -1;
                
                pinImageUrl = imageFileNameIndex == -1 ? 
                        null : 
                            pinImageUrl.substring(0, imageFileNameIndex)
                                + String.format("/mobile/android/%1$s/", resolution)
                                + pinImageUrl.substring(imageFileNameIndex);
                
                try {
                    try {
                        // Icon lookup order: memory cache, then local storage, then an async
                        // download; each IOException is logged and the next source is tried.
                        offerMarkerBitmap = mBitmapManager.getCachedBitmap(pinImageUrl);
                    } catch (IOException e) {
                        Log.e("InZonaTa.roApp", e.getMessage(), e);
                    }
                    if (offerMarkerBitmap == null) {
                        try {
                            offerMarkerBitmap = mBitmapManager.getLocalBitmap(pinImageUrl);
                        } catch (IOException e) {
                            Log.e("InZonaTa.roApp", e.getMessage(), e);
                        }

                    }
                    if (offerMarkerBitmap == null) {
                        // When no copy is at hand, the marker is added only when the download
                        // finishes, with the icon or, on error, the default pin; either way it is
                        // recorded in mOfferPinsMap.
                        mBitmapManager.getBitmapAsync(pinImageUrl, new BitmapLoadListener() {

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap) {
                                final Marker marker = addMarker(offerPinInfo.getLatitude(), 
                                        offerPinInfo.getLongitude(), 
                                        offerPinInfo.getTitle(), 
                                        offerPinInfo.getShortDescription(), 
                                        bitmap);
                                if (marker != null) {
                                    mOfferPinsMap.put(marker, offerPinInfo);
                                }
                            }

                            @Override
                            public void onBitmapLoadError(Throwable error) {
                                Log.e("InZonaTa.roApp", error.getMessage(), error);
                                final Marker marker = addMarker(offerPinInfo.getLatitude(), 
                                        offerPinInfo.getLongitude(), 
                                        offerPinInfo.getTitle(), 
                                        offerPinInfo.getShortDescription(), 
                                        null);
                                if (marker != null) {
                                    mOfferPinsMap.put(marker, offerPinInfo);
                                }
                            }

                        });
                        
                    }
                }
                catch (Throwable t) {
                    Log.e("InZonaTa.roApp", t.getMessage(), t);
                }
            
                // A cached or local icon lets the marker be added right away.
                if (offerMarkerBitmap != null) {
                    final Marker marker = addMarker(offerPinInfo.getLatitude(), 
                            offerPinInfo.getLongitude(), 
                            offerPinInfo.getTitle(), 
                            offerPinInfo.getShortDescription(), 
                            offerMarkerBitmap);
                    if (marker != null) {
                        mOfferPinsMap.put(marker, offerPinInfo);
                    }
                }
            }
            else {
                // Pins without an image URL get the default pin icon.
                final Marker marker = addMarker(offerPinInfo.getLatitude(), 
                        offerPinInfo.getLongitude(), 
                        offerPinInfo.getTitle(), 
                        offerPinInfo.getShortDescription(), 
                        null /* offerMarkerBitmap */);
                if (marker != null) {
                    mOfferPinsMap.put(marker, offerPinInfo);
                }
            }
            
        }
        
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int dialogId, Bundle args) {
        
        // Builds the screen's custom dialogs for the showDialog mechanism; each one calls
        // removeDialog when dismissed so it is rebuilt next time with fresh text and button
        // visibility.
        Dialog dialog;
        
        if (dialogId == DIALOG_ID_NO_OFFERS_IN_YOUR_AREA) {
            final View dialogView = getLayoutInflater().inflate(R.layout.view_dialog_no_offers, null);
            ((TextView) dialogView.findViewById(R.id.text_message)).setText(
                    String.format(getString(DIALOG_ID_NO_OFFERS_IN_YOUR_AREA), mLocalOffersRange));
            dialog = new Dialog(this, R.style.Dialog);
            dialog.setTitle(null);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(dialogView);
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    OffersMapActivity.this.removeDialog(DIALOG_ID_NO_OFFERS_IN_YOUR_AREA);
                }
            });
            final Dialog finalDialog = dialog;
            // Every button runs its action and then dismisses the dialog; the close button only
            // dismisses.
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                /** {@inheritDoc} */
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                    case R.id.button_close:
                        // nothing to do here
                        break;
                    
                    case R.id.button_change_filters:
                        onButtonFilterSearchClicked();
                        break;
                        
                    case R.id.button_all_offers:
                        mViewPager.setCurrentItem(mViewPagerAdapter.getPageIndex(Page.ALL), true);
                        break;
                        
                    case R.id.button_local_offers:
                        mViewPager.setCurrentItem(mViewPagerAdapter.getPageIndex(Page.LOCAL), true);
                        break;
                        
                    case R.id.button_national_offers:
                        mViewPager.setCurrentItem(mViewPagerAdapter.getPageIndex(Page.NATIONAL), true);
                        break;
                        
                    case R.id.button_tourism_offers:
                        mViewPager.setCurrentItem(mViewPagerAdapter.getPageIndex(Page.TOURISM), true);
                        break;
                        
                    }
                    finalDialog.dismiss();
                }
            };
            dialogView.findViewById(R.id.button_close).setOnClickListener(onClickListener);
            
            // Buttons that lead to the page already shown are hidden, chosen from the page at
            // mActivePageIndex when the dialog is built.
            final Page page = mViewPagerAdapter.getPageAt(mActivePageIndex);
            
            final Button buttonLocalOffers = (Button) dialogView.findViewById(R.id.button_local_offers);
            buttonLocalOffers.setVisibility(page == Page.LOCAL ? View.GONE : View.VISIBLE);
            buttonLocalOffers.setOnClickListener(onClickListener);
            
            final Button buttonAllOffers = (Button) dialogView.findViewById(R.id.button_all_offers);
            buttonAllOffers.setVisibility(page == Page.ALL ? View.GONE : View.VISIBLE);
            buttonAllOffers.setOnClickListener(onClickListener);
            
            final Button buttonNationalOffers = (Button) dialogView.findViewById(R.id.button_national_offers);
            buttonNationalOffers.setVisibility(page == Page.NATIONAL ? View.GONE : View.VISIBLE);
            buttonNationalOffers.setOnClickListener(onClickListener);
            
            final Button buttonTourismOffers = (Button) dialogView.findViewById(R.id.button_tourism_offers);
            buttonTourismOffers.setVisibility(page == Page.TOURISM ? View.GONE : View.VISIBLE);
            buttonTourismOffers.setOnClickListener(onClickListener);
            
            final Button buttonChangeFilters = (Button) dialogView.findViewById(R.id.button_change_filters);
            // The change-filters button is hidden on the daily and local pages and shown on the
            // rest.
            buttonChangeFilters.setVisibility(page == Page.DAILY || 
                    page == Page.LOCAL ? View.GONE : View.VISIBLE);
            buttonChangeFilters.setOnClickListener(onClickListener);
        }
        else if (dialogId == DIALOG_ID_NO_OFFERS) {
            // Same layout and buttons as the in-area dialog, without replacing the message text.
            final View dialogView = getLayoutInflater().inflate(R.layout.view_dialog_no_offers, null);
            dialog = new Dialog(this, R.style.Dialog);
            dialog.setTitle(null);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(dialogView);
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    OffersMapActivity.this.removeDialog(DIALOG_ID_NO_OFFERS);
                }
            });
            final Dialog finalDialog = dialog;
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                /** {@inheritDoc} */
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                    case R.id.button_close:
                        // nothing to do here
                        break;
                    
                    case R.id.button_change_filters:
                        onButtonFilterSearchClicked();
                        break;
                        
                    case R.id.button_all_offers:
                        mViewPager.setCurrentItem(mViewPagerAdapter.getPageIndex(Page.ALL), true);
                        break;
                        
                    case R.id.button_local_offers:
                        mViewPager.setCurrentItem(mViewPagerAdapter.getPageIndex(Page.LOCAL), true);
                        break;
                        
                    case R.id.button_national_offers:
                        mViewPager.setCurrentItem(mViewPagerAdapter.getPageIndex(Page.NATIONAL), true);
                        break;
                        
                    case R.id.button_tourism_offers:
                        mViewPager.setCurrentItem(mViewPagerAdapter.getPageIndex(Page.TOURISM), true);
                        break;
                        
                    }
                    finalDialog.dismiss();
                }
            };
            dialogView.findViewById(R.id.button_close).setOnClickListener(onClickListener);

            final Page page = mViewPagerAdapter.getPageAt(mActivePageIndex);
            
            final Button buttonLocalOffers = (Button) dialogView.findViewById(R.id.button_local_offers);
            buttonLocalOffers.setVisibility(page == Page.LOCAL ? View.GONE : View.VISIBLE);
            buttonLocalOffers.setOnClickListener(onClickListener);
            
            final Button buttonAllOffers = (Button) dialogView.findViewById(R.id.button_all_offers);
            buttonAllOffers.setVisibility(page == Page.ALL ? View.GONE : View.VISIBLE);
            buttonAllOffers.setOnClickListener(onClickListener);
            
            final Button buttonNationalOffers = (Button) dialogView.findViewById(R.id.button_national_offers);
            buttonNationalOffers.setVisibility(page == Page.NATIONAL ? View.GONE : View.VISIBLE);
            buttonNationalOffers.setOnClickListener(onClickListener);
            
            final Button buttonTourismOffers = (Button) dialogView.findViewById(R.id.button_tourism_offers);
            buttonTourismOffers.setVisibility(page == Page.TOURISM ? View.GONE : View.VISIBLE);
            buttonTourismOffers.setOnClickListener(onClickListener);
            
            final Button buttonChangeFilters = (Button) dialogView.findViewById(R.id.button_change_filters);
            buttonChangeFilters.setVisibility(page == Page.DAILY || 
                    page == Page.LOCAL ? View.GONE : View.VISIBLE);
            buttonChangeFilters.setOnClickListener(onClickListener);
        }

        else if (dialogId == DIALOG_ID_NO_LOCATION_PROVIDERS_ENABLED) {
            // Offers the system location settings and the pages that need no location.
            final View dialogView = getLayoutInflater().inflate(R.layout.view_dialog_no_location_providers, null);
            dialog = new Dialog(this, R.style.Dialog);
            dialog.setTitle(null);
            dialog.setCancelable(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView);
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    OffersMapActivity.this.removeDialog(DIALOG_ID_NO_LOCATION_PROVIDERS_ENABLED);
                }
            });
            final Dialog finalDialog = dialog;
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                /** {@inheritDoc} */
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                    case R.id.button_close:
                        // nothing to do here
                        break;
                    
                    case R.id.button_location_settings:
                        // Opens the system location source settings; returning to this screen runs
                        // onResume, which repeats the provider check on the local page.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        break;

                    case R.id.button_all_offers:
                        mViewPager.setCurrentItem(mViewPagerAdapter.getPageIndex(Page.ALL), true);
                        break;

                    case R.id.button_national_offers:
                        mViewPager.setCurrentItem(mViewPagerAdapter.getPageIndex(Page.NATIONAL), true);
                        break;

                    case R.id.button_tourism_offers:
                        mViewPager.setCurrentItem(mViewPagerAdapter.getPageIndex(Page.TOURISM), true);
                        break;

                    }
                    finalDialog.dismiss();
                }
            };
            dialogView.findViewById(R.id.button_close).setOnClickListener(onClickListener);
            dialogView.findViewById(R.id.button_all_offers).setOnClickListener(onClickListener);
            dialogView.findViewById(R.id.button_national_offers).setOnClickListener(onClickListener);
            dialogView.findViewById(R.id.button_tourism_offers).setOnClickListener(onClickListener);
            dialogView.findViewById(R.id.button_location_settings).setOnClickListener(onClickListener);
        }
        else if (dialogId == DIALOG_ID_NOTIFICATIONS_DISCLAIMER) {
            // Formats the range from the argument bundle; its only caller in this class passes a
            // bundle with "offer_pins_range".
            final View dialogView = getLayoutInflater().inflate(R.layout.view_dialog_notifications_disclaimer, null);
            ((TextView) dialogView.findViewById(R.id.text_message)).setText(
                    String.format(getString(DIALOG_ID_NOTIFICATIONS_DISCLAIMER), 
                            args.getInt("offer_pins_range")));
            dialog = new Dialog(this, R.style.Dialog);
            dialog.setTitle(null);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(dialogView);
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    OffersMapActivity.this.removeDialog(DIALOG_ID_NOTIFICATIONS_DISCLAIMER);
                }
            });
            final Dialog finalDialog = dialog;
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                /** {@inheritDoc} */
                @Override
                public void onClick(View view) {
                    finalDialog.dismiss();
                }
            };
            dialogView.findViewById(R.id.button_ok).setOnClickListener(onClickListener);
            dialogView.findViewById(R.id.button_close).setOnClickListener(onClickListener);
        }
        else {
            
            // Other ids, including the check-connection message, are built by the base class.
            dialog = super.onCreateDialog(dialogId, args);
        }
    
        return dialog;
    }
    
    /**
     * Adds one marker with the given icon, or the default pin decoded from resources when the icon
     * is null; any failure, including a map that is still null, is logged and returns null, and
     * callers then skip recording it.
     */
    protected final Marker addMarker(double latitude, double longitude, String title, String description, Bitmap icon) {
        Marker marker = null;
        try {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .title(title)
                    .snippet(description)
                    .icon(BitmapDescriptorFactory.fromBitmap(icon != null ? 
                            icon : BitmapFactory.decodeResource(getResources(), R.drawable.pin)));

            marker = mGoogleMap.addMarker(markerOptions);
        }
        catch (Throwable t) {
            Log.e("InZonaTa.roApp", t.getMessage(), t);
        }
        return marker;
    }

    /**
     * Fans map and pager events out to the activity: marker taps center the map and open an offer
     * popup, camera changes go to registered one-shot listeners, and page selections go to
     * onPageSelected.
     */
    private final class MapHandler
            implements InfoWindowAdapter, OnInfoWindowClickListener, OnMarkerClickListener,
                OnCameraChangeListener, ViewPager.OnPageChangeListener 
    {

        /**
         * Listeners notified on camera changes, guarded by the list's own lock; onCameraChange
         * iterates a copy so listeners can remove themselves while being called.
         */
        private final ArrayList<OnCameraChangeListener> mCameraChangeListeners = 
                new ArrayList<OnCameraChangeListener>();
        
        private final LayoutInflater mLayoutInflater;

        public MapHandler() {
            
            // Kept for inflating info contents and the offer popup.
            mLayoutInflater = (LayoutInflater) OffersMapActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /** {@inheritDoc} */
        @Override
        public View getInfoWindow(Marker marker) {
            
            // not used
            return null;
        }

        /** {@inheritDoc} */
        @Override
        public View getInfoContents(Marker marker) {
            
            // Used only for markers whose clicks are not consumed, that is those absent from
            // mOfferPinsMap; for offer markers onMarkerClick returns true and opens the popup
            // instead.
            return mLayoutInflater.inflate(R.layout.list_item_terms, null);
        }

        /** {@inheritDoc} */
        @Override
        public void onInfoWindowClick(Marker marker) {
           // do nothing here
        }

        /** {@inheritDoc} */
        @Override
        public boolean onMarkerClick(final Marker marker) {
            // Returns true only for offer markers, which stops the map's default handling, while
            // other markers get the default behavior.
            boolean handled = false;

            final OfferPinInfo markerOfferPinInfo = mOfferPinsMap.get(marker);
            if (markerOfferPinInfo != null) {
                
                // intentionally center the marker on screen first
                final CameraPosition cameraPosition = mGoogleMap.getCameraPosition();
                final LatLng cameraLocation = cameraPosition.target;
                final LatLng markerLocation = marker.getPosition();
                
                // The camera counts as already on the marker when both coordinates are within
                // 0.0001 degrees and the zoom is above 10 or within 0.5 of 13; zoom 11 centered
                // opens the popup at once.
                if (Math.abs(cameraLocation.latitude - markerLocation.latitude) < 0.0001 && 
                        Math.abs(cameraLocation.longitude - markerLocation.longitude) < 0.0001 && 
                        (cameraPosition.zoom > DEFAULT_ZOOM_TO_LOCATION_LEVEL || 
                            Math.abs(cameraPosition.zoom - DEFAULT_ZOOM_TO_MARKER_LEVEL) < 0.5f)) 
                {
                    showOfferInfoMarkerWindow(marker, markerOfferPinInfo);
                    handled = true;
                }
                else {
                    // scroll map to marker then show marker window
                    mGoogleMap.getUiSettings().setAllGesturesEnabled(false);
                    addOnCameraChangeListener(new OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            removeOnCameraChangeListener(this);
                            mGoogleMap.getUiSettings().setAllGesturesEnabled(true);
                            showOfferInfoMarkerWindow(marker, markerOfferPinInfo);
                        }
                    });
                    mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                            new CameraPosition.Builder().target(marker.getPosition())
                                    .zoom(cameraPosition.zoom > DEFAULT_ZOOM_TO_MARKER_LEVEL ? 
                                            cameraPosition.zoom : DEFAULT_ZOOM_TO_MARKER_LEVEL)
                                    .build()));
                    handled = true;
                }
            }
            
            return handled;
        }

        /** {@inheritDoc} */
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            // The copy is taken under the lock and iterated outside it, so a listener that removes
            // itself does not disturb the loop.
            final ArrayList<OnCameraChangeListener> listenersCopy;
            synchronized (mCameraChangeListeners) {
                listenersCopy = new ArrayList<OnCameraChangeListener>(mCameraChangeListeners);
            }
            for (OnCameraChangeListener listener : listenersCopy) {
                listener.onCameraChange(cameraPosition);
            }
        }
        
        /**
         * Duplicate registrations of the same listener are ignored.
         */
        public final void addOnCameraChangeListener(OnCameraChangeListener listener) {
            synchronized (mCameraChangeListeners) {
                if (!mCameraChangeListeners.contains(listener)) {
                    mCameraChangeListeners.add(listener);
                }
            }
        }
        
        public final void removeOnCameraChangeListener(OnCameraChangeListener listener) {
            synchronized (mCameraChangeListeners) {
                mCameraChangeListeners.remove(listener);
            }
        }
        
        /**
         * Opens a focusable popup for an offer with its title and description stripped of HTML,
         * and buttons to close, open details, or fetch and draw a route to the pin.
         */
        private final void showOfferInfoMarkerWindow(final Marker marker, final OfferPinInfo offerPinInfo) {

            final View infoView = mLayoutInflater.inflate(R.layout.view_map_marker_offer, null);
            String offerTitle = Html.fromHtml(offerPinInfo.getTitle()).toString();
            String offerDescription = Html.fromHtml(offerPinInfo.getShortDescription()).toString();
            ((TextView) infoView.findViewById(R.id.text_offer_title)).setText(offerTitle);
            ((TextView) infoView.findViewById(R.id.text_offer_description)).setText(offerDescription);
            
            // Wraps its content and takes focus, so keys go to the popup while it is open.
            final PopupWindow infoViewPopupWindow = new PopupWindow(infoView, 
                    LayoutParams.WRAP_CONTENT, 
                    LayoutParams.WRAP_CONTENT, 
                    true);
            infoViewPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
            
            final View.OnClickListener infoViewPopupWindowClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Close and details dismiss the popup; details opens the offer's screen with
                    // its campaign email id.
                    switch (view.getId()) {
                        case R.id.button_close:
                            infoViewPopupWindow.dismiss();
                            break;
                        
                        case R.id.button_details:
                            infoViewPopupWindow.dismiss();
                            
                            final Intent showOfferDetailsIntent = new Intent(OffersMapActivity.this, 
                                    OfferDetailsActivity.class);
                            showOfferDetailsIntent.putExtra("EXTRA_OFFER_ID", 
                                    offerPinInfo.getCampaignEmailId());
                            startActivity(showOfferDetailsIntent);
                            break;
                            
                        case R.id.button_show_route:
                            // click handled below
                            break;
                    }
                    
                    // Only the route button continues past this point.
                    if (view.getId() != R.id.button_show_route) {
                        return;
                    }
                    
                    // Offline, the check-connection dialog is shown and the popup stays open.
                    if (NetworkManager.getInstance().isConnected() == false) {
                        showDialogSafe(R.string.KMsgCheckConnection, null);
                    }
                    else {
                        infoViewPopupWindow.dismiss();
                        
                        // The map's own fix is preferred; the activity's last stored fix is the
                        // fallback.
                        Location myLocation = mGoogleMap != null ? mGoogleMap.getMyLocation() : null;
                        if (myLocation == null) {
                            myLocation = mMyLocation;
                        }
                        final Location finalMyLocation = myLocation;
                        
                        // Without any fix, the user is told to wait when a provider is enabled, or
                        // that no location source is available otherwise, and no route is
                        // requested.
                        if (myLocation == null) {
                            boolean bIsLocationProvider = false;
                            for (String locationProvider : mLocationProviders) {
                                bIsLocationProvider = mLocationManager.isProviderEnabled(locationProvider);
                                if (true == bIsLocationProvider) {
                                    break;
                                }
                            }
                            if (bIsLocationProvider) {
                                showInfoNotification(R.string.KErrNoLocationAvailablePleaseWait, 
                                        getString(R.string.KErrNoLocationAvailablePleaseWait));
                            }
                            else {
                                showErrorNotification(R.string.KErrNoLocationSourcesAvailable, 
                                        getString(R.string.KErrNoLocationSourcesAvailable));
                            }
                            
                            return;
                        }

                        // show route to marker
                        new AsyncTask<Void, Void, HttpResponse<DirectionsResponse>>() {
                            private Throwable mError;
                            private ProgressDialog mProgressDialog;
                            private Directions.TravelMode mTravelMode;
                            
                            /** {@inheritDoc} */
                            @Override
                            protected void onPreExecute() {
                                // The progress dialog is non-cancelable and dismissed when the
                                // request finishes.
                                mProgressDialog = showProgressDialogSafe(null, getString(R.string.KMsgPleaseWait), true, false);
                                // The travel mode is stored as an ordinal, with DRIVING's ordinal
                                // as default, and mapped back through TravelMode.values().
                                mTravelMode = Directions.TravelMode.values()[
                                        PreferencesManager.getInstance().get("PREFERENCE_ROUTE_METHOD", Directions.TravelMode.DRIVING.ordinal())];
                                
                            }
                            
                            @Override
                            protected HttpResponse<DirectionsResponse> doInBackground(Void... _ignore) {
                                
                                HttpResponse<DirectionsResponse> response = null;
                                
                                try {
                                    // Asks for directions from the user's location to the pin as
                                    // JSON in metric units.
                                    response = new GetDirections(
                                            Directions.RequestOutput.JSON, 
                                            mTravelMode, 
                                            finalMyLocation.getLatitude(), 
                                            finalMyLocation.getLongitude(), 
                                            offerPinInfo.getLatitude(), 
                                            offerPinInfo.getLongitude(), 
                                            true,
                                            Directions.Unit.METRIC).execute();
                                }
                                catch (Throwable t) {
                                    Log.e("InZonaTa.roApp", t.getMessage(), t);
                                    mError = t;
                                }

                                return response;
                            }

                            @Override
                            protected void onPostExecute(HttpResponse<DirectionsResponse> response) {
                                
                                DirectionsRoute route = null;
                                
                                // The dismiss is guarded because the dialog may already be gone; a
                                // failure is only logged.
                                try {
                                    mProgressDialog.dismiss();
                                } catch (Throwable t) {
                                    Log.e("InZonaTa.roApp", t.getMessage(), t);
                                }

                                if (mError != null || response == null || response.getCode() != HttpStatus.SC_OK) {
                                    showErrorNotification(R.string.KErrDirections, getString(R.string.KErrDirections));
                                }
                                else {
                                    DirectionsResponse directionsResponse = response.getObject();
                                    DirectionsRoute[] routes = directionsResponse != null ? 
                                            directionsResponse.getRoutes() : null;
                                    // Only the first route is used; with no routes, a null route
                                    // clears the active one.
                                    route = routes != null && routes.length > 0 ? 
                                            routes[0] : null;
                                    setActiveRoute(route, marker);
                                    showActiveRoute();
                                    
                                }
                            }
                        }.execute();
                        
                    }
                }
            };
            
            infoView.findViewById(R.id.button_close).setOnClickListener(infoViewPopupWindowClickListener);
            infoView.findViewById(R.id.button_show_route).setOnClickListener(infoViewPopupWindowClickListener);
            infoView.findViewById(R.id.button_details).setOnClickListener(infoViewPopupWindowClickListener);
            
            // show marker info window slightly above map
            infoViewPopupWindow.showAtLocation(mMapView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, mMapView.getHeight() / 2 + 5);
        }
        
        /**
         * Removes any drawn route, stores the new one, shows or hides the route info view, and
         * when the route has legs draws every step of every leg as one polyline and fills in the
         * distance and duration texts.
         */
        public final void setActiveRoute(DirectionsRoute route, final Marker marker) {
            
            if (mActiveRoutePolyline != null) {
                // remove existing route
                mActiveRoutePolyline.remove();
                // The old camera listener is removed together with the polyline so stale listeners
                // do not pile up.
                removeOnCameraChangeListener(mActiveRouteCameraChangeListener);
                mActiveRouteCameraChangeListener = null;
            }
            
            mActiveRoute = route;
            final View routeInfoView = mPageViewsMap.get(Page.LOCAL).findViewById(R.id.view_map_route_info);
            // The route info view is shown only while a route is set, so a null route also hides
            // it.
            routeInfoView.setVisibility(route != null ? View.VISIBLE : View.GONE);

            DirectionsLeg[] legs = route != null ? route.getLegs() : null;

            if ( legs != null && legs.length > 0 ) {
                    
                final PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.color(DEFAULT_ROUTE_COLOR);
                polylineOptions.geodesic(true);
                final DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Width is 6 dp converted to pixels, for example 12 pixels at density 2.0.
                polylineOptions.width((int) (DEFAULT_ROUTE_WIDTH_DP * displayMetrics.density));

                // Each leg overwrites the distance and duration texts, so with several legs the
                // last leg's values stay on screen.
                for (int i = 0; i < legs.length; i++) {
                    DirectionsLeg leg = legs[i];
                    
                    ((TextView) routeInfoView.findViewById(R.id.text_route_distance))
                            .setText(String.format(getString(R.string.KDistanceLabel, leg.getDistanceText())));
                    ((TextView) routeInfoView.findViewById(R.id.text_route_duration))
                            .setText(String.format(getString(R.string.KDurationLabel, leg.getDurationText())));
                    
                    ((ImageView) routeInfoView.findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Closing the route reopens the offer popup through onMarkerClick and
                            // then clears the route.
                            onMarkerClick(marker);
                            setActiveRoute(null, null);
                        }
                    });
                    
                    // Step points are appended in order, so the legs and steps join into one
                    // continuous line; steps without a polyline or points are skipped.
                    DirectionsStep[] steps = leg != null ? leg.getSteps() : null;
                    if (steps != null && steps.length > 0) {
                        for (int s = 0; s < steps.length; s++) {
                            DirectionsStep step = steps[s];
                            DirectionsPolyline polyline = step != null ? step.getPolyline() : null;
                            DirectionsLatLng[] points = polyline != null ? polyline.getPoints() : null;
                            if (points != null && points.length > 0) {
                                
                                for (int j = 0; j < points.length; j++) {
                                    DirectionsLatLng latlng = points[j];
                                    polylineOptions.add(new LatLng(latlng.getLatitude(), latlng.getLongitude()));
                                }
                                
                            }
                        }
                    }
                }
                
                // The polyline is kept so it can be removed and so showActiveRoute can fit the
                // camera to its points.
                mActiveRoutePolyline = mGoogleMap.addPolyline(polylineOptions);
                mActiveRouteCameraChangeListener = new OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        
                        if (mActiveRoutePolyline != null) {
                        }
                        
                    }
                };
                // Registered through the handler's own list; the next setActiveRoute call
                // unregisters it.
                addOnCameraChangeListener(mActiveRouteCameraChangeListener);
            }
            
        }

        /** {@inheritDoc} */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            
        }

        /** {@inheritDoc} */
        @Override
        public void onPageSelected(int position) {

            // Pager selections go to the activity's page setup.
            OffersMapActivity.this.onPageSelected(position);
        }

        /** {@inheritDoc} */
        @Override
        public void onPageScrollStateChanged(int state) {
            
        }
    }

    /**
     * Pager adapter over the shared page list: it serves the prebuilt page views and titles and
     * translates between Page values and indexes.
     */
    private static final class OffersPagerAdapter extends PagerAdapter {

        private final Context mContext;
        /**
         * The same list instance as mViewPagerModel, so changes made by the activity are seen here
         * after notifyDataSetChanged.
         */
        private final List<Map.Entry<Page, View>> mPages;

        public OffersPagerAdapter(Context context, List<Map.Entry<Page, View>> pages) {
            
            mContext = context;
            mPages = pages;
        }

        /** {@inheritDoc} */
        @Override
        public int getCount() {
            return mPages.size();
        }

        /**
         * Linear search by identity; returns -1 when the page is not in the pager, as EXCLUSIVE
         * may not be.
         */
        public int getPageIndex(Page page) {
            int pageIndex = -1;
            for (int i = 0; i < mPages.size(); i++) {
                if (mPages.get(i).getKey() == page) {
                    pageIndex = i;
                    break;
                }
            }
            return pageIndex;
        }
        
        /**
         * Throws for an index outside the list, like List.get.
         */
        public final Page getPageAt(int index) {
            return mPages.get(index).getKey();
        }
        
        /** {@inheritDoc} */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view was inflated once in onCreate; it is added to the container here and the
            // view itself is returned as the page key.
            final View page = mPages.get(position).getValue();
            container.addView(page, 0);
            return page;
        }

        /** {@inheritDoc} */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is only removed from the container and stays in the model for later reuse.
            container.removeView((View) object);
        }

        /** {@inheritDoc} */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their views, so identity comparison is enough.
            return view == object;
        }
        
        /** {@inheritDoc} */
        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles come from each Page's title string resource.
            return mContext.getString(mPages.get(position).getKey().titleResourceId);
        }
    }
    
    /**
     * Pages of this screen with their layout, tab title and search filter tabs; being an enum, a
     * value can be passed as the serializable startup extra.
     */
    public enum Page {
        
        /**
         * Every page lists the category and county filter tabs.
         */
        LOCAL(R.layout.view_page_offers_local, R.string.KOffersInYourArea, new BaseActivity.SearchFilterTab[] {
                BaseActivity.SearchFilterTab.CATEGORY, BaseActivity.SearchFilterTab.COUNTY
        }),
        ALL(R.layout.view_page_offers_all, R.string.KAllOffers, new BaseActivity.SearchFilterTab[] {
                BaseActivity.SearchFilterTab.CATEGORY, BaseActivity.SearchFilterTab.COUNTY
        }),
        NATIONAL(R.layout.view_page_offers_national, R.string.KNationalOffers, new BaseActivity.SearchFilterTab[] {
                BaseActivity.SearchFilterTab.CATEGORY, BaseActivity.SearchFilterTab.COUNTY
        }),
        TOURISM(R.layout.view_page_offers_tourism, R.string.KTourism, new BaseActivity.SearchFilterTab[] {
                BaseActivity.SearchFilterTab.CATEGORY, BaseActivity.SearchFilterTab.COUNTY
        }),
        DAILY(R.layout.view_page_offers_daily, R.string.KDailyOffers, new BaseActivity.SearchFilterTab[] {
                BaseActivity.SearchFilterTab.CATEGORY, BaseActivity.SearchFilterTab.COUNTY
        }),
        EXCLUSIVE(R.layout.view_page_offers_exclusive, R.string.KExclusiveOffers, new BaseActivity.SearchFilterTab[] {
                BaseActivity.SearchFilterTab.CATEGORY, BaseActivity.SearchFilterTab.COUNTY
        });
        
        private final int layoutResourceId;
        private final int titleResourceId;
        private final BaseActivity.SearchFilterTab[] supportedFilters;

        /**
         * Stores the resources and filter tabs for each constant.
         */
        private Page(int layoutResourceId, int titleResourceId, BaseActivity.SearchFilterTab[] supportedFilters) {
            this.layoutResourceId = layoutResourceId;
            this.titleResourceId = titleResourceId;
            this.supportedFilters = supportedFilters;
        }
    }

}
