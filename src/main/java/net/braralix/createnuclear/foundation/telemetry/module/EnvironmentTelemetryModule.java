/*
 * Reports the server environment to telemetry. On session start it emits one event with versions,
 * server type, player count and mod count, and a second event whose sorted mod list is built
 * lazily. On each server tick it emits an event when the online player count differs from the last
 * one seen. Only when Telemetry says metrics or health checks are due does it read the average
 * tick time, once, and use it for both the gauges and the tick_over_budget check. The two option
 * suppliers hold defaults (false, 50 ms) until defineOptions replaces them, and they are read each
 * time they are used.
 */
package net.braralix.createnuclear.foundation.telemetry.module;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.stream.Collectors;

import net.minecraft.SharedConstants;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;
import net.braralix.createnuclear.foundation.telemetry.EventBuilder;
import net.braralix.createnuclear.foundation.telemetry.Telemetry;
import net.braralix.createnuclear.foundation.telemetry.api.ITelemetryModule;
import net.braralix.createnuclear.foundation.telemetry.api.RegisterTelemetryModule;
import net.braralix.createnuclear.foundation.telemetry.api.Subject;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryCategory;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryContext;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryLevel;
import net.braralix.createnuclear.foundation.telemetry.metrics.MetricSet;

/**
 * The server environment: versions, mod list and player count changes (INFO). When metrics are due
 * it samples throughput (MSPT/TPS), memory used by the game, loaded chunks and player count; when
 * health checks are due it checks the average tick time against its budget.
 */
@RegisterTelemetryModule
public final class EnvironmentTelemetryModule implements ITelemetryModule {
	public static final String ID = "environment";
	/** Health check: the average tick time exceeded its budget. */
	public static final String TICK_OVER_BUDGET = "tick_over_budget";

	/**
	 * INFO-level categories; id() is the constant's name in lower case, for example SERVER gives
	 * "server".
	 */
	public enum Category implements TelemetryCategory {
		SERVER(TelemetryLevel.INFO, "Versions, server type and mod list, once per session."),
		PLAYERS(TelemetryLevel.INFO, "Changes of the number of online players (never names).");

		private final TelemetryLevel defaultLevel;
		private final String description;

		Category(TelemetryLevel defaultLevel, String description) {
			this.defaultLevel = defaultLevel;
			this.description = description;
		}

		@Override
		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}

		@Override
		public TelemetryLevel defaultLevel() {
			return defaultLevel;
		}

