/*
 * Unchecked exception type with a plain constructor and a detail-message constructor.
 */
package com.elravex.android.yahoo.messenger.exceptions;

public class YMUserMustLoginException extends RuntimeException {

	public YMUserMustLoginException() {
		super();
	}

	public YMUserMustLoginException(String detailMessage) {
		super(detailMessage);
	}
}
