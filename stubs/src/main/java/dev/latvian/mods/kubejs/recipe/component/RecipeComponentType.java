// Stand-in for KubeJS's RecipeComponentType: an id and the one component instance it makes.
package dev.latvian.mods.kubejs.recipe.component;

import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

public final class RecipeComponentType<T> {
    private final ResourceLocation id;
    private final RecipeComponent<T> instance;

    private RecipeComponentType(ResourceLocation id, Function<RecipeComponentType<T>, RecipeComponent<T>> factory) {
        this.id = id;
        this.instance = factory.apply(this);
    }

    public static <T> RecipeComponentType<T> unit(ResourceLocation id, Function<RecipeComponentType<T>, RecipeComponent<T>> factory) {
        return new RecipeComponentType<>(id, factory);
    }

    public ResourceLocation id() {
        return id;
    }

    public RecipeComponent<T> instance() {
        return instance;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
