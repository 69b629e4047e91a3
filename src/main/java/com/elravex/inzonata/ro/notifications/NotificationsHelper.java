/*
 * Coordinates the app's cloud push setup and background location reporting from a single
 * process-wide instance. register, unregister and publishNotificationsKey each check connectivity
 * first. When offline or failing, they repost themselves on the UI handler after a minute and keep
 * repeating with no limit. A key delivered through onNotificationsKeyUpdated is stored and then
 * sent to the web API. Scheduled location push ties together a wake lock, a LocationProvider and a
 * Ticker: each fix replaces a pending location, and a periodic tick sends that location to the
 * server. Incoming push intents are routed by their numeric type into a notification that opens
 * the offers map.
 */
package com.elravex.inzonata.ro.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.elravex.android.app.Application;
import com.elravex.android.http.HttpResponse;
import com.elravex.android.managers.NetworkManager;
import com.elravex.android.managers.NotificationsManager;
import com.elravex.android.util.Ticker;
import com.elravex.inzonata.ro.R;
import com.elravex.inzonata.ro.activities.OffersMapActivity;
import com.elravex.inzonata.ro.webapi.WebApi;

import java.util.ArrayList;
import java.util.List;

public final class NotificationsHelper {
	/**
	 * Interval to push a location (in millis).
	 */
	public static final int LOCATION_PUSH_INTERVAL = 10 * 60 * 1000;

	/**
	 * Fixes are requested every two minutes while pushes happen every ten, so about five fixes can
	 * arrive per push and only the most recent one is sent.
	 */
	private static final long LOCATION_UPDATE_INTERVAL = 2 * 60 * 1000;
	private static final float LOCATION_UPDATE_DISTANCE = 0.0f;
	
	/**
	 * Candidate providers in order of preference. The constructor filters these against the
	 * providers the device reports.
	 */
	private static final String[] PUSH_LOCATIONS_PROVIDERS = new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
	
	/**
	 * Delay (in millis) after which to retry registering to cloud notifications service in case of network failure.
	 */
	private static final long REGISTER_RETRY_DELAY = 60 * 1000;
	
	/**
	 * Delay (in millis) after which to retry unregistering from cloud notifications service in case of network failure.
	 */
	private static final long UNREGISTER_RETRY_DELAY = 60 * 1000;
	
	/**
	 * Delay (in millis) after which to retry publishing notifications keys if
	 * they have not been published because of network failure.
	 */
	private static final long PUBLISH_KEY_RETRY_DELAY = 60 * 1000;

	/**
	 * Delay (in millis) after which to retry reconnecting Google Services.
	 */
	private static final long RECONNECT_SERVICES_RETRY_DELAY = 60 * 1000;


	private static final String ACTION_SCHEDULED_LOCATION_PUSH = "ACTION_SCHEDULED_LOCATION_PUSH";
	
	private static final String EXTRA_NOTIFICATION_TYPE = "notification_type";
	private static final String EXTRA_NOTIFICATION_TITLE = "title";
	private static final String EXTRA_NOTIFICATION_OFFERS_SET_ID = "offers_set_id";
	private static final String EXTRA_NOTIFICATION_OFFER_ID = "offer_id";


	/**
	 * The holder class delays construction until the first getInstance call. JVM class
	 * initialization guarantees the constructor runs once, even when callers arrive concurrently.
	 */
	private static final class SingletonHolder {
		private static final NotificationsHelper INSTANCE = new NotificationsHelper();
	}

	public static final NotificationsHelper getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private final Context mContext;

	private final Handler mUiHandler;
	private final ConnectivityManager mConnectivityManager;
	private AlarmManager mAlarmsManager;
	private LocationManager mLocationManager;
	private LocationProvider mLocationProvider;
	private String mNotificationsKey;
	private Ticker mLocationPushTicker;
	private PowerManager.WakeLock mPushLocationWakeLock;
	
	private Location mScheduledPushLocation;
	private Location mLastPushedLocation;

	/**
	 * Requires the application object to exist already, since every system service and the UI
	 * handler come from it. The cached key is whatever the GCM library stored from an earlier
	 * registration.
	 */
	private NotificationsHelper() {
		mContext = com.elravex.inzonata.ro.Application.getInstance();

		mUiHandler = ((Application)mContext).getUiHandler();
		mConnectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		mAlarmsManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		mNotificationsKey = GCMRegistrar.getRegistrationId(mContext);

		List<String> supportedLocationProviders = mLocationManager.getAllProviders();
		List<String> locationProvidersList = new ArrayList<String>();
		if (supportedLocationProviders != null && supportedLocationProviders.size() > 0) {
			for (String locationProvider : PUSH_LOCATIONS_PROVIDERS) {
				if (supportedLocationProviders.contains(locationProvider)) {
					locationProvidersList.add(locationProvider);
				}
			}
		}
	}
	
