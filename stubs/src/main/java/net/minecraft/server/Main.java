// Stand-in for Minecraft's dedicated server start: loads the mods like NeoForge, then runs the
// console server in the game directory (first argument, default run/) until "stop".
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.ModLoader;

public class Main {
    public static void main(String[] args) throws IOException, InterruptedException {
        long start = System.nanoTime();
        Path gameDirectory = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        Files.createDirectories(gameDirectory);
        ModLoader.load(gameDirectory);
        MinecraftServer server = new MinecraftServer(gameDirectory, true);
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.isBlank()) {
                        server.handleConsoleInput(line.strip());
                    }
                }
            } catch (IOException e) {
                MinecraftServer.LOGGER.error("Exception handling console input", e);
            }
            // End of input stops the server once the lines before it have run.
            server.handleConsoleInput("stop");
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        MinecraftServer.LOGGER.info("Done ({}s)! Type a command, or stop to quit",
                String.format("%.3f", (System.nanoTime() - start) / 1e9));
        server.runServer();
        System.exit(0);
    }
}
