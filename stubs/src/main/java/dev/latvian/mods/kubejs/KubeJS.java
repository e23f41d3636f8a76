// Stand-in for KubeJS: loads the plugins named by each kubejs.plugins.txt on the class path (one
// class name a line) and calls their registration hooks.
package dev.latvian.mods.kubejs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import dev.latvian.mods.kubejs.recipe.component.RecipeComponentType;
import dev.latvian.mods.kubejs.recipe.schema.RecipeSchema;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.common.Mod;

@Mod("kubejs")
public class KubeJS {
    public static final Map<String, EventGroup> EVENT_GROUPS = new LinkedHashMap<>();
    public static final Map<ResourceLocation, RecipeComponentType<?>> RECIPE_COMPONENT_TYPES = new LinkedHashMap<>();
    public static final Map<ResourceLocation, RecipeSchema> RECIPE_SCHEMAS = new LinkedHashMap<>();

    public KubeJS() throws IOException, ReflectiveOperationException {
        for (URL url : Collections.list(KubeJS.class.getClassLoader().getResources("kubejs.plugins.txt"))) {
            try (InputStream in = url.openStream()) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    String name = line.strip();
                    if (!name.isEmpty() && !name.startsWith("#")) {
                        load((KubeJSPlugin) Class.forName(name).getConstructor().newInstance());
                    }
                }
            }
        }
    }

    private static void load(KubeJSPlugin plugin) {
        plugin.registerEvents(group -> EVENT_GROUPS.put(group.name, group));
        plugin.registerRecipeComponents(type -> RECIPE_COMPONENT_TYPES.put(type.id(), type));
        plugin.registerRecipeSchemas(RECIPE_SCHEMAS::put);
    }
}
