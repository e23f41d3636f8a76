/*
 * Gives module hooks the server, the session, the current tick and their own module id.
 */
package net.braralix.createnuclear.foundation.telemetry.api;

import net.minecraft.server.MinecraftServer;

/**
 * Handed to module hooks.
 */
public interface TelemetryContext {

	MinecraftServer server();

	SessionInfo session();

	long tick();

	String moduleId();

}
