// Stand-in for FML's ModConfig: a config spec registered by a mod under its file name, kept in the
// TOML file config/<fileName> under the game directory.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.LinkedHashMap;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("NeoForge/Config");

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }

    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private Path file;
    private FileTime loadedTime;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        // The type is dropped in this stub, so every config, server ones too, is read from config
        // under the game directory, while NeoForge keeps server configs in each world's
        // serverconfig folder.
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    /** Reads (or first writes) config/<fileName> under the game directory, then posts Loading. */
    public void load(Path gameDirectory) throws IOException {
        file = gameDirectory.resolve("config").resolve(fileName);
        read();
        container.getEventBus().post(new ModConfigEvent.Loading(this));
    }

    /** Reads the file again and posts Reloading when it was changed since it was last read or written. */
    public void reloadIfChanged() {
        try {
            if (file == null || !Files.exists(file) || Files.getLastModifiedTime(file).equals(loadedTime)) {
                return;
            }
            // A file that fails to read is reported once, not at every check.
            loadedTime = Files.getLastModifiedTime(file);
            read();
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Failed to reload config file {}", file, e);
            return;
        }
        container.getEventBus().post(new ModConfigEvent.Reloading(this));
    }

    private void read() throws IOException {
        boolean exists = Files.exists(file);
        CommentedConfig config = TomlFormat.newConfig(LinkedHashMap::new);
        TomlFormat.instance().createParser().parse(file, config, ParsingMode.REPLACE, FileNotFoundAction.READ_NOTHING);
        boolean correct = exists && spec.isCorrect(config);
        if (!exists) {
            LOGGER.info("Creating config file {} with its default values", file);
        } else if (!correct) {
            LOGGER.warn("Configuration file {} is not correct. Correcting", file);
        }
        spec.correct(config);
        IConfigSpec.ILoadedConfig loaded = new IConfigSpec.ILoadedConfig() {
            @Override
            public CommentedConfig config() {
                return config;
            }

            @Override
            public void save() {
                try {
                    Files.createDirectories(file.getParent());
                    TomlFormat.instance().createWriter().write(config, file, WritingMode.REPLACE_ATOMIC);
                    loadedTime = Files.getLastModifiedTime(file);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
        if (correct) {
            loadedTime = Files.getLastModifiedTime(file);
        } else {
            loaded.save();
        }
        spec.acceptConfig(loaded);
    }
}
