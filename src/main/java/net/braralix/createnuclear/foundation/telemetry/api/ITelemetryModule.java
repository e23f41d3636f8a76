package net.braralix.createnuclear.foundation.telemetry.api;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;

/**
 * A telemetry domain: a named group of categories (logging axes) plus optional
 * lifecycle hooks.
 */
public interface ITelemetryModule {

    /** Stable lowercase module id. */
    String id();

    String description();

    /** This module's categories, in display order. */
    List<? extends TelemetryCategory> categories();

    /**
     * Declares the module's own tuning options.
     * Reserved keys: {@code enabled}, {@code metrics_interval_ticks}, {@code health_check_interval_ticks},
     * {@code slo_window_checks}, {@code slo_target}, and any {@code level_*} name.
     */
    default void defineOptions(final Options options) {}

    /** Called once when a session starts. */
    default void onSessionStart(final TelemetryContext ctx) {}

    /** Called once per server tick while the session runs. */
    default void onServerTick(final TelemetryContext ctx) {}

    /** Called once when the session stops. */
    default void onSessionStop(final TelemetryContext ctx) {}

    /**
     * Declarative option builder passed to {@link #defineOptions}. The returned
     * suppliers read the current config value.
     */
    interface Options {
        /**
         * The config implementation throws if a key is not [a-z0-9_]+, is reserved, repeats a key
         * of the same module, or is declared after defineOptions has returned.
         */
        BooleanSupplier bool(String key, boolean def, String comment);

        /**
         * The stored value is bounded to [min, max]. The supplier reads the live value on each
         * call.
         */
        IntSupplier integer(String key, int def, int min, int max, String comment);

        DoubleSupplier decimal(String key, double def, double min, double max, String comment);
    }
}
