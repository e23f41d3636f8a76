// Stand-in for FML's ModList: the mods of each META-INF/neoforge.mods.toml on the class path, plus
// the host's own (minecraft, neoforge, and the stand-in kubejs), with the annotation scan data of
// each mod file.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.language.ModFileScanData;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModList {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static ModList instance;

    private final List<ModContainer> mods;
    private final List<ModFileScanData> scanData;

    private record ModInfo(String getModId, ArtifactVersion getVersion) implements IModInfo {
    }

    private ModList(List<ModContainer> mods, List<ModFileScanData> scanData) {
        this.mods = mods;
        this.scanData = scanData;
    }

    public static ModList get() {
        return instance;
    }

    static ModList build() throws IOException, URISyntaxException {
        List<ModContainer> mods = new ArrayList<>();
        for (String[] host : new String[][] {{"minecraft", "1.21.1"}, {"neoforge", "21.1.0"}, {"kubejs", "2101.7.0"}}) {
            mods.add(new ModContainer(new ModInfo(host[0], new DefaultArtifactVersion(host[1]))));
        }
        List<ModFileScanData> scanData = new ArrayList<>();
        for (URL url : Collections.list(ModList.class.getClassLoader().getResources(MODS_TOML))) {
            try (InputStream in = url.openStream()) {
                for (Map<String, String> mod : readMods(new String(in.readAllBytes(), StandardCharsets.UTF_8))) {
                    // A mod id already in the list is added again here, while FML refuses to load
                    // duplicate mod ids.
                    mods.add(new ModContainer(new ModInfo(mod.get("modId"), new DefaultArtifactVersion(mod.get("version")))));
                }
            }
            scanData.add(ModFileScanData.scan(Path.of(url.toURI()).getParent().getParent()));
        }
        instance = new ModList(List.copyOf(mods), List.copyOf(scanData));
        return instance;
    }

    /** The key = "value" pairs of each [[mods]] table. */
    private static List<Map<String, String>> readMods(String toml) {
        List<Map<String, String>> mods = new ArrayList<>();
        Map<String, String> current = null;
        for (String raw : toml.split("\n")) {
            String line = raw.strip();
            if (line.startsWith("[")) {
                current = line.equals("[[mods]]") ? new LinkedHashMap<>() : null;
                if (current != null) {
                    mods.add(current);
                }
            } else if (current != null && line.contains("=") && !line.startsWith("#")) {
                String value = line.substring(line.indexOf('=') + 1).strip();
                current.put(line.substring(0, line.indexOf('=')).strip(), value.replaceAll("^\"|\"$", ""));
            }
        }
        return mods;
    }

    List<ModContainer> containers() {
        return mods;
    }

    public List<ModFileScanData> getAllScanData() {
        return scanData;
    }

    public List<IModInfo> getMods() {
        return mods.stream().map(ModContainer::getModInfo).toList();
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(m -> m.getModId().equals(modId)).findFirst();
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }
}
