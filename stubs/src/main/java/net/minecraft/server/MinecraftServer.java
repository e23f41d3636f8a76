// Stand-in for Minecraft's MinecraftServer: one overworld, the command dispatcher, console input
// run as commands at permission 4, and the tick with NeoForge's tick events around the level tick
// (once a second it has NeoForge reload the config files that were edited).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements CommandSource {
    protected static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static final long TICK_NANOS = 50_000_000L;

    private final Path serverDirectory;
    private final boolean dedicated;
    private final ServerLevel overworld;
    private final Commands commands;
    private final Queue<String> consoleInput = new ConcurrentLinkedQueue<>();
    private final long[] tickTimesNanos = new long[100];
    private int tickCount;
    private volatile boolean running = true;

    public MinecraftServer(Path serverDirectory, boolean dedicated) {
        this.serverDirectory = serverDirectory;
        this.dedicated = dedicated;
        this.overworld = new ServerLevel(this, Level.OVERWORLD);
        this.commands = new Commands(this);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Iterable<ServerLevel> getAllLevels() {
        // Only the overworld is listed here, while the game's server also holds the nether and the
        // end.
        return List.of(overworld);
    }

    public Commands getCommands() {
        return commands;
    }

    /** No player can join the stand-in server. */
    public int getPlayerCount() {
        return 0;
    }

    public String[] getPlayerNames() {
        return new String[0];
    }

    public long getAverageTickTimeNanos() {
        int samples = Math.min(tickCount, tickTimesNanos.length);
        long sum = 0;
        for (int i = 0; i < samples; i++) {
            sum += tickTimesNanos[i];
        }
        return samples == 0 ? 0 : sum / samples;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, this, Commands.LEVEL_OWNERS);
    }

    public void handleConsoleInput(String line) {
        consoleInput.add(line);
    }

    public void tickServer() {
        long start = System.nanoTime();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        // Lines after a stop are dropped, as a stopping server reads no more.
        for (String line; running && (line = consoleInput.poll()) != null; ) {
            commands.performPrefixedCommand(createCommandSourceStack(), line);
        }
        tickChildren();
        if (tickCount % 20 == 0) {
            ModLoader.reloadChangedConfigs();
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        tickTimesNanos[tickCount++ % tickTimesNanos.length] = System.nanoTime() - start;
    }

    protected void tickChildren() {
        overworld.tick();
    }

    /** Ticks 20 times a second until halted, then stops. */
    public void runServer() throws InterruptedException {
        long next = System.nanoTime();
        while (running) {
            tickServer();
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } else {
                next = System.nanoTime();
            }
        }
        stopServer();
    }

    /**
     * waitForShutdown is ignored in this stub: it only clears the running flag, while the game's
     * server also joins its server thread when the argument is true.
     */
    public void halt(boolean waitForShutdown) {
        running = false;
    }

    public void stopServer() {
        LOGGER.info("Stopping server");
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
    }

    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }
}
