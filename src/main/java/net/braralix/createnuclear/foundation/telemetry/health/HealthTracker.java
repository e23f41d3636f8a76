package net.braralix.createnuclear.foundation.telemetry.health;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.braralix.createnuclear.foundation.telemetry.Telemetry;
import net.braralix.createnuclear.foundation.telemetry.api.Subject;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryIds;

import org.jetbrains.annotations.ApiStatus;

/**
 * Health state of one module: invariant checks, error-budget accounting and burn-rate alerting.
 *
 * <p>The model is SLI/SLO: every committed health check is one unit of the SLI. It counts as
 * healthy when no invariant was violated, as failed otherwise. Violation durations are measured
 * with the supplied clock.
 */
public final class HealthTracker {

    /** Lower bound of health checks a fresh window needs before it may raise an alert. */
    public static final int MIN_CHECKS_FOR_ALERT = 10;

    private final String moduleId;
    private final int windowSize;
    private final double sloTarget;
    private final LongSupplier clock;
    private final HealthListener listener;

    /** Stable order of subjects, so reports stay reproducible. */
    private final Map<Subject, SubjectState> subjects = new LinkedHashMap<>();

    @ApiStatus.Internal
    public HealthTracker(final String moduleId, final int windowSize, final double sloTarget,
                         final LongSupplier clock, final HealthListener listener) {
        this.moduleId = moduleId;
        // Clamped to at least 1, because a zero-length window would make the modulo in record
        // divide by zero.
        this.windowSize = Math.max(1, windowSize);
        // A target of 1.0 leaves no error budget, so any failure in the window gives an infinite
        // burn rate.
        this.sloTarget = Math.clamp(sloTarget, 0.0, 1.0);
        this.clock = clock;
        this.listener = listener;
    }

    public String moduleId() {
        return this.moduleId;
    }

    // ------------------------------------------------------------------ //
    //  commit
    // ------------------------------------------------------------------ //

    void commit(final Subject subject, final List<HealthCheck.Result> results) {
        // Listener calls are collected under the lock and run after it is released.
        final List<Runnable> transitions = new ArrayList<>(2);

        synchronized (this) {
            final SubjectState s = this.subjects.computeIfAbsent(subject, k -> new SubjectState(this.windowSize));
            // There is one clock reading per commit, so every transition of this run shares the
            // same timestamp.
            final long now = this.clock.getAsLong();

            // An invariant reported several times counts as violated if any of the reports is.
            final Map<String, HealthCheck.Result> merged = new LinkedHashMap<>();
            for (HealthCheck.Result r : results) {
                // Invalid names are reported and skipped. If every name is invalid, the run counts
                // as healthy.
                if (!TelemetryIds.isValid(r.invariant())) {
                    Telemetry.reportFailure("invariant '" + r.invariant() + "' of " + this.moduleId,
                            new IllegalArgumentException("Invalid invariant name, expected [a-z0-9_]+"));
                    continue;
                }
                // The first violated report wins, keeping its detail. If no report is violated,
                // the last report is kept.
                merged.merge(r.invariant(), r, (a, b) -> a.violated() ? a : b);
            }

            boolean healthy = true;
            for (HealthCheck.Result r : merged.values()) {
                final String invariant = r.invariant();
                if (r.violated()) {
                    healthy = false;
                    // putIfAbsent returns null only on the first violated run. An ongoing
                    // violation therefore fires no further events and is counted once.
                    if (s.openSince.putIfAbsent(invariant, now) == null) {
                        s.violationCounts.merge(invariant, 1L, Long::sum);
                        s.lastViolated = invariant;
                        final Supplier<String> detail = r.detail();
                        // The detail supplier runs later, inside the runnable, outside the lock.
                        transitions.add(() -> this.listener.violationStarted(subject, invariant, evaluate(detail)));
                    }
                } else {
                    // Only an explicit non-violated report closes a violation. An invariant
                    // missing from this run keeps its violation open.
                    final Long since = s.openSince.remove(invariant);
                    if (since != null) {
                        final long duration = now - since;
                        transitions.add(() -> this.listener.violationResolved(subject, invariant, duration));
                    }
                }
            }

            // A run with no results counts as one healthy check.
            s.record(healthy);

            final double burn = s.burnRate(this.sloTarget);
            // Raising needs min(10, windowSize) checks, so a window of 5 may alert after 5. The
            // alert is raised above 1.0 and cleared at or below 1.0.
            if (!s.alerting && s.filled >= Math.min(MIN_CHECKS_FOR_ALERT, this.windowSize) && burn > 1.0) {
                s.alerting = true;
                // The SLI is captured now, because the listener runs after later state may have
                // changed.
                final double sli = s.windowSli();
                transitions.add(() -> this.listener.burnRateChanged(subject, true, sli, this.sloTarget, burn, this.windowSize));
            } else if (s.alerting && burn <= 1.0) {
                s.alerting = false;
                final double sli = s.windowSli();
                transitions.add(() -> this.listener.burnRateChanged(subject, false, sli, this.sloTarget, burn, this.windowSize));
            }
        }

        // Outside the lock, so a listener cannot block the tracker while it runs.
        for (Runnable t : transitions) {
            // Each listener call is isolated, so one failure does not skip the remaining
            // transitions.
            try {
                t.run();
            } catch (Throwable error) {
                Telemetry.reportFailure("health listener of " + this.moduleId, error);
            }
        }
    }

