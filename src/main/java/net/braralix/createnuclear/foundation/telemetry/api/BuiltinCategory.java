/*
 * Defines the two categories owned by the telemetry engine itself, each with a default level and a
 * description, and lets callers check whether a category id would clash with one of them.
 */
package net.braralix.createnuclear.foundation.telemetry.api;

import java.util.Locale;

/**
 * Categories provided by the telemetry system itself. Their ids are reserved.
 */
public enum BuiltinCategory implements TelemetryCategory {
    HEALTH(TelemetryLevel.INFO, "Invariant violations, SLI and burn-rate alerts."),
    METRICS(TelemetryLevel.INFO, "Periodic dump of counters, gauges and histograms.");

    private final TelemetryLevel defaultLevel;
    private final String description;

    BuiltinCategory(final TelemetryLevel defaultLevel, final String description) {
        this.defaultLevel = defaultLevel;
        this.description = description;
    }

    @Override
    public String id() {
        // The id comes from the constant name, lowercased with the root locale, so HEALTH becomes
        // "health" on any JVM locale.
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public TelemetryLevel defaultLevel() {
        return this.defaultLevel;
    }

    @Override
    public String description() {
        return this.description;
    }

    /** Whether a category id collides with a built-in one. */
    public static boolean isReserved(final String id) {
        // Compares exactly against the derived ids: "health" is reserved, "Health" is not, and a
        // null id matches nothing.
        for (final BuiltinCategory c : values()) {
            if (c.id().equals(id)) {
                return true;
            }
        }
        return false;
    }
}
