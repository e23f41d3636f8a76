package net.braralix.createnuclear.foundation.telemetry;

import javax.annotation.Nullable;

import net.braralix.createnuclear.foundation.telemetry.api.Subject;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryEvent;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryLevel;
import net.braralix.createnuclear.foundation.telemetry.health.HealthTracker;
import net.braralix.createnuclear.foundation.telemetry.metrics.MetricSet;

/**
 * The seam between the static facade {@link Telemetry} and the running
 * session. Package-private: modules only see {@link Telemetry} and the
 * value types it returns.
 */
interface TelemetryRecorder {

    /**
     * The current tick of the session, stamped on every event.
     *
     * @return the current session tick
     */
    long tick();

    /**
     * Tells whether {@code module} is recording in this session.
     *
     * @param module module id
     * @return whether the module is part of the session
     */
    boolean isRecording(String module);

    /**
     * The effective threshold of the category in the module.
     *
     * @param module module id
     * @param category category id
     * @return the effective threshold of the category
     */
    TelemetryLevel level(String module, String category);

    /**
     * Records an event built by {@link EventBuilder}.
     *
     * @param event the event to record
     */
    void record(TelemetryEvent event);

    /**
     * Returns the {@link MetricSet} of {@code module} relative to {@code subject}.
     *
     * @param module module id
     * @param subject metric subject
     * @return the module's set of metrics on that subject
     */
    MetricSet metrics(String module, Subject subject);

    /**
     * Tells whether the metrics of {@code module} are due on the current tick.
     *
     * @param module module id
     * @return whether the module's metrics are due now
     */
    boolean isMetricsDue(String module);

    /**
     * Tells whether the health check of {@code module} is due on the current tick.
     *
     * @param module module id
     * @return whether the module's health check is due now
     */
    boolean isHealthCheckDue(String module);

    /**
     * Returns the module's {@link HealthTracker}.
     *
     * @param module module id
     * @return the module tracker, or {@code null} if there is none
     */
    @Nullable
    HealthTracker health(String module);
}
