// Stand-in for Minecraft's GameTestServer: loads the mods, then runs every @GameTest of every
// @GameTestHolder class of the loaded mods, batch after batch, each test on its own empty platform
// of the overworld, ticking until each succeeds, fails or times out.
package net.minecraft.gametest.framework;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforgespi.language.ModFileScanData;

public class GameTestServer extends MinecraftServer {
    private static final int PLATFORM_SPACING = 10;
    private static final int PLATFORM_SIZE = 5;

    private List<GameTestInfo> running = List.of();

    private GameTestServer(Path serverDirectory) {
        super(serverDirectory, true);
    }

    public static List<GameTestInfo> runGameTests(Path serverDirectory) throws ClassNotFoundException, IOException {
        // Each run starts from the configs' defaults: no file is left from an earlier run.
        Path configs = serverDirectory.resolve("config");
        if (Files.isDirectory(configs)) {
            try (Stream<Path> files = Files.list(configs)) {
                for (Path file : files.toList()) {
                    Files.delete(file);
                }
            }
        }
        ModLoader.load(serverDirectory);
        GameTestServer server = new GameTestServer(serverDirectory);
        Map<String, List<GameTestInfo>> batches = new LinkedHashMap<>();
        List<GameTestInfo> all = new ArrayList<>();
        for (Method method : testMethods()) {
            GameTestInfo info = new GameTestInfo(method, server.overworld(), server.platform(all.size()));
            all.add(info);
            batches.computeIfAbsent(info.getBatchName(), b -> new ArrayList<>()).add(info);
        }
        for (List<GameTestInfo> batch : batches.values()) {
            LOGGER.info("Running test batch '{}' ({} tests)", batch.get(0).getBatchName(), batch.size());
            server.running = batch;
            batch.forEach(GameTestInfo::startTest);
            while (batch.stream().anyMatch(t -> !t.isDone())) {
                server.tickServer();
            }
        }
        server.stopServer();
        return all;
    }

    private static List<Method> testMethods() throws ClassNotFoundException {
        TreeSet<String> holders = new TreeSet<>();
        for (ModFileScanData scan : ModList.get().getAllScanData()) {
            scan.getAnnotatedBy(GameTestHolder.class, ElementType.TYPE).forEach(a -> holders.add(a.clazz().getClassName()));
        }
        List<Method> methods = new ArrayList<>();
        for (String holder : holders) {
            for (Method m : Class.forName(holder).getDeclaredMethods()) {
                if (m.isAnnotationPresent(GameTest.class) && Modifier.isStatic(m.getModifiers())) {
                    methods.add(m);
                }
            }
        }
        methods.sort(Comparator.comparing((Method m) -> m.getDeclaringClass().getName()).thenComparing(Method::getName));
        return methods;
    }

    /** A stone floor for the index-th test, one row of ten after another. */
    private BlockPos platform(int index) {
        // The test's template attribute is ignored here and a bare 5 by 5 stone floor is laid
        // instead of the structure Minecraft would place; index 13 gives x = 3*10-100 = -70 and z
        // = 1*10-100 = -90, and the test's origin is one block up at y 1.
        BlockPos origin = new BlockPos(index % 10 * PLATFORM_SPACING - 100, 0, index / 10 * PLATFORM_SPACING - 100);
        for (int x = 0; x < PLATFORM_SIZE; x++) {
            for (int z = 0; z < PLATFORM_SIZE; z++) {
                overworld().setBlock(origin.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        return origin.offset(0, 1, 0);
    }

    @Override
    protected void tickChildren() {
        super.tickChildren();
        for (GameTestInfo test : running) {
            test.tick();
        }
    }
}
