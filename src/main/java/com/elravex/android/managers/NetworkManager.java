package com.elravex.android.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elravex.android.app.Application;

import java.util.ArrayList;

public final class NetworkManager
{
	/**
	 * Network listener interface.
	 */
	public static interface NetworkListener
	{
		/**
		 * Network event callback method.
		 * 
		 * @param event Network event
		 */
		public void onNetworkEvent(Intent event);
	}
	
	/**
	 * Network events receiver.
	 */
	private final class NetworkEventsReceiver extends BroadcastReceiver
    {		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
            // This runs on the main thread, since the receiver is registered without a handler.
            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            	onNetworkEvent(intent);
		}
    }
	
	private static final class SingletonHolder
	{		
		static final NetworkManager INSTANCE = new NetworkManager();
	}

	/**
	 * Get singleton instance.
	 * 
	 * @return Singleton instance of the manager.
	 */
	public static final NetworkManager getInstance()
	{
		return SingletonHolder.INSTANCE;
	}
	
	private final Context mContext = Application.getInstance();
	private final ConnectivityManager mConnectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	
	private NetworkEventsReceiver mNetworkEventsReceiver;	
	private final ArrayList<NetworkListener> mNetworkListeners = new ArrayList<NetworkListener>();
	
	private NetworkManager()
	{
		super();
	}
	
	/**
	 * Network connection state check.
	 * 
	 * @return Active network connection state.
	 */
	public final boolean isConnected()
	{
		final NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		
		return networkInfo != null && networkInfo.isConnected();
	}
	
	/**
	 * Add a network listener.
	 * 
	 * @param nl Network listener interface.
	 */
	public final void addListener(NetworkListener nl)
	{
		if (nl != null)
		{
			synchronized (mNetworkListeners)
			{
				// The first listener registers the broadcast receiver and the last removal
				// unregisters it, so no receiver stays registered without listeners.
				if (mNetworkListeners.size() == 0)
				{
					mNetworkEventsReceiver = new NetworkEventsReceiver();
					mContext.registerReceiver(mNetworkEventsReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
				}
				
				// Duplicates are kept, so a listener added twice is notified twice and must be
				// removed twice.
				mNetworkListeners.add(nl);
			}
		}
	}
	
	/**
	 * Remove a network listener.
	 * 
	 * @param nl Network listener interface.
	 */
	public final void removeListener(NetworkListener nl)
	{
		if (nl != null)
		{
			synchronized (mNetworkListeners)
			{
				mNetworkListeners.remove(nl);
				
				// The null check skips unregistering when removing from an already empty list.
				if (mNetworkListeners.size() == 0 && mNetworkEventsReceiver != null)
				{
					mContext.unregisterReceiver(mNetworkEventsReceiver);				
					mNetworkEventsReceiver = null;
				}
			}
		}
	}
	
	/**
	 * Notify all network lifecycle listeners about a event.
	 * 
	 * @param event Network state event
	 */
	private final void onNetworkEvent(Intent event)
	{
		ArrayList<NetworkListener> nls = null;
		
		synchronized (mNetworkListeners)
		{
			// Listeners are called on a copy outside the lock, so a callback may add or remove
			// listeners.
			nls = new ArrayList<NetworkListener>(mNetworkListeners);
		}
		
		for (NetworkListener nl : nls)
			nl.onNetworkEvent(event); //event notify call
	}
}
