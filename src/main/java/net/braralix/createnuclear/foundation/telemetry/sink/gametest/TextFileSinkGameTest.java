package net.braralix.createnuclear.foundation.telemetry.sink.gametest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.braralix.createnuclear.foundation.telemetry.api.SessionInfo;
import net.braralix.createnuclear.foundation.telemetry.api.Subject;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryEvent;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryLevel;
import net.braralix.createnuclear.foundation.telemetry.sink.TextFileSink;

/// Real files in a real folder, through the sink's real lifecycle: open writes the
/// header, events land as lines, warnings write through at once, flush writes the rest,
/// close finishes the file, and an existing file is never overwritten.
@GameTestHolder("createnuclear")
@PrefixGameTestTemplate(false)
public class TextFileSinkGameTest {
    private static final String STRUCTURE = "empty_platform";

    private static void checkEquals(Object expected, Object actual, String what) {
        if (!Objects.equals(expected, actual)) {
            throw new GameTestAssertException(what + ": expected <" + expected + "> but got <" + actual + ">");
        }
    }

    private static SessionInfo info(Path dir) {
        // Instant.EPOCH, 200 ticks and the "console" launcher give the fixed header checked in
        // writesHeaderAndEvents.
        return new SessionInfo("test", dir, Path.of("test"), Instant.EPOCH, 200L, List.of("reactor"), "console");
    }

    private static TelemetryEvent event(long tick, TelemetryLevel level, String message) {
        // An empty attribute map, and the expected lines end at the message, so an empty map
        // prints no braces.
        return new TelemetryEvent(tick, 0L, level, "reactor", "state", Subject.SERVER, message, Map.of());
    }

    private static List<String> lines(Path dir) throws IOException {
        return Files.readAllLines(dir.resolve(TextFileSink.FILE_NAME), StandardCharsets.UTF_8);
    }

    /**
     * Reverse order visits children before their folder, so each folder is empty by the time it is
     * deleted. Failed deletes are ignored.
     */
    private static void delete(Path dir) {
        try (Stream<Path> s = Files.walk(dir)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            // Best-effort cleanup of a temp directory.
        }
    }

    @GameTest(template = STRUCTURE)
    public static void writesHeaderAndEvents(GameTestHelper helper) throws IOException {
        // A fresh directory per test, so CREATE_NEW never meets a file left by another test or
        // run.
        Path dir = Files.createTempDirectory("cn-telemetry-");
        try {
            TextFileSink sink = new TextFileSink();
            sink.open(info(dir));
            sink.accept(event(1, TelemetryLevel.INFO, "first"));
            sink.accept(event(2, TelemetryLevel.TRACE, "second"));
            // Closing writes out the INFO and TRACE lines, which were still only buffered.
            sink.close(info(dir));
            // An event after close is dropped, and a second close does nothing.
            sink.accept(event(3, TelemetryLevel.ERROR, "after close"));
            sink.close(info(dir));

            List<String> lines = lines(dir);
            // Exactly three lines: nothing reached the closed writer.
            checkEquals(3, lines.size(), "line count");
            checkEquals("# CreateNuclear telemetry, format 1, session test,"
                            + " started 1970-01-01T00:00:00Z, duration 200 ticks,"
                            + " modules [reactor], launcher console",
                    lines.get(0), "header");
            checkEquals("[+1][INFO][reactor/state][server] first", lines.get(1), "first event");
            // The file sink does not filter by level.
            checkEquals("[+2][TRACE][reactor/state][server] second", lines.get(2), "trace is not filtered");
        } finally {
            delete(dir);
        }
        helper.succeed();
    }

    @GameTest(template = STRUCTURE)
    public static void flushesIncidentsAtOnceAndTheRestOnFlush(GameTestHelper helper) throws IOException {
        Path dir = Files.createTempDirectory("cn-telemetry-");
        try {
            TextFileSink sink = new TextFileSink();
            sink.open(info(dir));

            // An INFO stays in the buffer: only the header is on disk yet.
            sink.accept(event(1, TelemetryLevel.INFO, "buffered"));
            // Reading while the sink is open sees only flushed data. The header was flushed by
            // open().
            checkEquals(1, lines(dir).size(), "info still buffered");

            // Flush pushes it out without closing.
            sink.flush();
            checkEquals(2, lines(dir).size(), "info written by flush");

            // A warning is on disk the moment it is recorded.
            sink.accept(event(2, TelemetryLevel.WARN, "incident"));
            checkEquals(3, lines(dir).size(), "warn written at once");

            sink.close(info(dir));
            // Flush after close must be a silent no-op.
            sink.flush();
        } finally {
            delete(dir);
        }
        helper.succeed();
    }

    @GameTest(template = STRUCTURE)
    public static void neverOverwrites(GameTestHelper helper) throws IOException {
        Path dir = Files.createTempDirectory("cn-telemetry-");
        try {
            // An existing file is kept: CREATE_NEW fails instead of overwriting it.
            Files.writeString(dir.resolve(TextFileSink.FILE_NAME), "keep me\n");
            try {
                new TextFileSink().open(info(dir));
                // Reaching here means open accepted the existing file. This exception is not a
                // FileAlreadyExistsException, so the catch below lets it fail the test.
                throw new GameTestAssertException("open should refuse an existing file");
            } catch (FileAlreadyExistsException expected) {
                checkEquals(List.of("keep me"), lines(dir), "content kept");
            }
        } finally {
            delete(dir);
        }
        helper.succeed();
    }

    @GameTest(template = STRUCTURE)
    public static void stopsAtSizeLimit(GameTestHelper helper) throws IOException {
        Path dir = Files.createTempDirectory("cn-telemetry-");
        try {
            // A small limit: a few events fit, then the sink stops, and says so.
            TextFileSink sink = new TextFileSink(250L);
            sink.open(info(dir));
            for (int i = 0; i < 20; i++) {
                sink.accept(event(i, TelemetryLevel.INFO, "event " + i));
            }
            sink.close(info(dir));

            List<String> lines = lines(dir);
            checkEquals(TextFileSink.TRUNCATED, lines.get(lines.size() - 1), "last line");
            // And only once, however many events overflowed.
            checkEquals(1L, lines.stream().filter(TextFileSink.TRUNCATED::equals).count(), "truncation written once");
            // The header plus all 20 events would already make 21 lines, so 21 or more means the
            // cap did not stop anything.
            if (lines.size() >= 21) {
                throw new GameTestAssertException("events past the limit were written");
            }

            // Opened again for the next session, the same sink starts a full file of its own.
            Path next = Files.createTempDirectory(dir, "next-");
            sink.open(info(next));
            sink.accept(event(0, TelemetryLevel.INFO, "next session"));
            sink.close(info(next));
            List<String> nextLines = lines(next);
            checkEquals("[+0][INFO][reactor/state][server] next session", nextLines.get(nextLines.size() - 1),
                    "the next session's event");
        } finally {
            delete(dir);
        }
        helper.succeed();
    }
}
