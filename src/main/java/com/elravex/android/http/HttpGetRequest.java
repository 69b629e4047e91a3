package com.elravex.android.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Sends a GET and reads the whole body into memory. The body comes from the error stream for
 * non-200 codes, and is empty when there is none (e.g. 204, 304). The result goes to
 * handleResponse, and the connection is always disconnected afterwards.
 */
public abstract class HttpGetRequest<T> extends HttpRequest<T>
{
	// Constants
	private static final String METHOD = "GET";
	protected static final int CONNECT_TIMEOUT = 60000; // 1 min
	protected static final int READ_TIMEOUT = 90000; // 1.5 min
	protected static final int READ_BUFFER_SIZE = 1024; // 1 kb

	// Instance Data
	private int mConnectTimeout = CONNECT_TIMEOUT;
	private int mReadTimeout = READ_TIMEOUT;
	private int mReadBufferSize = READ_BUFFER_SIZE;

	// Constructor
	public HttpGetRequest(final String path, final Parameter... parameters)
	{
		super(path, parameters);
	}

	@SuppressWarnings("null")
	@Override
	protected final HttpResponse<T> execute(final HttpURLConnection connection) throws Throwable
	{
		// Setup Connection
		connection.setRequestMethod(METHOD);
		InputStream iStream = null;
		ByteArrayOutputStream oStream = null;

		try
		{
			// Timeouts are in milliseconds. They must be set before getResponseCode, which is what
			// actually connects.
			connection.setConnectTimeout(mConnectTimeout);
			connection.setReadTimeout(mReadTimeout);

			if (connection.getResponseCode() == HttpResponse.HTTP_OK)
			{
				iStream = connection.getInputStream();
			}
			else
			{
				iStream = connection.getErrorStream();
			}

			oStream = new ByteArrayOutputStream();
			final byte[] buffer = new byte[mReadBufferSize];
			int bytesRead;

			while (iStream != null && (bytesRead = iStream.read(buffer)) != -1)
			{
				oStream.write(buffer, 0, bytesRead);
			}

			return handleResponse(connection, (oStream != null) ? oStream.toByteArray() : null);
		}
		finally
		{
			if (iStream != null)
			{
				try
				{
					iStream.close();
				}
				catch (final Throwable t)
				{
					// do nothing.
				}
			}

			if (oStream != null)
			{
				try
				{
					oStream.close();
				}
				catch (final Throwable t)
				{
					// do nothing.
				}
			}

			// This runs in finally, so it also happens when reading or handleResponse throws.
			connection.disconnect();
		}
	}

	/**
	 * responseData holds the complete body. Subclasses decide from the status code how to
	 * interpret it.
	 */
	protected abstract HttpResponse<T> handleResponse(final HttpURLConnection connection, byte[] responseData) throws Throwable;

	public int getReadBufferSize()
	{
		return mReadBufferSize;
	}

	public void setReadBufferSize(final int readBufferSize)
	{
		mReadBufferSize = readBufferSize;
	}

	public int getConnectTimeout()
	{
		return mConnectTimeout;
	}

	public void setConnectTimeout(final int connectTimeout)
	{
		mConnectTimeout = connectTimeout;
	}

	public int getReadTimeout()
	{
		return mReadTimeout;
	}

	public void setReadTimeout(final int readTimeout)
	{
		mReadTimeout = readTimeout;
	}
}
