// Stand-in for KubeJS's RecipeMatchContext (type only).
package dev.latvian.mods.kubejs.recipe.filter;

public interface RecipeMatchContext {
}
