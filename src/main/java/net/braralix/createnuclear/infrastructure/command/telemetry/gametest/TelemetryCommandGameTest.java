/*
 * Game tests send telemetry commands through the server's real command dispatcher and check the
 * text that comes back. Commands run from a source that collects every chat reply, and assertions
 * look at that joined text, at tab-completion lists, and at the global telemetry session state. A
 * mismatch throws GameTestAssertException, which fails the test. The session test changes state
 * that lives beyond one test: the current session and the environment module's players level. It
 * therefore restores both and deletes the session's files in a finally block.
 */
package net.braralix.createnuclear.infrastructure.command.telemetry.gametest;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.braralix.createnuclear.foundation.telemetry.Telemetry;
import net.braralix.createnuclear.foundation.telemetry.TelemetrySession;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryLevel;
import net.braralix.createnuclear.foundation.telemetry.config.TelemetryConfigs;
import net.braralix.createnuclear.foundation.telemetry.module.EnvironmentTelemetryModule;

/**
 * End-to-end tests of the {@code /cn telemetry} command tree, run through a
 * capturing {@link CommandSource}.
 */
@GameTestHolder("createnuclear")
@PrefixGameTestTemplate(false)
public class TelemetryCommandGameTest {

	/**
	 * All three tests use this template only to reach the level and its server.
	 */
	private static final String STRUCTURE = "empty_platform";

	/** Captures {@code sendSystemMessage} output so a command's reply can be asserted on. */
	private static final class Capture implements CommandSource {
		/**
		 * Replies are kept in arrival order; run joins them with newlines into one string for
		 * substring checks.
		 */
		final List<String> messages = new ArrayList<>();

		@Override public void sendSystemMessage(Component message) { messages.add(message.getString()); }
		/**
		 * Success and failure replies both have to be accepted, or error text such as the
		 * unknown-category report would never reach the list.
		 */
		@Override public boolean acceptsSuccess() { return true; }
		@Override public boolean acceptsFailure() { return true; }
		/**
		 * False keeps command feedback from being broadcast to other operators, so the reply goes
		 * only to this capture.
		 */
		@Override public boolean shouldInformAdmins() { return false; }
	}

	private static String run(MinecraftServer server, int permission, String command) {
		Capture capture = new Capture();
		// The explicit permission replaces the server default, so the same helper can test both
		// sides of the permission gate.
		var source = server.createCommandSourceStack().withSource(capture).withPermission(permission);
		server.getCommands().performPrefixedCommand(source, command);
		// Returns an empty string when the command sent no reply.
		return String.join("\n", capture.messages);
	}

	/**
	 * Requests tab-completions for {@code command} from the server's command dispatcher.
	 */
	private static List<String> suggest(MinecraftServer server, String command) {
		// Suggestions are always requested at gamemaster level so that permission-gated
		// subcommands are offered.
		var source = server.createCommandSourceStack().withSource(new Capture()).withPermission(Commands.LEVEL_GAMEMASTERS);
		CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
		// Callers end the command with a space or '+', so parsing stops where the next argument
		// begins and completion targets that argument.
		var parse = dispatcher.parse(command, source);
		// join blocks until the completion future finishes; only the suggestion text is kept, not
		// its range.
		return dispatcher.getCompletionSuggestions(parse).join().getList().stream().map(Suggestion::getText).toList();
	}

	private static void checkSuggests(MinecraftServer server, String command, String expected) {
		List<String> suggestions = suggest(server, command);
		// Only membership is checked, so extra suggestions do not fail the test.
		if (!suggestions.contains(expected)) {
			throw new GameTestAssertException("'" + command + "' should suggest <" + expected + ">, got " + suggestions);
		}
	}

	private static void checkContains(String output, String expected, String command) {
		if (!output.contains(expected)) {
			throw new GameTestAssertException("'" + command + "' should print <" + expected + ">, got:\n" + output);
		}
	}

	private static void delete(Path dir) {
		try (var s = Files.walk(dir)) {
			// Reverse order visits children before their parent directory, which cannot be deleted
			// while it still has entries; the delete results are ignored.
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException ignored) {
		}
	}

