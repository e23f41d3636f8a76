/*
 * Builds one config object for the engine and one for each registered module. It registers each of
 * them with the mod container as a COMMON config under its own file name, and sends load and
 * reload events back to the object whose spec matches. register must run once, first; before that,
 * core() and module() return null and the event handlers loop over an empty list. Static fields
 * hold the results.
 */
package net.braralix.createnuclear.foundation.telemetry.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.createmod.catnip.config.ConfigBase;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.braralix.createnuclear.foundation.telemetry.TelemetryRegistry;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.ApiStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owner of every telemetry config object.
 *
 * <p>
 * Config files are per mod AND per module: {@code createnuclear-telemetry.toml} holds the
 * engine settings, and one {@code createnuclear-telemetry-<moduleId>.toml} per module holds
 * that module's whole block ({@code enabled}, intervals, SLO, options, levels) together.
 */
public final class TelemetryConfigs {

	private static final Logger LOGGER = LoggerFactory.getLogger("CreateNuclear/Telemetry");

	private static TelemetryCoreConfig core;
	private static Map<String, TelemetryModuleConfig> modules = Map.of();
	private static List<ConfigBase> all = List.of();

	private TelemetryConfigs() {}

	/**
	 * Builds and registers every config object. May only be called once.
	 */
	@ApiStatus.Internal
	public static synchronized void register(final ModContainer container) {
		// The core field also serves as the once-only guard, and it is set before the module loop,
		// so a second call is rejected even if module configs failed.
		if (core != null) {
			throw new IllegalStateException("Telemetry configs already registered");
		}
		final List<ConfigBase> registered = new ArrayList<>();

		// The core config receives the sinks registered at this point, so that each of them gets
		// its own sink_<id> toggle.
		core = build(() -> new TelemetryCoreConfig(TelemetryRegistry.sinks()));
		container.registerConfig(ModConfig.Type.COMMON, core.specification, TelemetryCoreConfig.FILE_NAME);
		registered.add(core);

		final Map<String, TelemetryModuleConfig> map = new LinkedHashMap<>();

		for(final TelemetryRegistry.ModuleEntry entry : TelemetryRegistry.modules()) {

			try {

				// Each module is built and registered inside its own try block, so a module whose
				// options or categories throw does not stop the modules after it.
				final TelemetryModuleConfig config = build(() -> new TelemetryModuleConfig(entry));

				// The file name is per module: for example, module id reactor gives
				// createnuclear-telemetry-reactor.toml.
				container.registerConfig(ModConfig.Type.COMMON, config.specification, TelemetryModuleConfig.fileName(entry.id()));
				map.put(entry.id(), config);
				registered.add(config);

			} catch (Throwable t) {

				// Per-module isolation: a broken module config is skipped, the others
				// are still registered.
				LOGGER.error("Cannot create the config of telemetry module '{}'", entry.id(), t);
			}
		}

		// Assigned only after the loop; a module whose config threw is absent here, so module()
		// returns null for it.
		modules = Collections.unmodifiableMap(map);
		all = List.copyOf(registered);
	}

	/**
	 * Runs the factory inside ModConfigSpec.Builder.configure, so that registerAll defines every
	 * value on the builder, then stores the finished spec on the config; onLoad and onReload find
	 * configs by that spec reference.
	 */
	private static <T extends ConfigBase> T build(final Supplier<T> factory) {
		final Pair<T, ModConfigSpec> pair = new ModConfigSpec.Builder().configure((final ModConfigSpec.Builder builder) -> {
			final T config = factory.get();
			config.registerAll(builder);
			return config;
		});
		pair.getLeft().specification = pair.getRight();
		return pair.getLeft();
	}

	public static void onLoad(final ModConfig config) {

		for(final ConfigBase cfg : all) {

			// This is an identity comparison: every config built here owns a distinct spec, so at
			// most one entry matches a given ModConfig.
			if(cfg.specification == config.getSpec()) {
				cfg.onLoad();
			}
		}
	}

	public static void onReload(final ModConfig config) {

		for(final ConfigBase cfg : all) {

			if(cfg.specification == config.getSpec()) {
				cfg.onReload();
			}
		}
	}

	public static @Nullable TelemetryCoreConfig core() {
		return core;
	}

	public static @Nullable TelemetryModuleConfig module(final String moduleId) {
		return modules.get(moduleId);
	}
}
