package com.elravex.android.google.directions.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One leg of a route, parsed eagerly from its JSON object, including all of its steps.
 */
public class DirectionsLeg {

	private static final String JSON_KEY_START_LOCATION = "start_location";

	private static final String JSON_KEY_END_LOCATION = "end_location";

	private static final String JSON_KEY_START_ADDRESS = "start_address";

	private static final String JSON_KEY_END_ADDRESS = "end_address";

	private static final String JSON_KEY_DISTANCE = "distance"; // in meters

	private static final String JSON_KEY_DURATION = "duration"; // in seconds

	private static final String JSON_KEY_STEPS = "steps";

	@SuppressWarnings("unused")
	private static final String JSON_KEY_VIA_WAYPOINTS = "via_waypoint";

	private static final String JSON_KEY_TEXT = "text";

	private static final String JSON_KEY_VALUE = "value";

    private final DirectionsLatLng mStartLocation;
    private final DirectionsLatLng mEndLocation;
    private final String mStartAddress;
    private final String mEndAddress;
    private final long mDistanceValue;
    private final String mDistanceText;
    private final long mDurationValue;
    private final String mDurationText;
    private final DirectionsStep[] mSteps;
    private final Object mViaWaypoints;
    
	/**
	 * Absent objects and strings become null and absent numbers become 0. A malformed nested value
	 * throws JSONException and aborts the whole leg.
	 */
	public DirectionsLeg(JSONObject obj) throws JSONException {

		JSONObject aux = null;
		JSONArray auxArray = null;

		aux = obj.optJSONObject(JSON_KEY_START_LOCATION);
		this.mStartLocation = aux != null ? new DirectionsLatLng(aux) : null;
		
		aux = obj.optJSONObject(JSON_KEY_END_LOCATION);
		this.mEndLocation = aux != null ? new DirectionsLatLng(aux) : null;
		
		// The null fallback makes a missing address null rather than an empty string.
		this.mStartAddress = obj.optString(JSON_KEY_START_ADDRESS, null);
		this.mEndAddress = obj.optString(JSON_KEY_END_ADDRESS, null);
		
		aux = obj.optJSONObject(JSON_KEY_DISTANCE);
		// When the distance object exists, its "value" is required: getLong throws JSONException
		// if it is missing or not numeric.
		this.mDistanceValue = aux != null ? aux.getLong(JSON_KEY_VALUE) : 0;
		// Without a fallback, optString returns "" for a missing "text". So an empty string means
		// the text was absent, while null means the whole distance object was absent.
		this.mDistanceText = aux != null ? aux.optString(JSON_KEY_TEXT) : null;
		
		aux = obj.optJSONObject(JSON_KEY_DURATION);
		this.mDurationValue = aux != null ? aux.getLong(JSON_KEY_VALUE) : 0;
		this.mDurationText = aux != null ? aux.optString(JSON_KEY_TEXT) : null;
		
		
		auxArray = obj.optJSONArray(JSON_KEY_STEPS);
		// A missing or empty steps array both leave mSteps null, never zero-length, so callers
		// must null-check before iterating.
		if(auxArray != null && auxArray.length() > 0) {
			int stepCount = auxArray.length();
			this.mSteps = new DirectionsStep[stepCount];
			for(int counter = 0; counter < stepCount; counter++) {
				// Every element must be a JSON object; one bad step throws and no leg is built.
				this.mSteps[counter] = new DirectionsStep(auxArray.getJSONObject(counter));
			}
		} else {
			this.mSteps = null;
		}
		

		// Via waypoints are not parsed
		this.mViaWaypoints = null;

	}

	/**
	 * 
	 * @return the start location of this leg
	 */
	public final DirectionsLatLng getStartLocation() {
		return mStartLocation;
	}

	/**
	 * The end location of this leg
	 * 
	 * @return
	 */
	public final DirectionsLatLng getEndLocation() {
		return mEndLocation;
	}

	/**
	 * The formatted human-readable address of the starting point of this leg
	 * 
	 * @return
	 */
	public final String getStartAddress() {
		return mStartAddress;
	}

	/**
	 * The formatted human-readable address of the ending point of this leg
	 * 
	 * @return
	 */
	public final String getEndAddress() {
		return mEndAddress;
	}

	/**
	 * The distance covered by this leg in meters
	 * 
	 * @return
	 */
	public final long getDistanceValue() {
		return mDistanceValue;
	}
	
	
	/**
	 * The formatted human-readable distance covered by this leg
	 * 
	 * @return
	 */
	public final String getDistanceText() {
		return mDistanceText;
	}

	
	/**
	 * The estimated time, in seconds, to travel across this leg
	 * 
	 * @return
	 */
	public final long getDurationValue() {
		return mDurationValue;
	}

	
	/**
	 * Human-readable estimated time.
	 * @return
	 */
	public final String getDurationText() {
		return mDurationText;
	}
	
	/**
	 * The steps (steps) that make up this leg
	 * @return
	 */
	public final DirectionsStep[] getSteps() {
		return mSteps;
	}

	/**
	 * Always returns null, because via waypoints are never read from the JSON.
	 */
	public final Object getViaWaypoints() {
		return mViaWaypoints;
	}
	
}
