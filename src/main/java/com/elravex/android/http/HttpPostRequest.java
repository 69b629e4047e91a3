package com.elravex.android.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Sends a POST with subclass-supplied headers and an optional body. The response is read fully
 * from the input or error stream (empty when a non-200 answer has none, e.g. 204) and passed to
 * handleResponse.
 */
public abstract class HttpPostRequest<T> extends HttpRequest<T>
{
	// Constants
	private static final String METHOD = "POST";
	private static final int CONNECT_TIMEOUT = 60000; // 1 min
	private static final int READ_TIMEOUT = 90000; // 1.5 min
	private static final int READ_BUFFER_SIZE = 1024;

	// Instance Data
	private int mConnectTimeout = CONNECT_TIMEOUT;
	private int mReadTimeout = READ_TIMEOUT;
	private int mReadBufferSize = READ_BUFFER_SIZE;

	// Constructor
	public HttpPostRequest(final String path)
	{
		this(path, null);
	}

	// Constructor
	public HttpPostRequest(final String path, final Parameter... parameters)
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
		OutputStream oStream = null;

		// Get headers
		final Map<String, String> headers = getHeaders();

		// Get POST data
		final byte[] postData = getPostData();

		try
		{
			// Initialize variables
			final boolean bHasPostData = (postData != null && postData.length > 0);

			// Setup connection timeouts
			connection.setConnectTimeout(mConnectTimeout);
			connection.setReadTimeout(mReadTimeout);

			// Setup request headers
			if (headers != null)
			{
				for (final Map.Entry<String, String> headerEntry : headers.entrySet())
				{
					// Request properties must be set before the body is written or the response is
					// requested, because the connection is opened at that point.
					connection.setRequestProperty(headerEntry.getKey(), headerEntry.getValue());
				}
			}

			// Content-Length is always sent, as 0 when there is no body.
			connection.setRequestProperty("Content-Length", String.valueOf((bHasPostData) ? postData.length : 0));

			// Specify settings
			connection.setDoInput(true);
			// Output is enabled only when there is a body, and getOutputStream requires it to be
			// enabled.
			connection.setDoOutput(bHasPostData);

			// Write bytes to POST body
			if (bHasPostData)
			{
				oStream = connection.getOutputStream();
				oStream.write(postData);
			}

			// Check response code and get stream
			if (connection.getResponseCode() == HttpResponse.HTTP_OK)
			{
				iStream = connection.getInputStream();
			}
			else
			{
				iStream = connection.getErrorStream();
			}

			// Read response from stream
			final ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
			final byte[] buffer = new byte[mReadBufferSize];
			int bytesRead;

			while (iStream != null && (bytesRead = iStream.read(buffer)) != -1)
			{
				baoStream.write(buffer, 0, bytesRead);
			}

			// Handle response
			return handleResponse(connection, (baoStream != null) ? baoStream.toByteArray() : null);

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

			connection.disconnect();
		}
	}

	/**
	 * May return null, in which case only Content-Length is set.
	 */
	public abstract Map<String, String> getHeaders();

	/**
	 * A null or empty array means no body is written.
	 */
	public abstract byte[] getPostData();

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
