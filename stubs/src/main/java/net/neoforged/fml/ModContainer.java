// Stand-in for FML's ModContainer: a loaded mod, its mod event bus and its registered configs.
package net.neoforged.fml;

import java.lang.annotation.ElementType;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.language.ModFileScanData;

public class ModContainer {
    private final IModInfo modInfo;
    private final IEventBus eventBus = BusBuilder.builder().build();
    private final List<ModConfig> configs = new ArrayList<>();

    ModContainer(IModInfo modInfo) {
        this.modInfo = modInfo;
    }

    public String getModId() {
        return modInfo.getModId();
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec, String fileName) {
        configs.add(new ModConfig(type, configSpec, this, fileName));
    }

    List<ModConfig> getConfigs() {
        return configs;
    }

    /** Builds every @Mod class of this mod id, handing each constructor parameter its value by type. */
    void constructMod(List<ModFileScanData> scanData) throws ReflectiveOperationException {
        for (ModFileScanData scan : scanData) {
            for (ModFileScanData.AnnotationData mod : scan.getAnnotatedBy(Mod.class, ElementType.TYPE).toList()) {
                if (getModId().equals(mod.annotationData().get("value"))) {
                    Constructor<?> constructor = Class.forName(mod.clazz().getClassName()).getConstructors()[0];
                    Object[] args = new Object[constructor.getParameterCount()];
                    for (int i = 0; i < args.length; i++) {
                        Class<?> type = constructor.getParameterTypes()[i];
                        // A Dist parameter, or any other type, gets null here, while FML supplies
                        // the dist and rejects unsupported parameter types.
                        args[i] = type == IEventBus.class ? eventBus : type.isInstance(this) ? this : null;
                    }
                    constructor.newInstance(args);
                }
            }
        }
    }
}
