/*
 * Runs four game tests against the live telemetry session, each in its own batch. Each test starts
 * a session with TelemetrySession.start, passing the server, a duration in seconds, module ids
 * joined by '+', a flag and an optional message callback. It then reads the telemetry.log in the
 * session's directory. The running session is global state, so every path stops it and deletes its
 * directory before failing or succeeding. Otherwise a leftover session would make the next start
 * fail with "already running".
 */
package net.braralix.createnuclear.foundation.telemetry.gametest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.braralix.createnuclear.foundation.telemetry.TelemetrySession;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryLevel;
import net.braralix.createnuclear.foundation.telemetry.config.TelemetryConfigs;
import net.braralix.createnuclear.foundation.telemetry.config.TelemetryCoreConfig;
import net.braralix.createnuclear.foundation.telemetry.config.TelemetryModuleConfig;
import net.braralix.createnuclear.foundation.telemetry.module.EnvironmentTelemetryModule;

/**
 * End-to-end checks of a running telemetry session: start on a real world, the report ends up in
 * {@code telemetry.log}, the lifecycle event and the environment probes show up in it, and
 * stopping removes the session again.
 */
@GameTestHolder("createnuclear")
@PrefixGameTestTemplate(false)
public class TelemetrySessionGameTest {

    /**
     * Template placed by every test; with PrefixGameTestTemplate(false) the name is used without
     * the class-name prefix.
     */
    private static final String STRUCTURE = "empty_platform";

    /**
     * Fails with the whole log text in the message, so a failure shows what was actually written.
     */
    private static void checkContains(String text, String expected) {
        if (!text.contains(expected)) {
            throw new GameTestAssertException("telemetry.log should contain <" + expected + ">:\n" + text);
        }
    }

    /**
     * Files.walk lists a directory before its contents, so reverse order deletes children first
     * and each directory is empty when its own delete runs; failed deletes are ignored.
     */
    private static void delete(Path dir) {
        try (Stream<Path> s = Files.walk(dir)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // best-effort cleanup, a failed sweep must not fail the test
        }
    }

