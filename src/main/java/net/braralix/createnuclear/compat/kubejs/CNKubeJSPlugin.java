/*
 * Hooks the mod into KubeJS by registering the event group, the processing-output recipe
 * component, and fan-processing recipe schemas. These let scripts write enriched and snow-powder
 * recipes with the same results-and-ingredients shape.
 */
package net.braralix.createnuclear.compat.kubejs;

import dev.latvian.mods.kubejs.event.EventGroupRegistry;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import dev.latvian.mods.kubejs.recipe.component.RecipeComponentTypeRegistry;
import dev.latvian.mods.kubejs.recipe.schema.RecipeSchemaRegistry;

import net.braralix.createnuclear.CNRecipeTypes;
import net.braralix.createnuclear.compat.Mods;

public class CNKubeJSPlugin implements KubeJSPlugin {

    @Override
    public void registerEvents(EventGroupRegistry registry) {
        registry.register(CNKubeJSEvents.GROUP);
    }

    @Override
    public void registerRecipeComponents(RecipeComponentTypeRegistry registry) {
        registry.register(ProcessingOutputComponent.TYPE);
    }

    @Override
    public void registerRecipeSchemas(RecipeSchemaRegistry registry) {
        registry.register(CNRecipeTypes.ENRICHED.getId(), CNRecipeSchemas.fanProcessing());

        // The SNOW_POWDER schema is registered only while CREATE_DRAGONS_PLUS is not loaded; with
        // it loaded, this plugin gives scripts no schema for that recipe type.
        if (!Mods.CREATE_DRAGONS_PLUS.isLoaded()) {
            registry.register(CNRecipeTypes.SNOW_POWDER.getId(), CNRecipeSchemas.fanProcessing());
        }
    }
}
