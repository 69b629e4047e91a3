/*
 * Builds a GET request to the Google Directions web service from an origin, a destination, a
 * travel mode, units and a sensor flag. A 200 reply becomes a DirectionsResponse parsed from JSON.
 * The constructors only assemble the URL path and query parameters. Timeouts, sending and reading
 * the body happen in the inherited execute, which then passes the whole body to handleResponse.
 */
package com.elravex.android.google.directions.requests;

import com.elravex.android.google.directions.Directions;
import com.elravex.android.google.directions.model.DirectionsResponse;
import com.elravex.android.http.HttpGetRequest;
import com.elravex.android.http.HttpRequest;
import com.elravex.android.http.HttpResponse;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONObject;

public class GetDirections extends HttpGetRequest<DirectionsResponse>
{
	// Constants
	private static final String API_PATH = "http://maps.googleapis.com/maps/api/directions/%1$s";
	private static final String PARAM_ORIGIN = "origin";
	private static final String PARAM_DESTINATION = "destination";
	private static final String PARAM_SENSOR = "sensor";
	private static final String PARAM_MODE = "mode";
	private static final String PARAM_UNITS = "units";

	// Constructor
	public GetDirections(final Directions.RequestOutput output, final Directions.TravelMode travelMode, final double originLat, final double originLon, final double destinationLat, final double destinationLon, final boolean isSensorUsed, final Directions.Unit units)
	{
		// Coordinates become six-decimal text under Locale.US, so the decimal separator is a dot;
		// origin 52.5, 13.4 gives "52.500000,13.400000", and Parameter later URL-encodes its
		// comma.
		this(output, travelMode, String.format(Locale.US, "%1$.6f,%2$.6f", originLat, originLon), String.format(Locale.US, "%1$.6f,%2$.6f", destinationLat, destinationLon), isSensorUsed, units);
	}

	// Constructor
	public GetDirections(final Directions.RequestOutput output, final Directions.TravelMode travelMode, final String origin, final String destination, final boolean isSensorUsed, final Directions.Unit units)
	{
		// A null travel mode or unit yields a parameter with a null value, which buildUrlParams
		// leaves out of the query string.
		super(String.format(API_PATH, output.paramValue), new Parameter[] { new Parameter(PARAM_ORIGIN, origin), new Parameter(PARAM_DESTINATION, destination), new Parameter(PARAM_SENSOR, String.valueOf(isSensorUsed)), new Parameter(PARAM_MODE, (travelMode != null) ? travelMode.paramValue : null), new Parameter(PARAM_UNITS, (units != null) ? units.paramValue : null) });
	}

	@Override
	protected HttpResponse<DirectionsResponse> handleResponse(final HttpURLConnection connection, final byte[] responseData) throws Throwable
	{
		final int responseCode = connection.getResponseCode();
		final String responseMessage = connection.getResponseMessage();
		DirectionsResponse directionsResponse = null;

		// Any code other than 200 skips parsing, so getObject returns null and callers must check
		// getCode; a 200 body that is not valid JSON makes this method throw.
		if (connection.getResponseCode() == HttpResponse.HTTP_OK)
		{
			directionsResponse = new DirectionsResponse(new JSONObject(new String(responseData)));
		}

		return new HttpResponse<DirectionsResponse>(responseCode, responseMessage, directionsResponse);
	}
}
