package net.braralix.createnuclear.foundation.telemetry.api;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

/**
 * The thing an event is about.
 *
 * @param type      subject type id, e.g. {@code "drill_render"}
 * @param dimension registry id of the dimension, e.g. {@code "minecraft:overworld"}, or null
 * @param pos       block position, or null when the subject is not localized
 */
public record Subject(String type, @Nullable String dimension, @Nullable BlockPos pos) {

	/** The whole logical server. */
	public static final Subject SERVER = of("server");

	public Subject {
		// A null or badly formed type throws IllegalArgumentException. This includes SERVER, when
		// the class is initialized.
		TelemetryIds.require(type, "subject type");
		if (pos != null) {
			// Keeps a snapshot, so a mutable BlockPos moved later by the caller does not move the
			// subject.
			pos = pos.immutable();
		}
	}

	/** A subject with no location. */
	public static Subject of(final String type) {
		return new Subject(type, null, null);
	}

	/** A localized subject from a live level. */
	public static Subject atBlock(final String type, final Level level, final BlockPos pos) {
		// Stores the dimension as its registry id string rather than the level.
		return new Subject(type, level.dimension().location().toString(), pos);
	}

	@Override
	public @NotNull String toString() {
		if (this.pos == null) {
			return this.dimension == null ? this.type : this.type + "@" + this.dimension;
		}
		// "drill_render@minecraft:overworld[1,64,-3]". With a pos but no dimension, this prints
		// "type@null[x,y,z]".
		return this.type + "@" + this.dimension + "[" + this.pos.getX() + "," + this.pos.getY() + "," + this.pos.getZ() + "]";
	}
}
