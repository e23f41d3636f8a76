package net.braralix.createnuclear.foundation.telemetry.sink;

import java.util.Map;
import java.util.StringJoiner;

import javax.annotation.Nullable;

import net.braralix.createnuclear.foundation.telemetry.api.TelemetryEvent;

/// The line format of the sinks: `[+tick][LEVEL][module/category][subject] message {k=v, ...}`.
/// One event is always one line: backslashes and line breaks are escaped, in the message and in
/// the values alike.
public final class TelemetryFormat {

    private TelemetryFormat() {
    }

    public static String line(TelemetryEvent event) {
        StringBuilder out = new StringBuilder()
                .append("[+").append(event.tick()).append("][").append(event.level().name()).append("][")
                .append(event.module()).append('/').append(event.category()).append("][")
                .append(event.subject()).append("] ").append(escape(event.message()));
        if (!event.attributes().isEmpty()) {
            StringJoiner attributes = new StringJoiner(", ", " {", "}");
            for (Map.Entry<String, Object> e : event.attributes().entrySet()) {
                attributes.add(e.getKey() + "=" + value(e.getValue()));
            }
            out.append(attributes);
        }
        return out.toString();
    }

    /**
     * One attribute value. A double that a float widened reads back as that float ({@code 0.99}, not
     * {@code 0.9900000095367432}); infinities print as {@code inf}. Text is escaped, then quoted when
     * it is empty or holds white space or a quote.
     */
    public static String value(@Nullable Object value) {
        if (value instanceof Double d) {
            if (d.isInfinite()) {
                return d > 0 ? "inf" : "-inf";
            }
            return d.floatValue() == d ? Float.toString(d.floatValue()) : d.toString();
        }
        if (value instanceof Float f && f.isInfinite()) {
            return f > 0 ? "inf" : "-inf";
        }
        String text = escape(String.valueOf(value));
        if (text.isEmpty() || text.chars().anyMatch(c -> Character.isWhitespace(c) || c == '"')) {
            return '"' + text.replace("\"", "\\\"") + '"';
        }
        return text;
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\r");
    }
}
