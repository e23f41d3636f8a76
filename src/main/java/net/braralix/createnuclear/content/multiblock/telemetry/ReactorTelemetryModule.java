/*
 * Registers the reactor telemetry module under the id "reactor", exposing every ReactorCategory
 * constant as a category and one option, orphan_grace_ticks, that orphanGraceTicks() reads back.
 * Until defineOptions runs, the supplier returns a fixed 100. After that it is replaced by the
 * supplier the options return, declared with default 100 and range 0 to 6000.
 */
package net.braralix.createnuclear.content.multiblock.telemetry;

import java.util.List;
import java.util.function.IntSupplier;

import net.braralix.createnuclear.foundation.telemetry.api.ITelemetryModule;
import net.braralix.createnuclear.foundation.telemetry.api.RegisterTelemetryModule;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryCategory;

/**
 * Réacteurs : assemblage, état, sorties, combustible, chaleur et invariants
 * cohérence monde ↔ état logique.
 */
@RegisterTelemetryModule
public final class ReactorTelemetryModule implements ITelemetryModule {

    public static final String ID = "reactor";

    /**
     * Délai de grâce (ticks) au chargement avant d'accuser un orphelin.
     */
    private static volatile IntSupplier orphanGraceTicks = () -> 100;

    @Override public String id() { return ID; }

    @Override
    public String description() {
        return "Nuclear reactors: assembly, state, outputs, fuel, heat and invariants.";
    }

    @Override
    public List<? extends TelemetryCategory> categories() {
        return List.of(ReactorCategory.values());
    }

    @Override
    public void defineOptions(ITelemetryModule.Options options) {
        // The field is volatile, so a supplier swapped in here is visible to any thread that later
        // calls orphanGraceTicks().
        orphanGraceTicks = options.integer("orphan_grace_ticks", 100, 0, 6000,
                "Ticks after an output is loaded during which a missing controller is not yet "
                + "reported as orphan_output_spinning (20 ticks = 1 second).");
    }

    public static int orphanGraceTicks() {
        return orphanGraceTicks.getAsInt();
    }
}
