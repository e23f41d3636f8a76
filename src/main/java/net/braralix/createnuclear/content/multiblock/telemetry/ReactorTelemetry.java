package net.braralix.createnuclear.content.multiblock.telemetry;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.braralix.createnuclear.content.multiblock.controller.ReactorControllerBlockEntity;
import net.braralix.createnuclear.content.multiblock.controller.manager.ReactorOutputManagerI;
import net.braralix.createnuclear.content.multiblock.output.ReactorOutputEntity;
import net.braralix.createnuclear.foundation.telemetry.Telemetry;
import net.braralix.createnuclear.foundation.telemetry.api.Subject;
import net.braralix.createnuclear.foundation.telemetry.metrics.MetricSet;

/**
 * Liaison entre l'état de la machine et le bus de télémétrie.
 *
 * Deux familles de signaux :
 *  - métriques (nombre) → gated sur {@link Telemetry#isMetricsDue}
 *  - invariants (monde cohérent ? on peut tracer) → {@link Telemetry#isHealthCheckDue}
 */
public final class ReactorTelemetry {

    /**
     * REACTOR is both the subject kind and the key passed to the metrics and health gates. It has
     * the same value as ReactorTelemetryModule.ID.
     */
    public static final String REACTOR = "reactor";
    public static final String REACTOR_OUTPUT = "reactor_output";

    /** Une sortie tourne alors que la machine est à l'arrêt. */
    public static final String OUTPUT_SPINNING_WHILE_STOPPED = "output_spinning_while_stopped";
    /** Une sortie tourne alors que le réacteur n'est pas assemblé. */
    public static final String OUTPUT_SPINNING_WHILE_DISASSEMBLED = "output_spinning_while_disassembled";
    /** Au moins une sortie enregistrée n'existe pas dans un chunk chargé. */
    public static final String IO_MISSING_OUTPUT = "io_missing_output";
    /** Une sortie tourne alors que son contrôleur n'existe plus. */
    public static final String ORPHAN_OUTPUT_SPINNING = "orphan_output_spinning";

    private ReactorTelemetry() {}

    public static Subject subject(Level level, BlockPos controllerPos) {
        return Subject.atBlock(REACTOR, level, controllerPos);
    }

    public static Subject outputSubject(Level level, BlockPos outputPos) {
        return Subject.atBlock(REACTOR_OUTPUT, level, outputPos);
    }

    /**
     * Garde d'appel du contrôleur : true si l'une des deux familles est due.
     */
    public static boolean isDue() {
        // This lets the controller skip building a ControllerSample on ticks where neither family
        // would use it.
        return Telemetry.isMetricsDue(REACTOR) || Telemetry.isHealthCheckDue(REACTOR);
    }

    /** État du contrôleur échantillonné pour la télémétrie. */
    public record ControllerSample(boolean assembled, boolean running, boolean danger,
                                   int heat, int size, int fuelRods) {}

    /**
     * Émet les métriques du réacteur et les invariants cohérence monde ↔ état.
     * Chaque famille vérifie elle-même si elle est due.
     */
    public static void afterControllerTick(Level level, BlockPos controllerPos,
                                           ControllerSample sample, ReactorOutputManagerI outputs) {
        try {
            // Only the server side reports. Client ticks return before any gate is read.
            if (level.isClientSide()) return;

            // Both gates are read once, so the single scan and the two branches act on the same
            // decision for this tick.
            boolean metricsDue = Telemetry.isMetricsDue(REACTOR);
            boolean healthDue = Telemetry.isHealthCheckDue(REACTOR);
            if (!metricsDue && !healthDue) return;

            // Un seul balayage des sorties sous l'un des deux gardes.
            OutputScan scan = OutputScan.of(level, controllerPos, outputs);
            Subject subject = subject(level, controllerPos);

            if (metricsDue) {
                MetricSet m = Telemetry.metrics(REACTOR, subject);
                m.gauge("heat", sample.heat());
                m.gauge("size", sample.size());
                m.gauge("fuel_rods", sample.fuelRods());
                // Booleans are sent as 1.0 or 0.0 because gauges only take numbers.
                m.gauge("assembled", sample.assembled() ? 1.0 : 0.0);
                m.gauge("running", sample.running() ? 1.0 : 0.0);
                m.gauge("danger", sample.danger() ? 1.0 : 0.0);
                m.gauge("outputs_tracked", scan.tracked());
                m.gauge("outputs_loaded", scan.loaded());
                // Speeds are magnitudes, so direction is ignored. For example, outputs at -16 and
                // 8 give a max of 16 and a total of 24.
                m.gauge("output_speed_max", scan.maxSpeed());
                m.gauge("output_speed_total", scan.totalSpeed());
            }

            if (healthDue) {
                // STOPPED requires assembled and DISASSEMBLED requires !assembled, so at most one
                // spinning check can fail for a sample. With no outputs, maxSpeed is 0 and neither
                // fails.
                Telemetry.health(REACTOR, subject)
                     .check(OUTPUT_SPINNING_WHILE_STOPPED,
                            sample.assembled() && !sample.running() && scan.maxSpeed() != 0f,
                            () -> "max_speed=" + scan.maxSpeed() + " heat=" + sample.heat())
                     .check(OUTPUT_SPINNING_WHILE_DISASSEMBLED,
                            !sample.assembled() && scan.maxSpeed() != 0f,
                            () -> "max_speed=" + scan.maxSpeed())
                     .check(IO_MISSING_OUTPUT,
                            scan.missing() > 0,
                            () -> "missing=" + scan.missing() + " tracked=" + scan.tracked())
                     .commit();
            }
        } catch (Throwable t) {
            // Observabilité : une exception ici ne doit pas annuler le reste du tick.
            Telemetry.reportFailure("reactor controller telemetry", t);
        }
    }

