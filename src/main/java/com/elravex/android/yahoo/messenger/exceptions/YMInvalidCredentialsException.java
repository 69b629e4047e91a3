/*
 * Unchecked exception that forwards an optional detail message to RuntimeException.
 */
package com.elravex.android.yahoo.messenger.exceptions;

public class YMInvalidCredentialsException extends RuntimeException {

	public YMInvalidCredentialsException() {
		super();
	}

	public YMInvalidCredentialsException(String detailMessage) {
		super(detailMessage);
	}
}
