/*
 * Unchecked exception that passes an optional detail message to RuntimeException.
 */
package com.elravex.android.yahoo.messenger.exceptions;

public class YMCaptchaRequiredException extends RuntimeException {

	public YMCaptchaRequiredException() {
		super();
	}

	public YMCaptchaRequiredException(String detailMessage) {
		super(detailMessage);
	}

}
