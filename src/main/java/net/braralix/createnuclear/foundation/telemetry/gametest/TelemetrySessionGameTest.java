package net.braralix.createnuclear.foundation.telemetry.gametest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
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

    private static final String STRUCTURE = "empty_platform";

    private static void checkContains(String text, String expected) {
        if (!text.contains(expected)) {
            throw new GameTestAssertException("telemetry.log should contain <" + expected + ">:\n" + text);
        }
    }

    private static void delete(Path dir) {
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes files before the directories that hold them, because a
            // directory that still has entries cannot be deleted.
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // best-effort cleanup, a failed sweep must not fail the test
        }
    }

    /**
     * Each test has its own batch so the two sessions never run side by side. Batches run one
     * after another, and there is a single current session.
     */
    @GameTest(template = STRUCTURE, timeoutTicks = 200, batch = "telemetry_session_environment")
    public static void environmentSessionWritesTimeline(final GameTestHelper helper) {
        final MinecraftServer server = helper.getLevel().getServer();
        final TelemetrySession.StartResult result =
                TelemetrySession.start(server, 10, "environment", false, null);
        if (!result.started()) {
            throw new GameTestAssertException("session did not start: " + result.error());
        }
        final TelemetrySession session = result.session();
        final Path dir = session.info().directory();
        // The session is stopped and its directory removed before failing, so the next test can
        // still start a session.
        if (!session.sinkIds().contains("text")) {
            session.stop(TelemetrySession.StopReason.COMMAND);
            delete(dir);
            throw new GameTestAssertException("sink_text is disabled in the test config");
        }
        // let the session run for a while before stopping it and reading the file
        helper.runAfterDelay(30L, () -> {
            session.stop(TelemetrySession.StopReason.COMMAND);
            final String content;
            try {
                content = Files.readString(dir.resolve("telemetry.log"), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new GameTestAssertException("cannot read telemetry.log: " + e);
            } finally {
                // The directory is deleted even when the read fails. On success the content is
                // already held in memory.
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
            // Stopping must also uninstall the session, not just close its files.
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
        final TelemetryModuleConfig config = TelemetryConfigs.module(env);
        if (config == null) {
            throw new GameTestAssertException("no config for module " + env);
        }
        // The level is restored in the finally block, so later tests see the module config
        // unchanged.
        final TelemetryLevel original = config.level(players);
        Path dir = null;
        String content;
        try {
            // The level is set before the start, so the config recorded at session start must show
            // debug.
            config.setLevel(players, TelemetryLevel.DEBUG);
            final TelemetrySession.StartResult result =
                    TelemetrySession.start(server, 10, env, false, null);
            if (!result.started()) {
                throw new GameTestAssertException("session did not start: " + result.error());
            }
            final TelemetrySession session = result.session();
            dir = session.info().directory();
            if (!session.sinkIds().contains("text")) {
                throw new GameTestAssertException("sink_text is disabled in the test config");
            }
            // change the config mid-session: the session must notice it itself
            config.setLevel(players, TelemetryLevel.WARN);
            // Calling checkConfig directly detects the change now, without waiting for ticks.
            session.checkConfig();
            session.stop(TelemetrySession.StopReason.COMMAND);
            content = Files.readString(dir.resolve("telemetry.log"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new GameTestAssertException("cannot read telemetry.log: " + e);
        } finally {
            // This stops any session left installed when a step after the start threw.
            TelemetrySession.stopCurrent(TelemetrySession.StopReason.COMMAND);
            config.setLevel(players, original);
            if (dir != null) {
                delete(dir);
            }
        }
        // The key is the module id, ".level_", then the category id.
        final String key = env + ".level_" + players;
        checkContains(content, "[telemetry/session][server] config {");
        checkContains(content, key + "=debug");
        checkContains(content, "config changed {setting=" + key + ", from=debug, to=warn}");
        helper.succeed();
    }
}
