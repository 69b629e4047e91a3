/*
 * Holds the fixed parameter strings as enums, each constant carrying its lowercase text in
 * paramValue, inside a class that cannot be instantiated.
 */
package com.elravex.android.google.directions;

public final class Directions {

	// Not allow constructor
	private Directions() {
		
	}
	
	
	// Travel modes
	public enum TravelMode {
		DRIVING ("driving"),
		WALKING ("walking"),
		BICYCLING ("bicycling");
		
		/**
		 * Set once by the constructor and read directly, e.g. WALKING.paramValue is "walking".
		 */
		public final String paramValue;
		private TravelMode(String value) {
			this.paramValue = value;
		}
	}
	
	// Output types
	public enum RequestOutput {
		JSON ("json"),
		XML ("xml");
		
		public final String paramValue;
		private RequestOutput(String value) {
			this.paramValue = value;
		}
	}
	
	// Unit systems
	public enum Unit {
		METRIC ("metric"),
		IMPERIAL ("imperial");
		
		public final String paramValue;
		private Unit(String value) {
			this.paramValue = value;
		}
	}
	
}
