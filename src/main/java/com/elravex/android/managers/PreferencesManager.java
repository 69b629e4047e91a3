package com.elravex.android.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.elravex.android.app.Application;

/**
 * Device preferences storage manager class.
 * 
 */
public final class PreferencesManager
{
	public static final String KEY_APPLICATION_ID = "KEY_APPLICATION_ID";
	public static final String KEY_APPLICATION_VERSION_CODE = "KEY_APPLICATION_VERSION_CODE";
	
	private final SharedPreferences mPreferences; 
	
	private static final class SingletonHolder
	{
		private final static PreferencesManager INSTANCE = new PreferencesManager(); 
	}
	
	/**
     * Get singleton instance.
     * 
     * @return Singleton instance of the manager.
     */
    public static final PreferencesManager getInstance() 
    { 
        return SingletonHolder.INSTANCE; 
    }
    
	private PreferencesManager()
	{
		super();
		
		final Application application = Application.getInstance();
		
		// MODE_PRIVATE keeps the file private to this app; the file is named after the package.
		mPreferences = application.getSharedPreferences(application.packageName, Context.MODE_PRIVATE);
	}
	
	/**
	 * Read a preference value.
	 * 
	 * @param key Key
	 * @param defaultValue Default value
	 * @return Value
	 */
	public final String get(String key, String defaultValue)
	{
		return mPreferences.getString(key, defaultValue);
	}
	
	/**
	 * Read a preference value.
	 * 
	 * @param key Key
	 * @param defaultValue Default value
	 * @return Value
	 */
	public final int get(String key, int defaultValue)
	{
		// Reading a key stored with another type throws ClassCastException. An int literal default
		// selects this overload; a long default needs the L suffix.
		return mPreferences.getInt(key, defaultValue);
	}
	
	/**
	 * Read a preference value.
	 * 
	 * @param key Key
	 * @param defaultValue Default value
	 * @return Value
	 */
	public final long get(String key, long defaultValue)
	{
		return mPreferences.getLong(key, defaultValue);
	}
	
	/**
	 * Read a preference value.
	 * 
	 * @param key Key
	 * @param defaultValue Default value
	 * @return Value
	 */
	public final float get(String key, float defaultValue)
	{
		return mPreferences.getFloat(key, defaultValue);
	}
	
	/**
	 * Read a preference value.
	 * 
	 * @param key Key
	 * @param defaultValue Default value
	 * @return Value
	 */
	public final boolean get(String key, boolean defaultValue)
	{
		return mPreferences.getBoolean(key, defaultValue);
	}
	
	/**
	 * Write a preference value.
	 * 
	 * @param key Key
	 * @param value Value
	 * @return Operation success/failure
	 */
	public final boolean set(String key, String value)
	{
		// commit writes to disk on the calling thread and returns false if the write fails. Each
		// set is a separate commit.
		return mPreferences.edit().putString(key, value).commit();
	}
	
	/**
	 * Write a preference value.
	 * 
	 * @param key Key
	 * @param value Value
	 * @return Operation success/failure
	 */
	public final boolean set(String key, int value)
	{
		return mPreferences.edit().putInt(key, value).commit();
	}	
	
	/**
	 * Write a preference value.
	 * 
	 * @param key Key
	 * @param value Value
	 * @return Operation success/failure
	 */
	public final boolean set(String key, long value)
	{
		return mPreferences.edit().putLong(key, value).commit();
	}	
	
	/**
	 * Write a preference value.
	 * 
	 * @param key Key
	 * @param value Value
	 * @return Operation success/failure
	 */
	public final boolean set(String key, float value)
	{
		return mPreferences.edit().putFloat(key, value).commit();
	}	
	
	/**
	 * Write a preference value.
	 * 
	 * @param key Key
	 * @param value Value
	 * @return Operation success/failure
	 */
	public final boolean set(String key, boolean value)
	{
		return mPreferences.edit().putBoolean(key, value).commit();
	}
	
	/**
	 * Get acquired application id.
	 * 
	 * @return Application id
	 */
	public final String getApplicationId()
	{
		return get(KEY_APPLICATION_ID, (String)null);
	}
	
	/**
	 * Set acquired application id.
	 * 
	 * @param applicationId Application id
	 * @return Operation success/failure
	 */
	public final boolean setApplicationId(String applicationId)
	{
		// A null id removes the key, so getApplicationId returns null again.
		return set(KEY_APPLICATION_ID, applicationId);
	}
	
	/**
	 * Get last installed application version code.
	 * 
	 * @return Application version code.
	 */
	public final int getApplicationVersionCode()
	{
		// Integer.MIN_VALUE means the value was never stored. Any real version code compares
		// greater, so a first run looks like an upgrade.
		return get(KEY_APPLICATION_VERSION_CODE, Integer.MIN_VALUE);
	}
	
	/**
	 * Set last installed application version code.
	 * 
	 * @param versionCode Application version code.
	 * @return Operation success/failure
	 */
	public final boolean setApplicationVersionCode(int versionCode)
	{
		return set(KEY_APPLICATION_VERSION_CODE, versionCode);			
	}
}
