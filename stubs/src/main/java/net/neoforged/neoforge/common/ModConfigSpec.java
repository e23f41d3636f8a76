// Stand-in for NeoForge's ModConfigSpec: defines config values with their comments, defaults and
// bounds; checks and corrects a loaded TOML config against them, and writes a value that is set.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;

import net.neoforged.fml.config.IConfigSpec;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModConfigSpec implements IConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger("NeoForge/Config");

    private final List<ConfigValue<?>> values;
    private @Nullable ILoadedConfig loadedConfig;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        this.values.forEach(value -> value.spec = this);
    }

    @Override
    public boolean isCorrect(UnmodifiableCommentedConfig config) {
        return values.stream().allMatch(value -> value.read(config.get(value.path)) != null);
    }

    /** Puts each missing or invalid value back to its default, and each value's comment in place. */
    @Override
    public void correct(CommentedConfig config) {
        // Entries the spec does not define stay as they are, whereas NeoForge's correction removes
        // them and counts them as incorrect, so isCorrect here ignores them too.
        values.forEach(value -> value.correct(config));
    }

    @Override
    public void acceptConfig(@Nullable ILoadedConfig config) {
        loadedConfig = config;
        if (config != null) {
            values.forEach(value -> value.load(config.config()));
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (values.stream().anyMatch(v -> v.getPath().equals(value.getPath()))) {
                throw new IllegalArgumentException("Config value " + value.getPath() + " is defined twice");
            }
            values.add(value);
            return value;
        }

        /** The pending comment lines, each behind a space as NeoForge writes them, then the extra line. */
        private String takeComment(String extra) {
            List<String> lines = new ArrayList<>(Arrays.asList(comment));
            lines.add(extra);
            comment = new String[0];
            return lines.stream().filter(line -> !line.isBlank()).map(line -> " " + line).collect(Collectors.joining("\n"));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue, takeComment("")));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, defaultValue, takeComment("Range: " + min + " ~ " + max),
                    raw -> raw instanceof Integer i && i >= min && i <= max ? i : null));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, defaultValue, takeComment("Range: " + min + " ~ " + max),
                    raw -> raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max ? n.doubleValue() : null));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            V[] constants = defaultValue.getDeclaringClass().getEnumConstants();
            return add(new EnumValue<>(path, defaultValue, takeComment("Allowed Values: "
                    + Arrays.stream(constants).map(EnumValue::name).collect(Collectors.joining(", "))), constants));
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T object = consumer.apply(this);
            return Pair.of(object, new ModConfigSpec(values));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final T defaultValue;
        private final String comment;
        /** The value of a config entry, or null when the entry is missing or not valid. */
        private final Function<Object, T> reader;
        private ModConfigSpec spec;
        private T value;

        ConfigValue(String path, T defaultValue, String comment, Function<Object, T> reader) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.reader = reader;
            this.value = defaultValue;
        }

        public String getPath() {
            return path;
        }

        @Override
        public T get() {
            // Before acceptConfig this returns the default, and after it an entry that read
            // rejects gives null; NeoForge's ConfigValue reads the loaded config instead and
            // throws when none is loaded.
            return value;
        }

        /** Sets the value and, once its config file is loaded, writes the file. */
        public void set(T value) {
            // NeoForge's set throws when no config is loaded and leaves writing the file to a
            // separate save call; this stub just stores the value then, and saves at once when one
            // is loaded.
            this.value = value;
            ILoadedConfig loaded = spec == null ? null : spec.loadedConfig;
            if (loaded != null) {
                loaded.config().set(path, toConfig(value));
                loaded.save();
            }
        }

        private @Nullable T read(@Nullable Object raw) {
            return raw == null ? null : reader.apply(raw);
        }

        private void correct(CommentedConfig config) {
            Object raw = config.get(path);
            if (read(raw) == null) {
                if (raw != null) {
                    LOGGER.warn("Incorrect key {} was corrected from {} to its default, {}", path, raw, toConfig(defaultValue));
                }
                config.set(path, toConfig(defaultValue));
            }
            config.setComment(path, comment);
        }

        private void load(CommentedConfig config) {
            value = read(config.get(path));
        }

        Object toConfig(T value) {
            return value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, String comment, Function<Object, Integer> reader) {
            super(path, defaultValue, comment, reader);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, String comment, Function<Object, Double> reader) {
            super(path, defaultValue, comment, reader);
        }
    }

    /** Read by name in any case; written as the lowercase name. */
    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(String path, T defaultValue, String comment, T[] constants) {
            super(path, defaultValue, comment, raw -> Arrays.stream(constants)
                    .filter(c -> name(c).equalsIgnoreCase(String.valueOf(raw))).findFirst().orElse(null));
        }

        private static String name(Enum<?> value) {
            return value.name().toLowerCase(Locale.ROOT);
        }

        @Override
        Object toConfig(T value) {
            return name(value);
        }
    }
}
