/*
 * Forwards telemetry events to SLF4J, with one logger per event module. open() reads the level
 * threshold from the core config. accept() drops events the threshold does not allow, formats the
 * rest with TelemetryFormat.line, and logs them at the matching SLF4J level. close() empties the
 * logger cache.
 */
package net.braralix.createnuclear.foundation.telemetry.sink;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.braralix.createnuclear.foundation.telemetry.api.ITelemetrySink;
import net.braralix.createnuclear.foundation.telemetry.api.RegisterTelemetrySink;
import net.braralix.createnuclear.foundation.telemetry.api.SessionInfo;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryEvent;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryLevel;
import net.braralix.createnuclear.foundation.telemetry.config.TelemetryConfigs;
import net.braralix.createnuclear.foundation.telemetry.config.TelemetryCoreConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Copies events at or above `latest_log_level` to the game log
/// (`CreateNuclear/Telemetry/<Module>`). A thin bridge: the event line is exactly what
/// `telemetry.log` records, so the two never disagree.
@RegisterTelemetrySink
public final class Slf4jSink implements ITelemetrySink {
    public static final String ID = "log";

    public static final String LOGGER_PREFIX = "CreateNuclear/Telemetry/";

    private final Map<String, Logger> loggers = new ConcurrentHashMap<>();
    /**
     * Starts at OFF and changes only in open(). Because it is volatile, a threshold written in
     * open() is visible to threads that call accept().
     */
    private volatile TelemetryLevel threshold = TelemetryLevel.OFF;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String description() {
        return "Copies the events at or above latest_log_level to the game log.";
    }

    @Override
    public void open(SessionInfo info) {
        TelemetryCoreConfig core = TelemetryConfigs.core();
        // If no core config is loaded, the threshold falls back to OFF.
        threshold = core == null ? TelemetryLevel.OFF : core.latestLogLevel.get();
    }

    @Override
    public void accept(TelemetryEvent event) {
        if (!threshold.allows(event.level())) {
            return;
        }
        // Loggers are created once per module and cached. For example, module "reactor" gets the
        // logger "CreateNuclear/Telemetry/reactor".
        Logger logger = loggers.computeIfAbsent(event.module(), m -> LoggerFactory.getLogger(LOGGER_PREFIX + m));
        String line = TelemetryFormat.line(event);
        switch (event.level()) {
            // The line is passed as an argument, not as the format string, so any "{}" inside the
            // event text is printed literally.
            case ERROR -> logger.error("{}", line);
            case WARN -> logger.warn("{}", line);
            case INFO -> logger.info("{}", line);
            case DEBUG -> logger.debug("{}", line);
            case TRACE -> logger.trace("{}", line);
            // Any other level logs nothing.
            default -> {
            }
        }
    }

    @Override
    public void close(SessionInfo info) {
        loggers.clear();
    }
}
