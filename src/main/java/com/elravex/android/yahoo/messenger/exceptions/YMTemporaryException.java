package com.elravex.android.yahoo.messenger.exceptions;

/**
 * an error that prevents a service from being performed but that may work in
 * the future
 */
public class YMTemporaryException extends RuntimeException {

	/**
	 * Unchecked, so methods throwing it need no throws clause.
	 */
	public YMTemporaryException() {
		super();
	}

	public YMTemporaryException(String detailMessage) {
		super(detailMessage);
	}
}
