/*
 * Lists every registered module in one multi-line reply. Each entry shows the id, the enabled flag
 * from its config, an optional description and each category's current level. After the modules
 * comes each registered sink, marked on or off according to the core config. The module and sink
 * lists come from TelemetryRegistry, and the settings come from TelemetryConfigs.
 */
package net.braralix.createnuclear.infrastructure.command.telemetry;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Objects;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.braralix.createnuclear.foundation.telemetry.TelemetryRegistry;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryCategory;
import net.braralix.createnuclear.foundation.telemetry.config.TelemetryConfigs;
import net.braralix.createnuclear.foundation.telemetry.config.TelemetryCoreConfig;
import net.braralix.createnuclear.foundation.telemetry.config.TelemetryModuleConfig;

/** {@code /cn telemetry modules} - every registered module with its enabled flag and category levels, plus the sinks. */
final class TelemetryModulesCommand {

    private TelemetryModulesCommand() {
    }

    static ArgumentBuilder<CommandSourceStack, ?> register() {
        return Commands.literal("modules")
                .executes(TelemetryModulesCommand::run);
    }

    private static int run(CommandContext<CommandSourceStack> ctx) {
        StringBuilder out = new StringBuilder("Telemetry modules:");
        for (TelemetryRegistry.ModuleEntry entry : TelemetryRegistry.modules()) {
            TelemetryModuleConfig config = TelemetryConfigs.module(entry.id());
            out.append("\n  ").append(entry.id());
            // A registered module without a config gets only its id and a marker, because both the
            // flag and the levels are read from the config.
            if (config == null) {
                out.append(" (no config)");
                continue;
            }
            out.append(config.enabled.get() ? " (enabled)" : " (disabled)");
            String description = describe(entry);
            if (!description.isEmpty()) {
                out.append(" - ").append(description);
            }
            // Levels are read from the config for each category the module declares and printed as
            // id=level pairs joined by commas, indented under the module line.
            out.append("\n    ").append(entry.categories().stream()
                    .map(TelemetryCategory::id)
                    .map(id -> id + "=" + config.level(id).id())
                    .collect(Collectors.joining(", ")));
        }
        TelemetryCoreConfig core = TelemetryConfigs.core();
        out.append("\nSinks: ").append(TelemetryRegistry.sinks().stream()
                .map(sink -> sink.id() + (core != null && core.isSinkEnabled(sink.id()) ? " (on)" : " (off)"))
                .collect(Collectors.joining(", ")));
        TelemetryCommandText.reply(ctx, out.toString());
        return 1;
    }

    private static String describe(TelemetryRegistry.ModuleEntry entry) {
        // Any Throwable from a module's description, and a null result, both become an empty
        // string. This way a throwing description cannot abort the whole listing, and the caller
        // then omits the empty text.
        try {
            return Objects.requireNonNullElse(entry.module().description(), "");
        } catch (Throwable throwable) {
            return "";
        }
    }
}
