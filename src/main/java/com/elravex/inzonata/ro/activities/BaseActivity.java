/*
 * Gives the app's activities a shared frame: an action bar, a navigation bar, a slide-in
 * notification area and a sliding drawer with category and county/city search-filter tabs.
 * Subclass content goes into a container inside that frame. The filter lists, adapters and
 * selections live in static fields, so every instance works on the same data. Each tab fetches its
 * lists from WebApi in an AsyncTask, and counties fetch their cities only when expanded. On each
 * drawer close the selection is saved as JSON to preferences and a shared timestamp moves forward,
 * so the resumed instance is called at once and others catch up in onResume.
 */
package com.elravex.inzonata.ro.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TabHost;
import android.widget.TextView;

import com.elravex.android.adapters.LazyExpandableListAdapterProxy;
import com.elravex.android.adapters.NoItemsAdapterProxy;
import com.elravex.android.adapters.NoItemsExpandableListAdapterProxy;
import com.elravex.android.app.Activity;
import com.elravex.android.app.Application;
import com.elravex.android.http.HttpResponse;
import com.elravex.android.managers.NetworkManager;
import com.elravex.android.managers.PreferencesManager;
import com.elravex.android.util.ImmutableMapEntry;
import com.elravex.inzonata.ro.GoogleAnalyticsTracker;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.adapters.SearchFilterCategoryAdapter;
import com.elravex.inzonata.ro.adapters.SearchFilterCountyAdapter;
import com.elravex.inzonata.ro.model.FilterCategoryInfo;
import com.elravex.inzonata.ro.model.FilterCityInfo;
import com.elravex.inzonata.ro.model.FilterCountyInfo;
import com.elravex.inzonata.ro.webapi.GetRequest;
import com.elravex.inzonata.ro.webapi.PostRequest;
import com.elravex.inzonata.ro.webapi.RequestValidator;
import com.elravex.inzonata.ro.webapi.WebApi;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply their layout through setContentView and may override the hook methods:
 * onFiltersChanged, the request validators, the analytics pair and the navigation click handlers.
 * The request validator is installed only while an instance is resumed.
 */
public abstract class BaseActivity extends Activity {

	/** Id of the "no connection" dialog **/
	public static final int DIALOG_ID_NO_CONNECTION = R.string.KMsgCheckConnection;

	/**
	 * Keys of the saved filter object, shaped as
	 * {"CATEGORIES":[ids],"COUNTIES":[{"COUNTY_ID":id,"COUNTY_COMPLETE":bool,"CITIES":[ids]}]} by
	 * saveSelectedFilters.
	 */
	private static final String JSON_KEY_CATEGORIES = "CATEGORIES";
	private static final String JSON_KEY_COUNTIES = "COUNTIES";
	private static final String JSON_KEY_CITIES = "CITIES";
	private static final String JSON_KEY_COUNTY_ID = "COUNTY_ID";
	private static final String JSON_KEY_CATEGORIES_COMPLETE = "CATEGORIES_COMPLETE";
	private static final String JSON_KEY_COUNTY_COMPLETE = "COUNTY_COMPLETE";

	/**
	 * Preference key under which saveSelectedFilters stores the JSON string.
	 */
	private static final String PREFERENCE_KEY_FILTERS = "PREFERENCE_KEY_FILTERS";

	/**
	 * The most recently resumed instance, which onFiltersChangedStatic calls at once; onDestroy
	 * clears it only if it still points at that instance.
	 */
	private static BaseActivity sActiveActivity;

	// NOTE: Search categories, counties & cities filters
	private static List<FilterCategoryInfo> sCategoryFilters;
	/**
	 * Unmodifiable county list from the server. An index into it is the "county position" that
	 * keys sCityFilters and sSelectedFilterCities; in the expandable list that county sits at
	 * group position + 1, because group 0 is the select-all row.
	 */
	private static List<FilterCountyInfo> sCountyFilters;
	/**
	 * Cached city lists keyed by county position, not county id, filled one county at a time on
	 * first expand; null until the first city fetch succeeds.
	 */
	private static Map<Integer, List<FilterCityInfo>> sCityFilters;
	/**
	 * Shared category adapter; the click handler treats row 0 as select-all and row n as category
	 * n - 1 of sCategoryFilters.
	 */
	private static SearchFilterCategoryAdapter sCategorySearchFiltersListAdapter;
	/**
	 * Category labels, parsed from HTML, in the same order as sCategoryFilters; the adapter is
	 * built over this list, so it is refilled in place rather than replaced.
	 */
	private static List<CharSequence> sCategorySearchFiltersListItems;
	/**
	 * Categories the user has selected; kept in step with the adapter's own selection flags by
	 * every handler that changes either.
	 */
	private static List<FilterCategoryInfo> sSelectedFilterCategories;
	private static SearchFilterCountyAdapter sCountySearchFiltersListAdapter;
	/**
	 * One entry per county, name mapped to city labels; the label list stays empty until that
	 * county's cities are fetched, which is how the expand handler tells whether to load them.
	 */
	private static List<Entry<CharSequence, List<CharSequence>>> sCountySearchFiltersListItems;
	/**
	 * Counties selected as a whole (saved with COUNTY_COMPLETE true).
	 */
	private static List<FilterCountyInfo> sSelectedFilterCounties;
	/**
	 * Selected cities per county position; a county may appear here while not in
	 * sSelectedFilterCounties, which makes it a partial selection.
	 */
	private static Map<Integer, List<FilterCityInfo>> sSelectedFilterCities;

	/**
	 * Last saved filter object; null until the first save. The loaders read it to restore
	 * selections after fresh lists arrive.
	 */
	private static JSONObject sSelectedFiltersJSONObject;
	/**
	 * Time of the last filter save, shared by all instances; each instance compares it with its
	 * own mFiltersLastChangeTimestamp.
	 */
	private static Date sFiltersLastChangeTimestamp;

	// NOTE: Layout
	private final OnClickListener mOnClickListener = new OnClickListener(this);
	/**
	 * Notifications on screen, keyed by message id, so the same id is never shown twice at once;
	 * guarded by synchronizing on the map itself.
	 */
	private final HashMap<Integer, Notification> mActiveNotifications = new HashMap<Integer, Notification>();
	/**
	 * Created in onCreate on the main thread; the validators post the no-connection dialog through
	 * it so the dialog is shown on that thread.
	 */
	private Handler mUiHandler;
	private SlidingDrawer mSearchFiltersSlidingDrawer;
	private TabHost mTabHost;
	/**
	 * Stays INVALID until the tab-change listener first runs.
	 */
	private SearchFilterTab mActiveSearchFilterTab = SearchFilterTab.INVALID;
	/**
	 * Kept in a field so the drawer-open callback can call it directly.
	 */
	private TabHost.OnTabChangeListener mSearchFilterTabChangeListener;
	/**
	 * These views are created on the first selection of their tab in this instance, not in
	 * onCreate.
	 */
	private View mCategorySearchFiltersTabContent;
	private View mCountySearchFiltersTabContent;
	private ListView mCategorySearchFiltersListView;
	private ExpandableListView mCountySearchFiltersListView;
	private View mCategorySearchFiltersNoItemsView;
	private View mCountySearchFiltersNoItemsView;

	/**
	 * The last filter-change time this instance has reacted to; starts as a copy of the shared
	 * stamp in the constructor.
	 */
	private Date mFiltersLastChangeTimestamp;

	// NOTE: API
	private WebApiRequestValidator mWebApiRequestValidator;

