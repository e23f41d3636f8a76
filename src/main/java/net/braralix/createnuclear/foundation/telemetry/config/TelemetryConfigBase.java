package net.braralix.createnuclear.foundation.telemetry.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.createmod.catnip.config.ConfigBase;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryLevel;

/**
 * {@link ConfigBase} that records every tracked value with its default, so the
 * current and the changed values can be listed.
 */
public abstract class TelemetryConfigBase extends ConfigBase {

	/**
	 * The default stays boxed. changedValues compares it to get() with Objects.equals, so both
	 * must have the same boxed type.
	 */
	private record Setting(String key, Object defaultValue, Supplier<?> current) {}

	private final List<Setting> settings = new ArrayList<>();

	/** Tracks a double value. */
	protected CValue<Double, ModConfigSpec.DoubleValue> trackDecimal(
			final CValue<Double, ModConfigSpec.DoubleValue> value, final double defaultValue) {
		// The double is boxed to Double. It must equal the default given to the value itself, or
		// the setting always shows as changed.
		this.settings.add(new Setting(value.getName(), defaultValue, value::get));
		return value;
	}

	/** Tracks a level value built with {@link #e}. */
	protected ConfigEnum<TelemetryLevel> trackLevel(final ConfigEnum<TelemetryLevel> value,
													final TelemetryLevel defaultValue) {
		this.settings.add(new Setting(value.getName(), defaultValue, value::get));
		return value;
	}

	protected ConfigBool trackBool(final ConfigBool value, final boolean defaultValue) {
		this.settings.add(new Setting(value.getName(), defaultValue, value::get));
		return value;
	}

	protected ConfigInt trackInt(final ConfigInt value, final int defaultValue) {
		this.settings.add(new Setting(value.getName(), defaultValue, value::get));
		return value;
	}

	/** Current value of every tracked setting. */
	public Map<String, Object> values() {
		final Map<String, Object> out = new LinkedHashMap<>();
		for (final Setting s : this.settings) {
			// LinkedHashMap keeps tracking order. Levels are shown as lowercase ids, other values
			// as they are.
			out.put(s.key(), normalize(s.current().get()));
		}
		return out;
	}

	/** Only the settings whose value differs from the default. */
	public Map<String, Object> changedValues() {
		final Map<String, Object> out = new LinkedHashMap<>();
		for (final Setting s : this.settings) {
			final Object value = s.current().get();
			// Compares raw values before normalize, so a level compares enum to enum. Decimals
			// compare exactly: 0.99 versus 0.990001 counts as changed.
			if (!Objects.equals(value, s.defaultValue())) {
				out.put(s.key(), normalize(value));
			}
		}
		return out;
	}

	private static Object normalize(final Object value) {
		// WARN becomes "warn".
		return value instanceof TelemetryLevel level ? level.id() : value;
	}
}
