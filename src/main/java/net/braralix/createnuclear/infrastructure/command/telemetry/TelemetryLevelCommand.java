/*
 * Handles the level verb. It validates the module, its config, the level name and the category in
 * that order. It then writes the new level into the module's config and asks the running session,
 * if there is one, to recheck its config. The argument-name constants tie the Brigadier node names
 * to the getString lookups in run and to the category suggestion provider, which reads the typed
 * module back under the same name. Failures send an error and return 0, and success returns 1 and
 * reports the old and new level.
 */
package net.braralix.createnuclear.infrastructure.command.telemetry;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.braralix.createnuclear.foundation.telemetry.TelemetryRegistry;
import net.braralix.createnuclear.foundation.telemetry.TelemetrySession;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryLevel;
import net.braralix.createnuclear.foundation.telemetry.config.TelemetryConfigs;
import net.braralix.createnuclear.foundation.telemetry.config.TelemetryModuleConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code /cn telemetry level <module> <category> <level>} - changes a category's level in that module's config
 * and has the running session recheck its config.
 */
final class TelemetryLevelCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger("CreateNuclear/Telemetry");

    /**
     * These names must match between argument registration, getString and
     * TelemetrySuggestions.categories. Otherwise the lookups throw when they run.
     */
    private static final String MODULE = "module";
    private static final String CATEGORY = "category";
    private static final String LEVEL = "level";

    private TelemetryLevelCommand() {
    }

    static ArgumentBuilder<CommandSourceStack, ?> register() {
        // Each argument nests inside the previous one, so the command executes only when all three
        // words are given.
        return Commands.literal("level")
                .then(Commands.argument(MODULE, StringArgumentType.word())
                        .suggests(TelemetrySuggestions::modules)
                        .then(Commands.argument(CATEGORY, StringArgumentType.word())
                                .suggests(TelemetrySuggestions.categories(MODULE))
                                .then(Commands.argument(LEVEL, StringArgumentType.word())
                                        .suggests(TelemetrySuggestions::levels)
                                        .executes(TelemetryLevelCommand::run))));
    }

    private static int run(CommandContext<CommandSourceStack> ctx) {
        String moduleId = StringArgumentType.getString(ctx, MODULE);
        String categoryId = StringArgumentType.getString(ctx, CATEGORY);
        String levelName = StringArgumentType.getString(ctx, LEVEL);

        // Registry membership is checked first, so an unregistered id gives the unknown-module
        // message even if a config exists for it.
        if (TelemetryRegistry.module(moduleId) == null) {
            TelemetryCommandText.fail(ctx, "Unknown telemetry module '" + moduleId + "'. See /cn telemetry modules.");
            return 0;
        }
        TelemetryModuleConfig config = TelemetryConfigs.module(moduleId);
        if (config == null) {
            TelemetryCommandText.fail(ctx, "Module '" + moduleId + "' has no config.");
            return 0;
        }
        // A null from parse means the name matched no level. The error then lists every id from
        // TelemetryLevel.values() in declaration order.
        TelemetryLevel level = TelemetryLevel.parse(levelName);
        if (level == null) {
            TelemetryCommandText.fail(ctx, "Unknown level '" + levelName + "'. Use one of: "
                    + Arrays.stream(TelemetryLevel.values()).map(TelemetryLevel::id)
                    .collect(Collectors.joining(", ")) + ".");
            return 0;
        }
        // The category must be one of the config's own ids, and the error lists those ids inline
        // as the valid choices.
        if (!config.categoryIds().contains(categoryId)) {
            TelemetryCommandText.fail(ctx, "Unknown category '" + categoryId + "' in module '" + moduleId
                    + "'. Categories: " + String.join(", ", config.categoryIds()) + ".");
            return 0;
        }

        // The old level is captured before setLevel so that the reply can show the change as old
        // -> new.
        TelemetryLevel before = config.level(categoryId);
        try {
            config.setLevel(categoryId, level);
        } catch (RuntimeException | AssertionError e) {
            LOGGER.error("Cannot change telemetry level {}/{}", moduleId, categoryId, e);
            TelemetryCommandText.fail(ctx, "Cannot save the level (" + e.getClass().getSimpleName()
                    + "). See the log.");
            return 0;
        }
        // The config is saved whether or not a session runs, and checkConfig is called only when a
        // session exists.
        TelemetrySession session = TelemetrySession.current();
        if (session != null) {
            session.checkConfig();
        }

        // The applies-now note is added only when the running session records this module.
        boolean live = session != null && session.recordedModules().contains(moduleId);
        TelemetryCommandText.reply(ctx, moduleId + "/" + categoryId + ": " + before.id() + " -> " + level.id()
                + ", saved in " + TelemetryModuleConfig.fileName(moduleId) + "."
                + (live ? " Applies now to the running session." : ""));
        return 1;
    }
}
