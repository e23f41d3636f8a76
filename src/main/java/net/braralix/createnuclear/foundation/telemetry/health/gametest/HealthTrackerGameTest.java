package net.braralix.createnuclear.foundation.telemetry.health.gametest;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.braralix.createnuclear.foundation.telemetry.api.Subject;
import net.braralix.createnuclear.foundation.telemetry.health.HealthCheck;
import net.braralix.createnuclear.foundation.telemetry.health.HealthListener;
import net.braralix.createnuclear.foundation.telemetry.health.HealthTracker;

/**
 * GameTests du burn-rate SLO. Chaque test a son propre tracker et sa propre horloge :
 * le test enregistre les transitions via un {@link HealthListener}
 * (ouverture/fermeture des violations + changements d'alerte), ce qui
 * verrouille comptes, durée et critères d'alerte avec des valeurs exactes.
 */
@GameTestHolder("createnuclear")
@PrefixGameTestTemplate(false)
public class HealthTrackerGameTest {

    /**
     * With the class-name prefix turned off, this name is used as the template path as is.
     */
    private static final String STRUCTURE = "empty_platform";
    private static final String MODULE = "test_health";
    private static final Subject SUBJECT = Subject.of("test_subject");
    /**
     * Tolerance for SLI and budget comparisons; exact zero and infinity are checked with ==
     * instead.
     */
    private static final double DELTA = 1e-9;

    /** Transition enregistrée : ce qui a été appelé sur le listener. */
    private record Transition(String kind, String invariant, @Nullable Object value) {}

    /** Listener qui enregistre les transitions dans l'ordre. */
    private static final class RecordingListener implements HealthListener {
        final List<Transition> transitions = new ArrayList<>();

        @Override
        public void violationStarted(Subject subject, String invariant, @Nullable String detail) {
            transitions.add(new Transition("started", invariant, detail));
        }

        @Override
        public void violationResolved(Subject subject, String invariant, long durationTicks) {
            transitions.add(new Transition("resolved", invariant, durationTicks));
        }

        @Override
        public void burnRateChanged(Subject subject, boolean alerting, double sli, double sloTarget,
                                    double burnRate, int windowSize) {
            // Alert transitions carry no invariant. The burn rate is stored as the value so a test
            // can inspect what crossed the threshold.
            transitions.add(new Transition(alerting ? "alert" : "recovered", "", burnRate));
        }

        long count(String kind) {
            return transitions.stream().filter(t -> t.kind().equals(kind)).count();
        }

        /**
         * Throws an assertion error instead of returning null, so a missing transition fails the
         * test and names the kind it looked for.
         */
        Transition first(String kind) {
            return transitions.stream().filter(t -> t.kind().equals(kind))
                    .findFirst().orElseThrow(() -> new GameTestAssertException("No '" + kind + "' transition"));
        }
    }

    /** Un tracker propre à un test, horloge pilotable et listener enregistreur. */
    private static final class Fixture {
        /**
         * The tracker reads this field through the supplier on every call, so assigning it between
         * commits moves the clock.
         */
        long tick;
        final RecordingListener listener = new RecordingListener();
        final HealthTracker tracker;

        Fixture(int window, double sloTarget) {
            this.tracker = new HealthTracker(MODULE, window, sloTarget, () -> tick, listener);
        }

        /** Commit d'une passe qui ne vérifie qu'un seul invariant. */
        void commit(String invariant, boolean violated) {
            new HealthCheck(tracker, SUBJECT)
                    .check(invariant, violated, () -> "detail of " + invariant)
                    .commit();
        }

        void repeat(int times, String invariant, boolean violated) {
            for (int i = 0; i < times; i++) {
                commit(invariant, violated);
            }
        }

        HealthTracker.SubjectHealth state() {
            // Every commit uses the single SUBJECT, so the snapshot is expected to hold exactly
            // one entry.
            return tracker.snapshot().get(0);
        }
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    // À la première détection, une violation s'ouvre avec son détail. Une nouvelle
    // détection tant qu'elle est ouverte ne la rouvre pas. À la première passe saine,
    // elle se ferme sur la durée écoulée, compte une violation et garde son nom.
    @GameTest(template = STRUCTURE)
    public static void violationOpensThenCloses(GameTestHelper helper) {
        Fixture f = new Fixture(100, 0.99);

        f.tick = 10;
        f.commit("rule_a", true);
        check(f.state().openViolations().contains("rule_a"), "rule_a should be open");
        check(f.listener.count("started") == 1, "expected one 'started' transition");
        check("detail of rule_a".equals(f.listener.first("started").value()),
                "detail should be computed when the violation starts");

        // Still violated at tick 50, so no new start is expected and the start tick stays at 10.
        f.tick = 50;
        f.commit("rule_a", true);
        check(f.listener.count("started") == 1, "an open violation must not start again");

        f.tick = 70;
        f.commit("rule_a", false);
        check(f.state().openViolations().isEmpty(), "rule_a should be closed");
        // 70 - 10 = 60: the duration runs from the first detection, not from the repeated one at
        // tick 50.
        Object duration = f.listener.first("resolved").value();
        check(Long.valueOf(60).equals(duration), "duration should be 60 ticks, got " + duration);
        check(f.state().violationCounts().get("rule_a") == 1, "rule_a should count one violation");
        check("rule_a".equals(f.state().lastViolated()), "last violated should be rule_a");
        helper.succeed();
    }

