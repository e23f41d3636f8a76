package net.braralix.createnuclear.foundation.telemetry.health;

import javax.annotation.Nullable;

import net.braralix.createnuclear.foundation.telemetry.api.Subject;

/**
 * Receives health state changes from a {@link HealthTracker}; {@link HealthEventEmitter} turns them
 * into telemetry events.
 */
public interface HealthListener {

    /**
     * detail is null when the check gave no supplier, or "<error: Type>" when the supplier threw.
     */
    void violationStarted(Subject subject, String invariant, @Nullable String detail);

    /**
     * durationTicks is the tracker clock at the resolving commit minus the clock at the starting
     * commit.
     */
    void violationResolved(Subject subject, String invariant, long durationTicks);

    /**
     * Fired on the edge of a burn-rate alert: {@code alerting=true} once the error budget burns
     * faster than the objective allows, {@code false} once the burn rate is back at or below 1.
     */
    void burnRateChanged(Subject subject, boolean alerting, double sli, double sloTarget, double burnRate, int window);
}
