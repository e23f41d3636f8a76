/*
 * Implements HealthListener by emitting one telemetry event per callback under the module id, in
 * the health category. Violation starts and burn-rate alerts are WARN. Resolutions and recoveries
 * are INFO. Each event carries the subject and the callback's values as attributes.
 */
package net.braralix.createnuclear.foundation.telemetry.health;

import javax.annotation.Nullable;

import net.braralix.createnuclear.foundation.telemetry.Telemetry;
import net.braralix.createnuclear.foundation.telemetry.api.BuiltinCategory;
import net.braralix.createnuclear.foundation.telemetry.api.Subject;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryLevel;

/** Turns health state changes into telemetry events of the {@code health} category. */
public final class HealthEventEmitter implements HealthListener {

    /**
     * Module id every health event is emitted under.
     */
    private final String moduleId;

    public HealthEventEmitter(final String moduleId) {
        this.moduleId = moduleId;
    }

    @Override
    public void violationStarted(final Subject subject, final String invariant, final @Nullable String detail) {
        // The detail is passed on as given, which may be null when no detail supplier was
        // registered.
        Telemetry.event(moduleId, BuiltinCategory.HEALTH, TelemetryLevel.WARN)
                .subject(subject)
                .msg("violation started: {}", invariant)
                .attr("invariant", invariant)
                .attr("detail", detail)
                .emit();
    }

    @Override
    public void violationResolved(final Subject subject, final String invariant, final long durationTicks) {
        // durationTicks is the clock difference between the start and the end of the violation.
        Telemetry.event(moduleId, BuiltinCategory.HEALTH, TelemetryLevel.INFO)
                .subject(subject)
                .msg("violation resolved: {}", invariant)
                .attr("invariant", invariant)
                .attr("duration_ticks", durationTicks)
                .emit();
    }

    @Override
    public void burnRateChanged(final Subject subject, final boolean alerting, final double sli,
                                final double sloTarget, final double burnRate, final int window) {
        // The values come straight from the tracker; for example, a 0.999 target with 2 failures
        // in a full 1000-check window gives burn_rate 2.0.
        Telemetry.event(moduleId, BuiltinCategory.HEALTH, alerting ? TelemetryLevel.WARN : TelemetryLevel.INFO)
                .subject(subject)
                .msg(alerting ? "slo burn rate alert" : "slo burn rate recovered")
                .attr("sli", sli)
                .attr("slo_target", sloTarget)
                .attr("burn_rate", burnRate)
                .attr("window", window)
                .emit();
    }
}
