// Stand-in for KubeJS's RecipeComponentTypeRegistry.
package dev.latvian.mods.kubejs.recipe.component;

public interface RecipeComponentTypeRegistry {
    void register(RecipeComponentType<?> type);
}