	/**
	 * Builds the frame and the filter drawer. requestWindowFeature has to run before any content
	 * is set, and super.setContentView is used because this class's own setContentView places
	 * views inside container_activity_content, which exists only once activity_base is inflated.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// NOTE: Setting the base content view
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.activity_base);
		mUiHandler = new Handler();
		// The validator wraps this instance; it is installed here and again in each onResume,
		// since onPause removes it.
		mWebApiRequestValidator = new WebApiRequestValidator(this);

		// NOTE: Setting up all the required views
		WebApi.getInstance().setRequestValidator(mWebApiRequestValidator);
		mSearchFiltersSlidingDrawer = (SlidingDrawer) findViewById(R.id.view_search_filters_sliding_drawer);
		mTabHost = (TabHost) mSearchFiltersSlidingDrawer
				.findViewById(android.R.id.tabhost);
		mTabHost.setup();
		// INVALID has zero resource ids, so it gets no tab. Each other tab is tagged with its enum
		// name, which onTabChanged turns back into the enum with valueOf.
		for (SearchFilterTab tab : SearchFilterTab.values()) {
			if (tab != SearchFilterTab.INVALID) {
				final TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tab.name());
				final View tabIndicatorView = getLayoutInflater().inflate(
						R.layout.view_tab_indicator_search_filters, null);
				((TextView) tabIndicatorView
						.findViewById(R.id.tab_indicator_label))
						.setText(getString(tab.titleResId));
				((ImageView) tabIndicatorView
						.findViewById(R.id.tab_indicator_icon))
						.setImageResource(tab.iconResId);
				tabSpec.setIndicator(tabIndicatorView);
				tabSpec.setContent(tab.contentResId);
				mTabHost.addTab(tabSpec);
			}
		}
		// NOTE: Preparing the tab change callback
		mSearchFilterTabChangeListener = new TabHost.OnTabChangeListener() {

			@SuppressWarnings("synthetic-access")
			@Override
			public void onTabChanged(String tabKey) {
				final SearchFilterTab filterTab = SearchFilterTab
						.valueOf(tabKey);
				// Passes the still-unchanged field as the previous tab;
				// onActiveSearchFilterTabChanged then overwrites it.
				onActiveSearchFilterTabChanged(filterTab,
						mActiveSearchFilterTab);
			}
		};

		// NOTE: Adding a listener to get callbacks when the drawers get open /
		// close
		mSearchFiltersSlidingDrawer
				.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

					@SuppressWarnings("synthetic-access")
					@Override
					public void onDrawerOpened() {
						// Opening the drawer goes straight to the category loader, see
						// onSearchFiltersSlidingDrawerOpened.
						onSearchFiltersSlidingDrawerOpened();
					}
				});
		mSearchFiltersSlidingDrawer
				.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

					@SuppressWarnings("synthetic-access")
					@Override
					public void onDrawerClosed() {
						// Closing is the point where the selection is saved and listeners are
						// told.
						onSearchFiltersSlidingDrawerClosed();
					}
				});
		mSearchFiltersSlidingDrawer.findViewById(R.id.button_done)
				.setOnClickListener(new View.OnClickListener() {

					@SuppressWarnings("synthetic-access")
					@Override
					public void onClick(View v) {
						// Done only closes the drawer; the save happens in the close listener
						// above.
						mSearchFiltersSlidingDrawer.animateClose();
					}
				});

		// NOTE: Making sure callbacks are still received
		mTabHost.setOnTabChangedListener(mSearchFilterTabChangeListener);

		// NOTE: Setting the categories tab as default active
		mTabHost.setCurrentTabByTag(DEFAULT_SEARCH_FILTER_TAB.name());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the subclass's onCreate, once its content is in place, and wires the action
		// bar and navigation buttons of activity_base.
		setup();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A screen view is sent only when a subclass opts in and also gives a non-empty name; by
		// default neither holds, so nothing is sent.
		if (isGoogleAnalyticsTrackable()) {
			final String activityTrackingName = getGoogleAnalyticsTrackingName();
			if (activityTrackingName != null
					&& activityTrackingName.length() > 0) {
				GoogleAnalyticsTracker.getInstance().sendScreen(
						activityTrackingName);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Becomes the instance that hears filter changes at once.
		sActiveActivity = this;
		WebApi.getInstance().setRequestValidator(mWebApiRequestValidator);
		// Catches up on changes saved while another instance was active. Example: this stamp is
		// 1000 and another activity saved at 2000; on resume 1000 < 2000, so the stamp becomes
		// 2000 and onFiltersChanged runs once.
		if (mFiltersLastChangeTimestamp.getTime() < sFiltersLastChangeTimestamp
				.getTime()) {
			mFiltersLastChangeTimestamp = new Date(
					sFiltersLastChangeTimestamp.getTime());
			onFiltersChanged();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused this instance no longer validates WebApi requests; the next resumed
		// activity installs its own validator.
		WebApi.getInstance().setRequestValidator(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A destroyed activity is told of no more filter changes.
		if (sActiveActivity == this) {
			sActiveActivity = null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;

		switch (id) {
		// The no-connection dialog uses a custom view with settings, cancel and close buttons on
		// the Dialog style.
		case DIALOG_ID_NO_CONNECTION:
			final View dialogView = getLayoutInflater().inflate(
					R.layout.view_dialog_no_connection, null);

			dialog = new Dialog(this, R.style.Dialog);
			dialog.setTitle(null);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
			dialog.setContentView(dialogView);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@SuppressWarnings("synthetic-access")
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Removing the managed dialog on dismiss makes the next showDialog build a new
					// one instead of reusing the cached instance.
					removeDialog(DIALOG_ID_NO_CONNECTION);
				}
			});

			// A final copy lets the anonymous listeners below reach the dialog.
			final Dialog finalDialog = dialog;

			dialogView.findViewById(R.id.button_settings).setOnClickListener(
					new View.OnClickListener() {

						@SuppressWarnings("synthetic-access" )
						@Override
						public void onClick(View v) {
							// Opens the system wireless settings and closes the dialog behind it.
							startActivity(new Intent(
									Settings.ACTION_WIRELESS_SETTINGS));
							finalDialog.dismiss();
						}
					});

			// Cancel and close share one listener that only dismisses.
			View.OnClickListener dialogViewClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finalDialog.dismiss();
				}
			};

			dialogView.findViewById(R.id.button_cancel).setOnClickListener(
					dialogViewClickListener);
			dialogView.findViewById(R.id.button_close).setOnClickListener(
					dialogViewClickListener);

			break;

		default:
			// Every other id goes to the platform handler.
			dialog = super.onCreateDialog(id, args);
			break;
		}

		return dialog;
	}

	/**
	 * All four views share mOnClickListener, which dispatches on view id to the overridable
	 * onXxxClicked methods.
	 */
	private final void setup() {
		((ViewGroup) findViewById(R.id.view_action_bar)).findViewById(
				R.id.image_action_bar_logo).setOnClickListener(mOnClickListener);
		final ViewGroup navigationBar = (ViewGroup) findViewById(R.id.view_navigation_bar);
		navigationBar.findViewById(R.id.button_filter_search)
				.setOnClickListener(mOnClickListener);
		navigationBar.findViewById(R.id.button_map).setOnClickListener(
				mOnClickListener);
		navigationBar.findViewById(R.id.button_my_account).setOnClickListener(
				mOnClickListener);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled;
		// Any key release while the drawer is open only closes it and consumes the event.
		if (mSearchFiltersSlidingDrawer.isOpened()) {
			mSearchFiltersSlidingDrawer.animateClose();
			handled = true;
		} else {
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; only a second press goes to the default handling.
		if (mSearchFiltersSlidingDrawer.isOpened()) {
			mSearchFiltersSlidingDrawer.animateClose();
		} else {
			super.onBackPressed();
		}
	}

	public void setActionBarVisibility(int visibility) {
		findViewById(R.id.view_action_bar).setVisibility(visibility);
	}

	public void setActionBarContentVisibility(int visibility) {
		findViewById(R.id.container_action_bar_content).setVisibility(
				visibility);
	}

	/**
	 * Each call appends another view; earlier views in the container stay.
	 */
	public void setActionBarContent(View value) {
		final ViewGroup contentContainerViewGroup = (ViewGroup) findViewById(R.id.container_action_bar_content);
		contentContainerViewGroup.addView(value);
	}

	@Override
	public void setContentView(int layoutResId) {
		// Every content overload ends in setContentViewInternal; the two without params fill the
		// container in both directions.
		setContentViewInternal(getLayoutInflater().inflate(layoutResId, null),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view) {
		setContentViewInternal(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		setContentViewInternal(view, params);
	}

	private final void setContentViewInternal(View view,
			ViewGroup.LayoutParams params) {
		final ViewGroup contentContainerViewGroup = (ViewGroup) findViewById(R.id.container_activity_content);
		// Old content is removed first, so the container always holds exactly one subclass view.
		contentContainerViewGroup.removeAllViews();
		contentContainerViewGroup.addView(view, params);
	}

	public final void setContentViewVisibility(int visibility) {
		findViewById(R.id.container_activity_content).setVisibility(visibility);
	}

	public void setActionBarIconVisibility(int visiblity) {
		findViewById(R.id.image_action_bar_logo).setVisibility(visiblity);
	}

	@Override
	public void setTitle(int titleId) {
		// Titles go to the action bar text view, not the window title.
		setTitleInternal(getString(titleId));
	}

	@Override
	public void setTitle(CharSequence value) {
		setTitleInternal(value);
	}

	private final void setTitleInternal(CharSequence value) {
		((TextView) findViewById(R.id.text_action_bar_title)).setText(value);
	}

	public final void setTitleVisibility(int titleVisibility) {
		findViewById(R.id.text_action_bar_title).setVisibility(titleVisibility);
	}

	public final void setTitleGravity(int alignment) {
		((TextView) findViewById(R.id.text_action_bar_title))
				.setGravity(alignment);
	}

	public final void showDialogSafe(int id) {
		showDialogSafe(id, null);
	}

	/**
	 * Does nothing once the activity is finishing; any exception from showDialog is logged and
	 * swallowed rather than thrown to the caller.
	 */
	public final void showDialogSafe(int id, Bundle args) {
		if (!isFinishing()) {
			try {
				showDialog(id, args);
			} catch (Throwable e) {
				Log.e("InZonaTa.roApp", e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns null when finishing or when showing failed, so callers must check the result.
	 */
	public ProgressDialog showProgressDialogSafe(CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable) {
		return showProgressDialogSafe(this, title, message, indeterminate,
				cancelable);
	}

	public ProgressDialog showProgressDialogSafe(Context context,
			CharSequence title, CharSequence message, boolean indeterminate,
			boolean cancelable) {
		ProgressDialog dialog = null;
		if (!isFinishing()) {
			try {
				dialog = ProgressDialog.show(context, title, message,
						indeterminate, cancelable);
			} catch (Throwable e) {
				Log.e("InZonaTa.roApp", e.getMessage(), e);
			}
		}
		return dialog;
	}

	/**
	 * Uses the 2000 ms on-screen time and the activity's notification container; messageId is also
	 * the key that stops duplicates.
	 */
	public void showErrorNotification(int messageId, String message) {
		showErrorNotification(messageId, message,
				Notification.SHOW_ON_SCREEN_DURATION);
	}

	public void showErrorNotification(int messageId, String message,
			int displayDuration) {
		showErrorNotification(
				(ViewGroup) findViewById(R.id.container_activity_notifications),
				messageId, message, displayDuration);
	}

	/**
	 * Inflates the error layout with the message text; the info variant below differs only in
	 * layout.
	 */
	public void showErrorNotification(ViewGroup viewGroup, int messageId,
			String message, int displayDuration) {
		final View errorNotificationView = getLayoutInflater().inflate(
				R.layout.view_notification_error, null);
		((TextView) errorNotificationView
				.findViewById(R.id.text_notification)).setText(message);
		showNotification(viewGroup, new Notification(messageId,
				errorNotificationView), displayDuration);
	}

	public void showInfoNotification(int messageId, String message) {
		showInfoNotification(messageId, message,
				Notification.SHOW_ON_SCREEN_DURATION);
	}

	public void showInfoNotification(int messageId, String message,
			int displayDuration) {
		showInfoNotification(
				(ViewGroup) findViewById(R.id.container_activity_notifications),
				messageId, message, displayDuration);
	}

	public void showInfoNotification(ViewGroup viewGroup, int messageId,
			String message, int displayDuration) {
		final View infoNotificationView = getLayoutInflater().inflate(
				R.layout.view_notification_info, null);
		((TextView) infoNotificationView
				.findViewById(R.id.text_notification)).setText(message);
		showNotification(viewGroup, new Notification(messageId,
				infoNotificationView), displayDuration);
	}

	/**
	 * Slides a notification down, holds it, slides it up and removes it. With the defaults the
	 * timeline is 300 ms in, 2000 ms held, 300 ms out, so 2600 ms in all, during which the same id
	 * is rejected.
	 */
	private final void showNotification(final ViewGroup container,
			Notification notification, final int duration) {
		final int id = notification.getId();
		final View notificationView = notification.getView();

		synchronized (mActiveNotifications) {
			// A second request for an id already on screen returns without adding anything.
			if (mActiveNotifications.containsKey(id)) {
				return;
			} else {
				mActiveNotifications.put(id, notification);
			}
		}

		container.addView(notificationView);

		// Starts one view-height above its place (-1 relative to self) and ends at rest; the out
		// animation runs the other way.
		final TranslateAnimation translateInAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, -1,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		translateInAnimation
				.setDuration(Notification.TRANSLATE_IN_DURATION);

		final TranslateAnimation translateOutAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, -1);
		translateOutAnimation
				.setDuration(Notification.TRANSLATE_OUT_DURATION);

		// One listener serves both animations and tells them apart by identity.
		final Animation.AnimationListener animationListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// NOOP
			}

			@SuppressWarnings("synthetic-access")
			@Override
			public void onAnimationEnd(Animation animation) {
				if (animation == translateInAnimation) {
					// At the end of sliding in, the slide out is scheduled after the hold time.
					mUiHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							notificationView
									.startAnimation(translateOutAnimation);
						}
					}, duration);
				} else if (animation == translateOutAnimation) {
					// Removal is posted to run after this callback returns; freeing the id lets
					// the same message be shown again.
					mUiHandler.post(new Runnable() {

						@Override
						public void run() {
							// NOTE: Cleaning up the current animating view
							synchronized (mActiveNotifications) {
								mActiveNotifications.remove(id);
							}
							container.removeView(notificationView);
						}
					});
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// NOOP
			}
		};

		translateInAnimation.setAnimationListener(animationListener);
		translateOutAnimation.setAnimationListener(animationListener);

		notificationView.startAnimation(translateInAnimation);
	}

	/**
	 * Performs the GetRequest validation.<br />
	 * The request will continue processing if this method returns
	 * <code>true</code>. If this method returns <code>false</code>, then the
	 * Get request won't continue processing.<br />
	 * This method is meant to be overridden by extending classes whereby it is
	 * possible to validate the request in a certain manner.
	 * 
	 * @param getRequest
	 *            The Get request object that is to be processed.
	 * @return Whether the request is valid and or not.
	 */
	protected boolean validateGetRequest(GetRequest getRequest) {
		// Blocks the request when offline and posts the no-connection dialog to the main thread
		// through mUiHandler; a connected device gets true and no dialog.
		final boolean isConnected = NetworkManager.getInstance().isConnected();
		if (!isConnected) {
			mUiHandler.post(new Runnable() {

				@Override
				public void run() {
					showDialogSafe(DIALOG_ID_NO_CONNECTION);
				}
			});
		}
		return isConnected;
	}

	/**
	 * Performs the PostRequest validation.<br />
	 * The request will continue processing if this method returns
	 * <code>true</code>. If this method returns <code>false</code>, then the
	 * Post request won't continue processing.<br />
	 * This method is meant to be overridden by extending classes whereby it is
	 * possible to validate the request in a certain manner.
	 * 
	 * @param postRequest
	 *            The Post request object that is to be processed.
	 * @return Whether the request is valid and or not.
	 */
	protected boolean validatePostRequest(PostRequest postRequest) {
		// Same connectivity check as for GET requests, applied to POST requests.
		final boolean isConnected = NetworkManager.getInstance().isConnected();
		if (!isConnected) {
			mUiHandler.post(new Runnable() {

				@Override
				public void run() {
					showDialogSafe(DIALOG_ID_NO_CONNECTION);
				}
			});
		}
		return isConnected;
	}

	/**
	 * Checks if the current activity is Google Analytics trackable or not..<br
	 * />
	 * This method is meant to be overridden by extending classes whereby it is
	 * possible to define that a certain activity is GoogleAnalytics tracked, if
	 * the method returns
	 * <code>true<code> then the callback {@link #getGoogleAnalyticsTrackingName()} will be called
	 * 
	 * @return Whether the activity should be tracked with Google Analytics or not.
	 * @see {@link #getGoogleAnalyticsTrackingName()}
	 */
	protected boolean isGoogleAnalyticsTrackable() {
		return false;
	}

	/**
	 * Gets the Google Analytics tracking name of the current activity.<br />
	 * This method is meant to be overridden by extending classes whereby it
	 * should define the tracking name of the current activity<br />
	 * 
	 * @return The name of the activity that should be used for tracking dependending on <code>true</code> value of 
	 * {@link #isGoogleAnalyticsTrackable()}
	 * @see {@link #isGoogleAnalyticsTrackable()}
	 */
	protected String getGoogleAnalyticsTrackingName() {
		return null;
	}

	/**
	 * Gets called when the search filters sliding drawer is closed
	 */
	protected void onSearchFiltersSlidingDrawerClosed() {
		// Every close saves and notifies, even with no change, so the shared stamp moves forward
		// each time; the filter button loses the highlight set in onButtonFilterSearchClicked.
		onFiltersChangedStatic();
		findViewById(R.id.button_filter_search).setSelected(false);
	}

	/**
	 * Gets called when the search filters sliding drawer is opened
	 */
	protected void onSearchFiltersSlidingDrawerOpened() {
		// NOTE: Making sure it will focus on categories tab
		mSearchFilterTabChangeListener.onTabChanged(DEFAULT_SEARCH_FILTER_TAB
				.name());
	}

	/**
	 * Gets called when the active search filter tab is changed
	 * 
	 * @param activeTab
	 *            The newly selected tab
	 * @param previousTab
	 *            The previously active tab
	 */
	private final void onActiveSearchFilterTabChanged(
			SearchFilterTab activeTab, SearchFilterTab previousTab) {
		// The previous tab is recorded in the field before dispatch; INVALID loads nothing.
		mActiveSearchFilterTab = activeTab;
		switch (activeTab) {
		case CATEGORY:
			onCategorySearchFilterTabSelected();
			break;

		case COUNTY:
			onCountySearchFilterTabSelected();
			break;

		default:
			// NOOP
			break;
		}
	}

	/**
	 * This initializes the category tab and loads it
	 */
	private final void onCategorySearchFilterTabSelected() {
		// Builds the tab's views once per instance, then on every selection ensures the shared
		// containers exist and fetches the categories again.
		if (mCategorySearchFiltersListView == null) {
			mCategorySearchFiltersNoItemsView = getLayoutInflater().inflate(
					R.layout.view_list_no_items, null);
			((TextView) mCategorySearchFiltersNoItemsView
					.findViewById(R.id.text_no_items))
					.setText(R.string.KErrCategoryFiltersUnavailable);
			mCategorySearchFiltersTabContent = mTabHost
					.findViewById(SearchFilterTab.CATEGORY.contentResId);
			mCategorySearchFiltersListView = (ListView) mCategorySearchFiltersTabContent
					.findViewById(R.id.list_search_filters);
			mCategorySearchFiltersListView.setVerticalFadingEdgeEnabled(true);

			// Another instance may already have built the shared adapter; it is attached here,
			// otherwise it is created further down.
			if (sCategorySearchFiltersListAdapter != null) {
				mCategorySearchFiltersListView.setAdapter(new NoItemsAdapterProxy(
						sCategorySearchFiltersListAdapter,
						mCategorySearchFiltersNoItemsView));
			}

			mCategorySearchFiltersListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@SuppressWarnings("synthetic-access" )
						@Override
						public void onItemClick(AdapterView<?> adapterView,
								View view, final int itemIndex, long id) {
							// Clicks do nothing while the list is empty. Row 0 clears the
							// selection and then either deselects all or selects all; row 3, for
							// example, toggles category index 2.
							if (sCategorySearchFiltersListAdapter.getCount() > 0) {
								if (itemIndex == 0) {
									sSelectedFilterCategories.clear();
									if (sCategorySearchFiltersListAdapter
											.areAllSelected()) {
										sCategorySearchFiltersListAdapter
												.setAllSelected(false);
									} else {
										sSelectedFilterCategories
												.addAll(sCategoryFilters);
										sCategorySearchFiltersListAdapter
												.setAllSelected(true);
									}
								} else {
									final int filterIndex = itemIndex - 1;
									if (sCategorySearchFiltersListAdapter
											.isSelected(filterIndex)) {
										sSelectedFilterCategories
												.remove(sCategoryFilters
														.get(filterIndex));
										sCategorySearchFiltersListAdapter
												.setSelected(filterIndex, false);
									} else {
										sSelectedFilterCategories
												.add(sCategoryFilters
														.get(filterIndex));
										sCategorySearchFiltersListAdapter
												.setSelected(filterIndex, true);
									}
								}
								sCategorySearchFiltersListAdapter
										.notifyDataSetChanged();
							}
						}
					});
		}

		// The shared containers are created once per process and reused by later instances.
		if (sSelectedFilterCategories == null) {
			sSelectedFilterCategories = new ArrayList<FilterCategoryInfo>();
		}

		if (sCategorySearchFiltersListItems == null) {
			sCategorySearchFiltersListItems = new ArrayList<CharSequence>();
		}

		if (sCategorySearchFiltersListAdapter == null) {
			sCategorySearchFiltersListAdapter = new SearchFilterCategoryAdapter(
					this, sCategorySearchFiltersListItems);
			mCategorySearchFiltersListView
					.setAdapter(new NoItemsAdapterProxy(
							sCategorySearchFiltersListAdapter,
							mCategorySearchFiltersNoItemsView));
		}

		// Shows the progress view while loading and swaps back to the list when the result
		// arrives.
		new AsyncTask<Void, Void, List<FilterCategoryInfo>>() {
			private Throwable mError;

			@SuppressWarnings("synthetic-access")
			@Override
			protected void onPreExecute() {
				mCategorySearchFiltersTabContent.findViewById(R.id.progress)
						.setVisibility(View.VISIBLE);
				mCategorySearchFiltersTabContent.findViewById(
						R.id.list_search_filters).setVisibility(View.GONE);
			}

			@Override
			protected List<FilterCategoryInfo> doInBackground(Void... params) {
				try {
					final HttpResponse<List<FilterCategoryInfo>> response = WebApi
							.getInstance().getFilterCategories();
					// A non-200 reply gives null without an error, so the list is left as it was
					// and no notification appears; only a thrown exception leads to the error
					// notification.
					if (response.getCode() == HttpURLConnection.HTTP_OK) {
						return response.getObject();
					}
				} catch (Throwable e) {
					Log.e("InZonaTa.roApp", e.getMessage(), e);
					this.mError = e;
				}
				return null;
			}

			@SuppressWarnings("synthetic-access")
			@Override
			protected void onPostExecute(List<FilterCategoryInfo> result) {
				if (this.mError == null) {
					if (result != null) {
						// The label list is refilled in place because the adapter holds a
						// reference to it.
						sCategoryFilters = Collections.unmodifiableList(result);
						sCategorySearchFiltersListItems.clear();
						for (FilterCategoryInfo filterCategoryInfo : sCategoryFilters) {
							sCategorySearchFiltersListItems
									.add(Html.fromHtml(filterCategoryInfo
											.getCategoryName()));
						}
						// With a saved object, the selection is rebuilt from saved ids.
						// getSelectedFilterCategoryIds returns null for an empty array, so then
						// the list is only cleared and the adapter flags are untouched.
						if (sSelectedFiltersJSONObject != null) {
							sSelectedFilterCategories.clear();
							final int[] selectedFilterCategoryIds = getSelectedFilterCategoryIds();
							if (selectedFilterCategoryIds != null) {
								final int selectedFilterCategoryCount = selectedFilterCategoryIds.length;
								final int filterCategoryCount = sCategoryFilters.size();
								if (selectedFilterCategoryCount == 0) {
									// NOTE: No categories selected
									sCategorySearchFiltersListAdapter
											.setAllSelected(false);
								} else if (selectedFilterCategoryCount == filterCategoryCount) {
									// NOTE: All categories selected
									sSelectedFilterCategories
											.addAll(sCategoryFilters);
									sCategorySearchFiltersListAdapter
											.setAllSelected(true);
								} else {
									// NOTE: A number of categories (0 < number <
									// total)
									// selected
									sCategorySearchFiltersListAdapter
											.setAllSelected(false);
									// Otherwise each saved id is matched against every loaded
									// category; ids with no match are skipped.
									FilterCategoryInfo selectedFilterCategory;
									int selectedFilterCategoryId;
									for (int i = 0; i < selectedFilterCategoryCount; i++) {
										selectedFilterCategoryId = selectedFilterCategoryIds[i];
										for (int j = 0; j < filterCategoryCount; j++) {
											selectedFilterCategory = sCategoryFilters
													.get(j);
											if (selectedFilterCategory
													.getCategoryId() == selectedFilterCategoryId) {
												sSelectedFilterCategories
														.add(selectedFilterCategory);
												sCategorySearchFiltersListAdapter
														.setSelected(j, true);
											}
										}
									}
								}
							}
						} else {
							// NOTE: No selected filters, mark all as selected
							sSelectedFilterCategories.addAll(sCategoryFilters);
							sCategorySearchFiltersListAdapter
									.setAllSelected(true);
							onFiltersChangedStatic();
						}
						sCategorySearchFiltersListAdapter
								.notifyDataSetChanged();
					}
				} else {
					// The message id doubles as the notification key, so repeated failures do not
					// stack.
					showErrorNotification(
							R.string.KErrSearchSubcategories,
							getResources().getString(
									R.string.KErrSearchSubcategories));
				}
				mCategorySearchFiltersTabContent.findViewById(R.id.progress)
						.setVisibility(View.GONE);
				mCategorySearchFiltersTabContent.findViewById(
						R.id.list_search_filters).setVisibility(View.VISIBLE);
			}
		}.execute();
	}