    /** Balayage des sorties enregistrées en UN passage, alimente gauges ET invariants. */
    private record OutputScan(int tracked, int loaded, int missing,
                              float maxSpeed, float totalSpeed) {
        /**
         * Positions in unloaded chunks are skipped, so they count in tracked but in neither loaded
         * nor missing; tracked >= loaded + missing. A loaded position whose block entity is absent
         * or not a ReactorOutputEntity counts as missing. An empty list gives all zeros.
         */
        static OutputScan of(Level level, BlockPos controllerPos, ReactorOutputManagerI outputs) {
            var positions = outputs.getAbsolutePositions(controllerPos);
            int loaded = 0, missing = 0;
            float max = 0f, total = 0f;
            for (BlockPos p : positions) {
                if (!level.isLoaded(p)) continue;
                if (level.getBlockEntity(p) instanceof ReactorOutputEntity output) {
                    loaded++;
                    float speed = Math.abs(output.getGeneratedSpeed());
                    max = Math.max(max, speed);
                    total += speed;
                } else {
                    missing++;
                }
            }
            return new OutputScan(positions.size(), loaded, missing, max, total);
        }
    }

    /**
     * Une sortie qui tourne alors que son contrôleur n'existe pas ou ne la
     * suit pas.
     *
     * @param controllerPos le contrôleur tel que connu côté sortie,
     *                      {@code null} si jamais assigné.
     */
    public static void afterOutputTick(Level level, BlockPos outputPos, @Nullable BlockPos controllerPos,
                                       float generatedSpeed, int ticksSinceLoad) {
        try {
            if (level.isClientSide()) return;
            // Invariant pur : rien à faire si aucun contrôle de santé n'est dû.
            if (!Telemetry.isHealthCheckDue(REACTOR)) return;

            // Période de grâce au chargement, pour éviter un faux positif.
            if (ticksSinceLoad < ReactorTelemetryModule.orphanGraceTicks()) return;

            // Contrôleur dans un chunk déchargé → indéterminé, rien à accuser.
            ControllerLink link = ControllerLink.of(level, outputPos, controllerPos);
            // No check is recorded for this output on this tick, so the controller's state is
            // never guessed.
            if (link == ControllerLink.UNLOADED) return;

            // The check fails only for a spinning output with a link other than OK. A stopped
            // output passes whatever its link. In the detail, the position loses its spaces, so
            // "1, 2, 3" becomes "1,2,3". With no controller, no position is appended.
            Telemetry.health(REACTOR, outputSubject(level, outputPos))
                    .check(ORPHAN_OUTPUT_SPINNING,
                            generatedSpeed != 0f && link != ControllerLink.OK,
                            () -> link.detail + ": speed=" + generatedSpeed +
                            (controllerPos == null ? "" :
                            " controller=" + controllerPos.toShortString().replace(" ", "")))
                    .commit();
        } catch (Throwable t) {
            // Observabilité : une exception ici ne doit pas annuler le reste du tick.
            Telemetry.reportFailure("reactor output telemetry", t);
        }
    }

    /**
     * The cases are tested in order. Null comes first, and the loaded test comes before the block
     * entity read, so an unloaded controller is UNLOADED and never MISSING.
     */
    private enum ControllerLink {
        OK("controller ok"),
        UNLOADED("controller chunk not loaded"),
        NONE("no controller recorded"),
        MISSING("controller block entity missing"),
        UNTRACKED("controller does not track this output");

        /** Libellé du cas dans le rapport. */
        final String detail;

        ControllerLink(String detail) { this.detail = detail; }

        static ControllerLink of(Level level, BlockPos outputPos, @Nullable BlockPos controllerPos) {
            if (controllerPos == null) return NONE;
            if (!level.isLoaded(controllerPos)) return UNLOADED;
            if (level.getBlockEntity(controllerPos) instanceof ReactorControllerBlockEntity controller) {
                // The manager stores positions relative to the controller. For example, output
                // (11,64,5) with controller (10,64,5) is looked up as (1,0,0).
                return controller.getOutputManager().contains(outputPos.subtract(controllerPos))
                        ? OK : UNTRACKED;
            }
            return MISSING;
        }
    }
}
