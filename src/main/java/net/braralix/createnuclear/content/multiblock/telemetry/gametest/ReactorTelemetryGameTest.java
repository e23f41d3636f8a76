/*
 * End-to-end checks of the reactor telemetry hooks against the text log a real session writes.
 * Each test starts a session for the reactor module and fails early if the text sink is off. It
 * then triggers controller or output telemetry, either by calling ReactorTelemetry directly or by
 * placing blocks. Finally it stops the session, reads telemetry.log from the session directory and
 * deletes that directory. The session is always stopped before the log is read, and cleanup sits
 * in finally blocks so a failed read still removes the directory.
 */
package net.braralix.createnuclear.content.multiblock.telemetry.gametest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.braralix.createnuclear.CNBlocks;
import net.braralix.createnuclear.content.multiblock.controller.manager.ReactorOutputManager;
import net.braralix.createnuclear.content.multiblock.output.ReactorOutputEntity;
import net.braralix.createnuclear.content.multiblock.telemetry.ReactorTelemetry;
import net.braralix.createnuclear.content.multiblock.telemetry.ReactorTelemetryModule;
import net.braralix.createnuclear.foundation.telemetry.TelemetrySession;

/**
 * End-to-end tests for the reactor module: each test drives a hook (directly on
 * ReactorTelemetry, or through a placed block), runs it with sink_text enabled,
 * then asserts on telemetry.log itself.
 *
 * The false-positive cases are asserted by the ABSENCE of the invariant in the
 * same log.
 */
@GameTestHolder("createnuclear")
@PrefixGameTestTemplate(false)
public class ReactorTelemetryGameTest {

    /**
     * PrefixGameTestTemplate(false) keeps this template name from being prefixed with the class
     * name.
     */
    private static final String STRUCTURE = "empty_platform";

    /** Timeout of the orphan test, in ticks. */
    private static final int ORPHAN_TEST_TIMEOUT = 300;
    /**
     * Ticks past the orphan grace period before the log is read: checkAt = grace + 45, so the
     * default grace of 100 reads at tick 145, under the 300-tick timeout.
     */
    private static final int ORPHAN_CHECK_MARGIN = 45;

    private static void checkContains(String text, String needle) {
        if (!text.contains(needle)) {
            throw new GameTestAssertException("telemetry.log should contain <" + needle + ">:\n" + text);
        }
    }

