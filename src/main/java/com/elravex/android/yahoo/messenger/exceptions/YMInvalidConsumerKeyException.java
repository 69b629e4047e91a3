/*
 * Unchecked exception type whose two constructors only pass their arguments on to
 * RuntimeException.
 */
package com.elravex.android.yahoo.messenger.exceptions;

public class YMInvalidConsumerKeyException extends RuntimeException {

	public YMInvalidConsumerKeyException() {
		super();
	}

	public YMInvalidConsumerKeyException(String detailMessage) {
		super(detailMessage);
	}

}
