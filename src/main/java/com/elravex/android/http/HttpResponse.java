/*
 * Holds the status code, status message and parsed body of one HTTP call, each set once in the
 * constructor.
 */
package com.elravex.android.http;

public class HttpResponse<T>
{
	// Constants
	public static final int HTTP_OK = 200;
	public static final int HTTP_UNAUTHORIZED = 401;

	// Instance Data
	private final int mCode;
	private final String mMessage;
	/**
	 * Null when no body was parsed.
	 */
	private final T mObject;

	// Constructor
	public HttpResponse(final int code, final String message, final T object)
	{
		mCode = code;
		mMessage = message;
		mObject = object;
	}

	public int getCode()
	{
		return mCode;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public T getObject()
	{
		return mObject;
	}
}
