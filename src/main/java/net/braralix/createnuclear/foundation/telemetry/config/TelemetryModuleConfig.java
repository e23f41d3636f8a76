/*
 * Builds one module's config: the engine keys (enabled, the metric and health intervals, the SLO
 * window and target), one level_<category> threshold per category, and then the options the module
 * declares through Options. Options are accepted only while the constructor runs defineOptions;
 * after that the object is frozen and any later declaration throws. Declared keys are checked for
 * format, for clashes with engine keys and for duplicates before they reach the spec. Each option
 * call returns a supplier that reads the live value.
 */
package net.braralix.createnuclear.foundation.telemetry.config;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;

import javax.annotation.Nullable;

import net.createmod.catnip.config.ConfigBase;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.braralix.createnuclear.foundation.telemetry.TelemetryRegistry;
import net.braralix.createnuclear.foundation.telemetry.api.ITelemetryModule;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryCategory;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryIds;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The config of one module, stored in its own file.
 *
 * <p>
 * Built by {@link TelemetryConfigs#register(net.neoforged.fml.ModContainer)}.
 */
public final class TelemetryModuleConfig extends TelemetryConfigBase implements ITelemetryModule.Options {

	private static final Logger LOGGER = LoggerFactory.getLogger("CreateNuclear/Telemetry");

	/** Keys owned by the engine; a module option may never reuse one of them. */
	private static final Set<String> RESERVED_KEYS = Set.of("enabled", "metrics_interval_ticks", "health_check_interval_ticks",
			"slo_window_checks", "slo_target");

	/**
	 * Prefix of the per-category level keys; option keys that start with it are rejected, so an
	 * option cannot shadow a level setting.
	 */
	private static final String LEVEL_PREFIX = "level_";

	/**
	 * Intervals are in ticks: 200 ticks is 10 seconds, and 20 ticks is 1 second.
	 */
	private static final int DEFAULT_METRICS_INTERVAL = 200;
	private static final int DEFAULT_HEALTH_INTERVAL = 20;
	private static final int DEFAULT_SLO_WINDOW = 100;
	/**
	 * A target of 0.99 leaves an error budget of 0.01, which is one failing check in a window of
	 * 100.
	 */
	private static final double DEFAULT_SLO_TARGET = 0.99;
	public final ConfigBase.ConfigBool enabled;

	public final ConfigBase.ConfigInt metricsIntervalTicks;

	public final ConfigBase.ConfigInt healthCheckIntervalTicks;

	public final ConfigBase.ConfigInt sloWindowChecks;

	public final CValue<Double, ModConfigSpec.DoubleValue> sloTarget;
	private final String moduleId;
	private final Map<String, ConfigBase.ConfigEnum<TelemetryLevel>> levels;

	/**
	 * Holds only module option keys and is used to reject duplicates; engine keys are caught by
	 * RESERVED_KEYS.
	 */
	private final Set<String> optionKeys = new HashSet<>();

	/** Set once defineOptions has run; options declared later are rejected. */
	private boolean frozen;

	public TelemetryModuleConfig(final TelemetryRegistry.ModuleEntry entry) {
		this.moduleId = entry.id();
		// The engine keys are tracked before the levels and the module options, so they come first
		// in values() and changedValues().
		this.enabled = this.trackBool(this.b(true, "enabled",
				"Allow telemetry sessions to record this module.",
				"When false, the module is skipped by /cn telemetry start, even if named explicitly."),
				true);
		this.metricsIntervalTicks = this.trackInt(
				this.i(DEFAULT_METRICS_INTERVAL, 1, 72000, "metrics_interval_ticks",
						"Ticks between two writes of this module's metrics to the session (20 ticks = 1 second)."),
				DEFAULT_METRICS_INTERVAL);
		this.healthCheckIntervalTicks = this.trackInt(
				this.i(DEFAULT_HEALTH_INTERVAL, 1, 72000, "health_check_interval_ticks",
						"Ticks between two checks of this module's invariants (20 ticks = 1 second)."),
				DEFAULT_HEALTH_INTERVAL);
		this.sloWindowChecks = this.trackInt(
				this.i(DEFAULT_SLO_WINDOW, 10, 100000, "slo_window_checks",
						"Number of most recent invariant checks used to compute the SLI (share of healthy checks)."),
				DEFAULT_SLO_WINDOW);
		// Bounded to 0.5..1.0, so the error budget ranges from 0.5 down to zero.
		this.sloTarget = this.trackDecimal(this.decimalValue("slo_target", DEFAULT_SLO_TARGET, 0.5, 1.0,
						"SLO: target share of healthy checks over the window. 0.99 means 99% of checks must pass.",
						"The error budget is 1 - slo_target. A burn rate above 1 means the budget is used up too fast, and raises an alert."),
				DEFAULT_SLO_TARGET);

		final Map<String, ConfigBase.ConfigEnum<TelemetryLevel>> map = new LinkedHashMap<>();
		for (final TelemetryCategory category : entry.categories()) {
			// The key is level_ plus the category id, so category flow becomes level_flow; the
			// category's default is both the spec default and the tracked default.
			map.put(category.id(), this.trackLevel(this.e(category.defaultLevel(), LEVEL_PREFIX + category.id(),
							"Most verbose level recorded for '" + this.moduleId + "/" + category.id() + "'. OFF records nothing.",
							Objects.requireNonNullElse(category.description(), "")),
					category.defaultLevel()));
		}
		this.levels = Collections.unmodifiableMap(map);

		// Let the module declare its own options; none may be added afterwards.
		try {
			// If the module throws, the error is logged and options declared before the exception
			// stay tracked; finally freezes the config in every case, so a retained Options
			// reference cannot add keys later.
			entry.module().defineOptions(this);
		} catch (final Throwable t) {
			LOGGER.error("Telemetry module '{}' failed to define its options", this.moduleId, t);
		} finally {
			this.frozen = true;
		}
	}

	public static String fileName(final String moduleId) {
		// For example, module id reactor gives createnuclear-telemetry-reactor.toml.
		return String.join("-", "createnuclear", "telemetry", String.join(".", moduleId, "toml"));
	}

	@Override
	public String getName() {
		return this.moduleId;
	}

	public String moduleId() {
		return this.moduleId;
	}

	/** Configured level of a category; unknown categories are {@link TelemetryLevel#OFF off}. */
	public TelemetryLevel level(final String categoryId) {
		final ConfigBase.ConfigEnum<TelemetryLevel> value = this.levels.get(categoryId);
		return value == null ? TelemetryLevel.OFF : value.get();
	}

	/** @return false if {@code categoryId} is not one of this module's categories */
	public boolean setLevel(final String categoryId, final TelemetryLevel level) {
		final ConfigBase.ConfigEnum<TelemetryLevel> value = this.levels.get(categoryId);
		if (value == null) {
			return false;
		}
		// Categories are fixed at construction, so this only changes existing thresholds and
		// cannot add new category ids.
		value.set(level);
		return true;
	}

	public Set<String> categoryIds() {
		// This is the key set of an unmodifiable map, so callers cannot add or remove categories
		// through it.
		return this.levels.keySet();
	}

	@Override
	public BooleanSupplier bool(final String key, final boolean def, final String comment) {
		// The key is checked before the value is created, so a rejected key throws before anything
		// is tracked; the returned supplier reads the current value on every call.
		final ConfigBase.ConfigBool value = this.trackBool(this.b(def, this.checkOptionKey(key), comments(comment)), def);
		return value::get;
	}

	@Override
	public IntSupplier integer(final String key, final int def, final int min, final int max, final String comment) {
		final ConfigBase.ConfigInt value =
				this.trackInt(this.i(def, min, max, this.checkOptionKey(key), comments(comment)), def);
		return value::get;
	}

	@Override
	public DoubleSupplier decimal(final String key, final double def, final double min, final double max, final String comment) {
		final CValue<Double, ModConfigSpec.DoubleValue> value =
				this.trackDecimal(this.decimalValue(this.checkOptionKey(key), def, min, max, comments(comment)), def);
		return value::get;
	}

	private String checkOptionKey(final String key) {
		// The frozen check comes first, so a declaration after construction fails even when its
		// key is valid.
		if (this.frozen) {
			throw new IllegalStateException("Telemetry module '" + this.moduleId + "' declared option '" + key + "' after defineOptions");
		}

		TelemetryIds.require(key, "option");

		// Rejects the engine keys and anything starting with level_, such as level_extra, even if
		// no category uses that name.
		if (RESERVED_KEYS.contains(key) || key.startsWith(LEVEL_PREFIX)) {
			throw new IllegalArgumentException("Option key '" + key + "' is reserved in module '" + this.moduleId + "'");
		}
		// Set.add returns false for a repeat, so the second declaration of a key throws and only
		// the first one is kept.
		if (!this.optionKeys.add(key)) {
			throw new IllegalArgumentException("Duplicate option key '" + key + "' in module '" + this.moduleId + "'");
		}
		return key;
	}


	private static String [] comments(@Nullable final String comment) {
		// A null comment produces no comment lines instead of a null entry.
		return comment == null ? new String[0] : new String[]{comment};
	}

	// Double config value, bounded to [min, max].
	private CValue<Double, ModConfigSpec.DoubleValue> decimalValue(final String key, final double defaultValue,
			final double min, final double max, final String... comments) {
		// The lambda defines the value when the builder is applied, and defineInRange keeps it
		// within min..max.
		return new CValue<>(key, (final ModConfigSpec.Builder builder) -> builder.defineInRange(key, defaultValue, min, max), comments);
	}
}
