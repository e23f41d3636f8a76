package net.braralix.createnuclear.foundation.telemetry.api;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Verbosity ladder, ordered from least to most verbose:
 * {@link #OFF} records nothing, {@link #TRACE} records everything.
 */
public enum TelemetryLevel {
	/**
	 * Order is meaningful: allows() compares ordinals, so reordering changes what gets filtered.
	 */
	OFF, ERROR, WARN, INFO, DEBUG, TRACE;

	/**
	 * Whether this (configured) threshold lets {@code eventLevel} through.
	 * {@code OFF} on either side records nothing.
	 */
	public boolean allows(final TelemetryLevel eventLevel) {
		// Threshold INFO lets ERROR, WARN and INFO through and drops DEBUG and TRACE. An event
		// tagged OFF is never recorded.
		return this != OFF && eventLevel != OFF && eventLevel.ordinal() <= this.ordinal();
	}

	/** Lowercase id of the level. */
	public String id() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** Parses a level name case-insensitively, or returns null if nothing matches. */
	public static @Nullable TelemetryLevel parse(final String name) {
		for (final TelemetryLevel level : values()) {
			if (level.name().equalsIgnoreCase(name)) {
				return level;
			}
		}
		// Null or an unknown name both end here.
		return null;
	}
}
