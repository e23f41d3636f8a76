/*
 * Mod entry point that wires registration, telemetry and compatibility hooks onto the mod bus and
 * the game bus. The constructor registers the blocks and bootstraps the telemetry registry. It
 * then routes config load and reload to TelemetryConfigs, common setup to the KubeJS stats event,
 * and command registration to CNCommands. Each server tick and the server stop go to whichever
 * telemetry session is current.
 */
package net.braralix.createnuclear;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.braralix.createnuclear.compat.Mods;
import net.braralix.createnuclear.compat.kubejs.CNKubeJSEvents;
import net.braralix.createnuclear.foundation.telemetry.TelemetryRegistry;
import net.braralix.createnuclear.foundation.telemetry.TelemetrySession;
import net.braralix.createnuclear.foundation.telemetry.config.TelemetryConfigs;
import net.braralix.createnuclear.infrastructure.command.CNCommands;

@Mod(CreateNuclear.MOD_ID)
public class CreateNuclear {
    /**
     * Namespace of every id built by asResource and of both deferred registers in CNBlocks.
     */
    public static final String MOD_ID = "createnuclear";

    public CreateNuclear(IEventBus modEventBus, ModContainer modContainer) {
        CNBlocks.register(modEventBus);
        TelemetryRegistry.bootstrap(modContainer);

        modEventBus.addListener(ModConfigEvent.Loading.class, event -> TelemetryConfigs.onLoad(event.getConfig()));
        modEventBus.addListener(ModConfigEvent.Reloading.class, event -> TelemetryConfigs.onReload(event.getConfig()));
        modEventBus.addListener(FMLCommonSetupEvent.class, CreateNuclear::commonSetup);

        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> CNCommands.register(event.getDispatcher()));
        // Post: the levels, and so the reactor block entities, have ticked by then.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> {
            // current() is null when no session runs, and then the tick does nothing more.
            TelemetrySession session = TelemetrySession.current();
            if (session != null) {
                session.onServerTick();
            }
        });
        // A session still running at shutdown is stopped with reason SERVER_STOP, which closes its
        // sinks.
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class,
                event -> TelemetrySession.stopCurrent(TelemetrySession.StopReason.SERVER_STOP));
    }

    private static void commonSetup(FMLCommonSetupEvent event) {
        // Startup scripts have run by now; without KubeJS the event classes are never loaded.
        if (Mods.KUBEJS.isLoaded()) {
            CNKubeJSEvents.postFluidRodStats();
        }
    }

    /**
     * For example asResource("enriched") gives createnuclear:enriched.
     */
    public static ResourceLocation asResource(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
