package net.braralix.createnuclear.foundation.telemetry.api;

import java.io.IOException;

/**
 * A destination for telemetry events.
 */
public interface ITelemetrySink {

    /** Stable lowercase sink id. Controlled by {@code sink_<id>} in the core config. */
    String id();

    /**
     * Used as a comment line of the sink's toggle. Null becomes an empty line.
     */
    String description();

    /** Used as {@code sink_<id>}'s default. */
    default boolean enabledByDefault() {
        // The core config builds one sink_<id> toggle per registered sink, with this value as its
        // default.
        return true;
    }

    /** Opens a new session destination. */
    void open(SessionInfo session) throws IOException;

    /** Records one event. */
    void accept(TelemetryEvent event);

    /**
     * Forces buffered output out without ending the session. No-op by default.
     */
    default void flush() throws IOException {}

    /** Ends the session and releases resources. */
    void close(SessionInfo session);
}
