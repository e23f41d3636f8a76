package net.braralix.createnuclear.foundation.telemetry.api;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

/**
 * Description of one telemetry session, passed to sinks when they open.
 *
 * @param directory         destination directory
 * @param displayDirectory  destination directory, for display
 * @param durationTicks     session length in game ticks
 * @param launcher          who asked for the session
 */
public record SessionInfo(String id, Path directory, Path displayDirectory, Instant startedAt, long durationTicks,
		List<String> modules, String launcher) {

	public SessionInfo {
		// Copies the list, so later changes to the caller's list do not show here. A null list or
		// null element throws NullPointerException.
		modules = List.copyOf(modules);
	}
}
