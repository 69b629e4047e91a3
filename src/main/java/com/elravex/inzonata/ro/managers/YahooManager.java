/*
 * A single lazily created YMService, built with the consumer key and secret from the app's string
 * resources on the first getInstance call, which needs the Application instance to exist by then.
 */
package com.elravex.inzonata.ro.managers;

import com.elravex.android.yahoo.messenger.YMService;
import com.elravex.inzonata.ro.Application;
import com.elravex.inzonata.ro.R;

public final class YahooManager extends YMService {

	private YahooManager() {
		
		super(Application.getInstance().getString(R.string.KYahooAPIConsumerKey), Application.getInstance().getString(R.string.KYahooAPIConsumerSecret));
	}
	
	public static final YahooManager getInstance() {
		return SingletonHolder.SINGLETON;
	}
	
	private static final class SingletonHolder {
		private static final YahooManager SINGLETON = new YahooManager();
	}
	
}