	/**
	 * This initializes the county tab and loads it
	 */
	private final void onCountySearchFilterTabSelected() {
		// Builds the county views once per instance, then ensures the county list, fetching it
		// only when no counties are cached.
		if (mCountySearchFiltersListView == null) {
			mCountySearchFiltersNoItemsView = getLayoutInflater().inflate(
					R.layout.view_list_no_items, null);
			((TextView) mCountySearchFiltersNoItemsView
					.findViewById(R.id.text_no_items))
					.setText(R.string.KErrCountyFiltersUnavailable);
			mCountySearchFiltersTabContent = mTabHost
					.findViewById(SearchFilterTab.COUNTY.contentResId);
			mCountySearchFiltersListView = (ExpandableListView) mCountySearchFiltersTabContent
					.findViewById(R.id.expandable_list_search_filters);
			mCountySearchFiltersListView.setVerticalFadingEdgeEnabled(true);

			mCountySearchFiltersListView
					.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

						@SuppressWarnings("synthetic-access" )
						@Override
						public boolean onChildClick(
								ExpandableListView expandableListView,
								View view, final int groupPosition,
								int childPosition, long id) {
							// Group 0 has no children; returning false leaves the click to the
							// default handling.
							final boolean handled;
							if (groupPosition == 0) {
								// NOTE: Same callback as the groups
								handled = false;
							} else {
								final List<FilterCityInfo> filterCities;
								// Tapping a selected city removes it and drops the county from the
								// complete list. Tapping an unselected one adds it, and the county
								// becomes complete once every city is chosen: with 3 cities and 2
								// already selected, the third makes 3 == 3.
								final int countyPosition = groupPosition - 1;
								final FilterCountyInfo filterCountyInfo = sCountyFilters
										.get(countyPosition);
								filterCities = sCityFilters
										.get(countyPosition);
								final FilterCityInfo filterCityInfo = filterCities
										.get(childPosition);
								List<FilterCityInfo> selectedFilterCities = sSelectedFilterCities
										.get(countyPosition);
								if (sCountySearchFiltersListAdapter
										.isCitySelected(groupPosition,
												childPosition)) {
									selectedFilterCities.remove(filterCityInfo);
									sSelectedFilterCounties
											.remove(filterCountyInfo);
								} else {
									if (selectedFilterCities == null) {
										selectedFilterCities = new ArrayList<FilterCityInfo>();
										sSelectedFilterCities.put(
												countyPosition,
												selectedFilterCities);
									}
									selectedFilterCities.add(filterCityInfo);
									if (selectedFilterCities.size() == filterCities
											.size()) {
										sSelectedFilterCounties
												.add(filterCountyInfo);
									}
								}
								// The adapter flags use group position, the maps use county
								// position; both are updated here.
								sCountySearchFiltersListAdapter
										.toggleCitySelection(groupPosition,
												childPosition);
								sCountySearchFiltersListAdapter
										.notifyDataSetChanged();

								handled = true;
							}
							return handled;
						}
					});

