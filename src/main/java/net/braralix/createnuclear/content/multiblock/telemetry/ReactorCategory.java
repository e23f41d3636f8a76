/*
 * Defines the five reactor telemetry categories, each pairing a default level with a description.
 * The id handed to the telemetry API is the constant name lowercased with Locale.ROOT, so HEAT
 * becomes "heat" whatever the server's default locale is.
 */
package net.braralix.createnuclear.content.multiblock.telemetry;

import java.util.Locale;

import net.braralix.createnuclear.foundation.telemetry.api.TelemetryCategory;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryLevel;

public enum ReactorCategory implements TelemetryCategory {

    /**
     * Every constant defaults to INFO; the descriptions name DEBUG and TRACE for the finer events
     * within a category.
     */
    ASSEMBLY(TelemetryLevel.INFO, "Assembly, disassembly, controller removal and IO blocks."),
    STATE(TelemetryLevel.INFO, "canRun and ACTIVE changes, danger transitions, meltdown."),
    OUTPUT(TelemetryLevel.INFO, "Output speed changes (DEBUG) and orphan outputs."),
    FUEL(TelemetryLevel.INFO, "Fuel rods consumed and fluid consumption (DEBUG)."),
    HEAT(TelemetryLevel.INFO, "Heat variations, up to every tick (TRACE).");

    private final TelemetryLevel defaultLevel;
    private final String description;

    ReactorCategory(TelemetryLevel defaultLevel, String description) {
        this.defaultLevel = defaultLevel;
        this.description = description;
    }

    @Override
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public TelemetryLevel defaultLevel() {
        return defaultLevel;
    }

    @Override
    public String description() {
        return description;
    }
}
