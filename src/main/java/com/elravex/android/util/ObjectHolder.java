/*
 * Holds one replaceable reference, possibly null, read and reassigned through a getter and setter.
 */
package com.elravex.android.util;

public class ObjectHolder<T> {
	private T mObject;
	
	public ObjectHolder(final T object) {
		super();       
		
		mObject = object;
	}
	
	public T getObject() {
		return mObject;
	}
	
	public void setObject(final T object) {
		mObject = object;
	}
}
