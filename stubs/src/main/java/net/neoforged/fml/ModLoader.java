// Stand-in for FML's ModLoader: builds the mod list, constructs each mod, fires the registry events,
// loads each config from its file under the game directory, fires common setup on each mod bus; and
// reloads a config whose file was edited.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Bootstrap;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public class ModLoader {
    private static boolean loaded;

    public static synchronized void load(Path gameDirectory) {
        if (loaded) {
            return;
        }
        loaded = true;
        Bootstrap.bootStrap();
        try {
            ModList mods = ModList.build();
            for (ModContainer mod : mods.containers()) {
                mod.constructMod(mods.getAllScanData());
            }
            for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.FLUID,
                    BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.BLOCK_ENTITY_TYPE)) {
                mods.containers().forEach(mod -> mod.getEventBus().post(new RegisterEvent(registry)));
            }
            for (ModContainer mod : mods.containers()) {
                for (ModConfig config : mod.getConfigs()) {
                    config.load(gameDirectory);
                }
            }
            mods.containers().forEach(mod -> mod.getEventBus().post(new FMLCommonSetupEvent()));
        } catch (Exception e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
    }

    /** Reloads each config whose file changed since it was read or written. */
    public static void reloadChangedConfigs() {
        if (loaded) {
            ModList.get().containers().forEach(mod -> mod.getConfigs().forEach(ModConfig::reloadIfChanged));
        }
    }
}
