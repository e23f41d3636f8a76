// Stand-in for Create's ProcessingOutput: a result stack and the chance to get it.
package com.simibubi.create.content.processing.recipe;

import com.mojang.serialization.Codec;

import net.minecraft.world.item.ItemStack;

public class ProcessingOutput {
    /** Type only: the stand-in host serializes no recipes. */
    public static final Codec<ProcessingOutput> CODEC_NEW = new Codec<>() {
    };

    private final ItemStack stack;
    private final float chance;

    public ProcessingOutput(ItemStack stack, float chance) {
        this.stack = stack;
        this.chance = chance;
    }

    public ItemStack getStack() {
        return stack;
    }

    public float getChance() {
        return chance;
    }
}
