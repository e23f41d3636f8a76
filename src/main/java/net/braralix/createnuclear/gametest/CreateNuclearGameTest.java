/*
 * A single GameTest on the createnuclear "empty_platform" template checks that the mod's parts are
 * registered once the server is up: telemetry modules, sinks and configs, the /cn telemetry and
 * radiation commands, and the KubeJS event group. It then starts a telemetry session, posts a
 * server stopping event, and checks that the event ended the session and wrote a stop line to its
 * log. The check helper stops the test at the first failed condition, so later conditions are not
 * evaluated.
 */
package net.braralix.createnuclear.gametest;

import com.mojang.brigadier.tree.CommandNode;

import dev.latvian.mods.kubejs.KubeJS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.braralix.createnuclear.compat.kubejs.CNKubeJSEvents;
import net.braralix.createnuclear.foundation.telemetry.TelemetryRegistry;
import net.braralix.createnuclear.foundation.telemetry.TelemetrySession;
import net.braralix.createnuclear.foundation.telemetry.config.TelemetryConfigs;

/** The mod's start, as the host booted it: what CreateNuclear joins is in place. */
@GameTestHolder("createnuclear")
@PrefixGameTestTemplate(false)
public class CreateNuclearGameTest {
    private static final String STRUCTURE = "empty_platform";

    /**
     * Throwing GameTestAssertException fails the test with this message.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    @GameTest(template = STRUCTURE, batch = "mod_start")
    public static void startJoinsTheMod(GameTestHelper helper) throws IOException {
        MinecraftServer server = helper.getLevel().getServer();
        check(TelemetryRegistry.module("environment") != null && TelemetryRegistry.module("reactor") != null,
                "telemetry modules not found");
        check(TelemetryRegistry.sink("log") != null && TelemetryRegistry.sink("text") != null, "telemetry sinks not found");
        check(TelemetryConfigs.core() != null && TelemetryConfigs.module("environment") != null
                && TelemetryConfigs.module("reactor") != null, "telemetry configs not registered");
        // A reactor module option must also appear as a key in its config values; an option with
        // no config entry fails here.
        check(TelemetryConfigs.module("reactor").values().containsKey("orphan_grace_ticks"), "module option is no config key");
        CommandNode<CommandSourceStack> cn = server.getCommands().getDispatcher().getRoot().getChild("cn");
        // Only the existence of the two child literals under cn is checked; their own arguments
        // are not walked.
        check(cn != null && cn.getChild("telemetry") != null && cn.getChild("radiation") != null, "/cn not registered");
        check(KubeJS.EVENT_GROUPS.get("CreateNuclearEvents") == CNKubeJSEvents.GROUP, "KubeJS event group not registered");

        // The server stopping ends the running session.
        TelemetrySession.StartResult result = TelemetrySession.start(server, 10, "environment", false, null);
        // If the session does not start, the error it returned goes into the failure message.
        check(result.started(), "session did not start: " + result.error());
        Path log = result.session().info().directory().resolve("telemetry.log");
        // The event bus runs listeners before post returns, so the log read on the next line
        // already holds whatever the stop handlers wrote.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        String content = Files.readString(log, StandardCharsets.UTF_8);
        // The log and then its directory are deleted before the remaining checks, so a failing
        // check leaves no session files behind; Files.delete throws if the directory still holds
        // anything else.
        Files.delete(log);
        Files.delete(log.getParent());
        check(TelemetrySession.current() == null, "server stop left the session running");
        // Matches a prefix of the line TelemetryFormat writes, "... session stopped
        // {reason=server_stop}" or "{reason=server_stop, ...}" when more attributes follow, so
        // extra attributes don't break the check.
        check(content.contains("session stopped {reason=server_stop"), "no server stop in:\n" + content);
        helper.succeed();
    }
}
