package com.elravex.android.google.directions.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of a leg, parsed from JSON with the same null-or-zero conventions as DirectionsLeg.
 */
public class DirectionsStep {

	private static final String JSON_KEY_START_LOCATION = "start_location";
	
	private static final String JSON_KEY_END_LOCATION = "end_location";
	
	private static final String JSON_KEY_TRAVEL_MODE = "travel_mode";
	
	private static final String JSON_KEY_DISTANCE = "distance";
	
	private static final String JSON_KEY_DURATION = "duration";
	
	private static final String JSON_KEY_HTML_INSTRUCTIONS = "html_instructions";
	
	private static final String JSON_KEY_POLYLINE = "polyline";

	private static final String JSON_KEY_TEXT = "text";
	
	private static final String JSON_KEY_VALUE = "value";
	
    private final DirectionsLatLng mStartLocation;
    private final DirectionsLatLng mEndLocation;
    private final String mTravelMode;
    private final long mDistanceValue;
    private final String mDistanceText;
    private final long mDurationValue;
    private final String mDurationText;
    private final String mHtmlInstructions;
    private final DirectionsPolyline mPolyline;

	/**
	 * A missing distance or duration object gives 0 and a null text. A present object without a
	 * numeric "value" throws JSONException.
	 */
	public DirectionsStep(JSONObject obj) throws JSONException {
		
		JSONObject aux = obj.optJSONObject(JSON_KEY_START_LOCATION);
		this.mStartLocation = aux != null ? new DirectionsLatLng(aux) : null;
		aux = obj.optJSONObject(JSON_KEY_END_LOCATION);
		this.mEndLocation = aux != null ? new DirectionsLatLng(aux) : null;
		
		// The travel mode is kept as the raw response string. It is not mapped to
		// Directions.TravelMode, so values outside that enum still pass through.
		this.mTravelMode = obj.optString(JSON_KEY_TRAVEL_MODE, null);
		
		aux = obj.optJSONObject(JSON_KEY_DISTANCE);
		this.mDistanceValue = aux != null ? aux.getLong(JSON_KEY_VALUE) : 0;
		// optString without a fallback yields "" when "text" is missing inside an existing
		// distance object.
		this.mDistanceText = aux != null ? aux.optString(JSON_KEY_TEXT) : null;
		
		aux = obj.optJSONObject(JSON_KEY_DURATION);
		this.mDurationValue = aux != null ? aux.getLong(JSON_KEY_VALUE) : 0;
		this.mDurationText = aux != null ? aux.optString(JSON_KEY_TEXT) : null;
		
		// The instructions keep their HTML markup, so strip or render it before showing them as
		// plain text.
		this.mHtmlInstructions = obj.optString(JSON_KEY_HTML_INSTRUCTIONS, null);
		
		
		aux = obj.optJSONObject(JSON_KEY_POLYLINE);
		// The step's polyline is decoded in full at construction, so a long leg decodes every
		// step's points up front.
		this.mPolyline = aux != null ? new DirectionsPolyline(aux) : null;
	}
	
	/** The location of this step's starting point.*/
	public final DirectionsLatLng getStartLocation() {
		return mStartLocation;
	}

	/** The location of this step's ending point.*/
	public final DirectionsLatLng getEndLocation() {
		return mEndLocation;
	}

	/** The travel mode of this step. */
	public final String getTravelMode() {
		return mTravelMode;
	}
	
	/**
	 * The distance covered by this step until the next step. (The first step covers the distance 
	 * from the start of the leg to the start of the next step.) The distance is in meters.
	 * 
	 * @return the distance in meters
	 */
	public final long getDistanceValue() {
		return mDistanceValue;
	}

	/**
	 * Formatted human-readable distance text.
	 * @return
	 */
	public final String getDistanceText() {
		return mDistanceText;
	}

	
	/**
	 * 
	 * @return the estimated time, in seconds, to complete this step until the next step.
	 */
	public final long getDurationValue() {
		return mDurationValue;
	}

	/**
	 * Formatted human-readable duration
	 * @return
	 */
	public final String getDurationText() {
		return mDurationText;
	}
	
	
	/**
	 * the base instructions for the step, ex. "Turn left onto Newell Rd":
	 * 
	 * <p>
	 * Formatted using HTML. Ex:
	 * <code> &lt;b>Turn left&lt;/b> onto &lt;b>Newell Rd&lt;/b>"<code>
	 *  </p>
	 * 
	 * @return
	 */
	public final String getHtmlInstructions() {
		return mHtmlInstructions;
	}

	/**
	 * A polyline points object that represents the step's shape.
	 * @return
	 */
	public final DirectionsPolyline getPolyline() {
		return mPolyline;
	}

	

}
