package net.braralix.createnuclear;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/** The mod's processing recipe types; each id is the mod namespace and the lowercase name. */
public enum CNRecipeTypes {
    ENRICHED,
    SNOW_POWDER;

    private final ResourceLocation id = CreateNuclear.asResource(name().toLowerCase(Locale.ROOT));

    public ResourceLocation getId() {
        return id;
    }
}