		@Override
		public String description() {
			return description;
		}
	}

	/**
	 * The average tick time arrives in nanoseconds; for example, 25_000_000 ns / this = 25.0 ms.
	 */
	private static final double NANOS_PER_MS = 1_000_000D;
	/**
	 * Long division by this floors to whole megabytes, so 1.5 MB in use is reported as 1.
	 */
	private static final long BYTES_PER_MB = 1024L * 1024L;

	private BooleanSupplier includeJavaVersion = () -> false;
	private DoubleSupplier tickBudgetMs = () -> 50D;
	/**
	 * Seeded in onSessionStart so that the first tick does not report a change from 0.
	 */
	private int lastPlayerCount;

	@Override
	public String id() {
		return ID;
	}

	@Override
	public String description() {
		return "Server context: versions, mods, tick time, memory used by the game, player count.";
	}

	@Override
	public List<? extends TelemetryCategory> categories() {
		return List.of(Category.values());
	}

	@Override
	public void defineOptions(Options options) {
		includeJavaVersion = options.bool("include_java_version", false,
				"Add the Java version to the 'environment' event. Off by default: it describes the user's machine.");
		tickBudgetMs = options.decimal("tick_budget_ms", 50.0, 1.0, 10_000.0,
				"Average tick time over the last 100 ticks, in milliseconds, above which the "
						+ "tick_over_budget invariant is violated. 50 ms = 20 TPS.");
	}

	@Override
	public void onSessionStart(TelemetryContext context) {
		MinecraftServer server = context.server();
		lastPlayerCount = server.getPlayerCount();

		EventBuilder event = Telemetry.info(Category.SERVER).msg("environment")
				.attr("createnuclear", modVersion("createnuclear"))
				.attr("minecraft", SharedConstants.getCurrentVersion().getName())
				.attr("neoforge", modVersion("neoforge"))
				.attr("server", server.isDedicatedServer() ? "dedicated" : "integrated")
				.attr("players", lastPlayerCount)
				.attr("mod_count", ModList.get().getMods().size());
		if (includeJavaVersion.getAsBoolean())
			event.attr("java", System.getProperty("java.version"));
		event.emit();

		// The mod list string is built lazily.
		Telemetry.info(Category.SERVER).msg("mods")
				.attrLazy("mods", EnvironmentTelemetryModule::modList)
				.emit();
	}

	@Override
	public void onServerTick(TelemetryContext context) {
		MinecraftServer server = context.server();

		int players = server.getPlayerCount();
		// Equal counts emit nothing; only a change produces an event and moves the baseline.
		if (players != lastPlayerCount) {
			Telemetry.info(Category.PLAYERS)
					.msg("players {} -> {}", lastPlayerCount, players)
					.attr("online", players)
					.emit();
			lastPlayerCount = players;
		}

		// Metrics and health checks run only when their cadence is due.
		boolean metricsDue = Telemetry.isMetricsDue(ID);
		boolean healthDue = Telemetry.isHealthCheckDue(ID);
		// Returning here skips the tick-time read on ticks where neither cadence is due.
		if (!metricsDue && !healthDue)
			return;

		double mspt = server.getAverageTickTimeNanos() / NANOS_PER_MS;

		if (metricsDue) {
			Runtime runtime = Runtime.getRuntime();
			MetricSet m = Telemetry.metrics(ID, Subject.SERVER);
			m.gauge("mspt", mspt);
			// TPS is capped at 20: 25 ms gives 1000/25 = 40, which becomes 20, while 100 ms gives
			// 10. A time of 0 or less reports 20 and avoids dividing by zero.
			m.gauge("tps", mspt <= 0 ? 20.0 : Math.min(20.0, 1000.0 / mspt));
			// What the game uses, not what the allocator keeps reserved.
			m.gauge("memory_used_mb", (runtime.totalMemory() - runtime.freeMemory()) / BYTES_PER_MB);
			m.gauge("players", players);
			m.gauge("loaded_chunks", loadedChunks(server));
		}

		if (healthDue) {
			// The budget option is bounded to 1..10000 ms. The check fails only when mspt is
			// strictly greater, so 50.0 against a budget of 50 passes. The detail text is
			// formatted lazily, with two decimals.
			double budget = tickBudgetMs.getAsDouble();
			Telemetry.health(ID, Subject.SERVER)
					.check(TICK_OVER_BUDGET, mspt > budget,
							() -> "mspt=" + String.format(Locale.ROOT, "%.2f", mspt) + " budget=" + budget)
					.commit();
		}
	}

	/**
	 * Returns "unknown" when no mod with this id is loaded.
	 */
	private static String modVersion(String modId) {
		return ModList.get().getModContainerById(modId)
				.map(c -> c.getModInfo().getVersion().toString())
				.orElse("unknown");
	}

	private static String modList() {
		return ModList.get().getMods().stream()
				.sorted(Comparator.comparing(IModInfo::getModId))
				.map(mod -> mod.getModId() + "@" + mod.getVersion())
				.collect(Collectors.joining(","));
	}

	/** Sum of the loaded chunks across every dimension. */
	private static int loadedChunks(MinecraftServer server) {
		// The sum covers the chunks loaded in every level the server holds.
		int total = 0;
		for (ServerLevel level : server.getAllLevels()) {
			total += level.getChunkSource().getLoadedChunksCount();
		}
		return total;
	}
}
