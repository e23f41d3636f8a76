// Stand-in for KubeJS's UniqueIdBuilder: joins the ids a recipe's values add into one recipe id.
package dev.latvian.mods.kubejs.recipe.component;

import java.util.StringJoiner;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public class UniqueIdBuilder {
    private final StringJoiner result = new StringJoiner("_");
    private int parts;

    public void append(ResourceLocation id) {
        result.add(id.getNamespace().equals("minecraft") ? id.getPath() : id.getNamespace() + "_" + id.getPath());
        parts++;
    }

    @Nullable
    public String build() {
        return parts == 0 ? null : result.toString().replace('/', '_');
    }
}
