/*
 * Checks MetricSet's drain in a game test: a new set drains empty, an update makes the next drain
 * return every current value, and a second drain with no update in between returns an empty map.
 * The steps run in order on one set, so each assertion relies on the state left by the calls
 * before it. Any mismatch throws GameTestAssertException, so helper.succeed is reached only when
 * all checks pass.
 */
package net.braralix.createnuclear.foundation.telemetry.metrics.gametest;

import java.util.Map;
import java.util.Objects;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.braralix.createnuclear.foundation.telemetry.api.Subject;
import net.braralix.createnuclear.foundation.telemetry.metrics.MetricSet;

/**
 * Coverage for {@link MetricSet}'s drain: it returns the values only when the set was updated since
 * the previous drain, and an empty map otherwise.
 */
@GameTestHolder("createnuclear")
@PrefixGameTestTemplate(false)
public class MetricSetGameTest {
    private static final String STRUCTURE = "empty_platform";

    @GameTest(template = STRUCTURE)
    public static void drainSkipsSetsNotUpdated(GameTestHelper helper) {
        MetricSet m = new MetricSet("test", Subject.SERVER);

        checkEquals(Map.of(), m.drain(), "new set");

        // gauge returns the set, so one chained call records heat=5.0 and raises events to 1
        // before the drain.
        m.gauge("heat", 5.0).inc("events");
        checkEquals(Map.of("heat", 5.0, "events", 1L), m.drain(), "after an update");
        checkEquals(Map.of(), m.drain(), "nothing updated since");

        // An observation alone marks the set as updated. The drain after it still reports the
        // earlier gauge and counter, so drain resets only the updated state and not the stored
        // values.
        m.observe("tick_ms", 2.0);
        Map<String, Object> values = m.drain();
        checkEquals(5.0, values.get("heat"), "gauge kept");
        checkEquals(1L, values.get("events"), "counter kept");
        if (!values.containsKey("tick_ms_count")) {
            throw new GameTestAssertException("histogram missing after an observation: " + values);
        }
        checkEquals(Map.of(), m.drain(), "nothing updated after the histogram");

        // Writing the same 5.0 again still counts as an update, so this drain is not empty.
        m.gauge("heat", 5.0);
        checkEquals(5.0, m.drain().get("heat"), "same value counts as an update");
        helper.succeed();
    }

    /**
     * Objects.equals compares boxed types too: 1L matches the counter, but an Integer 1 would not.
     */
    private static void checkEquals(Object expected, Object actual, String what) {
        if (!Objects.equals(expected, actual)) {
            throw new GameTestAssertException(what + ": expected <" + expected + "> but got <" + actual + ">");
        }
    }
}
