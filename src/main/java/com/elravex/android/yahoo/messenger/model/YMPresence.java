/*
 * Turns a presence JSON object into a state enum, a client-type enum and an optional message.
 * Codes that are missing or unrecognised become UNKNOWN in both enums.
 */
package com.elravex.android.yahoo.messenger.model;

import org.json.JSONObject;

public class YMPresence {

	/*
	 * UNKNOWN is used when the value is missing or not recognized.
	 */
	public static enum State {

		/**
		 * UNKNOWN's code equals the fallback code the constructor passes to optInt, so a missing
		 * key matches UNKNOWN directly.
		 */
		UNKNOWN(Integer.MIN_VALUE), OFFLINE(-1), ONLINE(0), BUSY(2), IDLE(3);

		public final int value;

		private State(int value) {
			this.value = value;
		}

		/**
		 * Linear scan in declaration order: fromValue(2) returns BUSY, and fromValue(1) returns
		 * UNKNOWN because no constant has the code 1.
		 */
		public static final State fromValue(int value) {

			for (State state : values()) {
				if (state.value == value) {
					return state;
				}
			}

			return UNKNOWN;
		}
	}

	/*
	 * UNKNOWN is used when the value is missing or not recognized.
	 */
	public static enum ClientType {

		UNKNOWN(""), PC("pc"), MOBILE("mobile");

		private final String value;

		private ClientType(String value) {
			this.value = value;
		}

		public static final ClientType fromValue(String value) {

			for (ClientType clientType : values()) {
				// The match is case-sensitive, and a null argument never matches: "PC" and null
				// both give UNKNOWN.
				if (clientType.value.equals(value)) {
					return clientType;
				}
			}

			return UNKNOWN;
		}
	}

	/**
	 * Kept equal to State.UNKNOWN's code, and CLIENT_TYPE_UNKNOWN_VALUE below equals
	 * ClientType.UNKNOWN's value.
	 */
	private final static int PRESENCE_STATE_UNKNOWN_VALUE = Integer.MIN_VALUE;
	private final static String CLIENT_TYPE_UNKNOWN_VALUE = "";

	private static final String JSON_KEY_PRESENCE_STATE = "presenceState";
	private static final String JSON_KEY_PRESENCE_MESSAGE = "presenceMessage";
	private static final String JSON_KEY_CLIENT_TYPE = "clientType";

	private final State mState;
	private final String mMessage;
	private final ClientType mClientType;

	public YMPresence(JSONObject presence) {
		super();

		// optInt also returns the fallback when the value cannot be read as a number, so such
		// input maps to UNKNOWN.
		mState = State.fromValue(presence.optInt(JSON_KEY_PRESENCE_STATE, PRESENCE_STATE_UNKNOWN_VALUE));
		// Uses a null fallback, so unlike the enums the message is null when the key is absent.
		mMessage = presence.optString(JSON_KEY_PRESENCE_MESSAGE, null);
		mClientType = ClientType.fromValue(presence.optString(JSON_KEY_CLIENT_TYPE, CLIENT_TYPE_UNKNOWN_VALUE));
	}

	public State getState() {
		return mState;
	}

	public String getMessage() {
		return mMessage;
	}

	public ClientType getClientType() {
		return mClientType;
	}
}
