package com.elravex.android.google.directions.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains information about a route
 * 
 */
public class DirectionsRoute {

	/**
	 * Route-level JSON keys; the nested legs, steps and polylines are parsed by their own classes.
	 */
	private static final String JSON_KEY_SUMMARY = "summary";

	private static final String JSON_KEY_BOUNDS = "bounds";

	private static final String JSON_KEY_SOUTHWEST = "southwest";

	private static final String JSON_KEY_NORTHEAST = "northeast";

	private static final String JSON_KEY_OVERVIEW_POLYLINE = "overview_polyline";

	private static final String JSON_KEY_WAYPOINT_ORDER = "waypoint_order";

	private static final String JSON_KEY_WARNINGS = "warnings";

	private static final String JSON_KEY_COPYRIGHTS = "copyrights";
	
	private static final String JSON_KEY_LEGS = "legs";
	
    private final String mSummary;
    private final DirectionsLatLng mSouthwestBounds;
    private final DirectionsLatLng mNorthEastBounds;
    private final DirectionsLeg[] mLegs;
    private final DirectionsPolyline mOverviewPolyline;
    private final Object mWaypointOrder;
    private final String[] mWarnings;
    private final String mCopyrights;
    
	/**
	 * Optional strings become null when absent. A JSONException from the bounds, a leg, or a
	 * warning aborts the whole route.
	 */
	public DirectionsRoute(JSONObject obj) throws JSONException {
		this.mSummary = obj.optString(JSON_KEY_SUMMARY, null);
		
		JSONObject aux = obj.optJSONObject(JSON_KEY_BOUNDS);
		// When "bounds" is present, both "southwest" and "northeast" must be objects, or
		// getJSONObject throws.
		this.mSouthwestBounds = aux != null ? new DirectionsLatLng(aux.getJSONObject(JSON_KEY_SOUTHWEST)) : null;
		this.mNorthEastBounds = aux != null ? new DirectionsLatLng(aux.getJSONObject(JSON_KEY_NORTHEAST)) : null;
		
		
		// A missing or empty legs array leaves mLegs null rather than a zero-length array.
		JSONArray auxArray = obj.optJSONArray(JSON_KEY_LEGS);
		if(auxArray != null && auxArray.length() > 0) {
			int length = auxArray.length();
			this.mLegs = new DirectionsLeg[length];
			for (int counter = 0; counter < length; counter++) {
				this.mLegs[counter] = new DirectionsLeg(auxArray.getJSONObject(counter));
			}
		} else {
			this.mLegs = null;
		}
		
		// The overview polyline is decoded here in full, even if it is never read.
		aux = obj.optJSONObject(JSON_KEY_OVERVIEW_POLYLINE);
		this.mOverviewPolyline = aux != null ? new DirectionsPolyline(aux) : null;
		
		// Not used 
		this.mWaypointOrder = null;
		
		// As with legs, an empty warnings array is stored as null, so callers cannot tell it apart
		// from a missing key.
		auxArray = obj.optJSONArray(JSON_KEY_WARNINGS);
		if(auxArray != null && auxArray.length() > 0) {
			int length = auxArray.length();
			this.mWarnings = new String[length];
			for (int counter = 0; counter < length; counter++) {
				this.mWarnings[counter] = auxArray.getString(counter);
			}
		} else {
			this.mWarnings = null;
		}
		
		this.mCopyrights = obj.optString(JSON_KEY_COPYRIGHTS, null);
	}

	/**
	 * 
	 * @return a short textual description for the route
	 */
	public final String getSummary() {
		return mSummary;
	}

	/**
	 * The southwest bounds of the cover area of this route
	 * 
	 * @return
	 */
	public final DirectionsLatLng getSouthwestBounds() {
		return mSouthwestBounds;
	}

	/**
	 * The northeast bounds of the cover area of this route
	 * 
	 * @return
	 */
	public final DirectionsLatLng getNorthEastBounds() {
		return mNorthEastBounds;
	}

	/**
	 * An array of legs, each of which contains information about a leg of the route, being a
	 * separate journey between two locations
	 * 
	 * @return
	 */
	public final  DirectionsLeg[] getLegs() {
		return mLegs;
	}

	/**
	 * Represents an overview polyline for this route.
	 * @return
	 */
	public final DirectionsPolyline getOverviewPolyline() {
		return mOverviewPolyline;
	}

	/**
	 * Always returns null, because waypoint order is never read from the JSON.
	 */
	public final Object getWaypointOrder() {
		return mWaypointOrder;
	}

	public final String[] getWarnings() {
		return mWarnings;
	}

	/**
	 * Contains copyrights notice
	 * @return
	 */
	public final String getCopyrights() {
		return mCopyrights;
	}

}
