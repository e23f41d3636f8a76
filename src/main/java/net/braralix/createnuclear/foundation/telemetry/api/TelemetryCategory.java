package net.braralix.createnuclear.foundation.telemetry.api;

/**
 * A logging axis declared by a module.
 */
public interface TelemetryCategory {

	/** Stable lowercase category id. */
	String id();

	/** Default level: a per-category config option overrides it. */
	TelemetryLevel defaultLevel();

	/**
	 * Becomes a comment line of the level_<id> option. Null becomes an empty line.
	 */
	String description();
}