    /**
     * 200 ticks of timeout leave ample room for the 30-tick delay below.
     */
    @GameTest(template = STRUCTURE, timeoutTicks = 200, batch = "telemetry_session_environment")
    public static void environmentSessionWritesTimeline(final GameTestHelper helper) {
        final MinecraftServer server = helper.getLevel().getServer();
        // Ten seconds is 200 ticks, far past the 30-tick wait, so the session is still running
        // when the test stops it by command.
        final TelemetrySession.StartResult result =
                TelemetrySession.start(server, 10, "environment", false, null);
        if (!result.started()) {
            throw new GameTestAssertException("session did not start: " + result.error());
        }
        final TelemetrySession session = result.session();
        final Path dir = session.info().directory();
        // Without the text sink no telemetry.log exists; the session is stopped and its directory
        // removed first, so later tests can still start their own.
        if (!session.sinkIds().contains("text")) {
            session.stop(TelemetrySession.StopReason.COMMAND);
            delete(dir);
            throw new GameTestAssertException("sink_text is disabled in the test config");
        }
        // let the session run for a while before stopping it and reading the file
        helper.runAfterDelay(30L, () -> {
            // Stopping before the read puts the stop-path lines into the file that is read next.
            session.stop(TelemetrySession.StopReason.COMMAND);
            final String content;
            try {
                content = Files.readString(dir.resolve("telemetry.log"), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new GameTestAssertException("cannot read telemetry.log: " + e);
            } finally {
                // The directory goes on every path; the text is already in memory for the checks
                // that follow.
                delete(dir);
            }
            checkContains(content, "# CreateNuclear telemetry, format 1");
            checkContains(content, "session started");
            // the fingerprint and the mod list
            checkContains(content, "[environment/server][server] environment {createnuclear=");
            checkContains(content, "[environment/server][server] mods {mods=");
            // the server metrics summary
            checkContains(content, "[environment/metrics][server] metrics {");
            checkContains(content, "mspt=");
            checkContains(content, "[environment/health][server] health summary");
            // the lifecycle event emitted from the stop path must have been written too
            checkContains(content, "session stopped {reason=command");
            // the absolute game directory must never leak into the artifact
            if (content.contains(server.getServerDirectory().toAbsolutePath().normalize().toString())) {
                throw new GameTestAssertException("the absolute game directory leaked into telemetry.log");
            }
            // After stop() the session must no longer be the current one.
            if (TelemetrySession.current() != null) {
                throw new GameTestAssertException("session still installed");
            }
            helper.succeed();
        });
    }

    // one session checks both the recorded config and the detection of a later config change
    @GameTest(template = STRUCTURE, batch = "telemetry_session_config")
    public static void configIsRecorded(final GameTestHelper helper) {
        final MinecraftServer server = helper.getLevel().getServer();
        final String env = "environment";
        final String players = EnvironmentTelemetryModule.Category.PLAYERS.id();
        // Module config is shared by all tests, so the original level is saved here and restored
        // in the finally block.
        final TelemetryModuleConfig config = TelemetryConfigs.module(env);
        if (config == null) {
            throw new GameTestAssertException("no config for module " + env);
        }
        final TelemetryLevel original = config.level(players);
        Path dir = null;
        String content;
        try {
            // Set before start, so the recorded config shows debug, which is also the "from" value
            // of the later change.
            config.setLevel(players, TelemetryLevel.DEBUG);
            final TelemetrySession.StartResult result =
                    TelemetrySession.start(server, 10, env, false, null);
            if (!result.started()) {
                throw new GameTestAssertException("session did not start: " + result.error());
            }
            final TelemetrySession session = result.session();
            dir = session.info().directory();
            // A throw here is caught by the finally below, which stops the session and restores
            // the level.
            if (!session.sinkIds().contains("text")) {
                throw new GameTestAssertException("sink_text is disabled in the test config");
            }
            // change the config mid-session: the session must notice it itself
            config.setLevel(players, TelemetryLevel.WARN);
            // Called directly rather than waiting for a tick, so the change line is written before
            // stop.
            session.checkConfig();
            session.stop(TelemetrySession.StopReason.COMMAND);
            content = Files.readString(dir.resolve("telemetry.log"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new GameTestAssertException("cannot read telemetry.log: " + e);
        } finally {
            // Runs on every path, so a session left running by an early throw is stopped too.
            TelemetrySession.stopCurrent(TelemetrySession.StopReason.COMMAND);
            config.setLevel(players, original);
            if (dir != null) {
                delete(dir);
            }
        }
        // Module id, ".level_" and category id; for the players category of environment this is
        // "environment.level_" followed by that id.
        final String key = env + ".level_" + players;
        checkContains(content, "[telemetry/session][server] config {");
        checkContains(content, key + "=debug");
        checkContains(content, "config changed {setting=" + key + ", from=debug, to=warn}");
        helper.succeed();
    }

    /**
     * Shorthand assertion for the two tests below.
     */
    private static void check(final boolean condition, final String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    // A session ends by itself once its duration has been ticked, and tells its launcher.
    @GameTest(template = STRUCTURE, batch = "telemetry_session_duration")
    public static void sessionEndsAtItsDuration(final GameTestHelper helper) {
        final List<String> told = new ArrayList<>();
        // A one-second duration is 20 ticks, so by the 30-tick delay the session should have ended
        // by itself; the callback keeps each message as plain text.
        final TelemetrySession.StartResult result = TelemetrySession.start(helper.getLevel().getServer(), 1,
                "environment", false, message -> told.add(message.getString()));
        check(result.started(), "session did not start: " + result.error());
        final String id = result.session().info().id();
        final Path dir = result.session().info().directory();
        helper.runAfterDelay(30L, () -> {
            final String content;
            try {
                // Checked inside the try so the finally still stops any outliving session and
                // removes the directory.
                check(TelemetrySession.current() == null, "the session outlived its duration");
                content = Files.readString(dir.resolve("telemetry.log"), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new GameTestAssertException("cannot read telemetry.log: " + e);
            } finally {
                TelemetrySession.stopCurrent(TelemetrySession.StopReason.COMMAND);
                delete(dir);
            }
            // Joined with newlines so the expected sentence can match any one collected message.
            checkContains(String.join("\n", told), "Telemetry session " + id + " ended after 1 s");
            checkContains(content, "session stopped {reason=duration");
            helper.succeed();
        });
    }

    // The start rules: unknown and disabled modules, the duration cap, one session at a time.
    @GameTest(template = STRUCTURE, batch = "telemetry_session_start_rules")
    public static void startWarnsAndRefuses(final GameTestHelper helper) {
        final MinecraftServer server = helper.getLevel().getServer();
        // Reactor config is disabled for part of this test and re-enabled in the finally block.
        final TelemetryModuleConfig reactor = TelemetryConfigs.module("reactor");
        final TelemetryCoreConfig core = TelemetryConfigs.core();
        Path dir = null;
        try {
            // One unknown id refuses the whole start even though environment is valid.
            final TelemetrySession.StartResult unknown = TelemetrySession.start(server, 10, "environment+nope", false, null);
            check(!unknown.started() && unknown.error().contains("Unknown telemetry module 'nope'"),
                    "an unknown module must refuse the start: " + unknown.error());

            reactor.enabled.set(false);
            // With reactor disabled and alone, nothing is left to record.
            final TelemetrySession.StartResult none = TelemetrySession.start(server, 10, "reactor", false, null);
            check(!none.started() && none.error().equals("No telemetry module to record."),
                    "a disabled module alone must refuse the start: " + none.error());

            final TelemetrySession.StartResult started =
                    TelemetrySession.start(server, 1_000_000, "environment+reactor", false, null);
            check(started.started(), "session did not start: " + started.error());
            dir = started.session().info().directory();
            check(started.session().info().modules().equals(List.of("environment")), "the disabled module was recorded");
            check(started.session().info().durationTicks() == core.maxSessionSeconds.get() * 20L, "duration not capped");
            check(started.warnings().size() == 2, "expected the cap and the skip warnings: " + started.warnings());

            // A second start while one runs is refused and leaves the first installed as current.
            final TelemetrySession.StartResult second = TelemetrySession.start(server, 10, "environment", false, null);
            check(!second.started() && second.error().contains("already running")
                    && TelemetrySession.current() == started.session(), "a second session must be refused");
        } finally {
            // Reactor is re-enabled before the stop and cleanup so other tests see it enabled
            // again.
            reactor.enabled.set(true);
            TelemetrySession.stopCurrent(TelemetrySession.StopReason.COMMAND);
            if (dir != null) {
                delete(dir);
            }
        }
        // Reached only when no check threw.
        helper.succeed();
    }
}
