// Stand-in for KubeJS's IngredientComponent: an item-like script value as an Ingredient.
package dev.latvian.mods.kubejs.recipe.component;

import com.mojang.serialization.Codec;

import dev.latvian.mods.kubejs.plugin.builtin.wrapper.ItemWrapper;
import dev.latvian.mods.kubejs.recipe.RecipeScriptContext;
import dev.latvian.mods.rhino.type.TypeInfo;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;

public record IngredientComponent(RecipeComponentType<?> type) implements RecipeComponent<Ingredient> {
    public static final RecipeComponentType<Ingredient> INGREDIENT =
            RecipeComponentType.unit(ResourceLocation.withDefaultNamespace("ingredient"), IngredientComponent::new);

    @Override
    public Codec<Ingredient> codec() {
        // An empty codec that neither encodes nor decodes, unlike KubeJS's component, which
        // serializes ingredients.
        return new Codec<>() {
        };
    }

    @Override
    public TypeInfo typeInfo() {
        return TypeInfo.of(Ingredient.class);
    }

    @Override
    public Ingredient wrap(RecipeScriptContext cx, Object from) {
        return from instanceof Ingredient ingredient ? ingredient : Ingredient.of(ItemWrapper.wrap(cx.cx(), from));
    }

    @Override
    public boolean isEmpty(Ingredient value) {
        return value.getItems().length == 0 || value.getItems()[0].isEmpty();
    }
}
