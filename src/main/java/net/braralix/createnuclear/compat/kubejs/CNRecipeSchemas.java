/*
 * Builds the shared fan-processing recipe schema: a "results" output list of processing outputs
 * and an "ingredients" input list, where each also accepts a single value.
 */
package net.braralix.createnuclear.compat.kubejs;

import com.simibubi.create.content.processing.recipe.ProcessingOutput;

import dev.latvian.mods.kubejs.recipe.RecipeKey;
import dev.latvian.mods.kubejs.recipe.component.IngredientComponent;
import dev.latvian.mods.kubejs.recipe.schema.RecipeSchema;

import java.util.List;

import net.minecraft.world.item.crafting.Ingredient;

public class CNRecipeSchemas {
    public static RecipeSchema fanProcessing() {
        RecipeKey<List<ProcessingOutput>> results = ProcessingOutputComponent.TYPE.instance().asListOrSelf().outputKey("results");
        RecipeKey<List<Ingredient>> ingredients = IngredientComponent.INGREDIENT.instance().asListOrSelf().inputKey("ingredients");
        // Recipe ids are derived from the results, so the ids depend on the output items added by
        // ProcessingOutputComponent.buildUniqueId.
        return new RecipeSchema(results, ingredients).uniqueId(results);
    }
}