    /**
     * Reverse path order visits files before their parent directories, which must be empty to be
     * removed; per-file results and walk errors are ignored.
     */
    private static void delete(Path dir) {
        try (Stream<Path> s = Files.walk(dir)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {}
    }

    /**
     * A controller that declares an output it does not have: the missing block
     * entity raises the io_missing_output invariant. Also guards against the
     * opposite false positive in the same test: no spinning output involved.
     */
    @GameTest(template = STRUCTURE, batch = "telemetry_session_reactor")
    public static void missingOutputIsReported(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos controller = helper.absolutePos(new BlockPos(1, 2, 1));

        ReactorOutputManager outputs = new ReactorOutputManager();
        outputs.addBlock(new BlockPos(1, 0, 0)); // declared, never placed

        // Assembled, not running, heat 0, size 3, no fuel rods. If the declared position is loaded
        // with no output block entity there, the scan yields tracked=1, loaded=0, missing=1 and
        // maxSpeed=0, so io_missing_output fires while both output_spinning checks stay false.
        ReactorTelemetry.ControllerSample sample =
                new ReactorTelemetry.ControllerSample(true, false, false, 0, 3, 0);

        // Hook running while no session is active.
        ReactorTelemetry.afterControllerTick(level, controller, sample, outputs);

        // Started only after the first hook call; started() must be checked before session() and
        // its directory are used.
        var result = TelemetrySession.start(level.getServer(), 10, ReactorTelemetryModule.ID, false, null);
        if (!result.started()) throw new GameTestAssertException("session did not start: " + result.error());
        TelemetrySession session = result.session();
        Path dir = session.info().directory();
        final String content;
        try {
            // The inner finally stops the session even when the sink check or the hook throws, so
            // the log is read only after the session ends; the outer finally deletes the directory
            // in every case.
            try {
                if (!session.sinkIds().contains("text")) throw new GameTestAssertException("sink_text is disabled in the test config");

                // The hook checks both families itself, and the assertions below need metrics and
                // health to both be due on this single call.
                ReactorTelemetry.afterControllerTick(level, controller, sample, outputs);
            } finally {
                session.stop(TelemetrySession.StopReason.COMMAND);
            }
            content = Files.readString(dir.resolve("telemetry.log"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new GameTestAssertException("cannot read telemetry.log: " + e);
        } finally {
            delete(dir);
        }

        String subject = ReactorTelemetry.subject(level, controller).toString();
        checkContains(content, "[reactor/metrics][" + subject + "] metrics {");
        checkContains(content, "outputs_tracked=");
        checkContains(content, "[reactor/health][" + subject + "] violation started: "
                + ReactorTelemetry.IO_MISSING_OUTPUT);
        // The prefix matches both output_spinning_while_stopped and
        // output_spinning_while_disassembled, neither of which this sample should trigger.
        if (content.contains("violation started: output_spinning")) {
            throw new GameTestAssertException("no output spins, yet an output_spinning invariant was violated:\n" + content);
        }

        helper.succeed();
    }

    /**
     * A real controller block placed alone in the structure: its removal is
     * reported, and a controller legitimately alone violates no invariant.
     */
    @GameTest(template = STRUCTURE, timeoutTicks = 100, batch = "telemetry_session_reactor_controller")
    public static void loneControllerIsObserved(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos rel = new BlockPos(1, 2, 1);
        BlockPos controller = helper.absolutePos(rel);

        var result = TelemetrySession.start(level.getServer(), 10, ReactorTelemetryModule.ID, false, null);
        if (!result.started()) throw new GameTestAssertException("session did not start: " + result.error());
        TelemetrySession session = result.session();
        Path dir = session.info().directory();
        // No try block guards this early exit, so the session is stopped and its directory deleted
        // by hand before failing.
        if (!session.sinkIds().contains("text")) {
            session.stop(TelemetrySession.StopReason.COMMAND);
            delete(dir);
            throw new GameTestAssertException("sink_text is disabled in the test config");
        }

        // Let the controller tick for a while, then remove it.
        helper.setBlock(rel, CNBlocks.REACTOR_CONTROLLER.get());
        helper.runAfterDelay(25, () -> {
            final String content;
            try {
                try {
                    // Destroying inside the try still stops the session if it throws, and doing it
                    // before stop lets the removal event reach the log.
                    helper.destroyBlock(rel);
                } finally {
                    session.stop(TelemetrySession.StopReason.COMMAND);
                }
                content = Files.readString(dir.resolve("telemetry.log"), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new GameTestAssertException("cannot read telemetry.log: " + e);
            } finally {
                delete(dir);
            }

            String subject = ReactorTelemetry.subject(level, controller).toString();
            // A health summary line shows that health checks ran for this controller while the
            // session was open.
            checkContains(content, "[reactor/health][" + subject + "] health summary {checks=");
            // The expected removal line records assembled=false and outputs=0, the state of a
            // controller placed with no structure around it.
            checkContains(content, "[reactor/assembly][" + subject + "] controller removed {assembled=false, outputs=0}");
            // Any started violation fails the test, not just the output ones, since a lone
            // controller is expected to satisfy every invariant.
            if (content.contains("violation started")) {
                throw new GameTestAssertException("a lone controller violated an invariant:\n" + content);
            }
            helper.succeed();
        });
    }

    /**
     * The orphan case: a spinning output with no recorded controller. The log is
     * checked once the configured grace period has passed.
     */
    @GameTest(template = STRUCTURE, timeoutTicks = ORPHAN_TEST_TIMEOUT, batch = "telemetry_session_reactor_output")
    public static void spinningOutputWithoutControllerIsOrphan(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos rel = new BlockPos(1, 2, 1);
        BlockPos output = helper.absolutePos(rel);
        int grace = ReactorTelemetryModule.orphanGraceTicks();
        int checkAt = grace + ORPHAN_CHECK_MARGIN;
        // The read must come before the timeout: the largest accepted grace is 300 - 45 - 1 = 254,
        // giving checkAt = 299.
        if (checkAt >= ORPHAN_TEST_TIMEOUT) {
            throw new GameTestAssertException("orphan_grace_ticks=" + grace
                    + " is too large for this test: at most "
                    + (ORPHAN_TEST_TIMEOUT - ORPHAN_CHECK_MARGIN - 1) + " (timeout " + ORPHAN_TEST_TIMEOUT + " ticks)");
        }

        var result = TelemetrySession.start(level.getServer(), 30, ReactorTelemetryModule.ID, false, null);
        if (!result.started()) throw new GameTestAssertException("session did not start: " + result.error());
        TelemetrySession session = result.session();
        Path dir = session.info().directory();
        if (!session.sinkIds().contains("text")) {
            session.stop(TelemetrySession.StopReason.COMMAND);
            delete(dir);
            throw new GameTestAssertException("sink_text is disabled in the test config");
        }

        // Spin the output after 5 ticks; no controller has been recorded for it.
        helper.setBlock(rel, CNBlocks.REACTOR_OUTPUT.get());
        helper.runAfterDelay(5, () -> {
            BlockEntity blockEntity = level.getBlockEntity(output);
            if (blockEntity instanceof ReactorOutputEntity entity) {
                // Speed 16 with no controller recorded gives the link NONE, so once past the grace
                // period afterOutputTick reports orphan_output_spinning with the detail "no
                // controller recorded".
                entity.setSpeedAndUpdate(16);
            } else {
                throw new GameTestAssertException("no reactor output block entity");
            }
        });

        // Reading earlier could miss the violation, because afterOutputTick returns without
        // checking while ticksSinceLoad is below the grace.
        helper.runAfterDelay(checkAt, () -> {
            final String content;
            try {
                session.stop(TelemetrySession.StopReason.COMMAND);
                content = Files.readString(dir.resolve("telemetry.log"), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new GameTestAssertException("cannot read telemetry.log: " + e);
            } finally {
                delete(dir);
            }

            String subject = ReactorTelemetry.outputSubject(level, output).toString();
            checkContains(content, "[reactor/health][" + subject + "] violation started: "
                    + ReactorTelemetry.ORPHAN_OUTPUT_SPINNING);
            // The float 16 prints as 16.0, and a null controllerPos appends no controller= part,
            // so the detail is the link label followed by speed=16.0.
            checkContains(content, "no controller recorded: speed=16.0");
            helper.succeed();
        });
    }
}
