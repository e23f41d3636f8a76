// Stand-in for Catnip's ConfigBase: named config values declared first, defined on a
// ModConfigSpec.Builder by registerAll.
package net.createmod.catnip.config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.neoforged.neoforge.common.ModConfigSpec;

public abstract class ConfigBase {
    public ModConfigSpec specification;
    protected final List<CValue<?, ?>> allValues = new ArrayList<>();

    public void registerAll(ModConfigSpec.Builder builder) {
        for (CValue<?, ?> value : allValues) {
            value.register(builder);
        }
    }

    /**
     * Empty in this stub, as are onReload's, since no nested configs exist here; Catnip's
     * ConfigBase passes both calls on to its child configs.
     */
    public void onLoad() {
    }

    public void onReload() {
    }

    public abstract String getName();

    protected ConfigBool b(boolean current, String name, String... comment) {
        return new ConfigBool(name, current, comment);
    }

    protected ConfigInt i(int current, int min, int max, String name, String... comment) {
        return new ConfigInt(name, current, min, max, comment);
    }

    protected <T extends Enum<T>> ConfigEnum<T> e(T defaultValue, String name, String... comment) {
        return new ConfigEnum<>(name, defaultValue, comment);
    }

    @FunctionalInterface
    protected interface IValueProvider<V, T extends ModConfigSpec.ConfigValue<V>> extends Function<ModConfigSpec.Builder, T> {
    }

    public class CValue<V, T extends ModConfigSpec.ConfigValue<V>> {
        private final String name;
        private final IValueProvider<V, T> provider;
        private T value;

        public CValue(String name, IValueProvider<V, T> provider, String... comment) {
            this.name = name;
            this.provider = builder -> provider.apply(builder.comment(comment));
            allValues.add(this);
        }

        public void register(ModConfigSpec.Builder builder) {
            value = provider.apply(builder);
        }

        public V get() {
            return value.get();
        }

        public void set(V value) {
            this.value.set(value);
        }

        public String getName() {
            return name;
        }
    }

    public class ConfigBool extends CValue<Boolean, ModConfigSpec.BooleanValue> {
        public ConfigBool(String name, boolean def, String... comment) {
            super(name, builder -> builder.define(name, def), comment);
        }
    }

    public class ConfigInt extends CValue<Integer, ModConfigSpec.IntValue> {
        public ConfigInt(String name, int current, int min, int max, String... comment) {
            super(name, builder -> builder.defineInRange(name, current, min, max), comment);
        }
    }

    public class ConfigEnum<T extends Enum<T>> extends CValue<T, ModConfigSpec.EnumValue<T>> {
        public ConfigEnum(String name, T defaultValue, String... comment) {
            super(name, builder -> builder.defineEnum(name, defaultValue), comment);
        }
    }
}