    // Une violation ouverte survit à une passe où l'on n'a PAS vérifié son invariant :
    // s'abstenir n'est pas « c'est sain ».
    @GameTest(template = STRUCTURE)
    public static void absentInvariantKeepsState(GameTestHelper helper) {
        Fixture f = new Fixture(100, 0.99);
        f.commit("rule_a", true);
        // This pass checks only rule_b and gives it no detail supplier.
        new HealthCheck(f.tracker, SUBJECT).check("rule_b", false).commit();

        check(f.state().openViolations().contains("rule_a"), "rule_a must stay open when not checked");
        check(f.listener.count("resolved") == 0, "rule_a must not be resolved");
        // Checks and failures count commits, not invariants. The pass that checks only rule_b
        // counts as healthy.
        check(f.state().checks() == 2 && f.state().failedChecks() == 1,
                "second commit is healthy: expected 2 checks / 1 failed, got "
                        + f.state().checks() + " / " + f.state().failedChecks());
        helper.succeed();
    }

    // Échantillon minimal de 10 : neuf échecs d'affilée n'alertent pas encore.
    // Au 10e, l'alerte s'ouvre, une seule fois.
    @GameTest(template = STRUCTURE)
    public static void alertOnlyAfterTenChecks(GameTestHelper helper) {
        Fixture f = new Fixture(100, 0.99);

        // The window is 100, but no alert is expected below a minimum sample of 10 checks.
        f.repeat(9, "rule_a", true);
        check(!f.state().alerting(), "no alert before 10 checks");
        check(f.listener.count("alert") == 0, "no alert transition before 10 checks");

        f.commit("rule_a", true);
        check(f.state().alerting(), "alert expected at the 10th check");
        check(f.listener.count("alert") == 1, "exactly one alert transition expected");

        f.commit("rule_a", true);
        check(f.listener.count("alert") == 1, "an open alert must not be raised again");
        helper.succeed();
    }

    // Mini fenêtre : on alerte dès la fenêtre pleine, jamais avant.
    @GameTest(template = STRUCTURE)
    public static void alertThresholdFollowsSmallWindow(GameTestHelper helper) {
        // A window of 5 is smaller than the 10-check minimum, so the test expects the threshold to
        // drop to the window size.
        Fixture f = new Fixture(5, 0.99);

        f.repeat(4, "rule_a", true);
        check(!f.state().alerting(), "no alert before the 5-check window is full");
        f.commit("rule_a", true);
        check(f.state().alerting(), "alert expected once the 5-check window is full");
        helper.succeed();
    }

    // SLO 100 % => zéro budget. Un succès ne consomme rien (0) ; le moindre échec
    // rend la consommation infinie.
    @GameTest(template = STRUCTURE)
    public static void sloTargetOneHasNoBudget(GameTestHelper helper) {
        Fixture f = new Fixture(10, 1.0);

        // With a target of 1.0 the budget is 0, so zero failures must give 0 rather than 0/0.
        f.repeat(9, "rule_a", false);
        check(f.state().burnRate() == 0.0, "burn rate should be 0 without failure");
        check(Math.abs(f.state().budgetRemaining() - 1.0) < DELTA, "budget should be intact");

        // One failure in ten is a failure ratio of 0.1 over a zero budget, which is expected to be
        // infinite.
        f.commit("rule_a", true);
        check(Double.isInfinite(f.state().burnRate()),
                "burn rate should be infinite, got " + f.state().burnRate());
        check(f.state().budgetRemaining() == 0.0, "budget should be exhausted");
        check(f.state().alerting(), "alert expected with an exhausted zero budget");
        helper.succeed();
    }

    /**
     * Une fenêtre qui défile (seuls les derniers passages comptent), des compteurs de
     * session qui, eux, restent, et la fermeture de l'alerte. Fenêtre 10, SLO 50 %.
     */
    @GameTest(template = STRUCTURE)
    public static void windowSlidesAndCountsFailures(GameTestHelper helper) {
        Fixture f = new Fixture(10, 0.5);

        // The budget is 1 - 0.5 = 0.5. Ten failures give a failure ratio of 1, so the burn rate is
        // 1 / 0.5 = 2.
        f.repeat(10, "rule_a", true);
        check(Math.abs(f.state().windowSli()) < DELTA, "window SLI should be 0 after 10 failures");
        check(f.state().alerting(), "burn rate 2 should alert");

        // Ten successes push every failure out of the size-10 window. The session counters still
        // hold 10 failures out of 20, so the session SLI is 0.5.
        f.repeat(10, "rule_a", false);
        check(Math.abs(f.state().windowSli() - 1.0) < DELTA, "window SLI should be 1 once failures left the window");
        check(Math.abs(f.state().sessionSli() - 0.5) < DELTA,
                "session SLI should be 0.5, got " + f.state().sessionSli());
        check(f.state().checks() == 20 && f.state().failedChecks() == 10,
                "expected 20 checks / 10 failed");
        check(!f.state().alerting(), "alert should be closed");
        check(f.listener.count("recovered") == 1, "exactly one recovery transition expected");
        helper.succeed();
    }
}