	@GameTest(template = STRUCTURE, batch = "telemetry_session_command")
	public static void commandDrivesASession(GameTestHelper helper) {
		MinecraftServer server = helper.getLevel().getServer();
		String env = "environment";
		EnvironmentTelemetryModule.Category players = EnvironmentTelemetryModule.Category.PLAYERS;
		// The current level is saved before any command changes it, so the finally block can
		// restore it.
		TelemetryLevel original = TelemetryConfigs.module(env).level(players.id());
		// Stays null until a session has started, so the finally block deletes files only when a
		// session created them.
		Path dir = null;
		try {
			// Nothing is running: status must say so.
			checkContains(run(server, Commands.LEVEL_GAMEMASTERS, "cn telemetry status"),
					"No telemetry session running.", "status");

			// Permission gate: a plain player (level 0) is denied.
			run(server, Commands.LEVEL_ALL, "cn telemetry start 10 " + env);
			// Only session state is checked here, not the denial text.
			if (TelemetrySession.current() != null) {
				throw new GameTestAssertException("a permission 0 source started a session");
			}

			String started = run(server, Commands.LEVEL_GAMEMASTERS, "cn telemetry start 10 " + env);
			TelemetrySession session = TelemetrySession.current();
			if (session == null) {
				throw new GameTestAssertException("start did not start a session:\n" + started);
			}
			// The session's id must appear in the start and status output.
			dir = session.info().directory();
			checkContains(started, "Telemetry session " + session.info().id() + " started", "start");
			// Only the fixed path prefix is checked, because the rest of the path depends on the
			// session.
			checkContains(started, "Files: debug/createnuclear/telemetry/", "start");
			checkContains(run(server, Commands.LEVEL_GAMEMASTERS, "cn telemetry status"),
					"Telemetry session " + session.info().id() + ":", "status");

			// Each module's stats line is expected to be indented by two spaces.
			checkContains(run(server, Commands.LEVEL_GAMEMASTERS, "cn telemetry stats " + env),
					"  " + env + ": ", "stats");

			// An unknown category must be reported, not silently ignored.
			checkContains(run(server, Commands.LEVEL_GAMEMASTERS,
							"cn telemetry level " + env + " no_such_category debug"),
					"Unknown category 'no_such_category'", "level");

			// A valid level is saved and applies to the running session at once.
			String level = run(server, Commands.LEVEL_GAMEMASTERS, "cn telemetry level " + env + " players debug");
			// For example, if the saved level is info, the expected line is "environment/players:
			// info -> debug".
			checkContains(level, env + "/players: " + original.id() + " -> debug", "level");
			checkContains(level, "Applies now to the running session.", "level");
			// Telemetry.isEnabled reads the live state, which proves the change reached the
			// running session and not only the saved config.
			if (!Telemetry.isEnabled(players, TelemetryLevel.DEBUG)) {
				throw new GameTestAssertException("the running session did not apply the new level");
			}

			String stopped = run(server, Commands.LEVEL_GAMEMASTERS, "cn telemetry stop");
			checkContains(stopped, "Telemetry session " + session.info().id() + " stopped", "stop");
			if (TelemetrySession.current() != null) {
				throw new GameTestAssertException("stop left the session running");
			}
			checkContains(run(server, Commands.LEVEL_GAMEMASTERS, "cn telemetry status"),
					"No telemetry session running.", "status after stop");
		} finally {
			// Never let a failed assertion leave the session recording for the next test.
			TelemetrySession.stopCurrent(TelemetrySession.StopReason.COMMAND);
			TelemetryConfigs.module(env).setLevel(players.id(), original);
			if (dir != null) delete(dir);
		}
		// Success is reported only after cleanup has finished.
		helper.succeed();
	}

	@GameTest(template = STRUCTURE)
	public static void commandListsModules(GameTestHelper helper) {
		String modules = run(helper.getLevel().getServer(), Commands.LEVEL_GAMEMASTERS, "cn telemetry modules");
		checkContains(modules, "environment (enabled) - ", "modules");
		checkContains(modules, "reactor (enabled) - ", "modules");
		checkContains(modules, "assembly=info", "modules");
		// Both sinks are expected to be listed as on.
		checkContains(modules, "Sinks: log (on), text (on)", "modules");
		helper.succeed();
	}

	@GameTest(template = STRUCTURE)
	public static void commandSuggestsArguments(GameTestHelper helper) {
		// Checked up front so that a session left running elsewhere shows up as an explicit
		// failure.
		if (TelemetrySession.current() != null) {
			throw new GameTestAssertException("a telemetry session is running");
		}
		MinecraftServer server = helper.getLevel().getServer();
		String env = "environment";
		String reactor = "reactor";

		// A fresh start suggests the modules, plus "all" as a shorthand.
		checkSuggests(server, "cn telemetry start 10 ", "all");
		checkSuggests(server, "cn telemetry start 10 ", env);

		// After a '+', the modules not yet listed are suggested.
		checkSuggests(server, "cn telemetry start 10 " + env + "+", env + "+" + reactor);
		// When a module is listed twice, the prefix is kept as typed and reactor is still offered.
		checkSuggests(server, "cn telemetry start 10 " + env + "+" + env + "+", env + "+" + env + "+" + reactor);
		// Empty entries before the last '+' are kept in the suggestion.
		checkSuggests(server, "cn telemetry start 10 ++" + reactor + "+", "++" + reactor + "+" + env);
		// Negative check: a module already in the list must not be offered again.
		if (suggest(server, "cn telemetry start 10 " + env + "+").contains(env + "+" + env)) {
			throw new GameTestAssertException("start suggests a module already listed");
		}

		// `stats <module>` and `level <module> <cat> <level>`.
		checkSuggests(server, "cn telemetry stats ", reactor);
		checkSuggests(server, "cn telemetry level ", env);
		// The category id is taken from the enum, so a renamed category does not leave this
		// expectation stale.
		checkSuggests(server, "cn telemetry level " + env + " ", EnvironmentTelemetryModule.Category.SERVER.id());
		checkSuggests(server, "cn telemetry level " + env + " server ", "debug");
		helper.succeed();
	}
}