			mCountySearchFiltersListView
					.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

						@SuppressWarnings("synthetic-access")
						@Override
						public void onGroupExpand(final int groupPosition) {
							// The select-all row has no cities, so it is collapsed again right
							// away.
							if (groupPosition == 0) {
								// NOTE: Selecting all is not lazy-loaded
								mCountySearchFiltersListView
										.collapseGroup(groupPosition);
							} else {
								final int countyPosition = groupPosition - 1;
								final Entry<CharSequence, List<CharSequence>> entry = sCountySearchFiltersListItems
										.get(countyPosition);
								// Cities are fetched only when the county has no labels and no
								// cached list; otherwise expanding just shows what is there.
								if (entry.getValue().size() == 0) {
									List<FilterCityInfo> filterCityInfoList;
									if (sCityFilters != null) {
										filterCityInfoList = sCityFilters
												.get(Integer
														.valueOf(countyPosition));
									} else {
										filterCityInfoList = null;
									}

									if (filterCityInfoList == null) {
										new AsyncTask<Void, Void, List<FilterCityInfo>>() {
											private Throwable mError;

											@Override
											protected List<FilterCityInfo> doInBackground(
													Void... params) {
												try {
													final HttpResponse<List<FilterCityInfo>> response = WebApi
															.getInstance()
															.getFilterCities(
																	sCountyFilters
																			.get(countyPosition)
																			.getCountyId());
													// As with the other loaders, a non-200 reply is
													// ignored silently and only an exception reaches the
													// error branch.
													if (response.getCode() == HttpURLConnection.HTTP_OK) {
														return response
																.getObject();
													}
												} catch (Throwable e) {
													Log.e("InZonaTa.roApp",
															e.getMessage(), e);
													this.mError = e;
												}
												return null;
											}

											@SuppressWarnings("synthetic-access")
											@Override
											protected void onPostExecute(
													List<FilterCityInfo> result) {
												if (this.mError == null) {
													// A county expanded again while its first fetch
													// ran takes only the first answer.
													if (result != null
															&& (sCityFilters == null || sCityFilters
																	.get(countyPosition) == null)) {
														// The map is created on the first successful city
														// fetch.
														if (sCityFilters == null) {
															sCityFilters = new HashMap<Integer, List<FilterCityInfo>>();
														}
														sCityFilters
																.put(countyPosition,
																		Collections
																				.unmodifiableList(result));
														// Adds labels to the mutable list stored in the
														// county's entry, which the adapter shows as the
														// group's children.
														final List<CharSequence> cityNames = sCountySearchFiltersListItems
																.get(countyPosition)
																.getValue();
														for (FilterCityInfo filterCity : result) {
															cityNames
																	.add(Html
																			.fromHtml(filterCity
																					.getCityName()));
														}
														// Called after this county's children change, before
														// any selection flags are set for them.
														sCountySearchFiltersListAdapter
																.updateSelectionModel();

														final FilterCountyInfo selectedFilterCounty = sCountyFilters
																.get(countyPosition);
														// A county already selected whole gets all of its
														// cities selected, as a copy of the cached list.
														if (sSelectedFilterCounties
																.contains(selectedFilterCounty)) {
															sSelectedFilterCities
																	.put(countyPosition,
																			new ArrayList<FilterCityInfo>(
																					result));
														} else if (sSelectedFiltersJSONObject != null) {
															// Otherwise the saved cities for this county are
															// restored, looked up by county id. Example: county
															// id 12 at position 4 (group 5) saved as [7,9];
															// loaded ids [5,7,8,9] set flags (5,1) and (5,3),
															// clear (5,0) and (5,2), and store [7,9].
															final Map<Integer, int[]> filterSelectedCities = getSelectedFilterCities();
															if (filterSelectedCities != null
																	&& filterSelectedCities
																			.size() > 0) {
																final int[] selectedCountyCityIds = filterSelectedCities
																		.get(selectedFilterCounty
																				.getCountyId());
																if (selectedCountyCityIds != null
																		&& selectedCountyCityIds.length > 0) {
																	final int selectedCityCount = selectedCountyCityIds.length;
																	final int availableCityCount = result
																			.size();
																	final ArrayList<FilterCityInfo> preselectedCitiesForCounty = new ArrayList<FilterCityInfo>(
																			selectedCityCount);
																	FilterCityInfo filterCity;
																	int filterCityId;
																	boolean isSelectedCity;
																	sSelectedFilterCities
																			.put(countyPosition,
																					preselectedCitiesForCounty);
																	for (int i = 0; i < availableCityCount; i++) {
																		filterCity = result
																				.get(i);
																		filterCityId = filterCity
																				.getCityId();
																		isSelectedCity = false;
																		for (int j = 0; j < selectedCityCount; j++) {
																			if (filterCityId == selectedCountyCityIds[j]) {
																				isSelectedCity = true;
																				break;
																			}
																		}

																		if (isSelectedCity) {
																			sCountySearchFiltersListAdapter
																					.setCitySelected(
																							groupPosition,
																							i,
																							true);
																			preselectedCitiesForCounty
																					.add(filterCity);
																		} else {
																			sCountySearchFiltersListAdapter
																					.setCitySelected(
																							groupPosition,
																							i,
																							false);
																		}
																	}
																}
															}
														}
														sCountySearchFiltersListAdapter
																.notifyDataSetChanged();
													}
												} else {
													showErrorNotification(
															R.string.KErrSearchCities,
															getResources()
																	.getString(
																			R.string.KErrSearchCities));
												}
											}
										}.execute();
									}
								}
							}
						}
					});

			// Reuses the shared adapter if another instance made it; group 0 is marked as not
			// lazily loadable.
			if (sCountySearchFiltersListAdapter != null) {
				mCountySearchFiltersListView
						.setAdapter(new LazyExpandableListAdapterProxy(
								this,
								new NoItemsExpandableListAdapterProxy(
										sCountySearchFiltersListAdapter,
										mCountySearchFiltersNoItemsView)) {

							@Override
							public boolean isLazyLoadable(int groupPosition) {
								return groupPosition != 0;
							}
						});
			}
		}

		// With no counties cached, the selection containers and the adapter are created and the
		// list is fetched. If the fetch fails the field stays null, so the next selection of the
		// tab starts over.
		if (sCountyFilters == null) {
			sSelectedFilterCounties = new ArrayList<FilterCountyInfo>();
			sSelectedFilterCities = new HashMap<Integer, List<FilterCityInfo>>();

			sCountySearchFiltersListItems = new ArrayList<Entry<CharSequence, List<CharSequence>>>();
			sCountySearchFiltersListAdapter = new SearchFilterCountyAdapter(
					this, sCountySearchFiltersListItems);
			sCountySearchFiltersListAdapter
					.setOnGroupCheckClickedListener(new SearchFilterCountyAdapter.OnGroupCheckClickedListener() {

						@SuppressWarnings("synthetic-access")
						@Override
						public void onGroupCheckClicked(final int groupPosition) {
							// Select-all toggling. Clearing empties both selections. Selecting
							// marks every county complete and copies every city list already
							// fetched; counties whose cities were never fetched get no city entry.
							if (groupPosition == 0) {
								// NOTE: Toggle "All Selected"
								if (sCountySearchFiltersListAdapter
										.areAllCountiesSelected()) {
									sSelectedFilterCounties.clear();
									sSelectedFilterCities.clear();
									sCountySearchFiltersListAdapter
											.updateSelectionModel();
									sCountySearchFiltersListAdapter
											.setAllCountiesSelected(false);
								} else {
									sSelectedFilterCounties.clear();
									sSelectedFilterCounties
											.addAll(sCountyFilters);
									if (sCityFilters != null) {
										sSelectedFilterCities.clear();
										for (Entry<Integer, List<FilterCityInfo>> filterCityPair : sCityFilters
												.entrySet()) {
											sSelectedFilterCities.put(
													filterCityPair.getKey(),
													new ArrayList<FilterCityInfo>(
															filterCityPair
																	.getValue()));
										}
									}
									sCountySearchFiltersListAdapter
											.updateSelectionModel();
									sCountySearchFiltersListAdapter
											.setAllCountiesSelected(true);
								}
								sCountySearchFiltersListAdapter
										.notifyDataSetChanged();
							} else {
								// Group n maps to county n - 1. Deselecting drops the county and
								// its cities; selecting adds it and copies its city list if
								// already fetched.
								final int groupIndex = groupPosition - 1;
								final FilterCountyInfo filterCountyInfo = sCountyFilters
										.get(groupIndex);
								if (sCountySearchFiltersListAdapter
										.isCountySelected(groupPosition)) {
									sSelectedFilterCounties
											.remove(filterCountyInfo);
									sSelectedFilterCities.remove(Integer
											.valueOf(groupIndex));
								} else {
									sSelectedFilterCounties
											.add(filterCountyInfo);
									List<FilterCityInfo> filterCities = null;
									if (sCityFilters != null) {
										filterCities = sCityFilters
												.get(groupIndex);
									}
									if (filterCities != null) {
										sSelectedFilterCities.put(groupIndex,
												new ArrayList<FilterCityInfo>(
														filterCities));
									}

								}
								sCountySearchFiltersListAdapter
										.toggleCountySelected(groupPosition);
								sCountySearchFiltersListAdapter
										.notifyDataSetChanged();
							}
						}
					});
			mCountySearchFiltersListView
					.setAdapter(new LazyExpandableListAdapterProxy(
							this,
							new NoItemsExpandableListAdapterProxy(
									sCountySearchFiltersListAdapter,
									mCountySearchFiltersNoItemsView)) {

						@Override
						public boolean isLazyLoadable(int groupPosition) {
							return groupPosition != 0;
						}
					});

			// NOTE: Retrieving counties now
			new AsyncTask<Void, Void, List<FilterCountyInfo>>() {
				private Throwable mError;

				@SuppressWarnings("synthetic-access")
				@Override
				protected void onPreExecute() {
					mCountySearchFiltersTabContent.findViewById(R.id.progress)
							.setVisibility(View.VISIBLE);
					mCountySearchFiltersTabContent.findViewById(
							R.id.expandable_list_search_filters).setVisibility(
							View.GONE);
				}

				@Override
				protected List<FilterCountyInfo> doInBackground(Void... params) {
					try {
						final HttpResponse<List<FilterCountyInfo>> response = WebApi
								.getInstance().getFilterCounties();
						if (response.getCode() == HttpURLConnection.HTTP_OK) {
							return response.getObject();
						}
					} catch (Throwable e) {
						Log.e("InZonaTa.roApp", e.getMessage(), e);
						mError = e;
					}
					return null;
				}

				@SuppressWarnings("synthetic-access")
				@Override
				protected void onPostExecute(List<FilterCountyInfo> result) {
					if (mError == null) {
						// The labels are cleared before the null check, so a non-200 reply leaves
						// the list empty.
						sCountySearchFiltersListItems.clear();
						if (result != null) {
							sCountyFilters = Collections.unmodifiableList(result);
							for (FilterCountyInfo countyInfo : sCountyFilters) {
								// NOTE: Cities are lazy-loaded
								sCountySearchFiltersListItems
										.add(new ImmutableMapEntry<CharSequence, List<CharSequence>>(
												Html.fromHtml(countyInfo
														.getCountyName()),
												new ArrayList<CharSequence>()));
							}
							sCountySearchFiltersListAdapter
									.updateSelectionModel();
							// Only counties saved as complete are restored here (the i + 1 skips
							// the select-all row); partial counties get their cities back when
							// expanded.
							if (sSelectedFiltersJSONObject != null) {
								final int[] selectedCountyIds = getSelectedFilterCounties();
								if (selectedCountyIds != null
										&& selectedCountyIds.length > 0) {
									final int selectedCountiesCount = selectedCountyIds.length;
									final int countiesCount = sCountyFilters
											.size();
									FilterCountyInfo filterCounty;
									int filterCountyId;
									boolean isSelectedCounty;
									for (int i = 0; i < countiesCount; i++) {
										filterCounty = sCountyFilters.get(i);
										filterCountyId = filterCounty
												.getCountyId();
										isSelectedCounty = false;
										for (int j = 0; j < selectedCountiesCount; j++) {
											if (filterCountyId == selectedCountyIds[j]) {
												isSelectedCounty = true;
												break;
											}
										}

										if (isSelectedCounty) {
											sCountySearchFiltersListAdapter
													.setCountySelected(i + 1,
															true);
											sSelectedFilterCounties
													.add(filterCounty);
										} else {
											sCountySearchFiltersListAdapter
													.setCountySelected(i + 1,
															false);
										}
									}
								}
							}
							sCountySearchFiltersListAdapter.notifyDataSetChanged();
						}
					} else {
						showErrorNotification(
								R.string.KErrSearchCounties,
								getResources().getString(
										R.string.KErrSearchCounties));
					}
					mCountySearchFiltersTabContent.findViewById(R.id.progress)
							.setVisibility(View.GONE);
					mCountySearchFiltersTabContent.findViewById(
							R.id.expandable_list_search_filters).setVisibility(
							View.VISIBLE);
				}
			}.execute();
		} else if (sCountySearchFiltersListItems.size() == 0) {
			for (FilterCountyInfo countyInfo : sCountyFilters) {
				// NOTE: Cities are lazy-loaded
				sCountySearchFiltersListItems
						.add(new ImmutableMapEntry<CharSequence, List<CharSequence>>(
								Html.fromHtml(countyInfo.getCountyName()),
								new ArrayList<CharSequence>()));
			}
			sCountySearchFiltersListAdapter.updateSelectionModel();
			sCountySearchFiltersListAdapter.notifyDataSetChanged();
		}
	}

	/*------------------------------------------------------------------------------------------------------------
	 * NOTE: Search category / county filters
	 -----------------------------------------------------------------------------------------------------------*/

	protected static List<FilterCategoryInfo> getCategoryFilters() {
		return sCategoryFilters;
	}

	protected static List<FilterCountyInfo> getCountyFilters() {
		return sCountyFilters;
	}

	protected static Map<Integer, List<FilterCityInfo>> getCityFilters() {
		return sCityFilters;
	}

	/**
	 * Returns null both when nothing is saved and when the saved array is empty; optInt turns a
	 * non-numeric entry into 0.
	 */
	protected static int[] getSelectedFilterCategoryIds() {
		int[] selectedCategoryIds = null;

		if (sSelectedFiltersJSONObject != null) {
			final JSONArray categoryJSONArray = sSelectedFiltersJSONObject
					.optJSONArray(JSON_KEY_CATEGORIES);
			int count;
			if (categoryJSONArray != null) {
				count = categoryJSONArray.length();
			} else {
				count = 0;
			}

			if (count != 0) {
				selectedCategoryIds = new int[count];
				for (int i = 0; i < count; i++) {
					selectedCategoryIds[i] = categoryJSONArray.optInt(i);
				}
			}
		}

		return selectedCategoryIds;
	}

	/**
	 * Returns the ids of counties saved with COUNTY_COMPLETE true only, with a missing id read as
	 * 0; null when there are none.
	 */
	protected static int[] getSelectedFilterCounties() {
		int[] selectedFilterCountyIds = null;

		if (sSelectedFiltersJSONObject != null) {
			final JSONArray countiesJSONArray = sSelectedFiltersJSONObject
					.optJSONArray(JSON_KEY_COUNTIES);
			int selectedCountiesCount;
			if (countiesJSONArray != null) {
				selectedCountiesCount = countiesJSONArray.length();
			} else {
				selectedCountiesCount = 0;
			}

			if (selectedCountiesCount != 0) {
				final List<Integer> filterCountyIds = new ArrayList<Integer>();
				JSONObject selectedCountyJSONObject;
				for (int i = 0; i < selectedCountiesCount; i++) {
					selectedCountyJSONObject = countiesJSONArray
							.optJSONObject(i);
					if (selectedCountyJSONObject != null) {
						if (selectedCountyJSONObject.optBoolean(
								JSON_KEY_COUNTY_COMPLETE, false)) {
							final int countyId = selectedCountyJSONObject
									.optInt(JSON_KEY_COUNTY_ID, 0);
							filterCountyIds.add(Integer.valueOf(countyId));
						}
					}
				}

				if (filterCountyIds.size() != 0) {
					selectedFilterCountyIds = new int[filterCountyIds.size()];
					for (int i = 0; i < selectedFilterCountyIds.length; i++) {
						selectedFilterCountyIds[i] = filterCountyIds.get(i)
								.intValue();
					}
				}
			}
		}

		return selectedFilterCountyIds;
	}

	/**
	 * Maps county id to saved city ids for each county entry with a non-empty CITIES array,
	 * complete or not. It gives an empty map, not null, when counties exist but none has cities,
	 * which is why callers also check the size.
	 */
	protected static Map<Integer, int[]> getSelectedFilterCities() {
		Map<Integer, int[]> selectedFilterCityIds = null;

		if (sSelectedFiltersJSONObject != null) {
			final JSONArray countiesJSONArray = sSelectedFiltersJSONObject
					.optJSONArray(JSON_KEY_COUNTIES);
			int selectedCountiesCount;
			if (countiesJSONArray != null) {
				selectedCountiesCount = countiesJSONArray.length();
			} else {
				selectedCountiesCount = 0;
			}

			if (selectedCountiesCount != 0) {
				selectedFilterCityIds = new HashMap<Integer, int[]>();
				JSONObject selectedCountyJSONObject;
				JSONArray citiesJSONArray;
				int selectedCitiesCount;
				int[] selectedCityIds;
				for (int i = 0; i < selectedCountiesCount; i++) {
					selectedCountyJSONObject = countiesJSONArray
							.optJSONObject(i);
					citiesJSONArray = selectedCountyJSONObject
							.optJSONArray(JSON_KEY_CITIES);
					if (citiesJSONArray != null) {
						selectedCitiesCount = citiesJSONArray.length();
					} else {
						selectedCitiesCount = 0;
					}
					if (selectedCitiesCount > 0) {
						selectedCityIds = new int[selectedCitiesCount];

						for (int j = 0; j < selectedCitiesCount; j++) {
							selectedCityIds[j] = citiesJSONArray.optInt(j);
						}
						selectedFilterCityIds.put(selectedCountyJSONObject
								.optInt(JSON_KEY_COUNTY_ID), selectedCityIds);
					}
				}
			}
		}

		return selectedFilterCityIds;
	}

	/**
	 * The order matters: the save must finish before the stamp moves forward, and the stamp must
	 * move before the active instance copies it. Other instances react later in onResume.
	 */
	private static final void onFiltersChangedStatic() {
		saveSelectedFilters();
		sFiltersLastChangeTimestamp = new Date();
		if (sActiveActivity != null) {
			sActiveActivity.onFiltersChangedInternal();
		}
	}

	/**
	 * Copying the stamp first keeps the next onResume of this instance from calling
	 * onFiltersChanged a second time.
	 */
	private final void onFiltersChangedInternal() {
		mFiltersLastChangeTimestamp = new Date(
				sFiltersLastChangeTimestamp.getTime());
		onFiltersChanged();
	}

	/**
	 * Gets called when the selected filters have been changed.<br />
	 * Meant to be overridden by derived classes in order to refresh their
	 * contents according to the newly changed filters
	 */
	protected void onFiltersChanged() {
	}

	/**
	 * Also called from the static block when the application goes to the background. The adapters
	 * are reset after the save so their flags match the stored state.
	 */
	protected static final void clearSelectedFilters() {
		if (sSelectedFilterCategories != null) {
			sSelectedFilterCategories.clear();
			// Cleared filters hold every category, as the category list then shows them.
			if (sCategoryFilters != null) {
				sSelectedFilterCategories.addAll(sCategoryFilters);
			}
		}
		if (sSelectedFilterCounties != null) {
			sSelectedFilterCounties.clear();
		}
		if (sSelectedFilterCities != null) {
			sSelectedFilterCities.clear();
		}
		// The lists are reset before saving so that the stored filters hold every category and no
		// place, and the shared stamp moves forward.
		onFiltersChangedStatic();
		if (sCategorySearchFiltersListAdapter != null) {
			sCategorySearchFiltersListAdapter.setAllSelected(true);
			sCategorySearchFiltersListAdapter.notifyDataSetChanged();
		}
		if (sCountySearchFiltersListAdapter != null) {
			sCountySearchFiltersListAdapter.setAllCountiesSelected(false);
			sCountySearchFiltersListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Saves the current selected filters format (JSON) in the shared
	 * preferences
	 */
	private static final void saveSelectedFilters() {
		try {
			final JSONObject selectedFiltersJSONObject = new JSONObject();
			final JSONArray selectedCategoryIdsJSONArray = new JSONArray();
			final JSONArray selectedCountiesJSONArray = new JSONArray();

			// Categories are written only once the category list has been loaded.
			if (sCategoryFilters != null && sSelectedFilterCategories != null) {
				for (FilterCategoryInfo category : sSelectedFilterCategories) {
					selectedCategoryIdsJSONArray
							.put(category.getCategoryId());
				}
			}

			if (sCountyFilters != null && sSelectedFilterCounties != null) {
				Set<Integer> selectedCityCountyIndexes;

				if (sCityFilters != null && sSelectedFilterCities != null) {
					// A copy of the keys is used, so removing an index here leaves the city map
					// itself unchanged.
					selectedCityCountyIndexes = new HashSet<Integer>(
							sSelectedFilterCities.keySet());
				} else {
					selectedCityCountyIndexes = null;
				}

				int countyIndex;
				int countyId;
				for (FilterCountyInfo county : sSelectedFilterCounties) {
					countyId = county.getCountyId();
					// Complete counties are written first, with their cities when selected ones
					// exist; each index written is removed from the key set.
					countyIndex = sCountyFilters.indexOf(county);

					final JSONObject countyJSONObject = new JSONObject();
					final JSONArray selectedCityIdsJSONArray = new JSONArray();

					countyJSONObject.put(JSON_KEY_COUNTY_ID, countyId);
					countyJSONObject.put(JSON_KEY_COUNTY_COMPLETE, true);

					if (selectedCityCountyIndexes != null
							&& selectedCityCountyIndexes.contains(countyIndex)) {
						selectedCityCountyIndexes.remove(countyIndex);

						final List<FilterCityInfo> filterCities = sSelectedFilterCities
								.get(countyIndex);
						if (filterCities != null) {
							for (FilterCityInfo city : filterCities) {
								selectedCityIdsJSONArray.put(city.getCityId());
							}
						}
					}

					countyJSONObject.put(JSON_KEY_CITIES,
							selectedCityIdsJSONArray);
					selectedCountiesJSONArray.put(countyJSONObject);
				}

				// The indexes still left belong to partial counties; those with at least one city
				// are written with COUNTY_COMPLETE false.
				if (selectedCityCountyIndexes != null
						&& selectedCityCountyIndexes.size() > 0) {
					List<FilterCityInfo> filterCities;
					for (Integer selectedCityCountyIndex : selectedCityCountyIndexes) {
						filterCities = sSelectedFilterCities
								.get(selectedCityCountyIndex);

						if (filterCities.size() != 0) {
							countyId = sCountyFilters.get(
									selectedCityCountyIndex).getCountyId();

							final JSONObject countyJSONObject = new JSONObject();
							final JSONArray selectedCityIdsJSONArray = new JSONArray();

							countyJSONObject.put(JSON_KEY_COUNTY_ID, countyId);
							countyJSONObject.put(JSON_KEY_COUNTY_COMPLETE,
									false);

							if (filterCities != null) {
								for (FilterCityInfo city : filterCities) {
									selectedCityIdsJSONArray.put(city
											.getCityId());
								}
							}

							countyJSONObject.put(JSON_KEY_CITIES,
									selectedCityIdsJSONArray);
							selectedCountiesJSONArray.put(countyJSONObject);
						}
					}
				}
			}

			// NOTE: Saving the selected filters
			selectedFiltersJSONObject.put(JSON_KEY_CATEGORIES,
					selectedCategoryIdsJSONArray);
			selectedFiltersJSONObject.put(JSON_KEY_COUNTIES,
					selectedCountiesJSONArray);
			// Memory is updated before the preference write; on a JSONException neither is
			// updated, and the error is only logged.
			sSelectedFiltersJSONObject = selectedFiltersJSONObject;
			final String selectedFiltersJSONString = sSelectedFiltersJSONObject
					.toString();

			// NOTE: Writing the selected filters object to disk
			PreferencesManager.getInstance().set(PREFERENCE_KEY_FILTERS,
					selectedFiltersJSONString);
		} catch (JSONException e) {
			Log.e("InZonaTa.roApp", e.getMessage(), e);
		}
	}

	/**
	 * Loades the selected filters from shared preferences
	 * 
	 * @see {@link #saveSelectedFilters()}
	 */
	private static final JSONObject loadSelectedFilters() {
		// Replaces the in-memory object with the parsed string, or with null when nothing is
		// stored; on a parse error the previous object is kept.
		try {
			final String selectedFiltersJSONString = PreferencesManager
					.getInstance().get(PREFERENCE_KEY_FILTERS, null);
			sSelectedFiltersJSONObject = selectedFiltersJSONString != null ? new JSONObject(
					selectedFiltersJSONString) : null;
		} catch (JSONException e) {
			Log.e("InZonaTa.roApp", e.getMessage(), e);
		}
		return sSelectedFiltersJSONObject;
	}

	protected enum SearchFilterTab {
		/**
		 * The constant names also serve as TabHost tags; INVALID carries zero ids and never
		 * becomes a tab.
		 */
		INVALID(0, 0, 0), CATEGORY(R.string.KCategory,
				R.drawable.icon_search_filter_category,
				R.id.tab_content_search_filter_categories), COUNTY(
				R.string.KCounty, R.drawable.icon_search_filter_county,
				R.id.tab_content_search_filter_county);

		public final int titleResId;
		public final int iconResId;
		public final int contentResId;

		SearchFilterTab(int titleResId, int iconResId, int contentResId) {
			this.titleResId = titleResId;
			this.iconResId = iconResId;
			this.contentResId = contentResId;
		}
	}

	/**
	 * The data structure for storing notification data and display states
	 */
	private static final class Notification {
		/** The time offset between showing the notification (this is set after translating down from outside the
		 * visible screen region of the activity) and hiding the notification (which is set prior to translating up
		 * into the top area outside of the visible screen region of the activity)
		 */
		static final int SHOW_ON_SCREEN_DURATION = 2000;
		/** The duration for the translate down notification display animation **/
		static final int TRANSLATE_IN_DURATION = 300;
		/** The duration for the translate up notification hide animation **/
		static final int TRANSLATE_OUT_DURATION = 300;

		/**
		 * The id is the notification key in mActiveNotifications; the view is what slides in and
		 * out.
		 */
		private final int mId;
		private final View mView;

		/**
		 * @param id
		 * @param view
		 */
		public Notification(int id, View view) {
			this.mId = id;
			this.mView = view;
		}

		/**
		 * @return the id
		 */
		public final int getId() {
			return this.mId;
		}

		/**
		 * @return the view
		 */
		public final View getView() {
			return this.mView;
		}
	}

	/**
	 * Forwards WebApi's checks to the overridable validate methods of the activity it was built
	 * with.
	 */
	private static final class WebApiRequestValidator implements RequestValidator {
		private final BaseActivity mParentActivity;

		public WebApiRequestValidator(BaseActivity parentActivity) {
			this.mParentActivity = parentActivity;

		}

		@Override
		public boolean validateRequest(GetRequest getRequest) {
			return this.mParentActivity.validateGetRequest(getRequest);
		}

		@Override
		public boolean validateRequest(PostRequest postRequest) {
			return this.mParentActivity.validatePostRequest(postRequest);
		}
	}

	private static final class OnClickListener implements View.OnClickListener {
		private final BaseActivity mBaseActivity;

		/**
		 * @param baseActivity
		 */
		public OnClickListener(BaseActivity baseActivity) {
			this.mBaseActivity = baseActivity;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void onClick(View view) {
			// Ids not listed are ignored.
			switch (view.getId()) {
			case R.id.image_action_bar_logo:
				this.mBaseActivity.onActionBarLogoClicked();
				break;

			case R.id.button_filter_search:
				this.mBaseActivity.onButtonFilterSearchClicked();
				break;

			case R.id.button_map:
				this.mBaseActivity.onButtonMapClicked();
				break;

			case R.id.button_my_account:
				this.mBaseActivity.onButtonMyAccountClicked();
				break;

			default:
				// NOOP
				break;
			}
		}
	}

	/**
	 * Gets called when the action bar logo is clicked
	 */
	protected void onActionBarLogoClicked() {
		// The default only logs; subclasses decide what the logo does.
		Log.d("InZonaTa.roApp", "onActionBarLogoClicked()");
	}

	/**
	 * Gets called when the <b>Filter / Search</b> button is clicked
	 */
	protected void onButtonFilterSearchClicked() {
		// Highlights the filter button and opens or closes the drawer; the highlight is cleared
		// again when the drawer closes.
		findViewById(R.id.button_filter_search).setSelected(true);
		findViewById(R.id.button_map).setSelected(false);
		findViewById(R.id.button_my_account).setSelected(false);
		mSearchFiltersSlidingDrawer.animateToggle();
	}

	/**
	 * Gets called when the <b>Map</b> button is clicked
	 */
	protected void onButtonMapClicked() {
		// Does nothing when already on that screen; CLEAR_TOP reuses an instance on the back stack
		// and finishes the activities above it.
		if (!(this instanceof OffersMapActivity)) {
			final Intent showOffersMapActivityIntent = new Intent(this,
					OffersMapActivity.class);
			showOffersMapActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(showOffersMapActivityIntent);
		}
	}

	/**
	 * Gets called when the <b>My Account</b> button is clicked
	 */
	protected void onButtonMyAccountClicked() {
		// Same pattern as the map button, for the account screen.
		if (!(this instanceof MyAccountActivity)) {
			final Intent showMyAccountActivityIntent = new Intent(this,
					MyAccountActivity.class);
			showMyAccountActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(showMyAccountActivityIntent);
		}
	}

	/**
	 * The default active search filter tab in the "Search Filters" tab group
	 */
	private static final SearchFilterTab DEFAULT_SEARCH_FILTER_TAB = SearchFilterTab.CATEGORY;

	static {
		// Runs once when the class is first used: filters are cleared whenever the application
		// goes to the background, and the shared stamp starts at class load.
		com.elravex.inzonata.ro.Application.getInstance().addVisibilityListener(
				new Application.ApplicationVisibilityAdapter() {

					@Override
					public void onApplicationInBackground() {
						BaseActivity.clearSelectedFilters();
					}
				});

		sSelectedFiltersJSONObject = null;
		sFiltersLastChangeTimestamp = new Date();
	}

	/**
	 * A new instance starts in step with the shared stamp, so onResume reacts only to changes made
	 * after it was created.
	 */
	public BaseActivity() {
		this.mFiltersLastChangeTimestamp = new Date(
				sFiltersLastChangeTimestamp.getTime());
	}
}