	/**
	 * GCM registration runs asynchronously, so the key is not returned here. While offline, this
	 * method re-checks every minute until a network is up.
	 */
	public final void register() {
		NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			GCMRegistrar.register(mContext, mContext.getString(R.string.KGoogleApiProjectId));
		} else {
			mUiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					register();
				}
			}, REGISTER_RETRY_DELAY);
		}
	}
	
	/**
	 * Uses the same offline retry as register: once a minute, with no cap.
	 */
	public final void unregister() {
		NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			GCMRegistrar.unregister(mContext);
		} else {
			mUiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					unregister();
				}
			}, UNREGISTER_RETRY_DELAY);
		}
	}
	
	/**
	 * A null or empty key counts as not registered.
	 */
	public final boolean isRegistered() {
		return (mNotificationsKey != null && mNotificationsKey.length() > 0);
	}
	
	public final String getNotificationsKey() {
		return mNotificationsKey;
	}
	
	/**
	 * Retries after a minute in three cases: there is no active network, the call threw and left a
	 * null response, or the reply is not HTTP OK or carries false. Each retry reads
	 * mNotificationsKey again, so a key updated in the meantime is the one sent.
	 */
	public final void publishNotificationsKey() {
		NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			final WebApi webApi = WebApi.getInstance();
			new AsyncTask<Void, Void, HttpResponse<Boolean>>() {
				@Override
				protected HttpResponse<Boolean> doInBackground(Void... args) {
					HttpResponse<Boolean> response = null;
					try {
						response = webApi.publishNotificationsKey(mNotificationsKey);
					} catch (Throwable t) {
						Log.e("InZonaTa.roApp", t.getMessage(), t);
					}
					return response;
				}
				@Override
				protected void onPostExecute(HttpResponse<Boolean> response) {
					// This runs on the UI thread, so the retry is posted from there in the same
					// way as in the offline branch.
					if (response == null || response.getCode() != HttpResponse.HTTP_OK || !response.getObject().booleanValue()) {
						mUiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								publishNotificationsKey();
							}
						}, PUBLISH_KEY_RETRY_DELAY);
					}
				}
			}.execute();
		} else {
			mUiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					publishNotificationsKey();
				}
			}, PUBLISH_KEY_RETRY_DELAY);
		}
	}

	/**
	 * Always tears down the previous provider, ticker and wake lock first. Calling with true
	 * therefore restarts the whole chain, and calling with false only stops it. Both locations are
	 * cleared, so the first fix after a restart is pushed even if it matches an old one.
	 */
	public final void setScheduledLocationsPushEnabled(boolean enabled) {
		if (mLocationProvider != null) {
			try {
				// Updates are removed before disconnecting because stopUpdates acts only while the
				// client is still connected. Failures here are logged so that the rest of the
				// teardown still runs.
				mLocationProvider.stopUpdates();
				mLocationProvider.disconnect();
			} catch (Throwable t) {
				Log.e("InZonaTa.roApp", t.getMessage(), t);
			}
		}
		if (mLocationPushTicker != null && mLocationPushTicker.getState() != Ticker.State.STOPPED) {
			mLocationPushTicker.stop();
		}
		if (mPushLocationWakeLock != null && mPushLocationWakeLock.isHeld()) {
			mPushLocationWakeLock.release();
		}

		// Setting the provider to null is also what makes a pending reconnect retry skip its
		// restart when push has been turned off.
		mLocationProvider = null;
		mLocationPushTicker = null;
		mPushLocationWakeLock = null;
		mLastPushedLocation = null;
		mScheduledPushLocation = null;
		if (enabled) {
			PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running with the screen off so updates and the
			// ticker keep firing. It has no timeout and is released by a later call to this
			// method, or when the connection fails.
			mPushLocationWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PushLocationWakeLock");
			mPushLocationWakeLock.acquire();
			
			mLocationProvider = new LocationProvider(com.elravex.inzonata.ro.Application.getInstance());
			mLocationProvider.connect(new LocationProvider.Listener() {
				@Override
				public void onConnected(Bundle connectionHint) {
					try {
						mLocationProvider.startUpdates(LocationRequest.PRIORITY_HIGH_ACCURACY, LOCATION_UPDATE_INTERVAL, LOCATION_UPDATE_DISTANCE);
					} catch (Throwable t) {
						Log.e("InZonaTa.roApp", t.getMessage(), t);
						// Retries by re-entering with true after a minute, which rebuilds the
						// provider and wake lock, unless the push was turned off meanwhile.
						mUiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mLocationProvider != null) {
									setScheduledLocationsPushEnabled(true);
								}
							}
						}, RECONNECT_SERVICES_RETRY_DELAY);
					}
				}
				
				@Override
				public void onConnectionSuspended(int cause) {
					// A suspended connection is handled the same way: a full rebuild after a
					// minute, unless the push was turned off meanwhile.
					mUiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mLocationProvider != null) {
								setScheduledLocationsPushEnabled(true);
							}
						}
					}, RECONNECT_SERVICES_RETRY_DELAY);
				}

				@Override
				public void onLocationChanged(Location location) {
					// Each fix replaces the pending one. The ticker is created only on the first
					// fix, so no push is attempted before a location exists.
					mScheduledPushLocation = location;
					if (mLocationPushTicker == null) {
						setPushLocationsTickerEnabled(true);
					}
				}
				
				@Override
				public void onConnectionFailed(ConnectionResult result) {
					// No retry is scheduled here; the wake lock is released, as no update can come.
					mLocationProvider = null;
					if (mPushLocationWakeLock != null && mPushLocationWakeLock.isHeld()) {
						mPushLocationWakeLock.release();
					}
				}
			});
		}
	}
	
	/**
	 * Only a running ticker is stopped and cleared. A ticker already in the STOPPED state stays
	 * referenced until it is replaced when enabled is true.
	 */
	private final void setPushLocationsTickerEnabled(boolean enabled) {
		if (mLocationPushTicker != null && mLocationPushTicker.getState() != Ticker.State.STOPPED) {
			mLocationPushTicker.stop();
			mLocationPushTicker = null;
		}
		if (enabled) {
			mLocationPushTicker = new Ticker();
			mLocationPushTicker.setListener(new Ticker.Listener() {
				@Override
				public void onTick() {
					onPushLocationTicker();
				}
			});
			// Ticks every LOCATION_PUSH_INTERVAL, ten minutes, and each tick calls
			// onPushLocationTicker.
			mLocationPushTicker.start(LOCATION_PUSH_INTERVAL);
		}
	}

	/**
	 * Sends the pending location only when all three hold: the device is online, a key exists, and
	 * that exact Location object has not already been pushed successfully. The check compares
	 * references, so a new fix with identical coordinates is still sent. A failed or non-OK
	 * request leaves mLastPushedLocation unchanged, so the same fix is tried again on the next
	 * tick.
	 */
	private final void onPushLocationTicker() {
	    Log.e("InZonaTa.roApp", "onPushLocationTicker");

		NetworkManager networkManager = NetworkManager.getInstance();
		if (networkManager.isConnected()) {
			final String notificationsKey = getNotificationsKey();
			if (notificationsKey != null && mScheduledPushLocation != null && (mLastPushedLocation == null || mLastPushedLocation != mScheduledPushLocation)) {
				// Captured in a final local so that fixes arriving during the request do not
				// change what is sent or what gets marked as pushed.
				final Location pendingPushLocation = mScheduledPushLocation;
				new AsyncTask<Void, Void, HttpResponse<Void>>() {
					@Override
					protected HttpResponse<Void> doInBackground(Void... args) {
						HttpResponse<Void> response = null;
						try {
							response = WebApi.getInstance().publishNotificationsLocation(pendingPushLocation.getLatitude(), pendingPushLocation.getLongitude(), notificationsKey);
							if (response != null && response.getCode() == HttpResponse.HTTP_OK) {
								mLastPushedLocation = pendingPushLocation;
							}
						} catch (Throwable t) {
							Log.e("InZonaTa.roApp", t.getMessage(), t);
						}
						return response;
					}
				}.execute();
			}
		}
	}

	/**
	 * Stores the new key and publishes it at once, relying on the retries inside
	 * publishNotificationsKey.
	 */
	void onNotificationsKeyUpdated(String notificationsKey) {
		mNotificationsKey = notificationsKey;
		publishNotificationsKey();
	}
	
	/**
	 * The type extra is a decimal string matching a NotificationType value; for example, "1"
	 * selects GEO. A non-numeric value throws NumberFormatException out of this method, while a
	 * missing extra or an unknown number is ignored.
	 */
	final void onNotification(Intent intent) {
       	String notificationTypeExtra = intent.getStringExtra(EXTRA_NOTIFICATION_TYPE);
       	if (notificationTypeExtra != null && notificationTypeExtra.length() > 0) {
       		int notificationTypeInt = Integer.parseInt(notificationTypeExtra);
       		NotificationType notificationType = NotificationType.fromValue(notificationTypeInt);
       		if (notificationType != null) {
       			switch (notificationType) {
       				case DAILY:
       					onDailyNotification(intent);
       					break;
       				case GEO:
       					onGeoNotification(intent);
       					break;
       				case EXCLUSIVE:
       					onExclusiveNotification(intent);
       					break;
        		}
       		}
       	}
	}

	/**
	 * The title extra is Base64 text decoded with the platform default charset. A missing or empty
	 * title shows no notification.
	 */
	private final void onDailyNotification(Intent intent) {
        String title = null;
       	String encodedTitle = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE);
			if (encodedTitle != null) {
				title = new String(Base64.decode(encodedTitle, Base64.DEFAULT));
			}
        if (title != null && title.length() > 0) {
           	Intent startIntent = new Intent(mContext, OffersMapActivity.class);
           	startIntent.putExtra("EXTRA_STARTUP_PAGE", OffersMapActivity.Page.DAILY);
           	startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           	startIntent.setData(Uri.parse(String.format("izt://%1$s", NotificationType.DAILY.name())));
            NotificationsManager.getInstance().showNotification(R.drawable.app_icon,
            	title,
            	mContext.getString(R.string.KApplicationName),
            	title,
            	System.currentTimeMillis(),
            	Notification.FLAG_AUTO_CANCEL,
            	PendingIntent.getActivity(mContext, 0, startIntent, 0));
        }
	}

	/**
	 * Follows the same flow as the daily case, but the intent carries the offers set id and has no
	 * startup page extra.
	 */
	private final void onGeoNotification(Intent intent) {
        String title = null;
       	String encodedTitle = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE);
			if (encodedTitle != null) {
				title = new String(Base64.decode(encodedTitle, Base64.DEFAULT));
			}
        if (title != null && title.length() > 0) {
           	Intent startIntent = new Intent(mContext, OffersMapActivity.class);
           	startIntent.putExtra("EXTRA_NOTIFICATION_OFFERS_SET_ID", intent.getStringExtra(EXTRA_NOTIFICATION_OFFERS_SET_ID));
           	startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           	startIntent.setData(Uri.parse(String.format("izt://%1$s", NotificationType.GEO.name())));
            // The request code is the hash of the offers set id, or of the text "null" when the id
            // is absent, so each set gets its own pending intent. FLAG_UPDATE_CURRENT refreshes
            // the extras when the same set is notified again.
            NotificationsManager.getInstance().showNotification(R.drawable.app_icon,
           	title,
          	mContext.getString(R.string.KApplicationName),
           	title,
           	System.currentTimeMillis(),
           	Notification.FLAG_AUTO_CANCEL,
           	PendingIntent.getActivity(mContext, String.valueOf(intent.getStringExtra(EXTRA_NOTIFICATION_OFFERS_SET_ID)).hashCode(), startIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
	}

	/**
	 * Mirrors the daily case, with the EXCLUSIVE startup page and its own data URI.
	 */
	private final void onExclusiveNotification(Intent intent) {
        String title = null;
       	String encodedTitle = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE);
			if (encodedTitle != null) {
				title = new String(Base64.decode(encodedTitle, Base64.DEFAULT));
			}
        if (title != null && title.length() > 0) {
           	Intent startIntent = new Intent(mContext, OffersMapActivity.class);
           	startIntent.putExtra("EXTRA_STARTUP_PAGE", OffersMapActivity.Page.EXCLUSIVE);
           	startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           	startIntent.setData(Uri.parse(String.format("izt://%1$s", NotificationType.EXCLUSIVE.name())));
            NotificationsManager.getInstance().showNotification(R.drawable.app_icon,
           	title,
           	mContext.getString(R.string.KApplicationName),
           	title,
           	System.currentTimeMillis(),
           	Notification.FLAG_AUTO_CANCEL,
           	PendingIntent.getActivity(mContext, 0, startIntent, 0));
        }
	}

	/**
	 * The numeric values must match the type codes parsed from push intents. fromValue scans all
	 * constants and returns null for an unknown code.
	 */
	private enum NotificationType {
		DAILY(0),
		GEO(1),
		EXCLUSIVE(2);
		
		final int value;

		private NotificationType(int value) {
			this.value = value;
		}
	
		public static final NotificationType fromValue(int value) {
			for (NotificationType val : NotificationType.values()) {
				if (val.value == value) {
					return val;
				}
			}
			return null;
		}
	}
}
