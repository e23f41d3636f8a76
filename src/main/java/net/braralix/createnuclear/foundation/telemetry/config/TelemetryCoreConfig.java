/*
 * Holds the engine-wide telemetry settings: the default and maximum session length in seconds, the
 * threshold for copying events to the game log, and one on/off toggle per sink. Every value is
 * tracked with its default through the base class, so changed settings can be listed. Sink toggles
 * are looked up by sink id.
 */
package net.braralix.createnuclear.foundation.telemetry.config;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.createmod.catnip.config.ConfigBase;
import net.braralix.createnuclear.foundation.telemetry.TelemetryRegistry;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryLevel;

/** Engine-level telemetry configuration. */
public final class TelemetryCoreConfig extends TelemetryConfigBase {

	/**
	 * Resolves to createnuclear-telemetry.toml, next to the per-module files.
	 */
	public static final String FILE_NAME = String.join("-", "createnuclear", "telemetry.toml");

	private static final int DEFAULT_SESSION_SECONDS = 300;

	// 30 minutes.
	private static final int DEFAULT_MAX_SESSION_SECONDS = 1800;
	private static final TelemetryLevel DEFAULT_LATEST_LOG_LEVEL = TelemetryLevel.WARN;

	/**
	 * 300 seconds is five minutes. The value is bounded to 10..86400 seconds, that is, ten seconds
	 * to one day.
	 */
	public final ConfigInt defaultSessionSeconds = this.trackInt(this.i(DEFAULT_SESSION_SECONDS, 10, 86400, "default_session_seconds",
					"Length of a telemetry session, in seconds, when /cn telemetry start is given no duration."),
			DEFAULT_SESSION_SECONDS);

	/**
	 * Shares the same range of 10..86400 seconds with the default length.
	 */
	public final ConfigInt maxSessionSeconds = this.trackInt(this.i(DEFAULT_MAX_SESSION_SECONDS, 10, 86400, "max_session_seconds",
					"Maximum length of a telemetry session, in seconds. Longer requests are shortened to this value.",
					"A session always stops by itself after this time, even if it was forgotten."),
			DEFAULT_MAX_SESSION_SECONDS);

	public final ConfigEnum<TelemetryLevel> latestLogLevel = this.trackLevel(this.e(DEFAULT_LATEST_LOG_LEVEL, "latest_log_level",
					"Minimum level of the telemetry events copied to the game log by the 'log' sink. OFF copies nothing.",
					"latest.log only shows INFO and above; DEBUG and TRACE go to debug.log.",
					"Read when a session starts. The session file always contains every recorded event, whatever this value."),
			DEFAULT_LATEST_LOG_LEVEL);

	private final Map<String, ConfigBase.ConfigBool> sinkToggles;

	public TelemetryCoreConfig(final Collection<TelemetryRegistry.SinkEntry> sinks) {
		final Map<String, ConfigBase.ConfigBool> toggles = new LinkedHashMap<>();

		for(final TelemetryRegistry.SinkEntry sink : sinks) {

			// The key is sink_ plus the sink id, so a sink with id log is controlled by sink_log;
			// a null description becomes an empty comment line.
			toggles.put(sink.id(), this.trackBool(
					this.b(sink.enabledByDefault(), String.join("_", "sink", sink.id()),
							"Write telemetry sessions to the '" + sink.id() + "' sink.",
							Objects.requireNonNullElse(sink.description(), "")),
					sink.enabledByDefault()));
		}
		// Fixed at construction, so sinks are only known to this config if they were passed to the
		// constructor.
		this.sinkToggles = Collections.unmodifiableMap(toggles);
	}

	/**
	 * Whether the given sink is enabled. Unknown sinks are disabled.
	 */
	public boolean isSinkEnabled(final String sinkId) {
		final ConfigBase.ConfigBool toggle = this.sinkToggles.get(sinkId);
		// A missing toggle yields false, so an unknown or mistyped sink id is treated as disabled.
		return toggle != null && toggle.get();
	}

	@Override
	public String getName() {
		return "telemetry";
	}
}
