package net.braralix.createnuclear.foundation.telemetry.api;

import java.util.regex.Pattern;

/**
 * Shared validation for telemetry identifiers: lowercase {@code [a-z0-9_]} only.
 */
public final class TelemetryIds {

	/**
	 * Must match in full: uppercase letters, '-', '.' and spaces all fail.
	 */
	private static final Pattern VALID = Pattern.compile("[a-z0-9_]+");

	private TelemetryIds() {
	}

	public static boolean isValid(final String id) {
		// Null is reported as invalid, not thrown.
		return id != null && VALID.matcher(id).matches();
	}

	/** @throws IllegalArgumentException if {@code id} is not a valid identifier */
	public static String require(final String id, final String what) {
		if (!isValid(id)) {
			throw new IllegalArgumentException("Invalid telemetry " + what + " id '" + id + "': expected [a-z0-9_]+");
		}
		// Returns the id so it can be checked inline.
		return id;
	}
}