    // ------------------------------------------------------------------ //
    //  snapshot
    // ------------------------------------------------------------------ //

    /** Point-in-time view of all subjects. */
    public synchronized List<SubjectHealth> snapshot() {
        final List<SubjectHealth> out = new ArrayList<>(this.subjects.size());
        for (Map.Entry<Subject, SubjectState> e : this.subjects.entrySet()) {
            final SubjectState s = e.getValue();
            out.add(new SubjectHealth(e.getKey(),
                    s.checks, s.failedChecks,
                    s.windowSli(), s.sessionSli(),
                    s.burnRate(this.sloTarget),
                    s.budgetRemaining(this.sloTarget, this.windowSize),
                    s.alerting,
                    Set.copyOf(s.openSince.keySet()),
                    Map.copyOf(s.violationCounts),
                    s.lastViolated));
        }
        return out;
    }

    @Nullable
    private static String evaluate(final @Nullable Supplier<String> detail) {
        if (detail == null) {
            return null;
        }
        try {
            return detail.get();
        } catch (Throwable t) {
            // A throwing supplier becomes a placeholder, so the violation event is still emitted.
            return "<error: " + t.getClass().getSimpleName() + ">";
        }
    }

    /** Immutable point-in-time snapshot of one subject. */
    public record SubjectHealth(
            Subject subject,
            long checks, long failedChecks,
            double windowSli, double sessionSli,
            double burnRate, double budgetRemaining,
            boolean alerting,
            Set<String> openViolations,
            Map<String, Long> violationCounts,
            @Nullable String lastViolated) {
    }

    // ------------------------------------------------------------------ //
    //  Per-subject state
    // ------------------------------------------------------------------ //

    /**
     * Accounting state of one subject: a ring buffer of the most recent check outcomes plus totals
     * over the tracker's lifetime. While the window is still filling, the window rates are taken
     * over the checks seen so far.
     */
    private static final class SubjectState {
        final boolean[] window; // true = healthy; a ring buffer, constant memory
        int position;
        int filled;
        int windowFailures;

        long checks;
        long failedChecks;

        boolean alerting;

        @Nullable
        String lastViolated;

        /** Invariant -> clock value at the start of its open violation. */
        final Map<String, Long> openSince = new LinkedHashMap<>();

        /** Number of violation starts per invariant. */
        final Map<String, Long> violationCounts = new LinkedHashMap<>();

        SubjectState(final int windowSize) {
            this.window = new boolean[windowSize];
        }

        void record(final boolean healthy) {
            // When the window is full, the overwritten entry is removed from windowFailures, so
            // the counter always equals the number of false entries.
            if (filled == window.length) {
                // the oldest entry is overwritten
                if (!window[position]) {
                    windowFailures--;
                }
            } else {
                filled++;
            }

            window[position] = healthy;
            if (!healthy) {
                windowFailures++;
            }
            // With a window of 3, the write position cycles 0, 1, 2, 0.
            position = (position + 1) % window.length;

            checks++;
            if (!healthy) {
                failedChecks++;
            }
        }

        double windowSli() {
            // An empty window counts as fully healthy.
            return filled == 0 ? 1.0 : 1.0 - (windowFailures / (double) filled);
        }

        double sessionSli() {
            return checks == 0 ? 1.0 : 1.0 - (failedChecks / (double) checks);
        }

        /**
         * Burn rate: how fast the error budget is consumed; 1.0 burns exactly the budget of the
         * objective.
         *
         * <pre>{@code
         * budget = 1 - 0.999 = 0.001
         * window 1000  2 failures  -> rate 0.002 -> burn 2.0   faster than allowed
         * window 1000  1 failure   -> rate 0.001 -> burn 1.0   exactly the budget
         * window 1000  0 failures  -> rate 0     -> burn 0.0   budget untouched
         * }</pre>
         */
        double burnRate(final double sloTarget) {
            // With no failures the rate is 0 even with a zero budget, so a target of 1.0 never
            // alerts on a clean window.
            if (filled == 0 || windowFailures == 0) {
                return 0.0;
            }
            final double budget = 1.0 - sloTarget;
            if (budget <= 0.0) {
                return Double.POSITIVE_INFINITY;
            }
            // The rate uses only the filled entries: 1 failure in 10 checks at target 0.99 gives
            // 0.1 / 0.01 = 10.
            return (windowFailures / (double) filled) / budget;
        }

        /**
         * Remaining error budget of the full window as a fraction: 1.0 is untouched, 0.0 is used up.
         */
        double budgetRemaining(final double sloTarget, final int windowSize) {
            // Unlike burnRate, this uses the full window size. With window 1000 and target 0.999,
            // 1 failure is allowed, and 2 failures clamp to 0.0.
            final double allowed = (1.0 - sloTarget) * windowSize;
            if (allowed <= 0.0) {
                return windowFailures == 0 ? 1.0 : 0.0;
            }
            return Math.max(0.0, 1.0 - (windowFailures / allowed));
        }
    }
}
