/*
 * Unchecked exception with a no-argument constructor and a detail-message constructor, both passed
 * to RuntimeException.
 */
package com.elravex.android.yahoo.messenger.exceptions;

public class YMContradictingParamsException extends RuntimeException {

	public YMContradictingParamsException() {
		super();
	}

	public YMContradictingParamsException(String detailMessage) {
		super(detailMessage);
	}

}
