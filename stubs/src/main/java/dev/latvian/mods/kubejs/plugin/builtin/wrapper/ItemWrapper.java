// Stand-in for KubeJS's ItemWrapper: turns what a script passes (a stack, an item, an id or
// "Nx id") into an ItemStack.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

import dev.latvian.mods.rhino.Context;
import dev.latvian.mods.rhino.type.TypeInfo;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemWrapper {
    public static final TypeInfo TYPE_INFO = TypeInfo.of(ItemStack.class);

    public static boolean isItemStackLike(@Nullable Object from) {
        return from instanceof ItemStack || from instanceof Item || from instanceof CharSequence
                || from instanceof ResourceLocation;
    }

    public static ItemStack wrap(Context cx, @Nullable Object from) {
        if (from instanceof ItemStack stack) {
            return stack;
        } else if (from instanceof Item item) {
            return new ItemStack(item, 1);
        } else if (from instanceof ResourceLocation id) {
            return BuiltInRegistries.ITEM.getOptional(id).map(item -> new ItemStack(item, 1)).orElse(ItemStack.EMPTY);
        } else if (from instanceof CharSequence text) {
            String s = text.toString().strip();
            int count = 1;
            int space = s.indexOf(' ');
            if (space > 1 && s.charAt(space - 1) == 'x' && s.substring(0, space - 1).chars().allMatch(Character::isDigit)) {
                count = Integer.parseInt(s.substring(0, space - 1));
                s = s.substring(space + 1).strip();
            }
            ItemStack stack = wrap(cx, ResourceLocation.parse(s));
            stack.setCount(count);
            return stack;
        }
        // Anything else, null included, gives an empty stack; KubeJS itself also accepts other
        // forms such as tags and JSON objects.
        return ItemStack.EMPTY;
    }
}
