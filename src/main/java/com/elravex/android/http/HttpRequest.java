/*
 * Base for HTTP calls: it holds a path and already URL-encoded query parameters and turns them
 * into a URL. It opens a connection and hands it to the subclass's execute overload, which sends
 * the request and builds the HttpResponse. The public execute calls validateRequest first, so a
 * subclass can refuse to send by overriding it.
 */
package com.elravex.android.http;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

public abstract class HttpRequest<T>
{
	// Instance Data
	private final String mPath;
	private final Parameter[] mParams;

	// Constructor
	public HttpRequest(final String path, final Parameter[] parameters)
	{
		mPath = path;
		mParams = parameters;
	}

	protected final String getPath()
	{
		return mPath;
	}

	protected final Parameter[] getParams()
	{
		return mParams;
	}

	public final HttpResponse<T> execute() throws Throwable
	{
		if (!validateRequest())
		{
			throw new RequestInvalidatedException(String.format("HTTP Request %1$s was not validated!", getClass().getSimpleName()));
		}

		// The cast expects an http or https URL; openConnection does not connect yet, so the
		// subclass can still set the method and timeouts.
		return execute((HttpURLConnection) buildRequestUrl(mPath, mParams).openConnection());
	}

	protected boolean validateRequest()
	{
		return true;
	}

	protected abstract HttpResponse<T> execute(final HttpURLConnection connection) throws Throwable;

	protected static final URL buildRequestUrl(final String requestPath, final Parameter[] parameters)
	{
		if (requestPath == null || requestPath.length() == 0)
		{
			throw new IllegalArgumentException("Request path not specified!");
		}

		try
		{
			// URI parsing rejects an ill-formed path, and toASCIIString percent-encodes non-ASCII
			// characters; any failure in this block is rethrown wrapped in a RuntimeException.
			final StringBuilder sbPath = new StringBuilder(new URI(requestPath).toASCIIString());

			if (parameters != null && parameters.length > 0)
			{
				sbPath.append('?');
				// If every parameter is skipped, the URL ends in a bare '?'.
				sbPath.append(buildUrlParams(parameters));
			}

			return new URL(sbPath.toString());
		}
		catch (final Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	protected static final String buildUrlParams(final Parameter... parameters)
	{
		int nParamCount;
		final StringBuilder sbParams = new StringBuilder();

		if (parameters != null && parameters.length > 0)
		{
			nParamCount = 0;
			for (final Parameter parameter : parameters)
			{
				// Parameters with a null or empty name or a null value are dropped, and '&' goes
				// only between kept ones: origin=a, mode=null, units=km gives "origin=a&units=km".
				if (parameter.name != null && parameter.name.length() > 0 && parameter.value != null)
				{
					if (nParamCount > 0)
					{
						sbParams.append('&');
					}

					nParamCount++;
					sbParams.append(parameter.name).append('=').append(parameter.value);
				}
			}
		}

		return sbParams.toString();
	}

	public static final class RequestInvalidatedException extends IOException
	{
		public RequestInvalidatedException()
		{
			super();
		}

		public RequestInvalidatedException(final String message)
		{
			super(message);
		}
	}

	public static final class Parameter
	{
		public final String name;
		public final String value;

		public Parameter(final String name, final String value)
		{
			this(name, value, "UTF-8");
		}

		public Parameter(final String name, final String value, final String charset)
		{
			try
			{
				this.name = name;
				// Only the value is URL-encoded, so "a b" becomes "a+b"; the name goes into the
				// URL as given, and a null charset keeps the value raw.
				this.value = (value != null) ? ((charset != null) ? URLEncoder.encode(value, charset) : value) : null;
			}
			catch (final UnsupportedEncodingException e)
			{
				throw new RuntimeException(e);
			}
		}
	}
}
