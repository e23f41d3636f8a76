/*
 * Supplies tab completion for the telemetry verbs from the module registry, the running session,
 * module configs and the TelemetryLevel values. Each provider passes its candidates to
 * SharedSuggestionProvider.suggest, which matches them against the typed text. The categories
 * provider reads the already-parsed module argument by name, so it works only on a node nested
 * below that argument.
 */
package net.braralix.createnuclear.infrastructure.command.telemetry;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.braralix.createnuclear.foundation.telemetry.TelemetryRegistry;
import net.braralix.createnuclear.foundation.telemetry.TelemetrySession;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryLevel;
import net.braralix.createnuclear.foundation.telemetry.config.TelemetryConfigs;
import net.braralix.createnuclear.foundation.telemetry.config.TelemetryModuleConfig;

/** Suggestion providers for the {@code /cn telemetry} verbs. */
final class TelemetrySuggestions {

    private TelemetrySuggestions() {
    }

    private static Stream<String> moduleIds() {
        return TelemetryRegistry.modules().stream().map(TelemetryRegistry.ModuleEntry::id);
    }

    /**
     * Suggests a {@code +}-separated module list: every registered module id not already in the user's spec,
     * prefixed with the spec typed so far. "all" is only offered before the first separator.
     */
    static CompletableFuture<Suggestions> moduleSpec(CommandContext<CommandSourceStack> ctx,
            SuggestionsBuilder builder) {
        String remaining = builder.getRemaining();
        // Everything up to and including the last + is the finished part of the spec. For example,
        // typing a+b+c gives the prefix a+b+ and the used ids {a, b}. Each other module id is then
        // offered after that prefix, and suggest filters the candidates against a+b+c.
        int separator = remaining.lastIndexOf('+');
        String typedPrefix = separator < 0 ? "" : remaining.substring(0, separator + 1);
        // With no + typed, the prefix is empty and split yields a single empty string, so no real
        // id is excluded. Set.copyOf also tolerates a repeated id such as a+a+.
        Set<String> used = Set.copyOf(Arrays.asList(typedPrefix.split("\\+")));
        Stream<String> feasible = moduleIds()
                .filter(moduleId -> !used.contains(moduleId))
                .map(moduleId -> typedPrefix + moduleId);
        // all is offered only while no + has been typed.
        return SharedSuggestionProvider.suggest(
                separator < 0 ? Stream.concat(Stream.of("all"), feasible) : feasible, builder);
    }

    static CompletableFuture<Suggestions> modules(CommandContext<CommandSourceStack> ctx,
            SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(moduleIds(), builder);
    }

    /** The modules of the running session, or every registered module when no session runs. */
    static CompletableFuture<Suggestions> sessionModules(CommandContext<CommandSourceStack> ctx,
            SuggestionsBuilder builder) {
        TelemetrySession session = TelemetrySession.current();
        // When no session runs, this falls back to every registered id.
        return SharedSuggestionProvider.suggest(
                session == null ? moduleIds() : session.info().modules().stream(), builder);
    }

    /** Suggests the categories of the module currently typed in the {@code moduleArgument}. */
    static SuggestionProvider<CommandSourceStack> categories(String moduleArgument) {
        return (ctx, builder) -> {
            // getString throws if the named argument is not in the context, so this provider must
            // be attached below that argument. An unknown module yields an empty suggestion list.
            TelemetryModuleConfig config =
                    TelemetryConfigs.module(StringArgumentType.getString(ctx, moduleArgument));
            return config == null ? builder.buildFuture()
                    : SharedSuggestionProvider.suggest(config.categoryIds(), builder);
        };
    }

    static CompletableFuture<Suggestions> levels(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        // Offers every level id in declaration order, which matches the list that the level verb's
        // error message prints.
        return SharedSuggestionProvider.suggest(
                Arrays.stream(TelemetryLevel.values()).map(TelemetryLevel::id), builder);
    }
}
