package com.elravex.android.yahoo.messenger.exceptions;

/**
 * an error that prevents a service from being performed
 */
public class YMGenericException extends RuntimeException {

	/**
	 * Unchecked, so methods throwing it need no throws clause.
	 */
	public YMGenericException() {
		super();
	}

	public YMGenericException(String detailMessage) {
		super(detailMessage);
	}
}
