package net.braralix.createnuclear.compat;

import java.util.Locale;

import net.neoforged.fml.ModList;

/** Optional mods the code adapts to; each constant's mod id is its lowercase name. */
public enum Mods {
    CREATE_DRAGONS_PLUS,
    KUBEJS;

    public boolean isLoaded() {
        return ModList.get().isLoaded(name().toLowerCase(Locale.ROOT));
    }
}
