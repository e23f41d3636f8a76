// Stand-in for KubeJS's ListRecipeComponent: a list of another component's values.
package dev.latvian.mods.kubejs.recipe.component;

import com.mojang.serialization.Codec;

import dev.latvian.mods.kubejs.recipe.RecipeScriptContext;
import dev.latvian.mods.kubejs.recipe.filter.RecipeMatchContext;
import dev.latvian.mods.kubejs.recipe.match.ReplacementMatchInfo;
import dev.latvian.mods.kubejs.util.OpsContainer;
import dev.latvian.mods.rhino.type.TypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public record ListRecipeComponent<T>(RecipeComponent<T> component) implements RecipeComponent<List<T>> {
    @Override
    public RecipeComponentType<?> type() {
        return component.type();
    }

    @Override
    public Codec<List<T>> codec() {
        // An empty codec that neither encodes nor decodes, where KubeJS builds a list codec from
        // the element's.
        return new Codec<>() {
        };
    }

    @Override
    public TypeInfo typeInfo() {
        return component.typeInfo();
    }

    @Override
    public List<T> wrap(RecipeScriptContext cx, Object from) {
        List<T> values = new ArrayList<>();
        if (from instanceof Iterable<?> list) {
            list.forEach(o -> values.add(component.wrap(cx, o)));
        } else {
            values.add(component.wrap(cx, from));
        }
        return values;
    }

    @Override
    public boolean matches(RecipeMatchContext cx, List<T> value, ReplacementMatchInfo match) {
        return value.stream().anyMatch(v -> component.matches(cx, v, match));
    }

    @Override
    public boolean isEmpty(List<T> value) {
        return value.stream().allMatch(component::isEmpty);
    }

    @Override
    public void buildUniqueId(UniqueIdBuilder builder, List<T> value) {
        value.forEach(v -> component.buildUniqueId(builder, v));
    }

    @Override
    public String toString(OpsContainer ops, List<T> value) {
        return value.stream().map(v -> component.toString(ops, v)).collect(Collectors.joining(", ", "[", "]"));
    }
}
