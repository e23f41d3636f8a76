// Stand-in for KubeJS's ItemMatch: a match on item stacks.
package dev.latvian.mods.kubejs.recipe.match;

import dev.latvian.mods.kubejs.recipe.filter.RecipeMatchContext;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemMatch extends ReplacementMatch {
    boolean matches(RecipeMatchContext cx, ItemStack item, boolean exact);
}
