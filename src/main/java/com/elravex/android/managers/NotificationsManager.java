package com.elravex.android.managers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.elravex.android.app.Application;

/**
 * Notifications manager class.
 * 
 */
public final class NotificationsManager
{
	private final Context mContext = Application.getInstance();
	private final NotificationManager mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	
	/**
	 * The counter is incremented before use, so the generating overloads never return 0 until
	 * wraparound.
	 */
	private int mNotificationIdGenerator = 0;
		
	private static final class NotificationServiceHolder 
    { 
        private final static NotificationsManager INSTANCE = new NotificationsManager(); 
    }
        
    /**
     * Get singleton instance.
     * 
     * @return Singleton instance of the manager.
     */
    public static final NotificationsManager getInstance() 
    { 
        return NotificationServiceHolder.INSTANCE; 
    }
    
	/**
	 * Can be called only by singleton manager instantiation - {@link NotificationsManager#getInstance()}.
	 */
	private NotificationsManager()
	{
		super();		
	}
	
	/**
	 * Show a notification to the android user.
	 * 
	 * @param iconResId Icon resource id
	 * @param tickerText Ticker text
	 * @param contentTitle Content title
	 * @param contentText Content text
	 * @param contentIntent Content intent
	 * @return Notification id (can be used to update or cancel a notification)
	 */
	public final int showNotification(int iconResId, CharSequence tickerText, CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent)
	{
		// The time defaults to now and the flags to FLAG_AUTO_CANCEL, which removes the
		// notification when the user taps it.
		return showNotification(iconResId, tickerText, contentTitle, contentText, System.currentTimeMillis(), Notification.FLAG_AUTO_CANCEL, contentIntent);
	}
	
	/**
	 * Show a notification to the android user.
	 * 
	 * @param iconResId Icon resource id
	 * @param tickerText Ticker text
	 * @param contentTitle Content title
	 * @param contentText Content text
	 * @param contentIntent Content intent
	 * @return Notification id (can be used to update or cancel a notification)
	 */
	public final int showNotification(int iconResId, CharSequence tickerText, CharSequence contentTitle, CharSequence contentText, Intent contentIntent)
	{
		return showNotification(iconResId, tickerText, contentTitle, contentText, System.currentTimeMillis(), Notification.FLAG_AUTO_CANCEL, contentIntent);
	}		
	
	
	/**
	 * Show a notification to the android user.
	 * 
	 * @param iconResId Icon resource id
	 * @param tickerText Ticker text
	 * @param contentTitle Content title
	 * @param contentText Content text
	 * @param flags Notification flags
	 * @param contentIntent Content intent
	 * @return Notification id (can be used to update or cancel a notification)
	 */
	public final int showNotification(int iconResId, CharSequence tickerText, CharSequence contentTitle, CharSequence contentText, int flags, PendingIntent contentIntent)
	{
		return showNotification(iconResId, tickerText, contentTitle, contentText, System.currentTimeMillis(), flags, contentIntent);
	}	
	
	/**
	 * Show a notification to the android user.
	 * 
	 * @param iconResId Icon resource id
	 * @param tickerText Ticker text
	 * @param contentTitle Content title
	 * @param contentText Content text
	 * @param flags Notification flags
	 * @param contentIntent Content intent
	 * @return Notification id (can be used to update or cancel a notification)
	 */
	public final int showNotification(int iconResId, CharSequence tickerText, CharSequence contentTitle, CharSequence contentText, int flags, Intent contentIntent)
	{
		return showNotification(iconResId, tickerText, contentTitle, contentText, System.currentTimeMillis(), flags, contentIntent);
	}	
	
	/**
	 * Show a notification to the android user.
	 * 
	 * @param iconResId Icon resource id
	 * @param tickerText Ticker text
	 * @param contentTitle Content title
	 * @param contentText Content text
	 * @param when Notification time since epoch (milliseconds)
	 * @param flags Notification flags
	 * @param contentIntent Content intent
	 * @return Notification id (can be used to update or cancel a notification)
	 */
	public final int showNotification(int iconResId, CharSequence tickerText, CharSequence contentTitle, CharSequence contentText, long when, int flags, PendingIntent contentIntent)
	{
		// Generated ids start at 1 and live only in memory. They restart after the process dies,
		// so they can match notifications still shown and replace them. After Integer.MAX_VALUE
		// they wrap to negative.
		return showNotification(++mNotificationIdGenerator, iconResId, tickerText, contentTitle, contentText, when, flags, contentIntent);
	}
		
	/**
	 * Show a notification to the android user.
	 * 
	 * @param iconResId Icon resource id
	 * @param tickerText Ticker text
	 * @param contentTitle Content title
	 * @param contentText Content text
	 * @param when Notification time since epoch (milliseconds)
	 * @param flags Notification flags
	 * @param contentIntent Content intent
	 * @return Notification id (can be used to update or cancel a notification)
	 */
	public final int showNotification(int iconResId, CharSequence tickerText, CharSequence contentTitle, CharSequence contentText, long when, int flags, Intent contentIntent)
	{
		final int notificationId = ++mNotificationIdGenerator;
		// The id is the request code, so intents that differ only in extras get a PendingIntent
		// each; FLAG_UPDATE_CURRENT gives the new extras to one left with the same id by an
		// earlier process, whose notification this one replaces.
		return showNotification(notificationId, iconResId, tickerText, contentTitle, contentText, when, flags, PendingIntent.getActivity(mContext, notificationId, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT));
	}
	
	/**
	 * Show a notification to the android user.
	 * 
	 * @param notificationId Notification id
	 * @param iconResId Icon resource id
	 * @param tickerText Ticker text
	 * @param contentTitle Content title
	 * @param contentText Content text
	 * @param when Notification time since epoch (milliseconds)
	 * @param flags Notification flags
	 * @param contentIntent Content intent
	 * @return Notification id (can be used to update or cancel a notification)
	 */
	public final int showNotification(int notificationId, int iconResId, CharSequence tickerText, CharSequence contentTitle, CharSequence contentText, long when, int flags, PendingIntent contentIntent)
	{
		// This overload does not advance the counter, so a caller-chosen id may equal a later
		// generated one and be replaced by it.
		final Notification notification = new Notification(iconResId, tickerText, when);
		
		// This replaces all flags. Callers of the flags overloads must include FLAG_AUTO_CANCEL
		// themselves if the notification should close when tapped.
		notification.flags = flags;
		
		notification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);
		// Posting an id that is already shown updates that notification in place.
		mNotificationManager.notify(notificationId, notification);	
		
		return notificationId;
	}
	
	/**
	 * Cancel a device user notification.
	 * 
	 * @param notificationId notification's id
	 */
	public final void cancelNotification(int notificationId)
	{
		mNotificationManager.cancel(notificationId);
	}
}
