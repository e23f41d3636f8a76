/*
 * Lets KubeJS scripts handle Create processing outputs, which are item stacks with a chance, as
 * recipe values. Script values are turned into outputs by wrap and serialized with the processing
 * output codec. Outputs are matched for item replacement, added to recipe ids by their item key,
 * and printed for logs.
 */
package net.braralix.createnuclear.compat.kubejs;

import com.mojang.serialization.Codec;
import com.simibubi.create.content.processing.recipe.ProcessingOutput;

import dev.latvian.mods.kubejs.plugin.builtin.wrapper.ItemWrapper;
import dev.latvian.mods.kubejs.recipe.RecipeScriptContext;
import dev.latvian.mods.kubejs.recipe.component.RecipeComponent;
import dev.latvian.mods.kubejs.recipe.component.RecipeComponentType;
import dev.latvian.mods.kubejs.recipe.component.UniqueIdBuilder;
import dev.latvian.mods.kubejs.recipe.filter.RecipeMatchContext;
import dev.latvian.mods.kubejs.recipe.match.ItemMatch;
import dev.latvian.mods.kubejs.recipe.match.ReplacementMatchInfo;
import dev.latvian.mods.kubejs.util.OpsContainer;
import dev.latvian.mods.rhino.type.TypeInfo;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.braralix.createnuclear.CreateNuclear;

public record ProcessingOutputComponent(RecipeComponentType<?> type) implements RecipeComponent<ProcessingOutput> {
    public static final RecipeComponentType<ProcessingOutput> TYPE = RecipeComponentType.unit(CreateNuclear.asResource("processing_output"), ProcessingOutputComponent::new);
    /**
     * Script values are typed as either a ProcessingOutput or anything the item wrapper accepts;
     * hasPriority accepts the same two kinds.
     */
    private static final TypeInfo TYPE_INFO = TypeInfo.of(ProcessingOutput.class).or(ItemWrapper.TYPE_INFO);

    @Override
    public Codec<ProcessingOutput> codec() {
        return ProcessingOutput.CODEC_NEW;
    }

    @Override
    public TypeInfo typeInfo() {
        return TYPE_INFO;
    }

    @Override
    public boolean hasPriority(RecipeMatchContext cx, Object from) {
        return from instanceof ProcessingOutput || ItemWrapper.isItemStackLike(from);
    }

    @Override
    public ProcessingOutput wrap(RecipeScriptContext cx, Object from) {
        if (from instanceof ProcessingOutput o) {
            return o;
        } else if (from instanceof Map<?, ?> map && map.get("chance") instanceof Number chance) {
            ItemStack stack = ItemWrapper.wrap(cx.cx(), map.containsKey("item") ? map.get("item") : map.get("id"));

            // The count overrides the wrapper's count; intValue truncates, so 2.7 becomes 2.
            if (map.get("count") instanceof Number count) {
                stack.setCount(count.intValue());
            }

            return new ProcessingOutput(stack, chance.floatValue());
        } else {
            // Any other value becomes a guaranteed output with chance 1.
            return new ProcessingOutput(ItemWrapper.wrap(cx.cx(), from), 1F);
        }
    }

    @Override
    public boolean matches(RecipeMatchContext cx, ProcessingOutput value, ReplacementMatchInfo match) {
        // Only item matches apply, and an empty stack never matches.
        return match.match() instanceof ItemMatch m && !value.getStack().isEmpty() && m.matches(cx, value.getStack(), match.exact());
    }

    @Override
    public boolean isEmpty(ProcessingOutput value) {
        return value.getStack().isEmpty();
    }

    @Override
    public void buildUniqueId(UniqueIdBuilder builder, ProcessingOutput value) {
        // An empty stack adds nothing to the recipe id.
        if (!value.getStack().isEmpty()) {
            builder.append(BuiltInRegistries.ITEM.getKey(value.getStack().getItem()));
        }
    }

    @Override
    public String toString() {
        return type.toString();
    }

    @Override
    public String toString(OpsContainer ops, ProcessingOutput value) {
        ItemStack stack = value.getStack();
        String item = stack.getCount() + "x " + BuiltInRegistries.ITEM.getKey(stack.getItem());

        // A chance below 1 is shown as a percentage: a stack of 3 with chance 0.25 prints as "3x
        // <item id> (25.0%)". A chance of 1 or more prints only the count and the id.
        return value.getChance() < 1.0f ? item + " (" + value.getChance() * 100F + "%)" : item;
    }
}
