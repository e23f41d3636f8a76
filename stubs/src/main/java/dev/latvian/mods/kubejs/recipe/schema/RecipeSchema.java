// Stand-in for KubeJS's RecipeSchema: the keys of a recipe type and those its id is built from.
package dev.latvian.mods.kubejs.recipe.schema;

import dev.latvian.mods.kubejs.recipe.RecipeKey;
import dev.latvian.mods.kubejs.recipe.component.UniqueIdBuilder;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class RecipeSchema {
    public final List<RecipeKey<?>> keys;
    private List<RecipeKey<?>> uniqueIds = List.of();

    public RecipeSchema(RecipeKey<?>... keys) {
        this.keys = List.of(keys);
    }

    public RecipeSchema uniqueId(RecipeKey<?> key) {
        uniqueIds = List.of(key);
        return this;
    }

    /** The recipe id of a recipe holding these values, or null when its id keys add nothing. */
    @Nullable
    public String buildUniqueId(Map<RecipeKey<?>, Object> values) {
        UniqueIdBuilder builder = new UniqueIdBuilder();
        for (RecipeKey<?> key : uniqueIds) {
            append(builder, key, values.get(key));
        }
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void append(UniqueIdBuilder builder, RecipeKey<T> key, Object value) {
        if (value != null) {
            key.component().buildUniqueId(builder, (T) value);
        }
    }
}
