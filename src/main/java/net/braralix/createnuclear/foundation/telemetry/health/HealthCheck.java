package net.braralix.createnuclear.foundation.telemetry.health;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.braralix.createnuclear.foundation.telemetry.Telemetry;
import net.braralix.createnuclear.foundation.telemetry.api.Subject;

import org.jetbrains.annotations.ApiStatus;

/**
 * One health-check run: register the invariants as they are evaluated, then {@link #commit()} once.
 *
 * <p>{@link #commit()} hands the collected results to the tracker, which records this run's outcome
 * into the subject's SLI window, turns invariant transitions into listener calls
 * ({@code violation started}/{@code resolved}) and re-evaluates the burn-rate alert.
 *
 * <p>Calling {@code check} and {@link #commit()} on {@link #NOOP} does nothing at all.
 */
public final class HealthCheck {

    /** The shared inert instance handed out when no tracker exists. */
    public static final HealthCheck NOOP = new HealthCheck(null, Subject.SERVER);

    private final @Nullable HealthTracker tracker;
    private final Subject subject;
    private final List<Result> results = new ArrayList<>(2);
    /**
     * Once set, later checks are dropped and later commits do nothing.
     */
    private boolean committed;

    /** @param tracker {@code null} produces an inert instance */
    @ApiStatus.Internal
    public HealthCheck(final @Nullable HealthTracker tracker, final Subject subject) {
        this.tracker = tracker;
        this.subject = subject;
    }

    /** Registers an invariant. {@code violated == true} means the invariant is broken. */
    public HealthCheck check(final String invariant, final boolean violated) {
        return check(invariant, violated, null);
    }

    /**
     * Registers an invariant with a lazily-built detail. The detail is evaluated only when the
     * invariant actually turns violated ({@code violation started}).
     */
    public HealthCheck check(final String invariant, final boolean violated, final @Nullable Supplier<String> detail) {
        // The identity check keeps the shared NOOP instance from collecting results forever, since
        // it is handed to every caller.
        if (this == NOOP || committed) {
            return this;
        }
        results.add(new Result(invariant, violated, detail));
        return this;
    }

    /** Records the run. Safe to call on {@link #NOOP}, and only the first call has an effect. */
    public void commit() {
        if (this == NOOP || tracker == null || committed) {
            return;
        }
        // The flag is set before calling the tracker, so a run whose commit threw is never
        // committed a second time.
        committed = true;
        try {
            tracker.commit(subject, results);
        } catch (Throwable error) {
            // Failures are reported instead of rethrown, so a broken tracker cannot break the
            // caller's health check.
            Telemetry.reportFailure("health commit(" + tracker.moduleId() + ")", error);
        }
    }

    record Result(String invariant, boolean violated, @Nullable Supplier<String> detail) {}
}
