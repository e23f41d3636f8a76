package net.braralix.createnuclear.foundation.telemetry.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One logged fact.
 *
 * @param attributes copied, with insertion order preserved
 */
public record TelemetryEvent(
		long tick, long timeMillis, TelemetryLevel level, String module, String category,
		Subject subject, String message, Map<String, Object> attributes) {

	public TelemetryEvent {
		// Null and empty both become Map.of(). Otherwise a LinkedHashMap copy keeps insertion
		// order, and the view rejects writes.
		attributes = attributes == null || attributes.isEmpty()
				? Map.of()
				: Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
		if (message == null) {
			// After construction the message is never null.
			message = "";
		}
	}

	/** A copy of this event with its {@code message} and {@code attributes} replaced. */
	public TelemetryEvent withContent(final String newMessage, final Map<String, Object> newAttributes) {
		// Goes through the constructor, so the new attributes are copied and a null message
		// becomes "".
		return new TelemetryEvent(this.tick, this.timeMillis, this.level, this.module, this.category,
				this.subject, newMessage, newAttributes);
	}
}
