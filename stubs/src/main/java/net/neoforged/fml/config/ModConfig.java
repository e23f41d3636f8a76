// Stand-in for FML's ModConfig: a config spec registered by a mod under its file name.
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;

public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }

    private final IConfigSpec spec;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.spec = spec;
    }

    public IConfigSpec getSpec() {
        return spec;
    }
}
