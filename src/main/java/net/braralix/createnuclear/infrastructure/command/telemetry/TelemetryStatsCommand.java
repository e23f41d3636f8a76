/*
 * Reports health for the running session's modules. For each module it sums the checks and
 * failures in the session's health snapshot into a session-wide SLI. It then lists the subjects
 * that are alerting or have open violations, highest burn rate first, capped at
 * MAX_LISTED_SUBJECTS. The command fails and returns 0 when no session runs, or when the filter
 * names a module the session does not record.
 */
package net.braralix.createnuclear.infrastructure.command.telemetry;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.braralix.createnuclear.foundation.telemetry.TelemetrySession;
import net.braralix.createnuclear.foundation.telemetry.health.HealthTracker.SubjectHealth;

/** {@code /cn telemetry stats [module]} - live per-module health SLI, error budget burn rate and open violations. */
final class TelemetryStatsCommand {

    private static final String MODULE = "module";

    /** Subjects listed per module, highest burn rate first. */
    static final int MAX_LISTED_SUBJECTS = 8;

    private TelemetryStatsCommand() {
    }

    static ArgumentBuilder<CommandSourceStack, ?> register() {
        return Commands.literal("stats")
                .executes(ctx -> run(ctx, null))
                .then(Commands.argument(MODULE, StringArgumentType.word())
                        .suggests(TelemetrySuggestions::sessionModules)
                        .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, MODULE))));
    }

    private static int run(CommandContext<CommandSourceStack> ctx, @Nullable String moduleFilter) {
        TelemetrySession session = TelemetrySession.current();
        if (session == null) {
            TelemetryCommandText.fail(ctx, TelemetryCommandText.NO_SESSION);
            return 0;
        }
        List<String> modules = session.info().modules();
        // The filter is checked against the session's own module list, so a registered module that
        // this session does not record is rejected.
        if (moduleFilter != null && !modules.contains(moduleFilter)) {
            TelemetryCommandText.fail(ctx, "Module '" + moduleFilter + "' is not part of this session: " + modules);
            return 0;
        }
        StringBuilder out = new StringBuilder("Telemetry health:");
        // Without a filter, every session module is reported in session order. With a filter, only
        // that module is reported.
        for (String moduleId : moduleFilter == null ? modules : List.of(moduleFilter)) {
            append(out, moduleId, session.healthSnapshot(moduleId));
        }
        TelemetryCommandText.reply(ctx, out.toString());
        return 1;
    }

    private static void append(StringBuilder out, String moduleId, List<SubjectHealth> subjects) {
        out.append("\n  ").append(moduleId).append(": ");
        // An empty snapshot means no subject has been checked yet, so no totals or SLI are
        // printed.
        if (subjects.isEmpty()) {
            out.append("no checks yet");
            return;
        }
        long checks = subjects.stream().mapToLong(SubjectHealth::checks).sum();
        long failed = subjects.stream().mapToLong(SubjectHealth::failedChecks).sum();
        out.append(subjects.size()).append(" subjects, ").append(checks).append(" checks, ")
                .append(failed).append(" failed (session SLI ")
                .append(TelemetryCommandText.percent(checks == 0L ? 1.0 : 1.0 - (double) failed / checks))
                .append(")");

        // Ties in burn rate are broken by the subject's string form, so the listed order stays
        // stable from one call to the next.
        List<SubjectHealth> troubled = subjects.stream()
                .filter(health -> health.alerting() || !health.openViolations().isEmpty())
                .sorted(Comparator.comparingDouble(SubjectHealth::burnRate).reversed()
                        .thenComparing(health -> health.subject().toString()))
                .toList();
        if (troubled.isEmpty()) {
            out.append("\n    all subjects healthy");
            return;
        }
        // At most eight subjects are printed. With 11 troubled subjects, the first eight appear
        // and the tail line reads "... and 3 more".
        for (SubjectHealth health : troubled.subList(0, Math.min(MAX_LISTED_SUBJECTS, troubled.size()))) {
            // The window SLI and the remaining budget are fractions shown as percentages, and an
            // infinite burn rate prints as inf.
            out.append("\n    ").append(health.subject())
                    .append(": window SLI ").append(TelemetryCommandText.percent(health.windowSli()))
                    .append(", burn rate ").append(TelemetryCommandText.number(health.burnRate()))
                    .append(", budget ").append(TelemetryCommandText.percent(health.budgetRemaining()));
            if (!health.openViolations().isEmpty()) {
                out.append(", open ").append(health.openViolations());
            }
            if (health.alerting()) {
                out.append(", ALERT");
            }
        }
        if (troubled.size() > MAX_LISTED_SUBJECTS) {
            out.append("\n    ... and ").append(troubled.size() - MAX_LISTED_SUBJECTS).append(" more");
        }
    }
}
