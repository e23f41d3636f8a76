// Stand-in for FML's ModLoader: builds the mod list, constructs each mod, fires the registry, config
// loading and common setup events on each mod bus.
package net.neoforged.fml;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Bootstrap;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public class ModLoader {
    private static boolean loaded;

    public static synchronized void load() {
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
                    mod.getEventBus().post(new ModConfigEvent.Loading(config));
                }
            }
            mods.containers().forEach(mod -> mod.getEventBus().post(new FMLCommonSetupEvent()));
        } catch (Exception e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
    }
}
