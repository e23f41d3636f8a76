package net.braralix.createnuclear.foundation.telemetry;

import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.braralix.createnuclear.foundation.telemetry.api.BuiltinCategory;
import net.braralix.createnuclear.foundation.telemetry.api.Subject;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryCategory;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryLevel;
import net.braralix.createnuclear.foundation.telemetry.health.HealthCheck;
import net.braralix.createnuclear.foundation.telemetry.health.HealthTracker;
import net.braralix.createnuclear.foundation.telemetry.metrics.MetricSet;

import org.jetbrains.annotations.ApiStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The public entry point of the Telemetry system.
 *
 * <p>Facade design:
 * <ul>
 *   <li><b>Zero cost when off.</b> If no session is running
 *       ({@link #isActive()} == false) every call returns at once without
 *       touching the registry or any recorder. The {@link EventBuilder} on
 *       the fast path is a single shared object, {@link EventBuilder#NOOP}.</li>
 *   <li><b>Never throws.</b> Failures inside the facade are reported via
 *       {@link #reportFailure}, which logs only the first few, and the call
 *       falls back to its no-op result.</li>
 *   <li><b>Thread-safety.</b> {@link #install} and {@link #uninstall} are
 *       synchronized and write a {@code volatile} field; every other entry
 *       point reads that field once and works on the local copy.</li>
 * </ul>
 *
 * @see EventBuilder
 */
public final class Telemetry {

    /**
     * Same logger name as TelemetryRegistry, so facade failures and bootstrap messages share one
     * log channel.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("CreateNuclear/Telemetry");

    /** How many failures get logged before going quiet. */
    private static final int MAX_REPORTED_FAILURES = 10;

    /**
     * Shared by all threads that report; reset only by install(), so each session gets its own
     * first MAX_REPORTED_FAILURES log lines.
     */
    private static final AtomicInteger FAILURES = new AtomicInteger();

    /** The recorder of the running session, or {@code null} outside a session. */
    @Nullable
    private static volatile TelemetryRecorder recorder;

    private Telemetry() {
    }

    // ── Hot-path entry points ────────────────────────────────────

    /**
     * Returns {@code true} if a telemetry session is running. If it returns
     * {@code false}, {@link #event} always returns {@link EventBuilder#NOOP}.
     *
     * @return whether a telemetry session is running
     */
    public static boolean isActive() {
        // A single volatile read; the answer can be stale by the time the caller acts, and every
        // other entry point reads the field again for itself.
        return recorder != null;
    }

    /**
     * Returns {@code true} if the module is recording in the current
     * session; {@code false} outside a session or on failure.
     *
     * @param moduleId the module's declared id
     * @return whether the module is recording
     */
    public static boolean isRecording(String moduleId) {
        // Read once into a local: an uninstall() between the null check and the call cannot turn r
        // into null.
        TelemetryRecorder r = recorder;
        if (r == null) return false;

        try {
            return r.isRecording(moduleId);
        } catch (Throwable t) {
            reportFailure("isRecording(" + moduleId + ")", t);
            return false;
        }
    }

    /**
     * Tells whether a category would pass at {@code level}, according to the
     * effective threshold of the category in its owning module.
     *
     * <p>Use it on hot paths to avoid even building the event.
     *
     * <p>The owning module is recovered from the registration: a category
     * that no module declared returns {@code false}. See
     * {@link #isEnabled(String, TelemetryCategory, TelemetryLevel)} for the
     * explicit form.
     *
     * @param category the category on which the event would fall
     * @param level severity of the event
     * @return whether it would be recorded
     */
    public static boolean isEnabled(TelemetryCategory category, TelemetryLevel level) {
        TelemetryRecorder r = recorder;
        if (r == null) return false;

        try {
            // Owners are looked up by category identity; per ownerOf, BuiltinCategory values have
            // no owner, so this form answers false for them and the moduleId form is needed.
            TelemetryRegistry.ModuleEntry owner = TelemetryRegistry.ownerOf(category);

            return owner != null && r.level(owner.id(), category.id()).allows(level);
        } catch (Throwable t) {
            reportFailure("isEnabled", t);
            return false;
        }
    }

    /**
     * Tells whether {@code moduleId} would record {@code category} at
     * {@code level}. The category must be a {@link BuiltinCategory} or be
     * declared by {@code moduleId}; otherwise the answer is {@code false}.
     *
     * @param moduleId the declared module id
     * @param category the category on which the event would fall
     * @param level severity of the event
     * @return whether it would be recorded
     */
    public static boolean isEnabled(String moduleId, TelemetryCategory category, TelemetryLevel level) {
        TelemetryRecorder r = recorder;
        if (r == null) return false;

        try {
            // belongsTo runs first, so the threshold is never looked up for a module that does not
            // own the category.
            return belongsTo(moduleId, category) && r.level(moduleId, category.id()).allows(level);
        } catch (Throwable t) {
            reportFailure("isEnabled(" + moduleId + ")", t);
            return false;
        }
    }

    /**
     * Starts a one-shot event on {@code category} at {@code level}, attributed
     * to the module that declared the category.
     *
     * <p>If the category has no owner or the level does not pass, it returns
     * the shared no-op {@link EventBuilder#NOOP} — a disabled event allocates
     * nothing and formats nothing.
     *
     * @param category the event category
     * @param level  the severity of the event (see the shorthands
     *               {@link #error}, {@link #warn}…)
     * @return the builder, or {@link EventBuilder#NOOP} if nothing will be recorded
     */
    public static EventBuilder event(TelemetryCategory category, TelemetryLevel level) {
        TelemetryRecorder r = recorder;
        if (r == null) return EventBuilder.NOOP;

        try {
            // Unowned categories, the built-in ones included, yield NOOP here; built-in events
            // need event(moduleId, category, level).
            TelemetryRegistry.ModuleEntry owner = TelemetryRegistry.ownerOf(category);
            if (owner == null) {
                return EventBuilder.NOOP;
            }
            return start(r, owner.id(), category, level);
        } catch (Throwable t) {
            reportFailure("event", t);
            return EventBuilder.NOOP;
        }
    }

    /**
     * Starts the same event as {@link #event(TelemetryCategory, TelemetryLevel)},
     * but bound to the module id declared by the caller.
     *
     * <p>If {@code moduleId} does not own {@code category} (and it is not a
     * {@link BuiltinCategory}), the builder is a no-op instead of throwing.
     *
     * @param moduleId the declared module id
     * @param category the event category
     * @param level the severity of the event
     * @return the builder, or {@link EventBuilder#NOOP}
     */
    public static EventBuilder event(String moduleId, TelemetryCategory category, TelemetryLevel level) {
        TelemetryRecorder r = recorder;
        if (r == null) return EventBuilder.NOOP;

        try {
            if (!belongsTo(moduleId, category)) return EventBuilder.NOOP;
            return start(r, moduleId, category, level);
        } catch (Throwable t) {
            reportFailure("event(" + moduleId + ")", t);
            return EventBuilder.NOOP;
        }
    }

    /**
     * {@code event(category, }{@link TelemetryLevel#ERROR}{@code )}.
     *
     * @param category the event category
     * @return the builder, or {@link EventBuilder#NOOP}
     */
    public static EventBuilder error(TelemetryCategory category) {
        return event(category, TelemetryLevel.ERROR);
    }

    /**
     * {@code event(category, }{@link TelemetryLevel#WARN}{@code )}.
     *
     * @param category the event category
     * @return the builder, or {@link EventBuilder#NOOP}
     */
    public static EventBuilder warn(TelemetryCategory category) {
        return event(category, TelemetryLevel.WARN);
    }

    /**
     * {@code event(category, }{@link TelemetryLevel#INFO}{@code )}.
     *
     * @param category the event category
     * @return the builder, or {@link EventBuilder#NOOP}
     */
    public static EventBuilder info(TelemetryCategory category) {
        return event(category, TelemetryLevel.INFO);
    }

    /**
     * {@code event(category, }{@link TelemetryLevel#DEBUG}{@code )}.
     *
     * @param category the event category
     * @return the builder, or {@link EventBuilder#NOOP}
     */
    public static EventBuilder debug(TelemetryCategory category) {
        return event(category, TelemetryLevel.DEBUG);
    }

    /**
     * {@code event(category, }{@link TelemetryLevel#TRACE}{@code )}.
     *
     * @param category the event category
     * @return the builder, or {@link EventBuilder#NOOP}
     */
    public static EventBuilder trace(TelemetryCategory category) {
        return event(category, TelemetryLevel.TRACE);
    }

    private static EventBuilder start(
            TelemetryRecorder r,
            String moduleId,
            TelemetryCategory category,
            TelemetryLevel level) {

        // The ownership is already verified by the caller; this adds only the
        // threshold. OFF is never recordable.
        if (level == TelemetryLevel.OFF || !r.level(moduleId, category.id()).allows(level)) {
            return EventBuilder.NOOP;
        }

        // The builder keeps only the category id; the event records module and category by id.
        return new EventBuilder(r, moduleId, category.id(), level);
    }

    private static boolean belongsTo(String moduleId, TelemetryCategory category) {
        // Built-in categories belong to every module, so any module id may emit or query them.
        if (category instanceof BuiltinCategory) return true;
        TelemetryRegistry.ModuleEntry owner = TelemetryRegistry.ownerOf(category);
        // Ownership compares module ids with equals, while the owner itself was found by category
        // identity.
        return owner != null && owner.id().equals(moduleId);
    }

    // ── Metrics ────────────────────────────────────────────────────

    /**
     * Returns the metric set of the module for {@code subject}, or
     * {@link MetricSet#NOOP} if the module does not record.
     *
     * @param moduleId the declared module id
     * @param subject  the metric subject (see {@link Subject#SERVER})
     * @return the module's metric set, {@link MetricSet#NOOP} if the module does not record
     * (out of session, failed session, unregistered module)
     */
    public static MetricSet metrics(String moduleId, Subject subject) {
        TelemetryRecorder r = recorder;
        if (r == null) {
            return MetricSet.NOOP;
        }

        try {
            // Checked first, so a module outside the session gets MetricSet.NOOP without the
            // recorder building a set for it.
            if (!r.isRecording(moduleId)) {
                return MetricSet.NOOP;
            }
            return r.metrics(moduleId, subject);
        } catch (Throwable t) {
            reportFailure("metrics(" + moduleId + ")", t);
            return MetricSet.NOOP;
        }
    }

    /**
     * Tells whether the metrics of {@code moduleId} are due on the current
     * tick, as decided by the session's recorder. {@code false} outside a
     * session or on failure.
     *
     * @param moduleId the declared module id
     * @return whether the module's metrics are due now
     */
    public static boolean isMetricsDue(String moduleId) {
        TelemetryRecorder r = recorder;
        if (r == null) {
            return false;
        }
        try {
            return r.isMetricsDue(moduleId);
        } catch (Throwable t) {
            reportFailure("isMetricsDue(" + moduleId + ")", t);
            return false;
        }
    }

    /**
     * Tells whether the health check of {@code moduleId} is due on the
     * current tick, as decided by the session's recorder. {@code false}
     * outside a session or on failure.
     *
     * @param moduleId the declared module id
     * @return whether the module's health check is due now
     */
    public static boolean isHealthCheckDue(String moduleId) {
        TelemetryRecorder r = recorder;
        if (r == null) {
            return false;
        }
        try {
            return r.isHealthCheckDue(moduleId);
        } catch (Throwable t) {
            reportFailure("isHealthCheckDue(" + moduleId + ")", t);
            return false;
        }
    }

    // ── Periodic probe ───────────────────────────────────────────

    /**
     * Returns a {@link HealthCheck} bound to the module's health tracker and
     * to {@code subject}.
     *
     * <p>Returns {@link HealthCheck#NOOP} when Telemetry is inactive, when
     * the recorder has no tracker for the module, or on failure.
     *
     * @param moduleId the declared module id
     * @param subject the observed subject
     * @return the health check, or {@link HealthCheck#NOOP}
     */
    public static HealthCheck health(String moduleId, Subject subject) {
        TelemetryRecorder r = recorder;
        if (r == null) {
            return HealthCheck.NOOP;
        }

        try {
            HealthTracker tracker = r.health(moduleId);
            // A new HealthCheck on every call when a tracker exists; the shared NOOP otherwise.
            return tracker == null ? HealthCheck.NOOP : new HealthCheck(tracker, subject);
        } catch (Throwable t) {
            reportFailure("health(" + moduleId + ")", t);
            return HealthCheck.NOOP;
        }
    }

    // ── Service lifecycle ────────────────────────────────────────

    /**
     * Installs the session's recorder. One session at a time: installing
     * while another recorder is installed throws. Resets the failure counter.
     *
     * @param newRecorder the newly started session's recorder
     */
    static synchronized void install(TelemetryRecorder newRecorder) {
        // A second install without a matching uninstall throws instead of replacing the running
        // session's recorder.
        if (recorder != null) {
            throw new IllegalStateException("A telemetry session is already running");
        }
        // Reset under the same lock that publishes the recorder, so each session starts with a
        // fresh budget of MAX_REPORTED_FAILURES log lines.
        FAILURES.set(0);
        // The volatile write makes the recorder visible to the entry points on every thread.
        recorder = newRecorder;
    }

    /**
     * Removes the recorder, but only if it is the one currently installed:
     * a lifecycle call that has lost the race on a new session never
     * tears down the wrong one.
     *
     * @param oldRecorder the recorder to remove
     */
    static synchronized void uninstall(TelemetryRecorder oldRecorder) {
        if (recorder == oldRecorder) {
            recorder = null;
        }
    }

    /**
     * Reports a telemetry failure without propagating it: logs the first
     * {@value #MAX_REPORTED_FAILURES} and then stays silent, so a
     * systematic failure does not flood the log. Public, but
     * not part of the user facade: it exists for the telemetry internals
     * such as {@link EventBuilder}.
     *
     * @param what a short description of the failing operation
     * @param t    the thrown exception (or its cause)
     */
    @ApiStatus.Internal
    public static void reportFailure(String what, Throwable t) {
        // Every failure is counted, logged or not. Example: the 3rd failure logs "(3/10
        // reported)"; the 11th and later log nothing.
        int n = FAILURES.incrementAndGet();
        if (n <= MAX_REPORTED_FAILURES) {
            // Three placeholders and four arguments: SLF4J takes the trailing Throwable as the
            // exception and prints its stack trace.
            LOGGER.error("Telemetry failure in {} ({}/{} reported)", what, n, MAX_REPORTED_FAILURES, t);
        }
    }
}
