// Stand-in for KubeJS's RecipeComponent: wraps script values into one typed recipe value, matches,
// prints it and adds it to the recipe id.
package dev.latvian.mods.kubejs.recipe.component;

import com.mojang.serialization.Codec;

import dev.latvian.mods.kubejs.recipe.RecipeKey;
import dev.latvian.mods.kubejs.recipe.RecipeScriptContext;
import dev.latvian.mods.kubejs.recipe.filter.RecipeMatchContext;
import dev.latvian.mods.kubejs.recipe.match.ReplacementMatchInfo;
import dev.latvian.mods.kubejs.util.OpsContainer;
import dev.latvian.mods.rhino.type.TypeInfo;

import java.util.List;

public interface RecipeComponent<T> {
    RecipeComponentType<?> type();

    Codec<T> codec();

    TypeInfo typeInfo();

    T wrap(RecipeScriptContext cx, Object from);

    default boolean hasPriority(RecipeMatchContext cx, Object from) {
        return false;
    }

    default boolean matches(RecipeMatchContext cx, T value, ReplacementMatchInfo match) {
        return false;
    }

    default boolean isEmpty(T value) {
        return false;
    }

    default void buildUniqueId(UniqueIdBuilder builder, T value) {
    }

    default String toString(OpsContainer ops, T value) {
        return String.valueOf(value);
    }

    /** A list of this component's values; a script may also give one value alone. */
    default RecipeComponent<List<T>> asListOrSelf() {
        return new ListRecipeComponent<>(this);
    }

    default RecipeKey<T> inputKey(String name) {
        return new RecipeKey<>(this, name, false);
    }

    default RecipeKey<T> outputKey(String name) {
        return new RecipeKey<>(this, name, true);
    }
}
