package net.braralix.createnuclear.foundation.telemetry.sink.gametest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.braralix.createnuclear.foundation.telemetry.api.Subject;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryEvent;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryLevel;
import net.braralix.createnuclear.foundation.telemetry.sink.TelemetryFormat;

/// The line format is what the `text` sink writes, so its exact shape is checked char
/// for char, not by "contains".
@GameTestHolder("createnuclear")
@PrefixGameTestTemplate(false)
public class TelemetryFormatGameTest {
    private static final String STRUCTURE = "empty_platform";

    private static void checkEquals(Object expected, Object actual, String what) {
        if (!Objects.equals(expected, actual)) {
            throw new GameTestAssertException(what + ": expected <" + expected + "> but got <" + actual + ">");
        }
    }

    @GameTest(template = STRUCTURE)
    public static void lineMatchesReadmeLayout(GameTestHelper helper) {
        // LinkedHashMap keeps "assembled" before "outputs", which the expected string depends on.
        Map<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("assembled", true);
        attrs.put("outputs", 2);
        // Tick 37 prints as "+37". The second 0L does not appear in the line at all.
        TelemetryEvent e = new TelemetryEvent(
                37L, 0L, TelemetryLevel.INFO, "reactor", "assembly",
                new Subject("reactor", "minecraft:overworld", new BlockPos(120, 64, -30)),
                "controller removed", attrs);

        // The subject is rendered inline, the attributes in insertion order.
        checkEquals(
                "[+37][INFO][reactor/assembly][reactor@minecraft:overworld[120,64,-30]]"
                        + " controller removed {assembled=true, outputs=2}",
                TelemetryFormat.line(e),
                "line");

        // Without attributes the line ends at the message.
        checkEquals(
                "[+0][WARN][telemetry/session][server] stopped",
                TelemetryFormat.line(new TelemetryEvent(
                        0L, 0L, TelemetryLevel.WARN, "telemetry", "session", Subject.SERVER, "stopped", null)),
                "line without attributes");
        helper.succeed();
    }

    @GameTest(template = STRUCTURE)
    public static void valuesAreQuotedAndRounded(GameTestHelper helper) {
        // A value with spaces is quoted.
        checkEquals("\"controller missing speed=12.0\"",
                TelemetryFormat.value("controller missing speed=12.0"), "quoted");
        // A quote inside is escaped.
        checkEquals("\"say \\\"hi\\\"\"", TelemetryFormat.value("say \"hi\""), "escaped quotes");
        // An empty value is quoted, so it stays visible.
        checkEquals("\"\"", TelemetryFormat.value(""), "empty");
        // A value with no spaces or quotes is left bare.
        checkEquals("plain_value", TelemetryFormat.value("plain_value"), "unquoted");
        // Null prints as the bare word null. Only the empty string is quoted.
        checkEquals("null", TelemetryFormat.value(null), "null");

        // A float widened to double reads back rounded; an integral double keeps its `.0`.
        checkEquals("0.99", TelemetryFormat.value((double) 0.99f), "rounded");
        checkEquals("12.0", TelemetryFormat.value(12.0), "integral");
        // Very small doubles keep Java's scientific notation, "1.0E-9".
        checkEquals("1.0E-9", TelemetryFormat.value(1e-9), "tiny");
        // Infinity prints as "inf", not Java's "Infinity", while NaN keeps Java's spelling.
        checkEquals("inf", TelemetryFormat.value(Double.POSITIVE_INFINITY), "infinite");
        checkEquals("NaN", TelemetryFormat.value(Double.NaN), "nan");
        helper.succeed();
    }

    @GameTest(template = STRUCTURE)
    public static void lineBreaksAreEscaped(GameTestHelper helper) {
        // One event is one line, whatever the message holds; CR LF becomes one escaped
        // line break.
        TelemetryEvent e = new TelemetryEvent(
                1L, 0L, TelemetryLevel.ERROR, "reactor", "state", Subject.SERVER,
                "first\nsecond", Map.of("trace", "a\r\nb"));

        String line = TelemetryFormat.line(e);
        // -1 means no raw line feed survives. One would split a single event across two lines of
        // telemetry.log.
        checkEquals(-1, line.indexOf('\n'), "no line feed");
        checkEquals("[+1][ERROR][reactor/state][server] first\\nsecond {trace=a\\nb}", line, "escaped");
        helper.succeed();
    }

    @GameTest(template = STRUCTURE)
    public static void backslashesAreEscapedConsistently(GameTestHelper helper) {
        // A backslash is doubled whether the value is quoted or not.
        checkEquals("a\\nb", TelemetryFormat.value("a\nb"), "line break, unquoted");
        checkEquals("\"a b\\nc\"", TelemetryFormat.value("a b\nc"), "line break, quoted");
        // Every backslash is doubled: C:\mods\x becomes C:\\mods\\x.
        checkEquals("C:\\\\mods\\\\x", TelemetryFormat.value("C:\\mods\\x"), "backslash, unquoted");
        checkEquals("\"C:\\\\my mods\"", TelemetryFormat.value("C:\\my mods"), "backslash, quoted");

        // So a literal backslash-n never reads like an escaped line break.
        checkEquals("a\\\\nb", TelemetryFormat.value("a\\nb"), "literal backslash-n differs from a line break");

        // A backslash next to a quote: both are escaped.
        checkEquals("\"x\\\\\\\"y\"", TelemetryFormat.value("x\\\"y"), "backslash then quote");

        // The message is escaped the same way.
        checkEquals("[+0][INFO][reactor/state][server] path C:\\\\mods",
                TelemetryFormat.line(new TelemetryEvent(
                        0L, 0L, TelemetryLevel.INFO, "reactor", "state", Subject.SERVER, "path C:\\mods", null)),
                "message");
        helper.succeed();
    }
}
