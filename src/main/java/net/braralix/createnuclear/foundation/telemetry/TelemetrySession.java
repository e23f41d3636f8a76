/*
 * Runs one telemetry recording at a time and implements the recorder that Telemetry forwards to.
 * start() checks the config, resolves the requested modules to per-module state, names a session
 * folder and opens the enabled sinks, and only then publishes the session in the static current
 * field. Each server tick runs the recording modules' hooks and drains due metrics; once a second
 * it also flushes the sinks and re-reads the config. record() cleans each event through the
 * privacy filter and hands it to every sink, and stop() drains the last metrics, emits health
 * summaries, closes the sinks and clears current.
 */
package net.braralix.createnuclear.foundation.telemetry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.braralix.createnuclear.foundation.telemetry.api.BuiltinCategory;
import net.braralix.createnuclear.foundation.telemetry.api.ITelemetryModule;
import net.braralix.createnuclear.foundation.telemetry.api.ITelemetrySink;
import net.braralix.createnuclear.foundation.telemetry.api.SessionInfo;
import net.braralix.createnuclear.foundation.telemetry.api.Subject;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryCategory;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryContext;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryEvent;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryLevel;
import net.braralix.createnuclear.foundation.telemetry.config.TelemetryConfigBase;
import net.braralix.createnuclear.foundation.telemetry.config.TelemetryConfigs;
import net.braralix.createnuclear.foundation.telemetry.config.TelemetryCoreConfig;
import net.braralix.createnuclear.foundation.telemetry.config.TelemetryModuleConfig;
import net.braralix.createnuclear.foundation.telemetry.health.HealthEventEmitter;
import net.braralix.createnuclear.foundation.telemetry.health.HealthTracker;
import net.braralix.createnuclear.foundation.telemetry.metrics.MetricSet;
import net.braralix.createnuclear.foundation.telemetry.privacy.PrivacyFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The running telemetry session: the recorder behind {@link Telemetry} while it runs.
 *
 * <p>One session at a time ({@link #current()}). It records the chosen modules for a set number of
 * server ticks into every enabled sink, each event passing the server's {@link PrivacyFilter}
 * first. The mod's server tick hook drives it through {@link #onServerTick()}; it stops by itself at
 * its duration, on {@code /cn telemetry stop}, or when the server stops.
 */
public final class TelemetrySession implements TelemetryRecorder {

    /**
     * Only sink open failures are logged here; later failures go through Telemetry.reportFailure.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("CreateNuclear/Telemetry");

    /** Module and category of the session's own events. */
    public static final String MODULE = "telemetry";
    public static final String CATEGORY = "session";

    /**
     * Converts durations, for example 60 s into 1200 ticks, and sets the flush and config-check
     * cadence.
     */
    private static final int TICKS_PER_SECOND = 20;
    private static final String FOLDER = "debug/createnuclear/telemetry";
    /**
     * Second resolution, so two sessions started in the same second would get the same name
     * without uniqueId's counter.
     */
    private static final DateTimeFormatter ID_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT);

    @Nullable
    private static volatile TelemetrySession current;

    public enum StopReason {
        COMMAND,
        DURATION,
        SERVER_STOP
    }

    /**
     * @param warnings shown whether or not the session started
     * @param error    why it did not start; null when it did
     */
    public record StartResult(boolean started, List<String> warnings, @Nullable String error,
                              @Nullable TelemetrySession session) {
    }

    /** A recorded module, with its levels as of the last config check. */
    private static final class ModuleState {
        final TelemetryRegistry.ModuleEntry entry;
        final TelemetryModuleConfig config;
        final HealthTracker tracker;
        /**
         * Locked on itself in metrics() and drainMetrics(), so adding a set and copying the sets
         * never overlap.
         */
        final Map<Subject, MetricSet> metrics = new LinkedHashMap<>();
        /**
         * Empty until readLevels() runs, and an empty map makes level() answer OFF for every
         * category.
         */
        Map<String, TelemetryLevel> levels = Map.of();
        /**
         * Only ever goes from true to false: readLevels ANDs in the enabled setting, so
         * re-enabling a module mid-session does not bring it back.
         */
        boolean recording = true;

        ModuleState(TelemetryRegistry.ModuleEntry entry, TelemetryModuleConfig config, HealthTracker tracker) {
            this.entry = entry;
            this.config = config;
            this.tracker = tracker;
        }
    }

    /**
     * Handed to each hook call, carrying the tick at the moment of the call.
     */
    private record Context(MinecraftServer server, SessionInfo session, long tick, String moduleId)
            implements TelemetryContext {
    }

    private final MinecraftServer server;
    private final PrivacyFilter privacy;
    @Nullable
    private final Consumer<Component> feedback;
    private final Map<String, ModuleState> modules = new LinkedHashMap<>();
    private final Map<ITelemetrySink, String> sinks = new LinkedHashMap<>();
    /**
     * Set in start() before the session is published, so every installed session has it.
     */
    private SessionInfo info;
    /**
     * Baseline for checkConfig's diff, first filled in begin().
     */
    private Map<String, Object> lastConfig = Map.of();
    private volatile long tick;
    /**
     * Counts events handed to the sinks after cleaning, whether or not a sink then fails.
     */
    private long eventCount;
    /**
     * Once true, ticks, config checks, further stops and records are ignored.
     */
    private boolean stopped;

    private TelemetrySession(MinecraftServer server, @Nullable Consumer<Component> feedback) {
        this.server = server;
        this.privacy = PrivacyFilter.forServer(server);
        this.feedback = feedback;
    }

    /** The running session, or null. */
    @Nullable
    public static TelemetrySession current() {
        return current;
    }

    /**
     * Starts a session.
     *
     * @param seconds the duration; null takes {@code default_session_seconds}, and anything above
     *                {@code max_session_seconds} is shortened to it
     * @param modules {@code all} (or null) for every enabled module, else ids joined by {@code +}
     * @param feedback told when the session ends by itself; may be null
     */
    public static synchronized StartResult start(MinecraftServer server, @Nullable Integer seconds,
            @Nullable String modules, boolean launchedByPlayer, @Nullable Consumer<Component> feedback) {
        List<String> warnings = new ArrayList<>();
        TelemetrySession running = current;
        if (running != null) {
            return new StartResult(false, warnings, "Telemetry session " + running.info.id()
                    + " is already running. Stop it first with /cn telemetry stop.", null);
        }
        TelemetryCoreConfig core = TelemetryConfigs.core();
        if (core == null) {
            return new StartResult(false, warnings, "Telemetry is not configured.", null);
        }

        // For example, 900 s with a 600 s maximum becomes 600 with a warning. A value of 0 or less
        // ends the session after its first server tick, since tick 1 already reaches the duration.
        int duration = seconds == null ? core.defaultSessionSeconds.get() : seconds;
        int max = core.maxSessionSeconds.get();
        if (duration > max) {
            warnings.add("Duration shortened to " + max + " s (max_session_seconds).");
            duration = max;
        }

        TelemetrySession session = new TelemetrySession(server, feedback);
        boolean all = modules == null || modules.equals("all");
        Set<String> requested = new LinkedHashSet<>();
        if (all) {
            TelemetryRegistry.modules().forEach(entry -> requested.add(entry.id()));
        } else {
            // For example "reactor+ core++" gives reactor and core: blank pieces are dropped, the
            // rest are stripped, and the set drops repeats.
            for (String id : modules.split("\\+")) {
                if (!id.isBlank()) requested.add(id.strip());
            }
        }
        // An unknown id rejects the whole start; nothing has been opened yet, so nothing needs
        // undoing.
        for (String id : requested) {
            TelemetryRegistry.ModuleEntry entry = TelemetryRegistry.module(id);
            if (entry == null) {
                return new StartResult(false, warnings,
                        "Unknown telemetry module '" + id + "'. See /cn telemetry modules.", null);
            }
            TelemetryModuleConfig config = TelemetryConfigs.module(id);
            if (config == null || !config.enabled.get()) {
                // "all" only means the enabled modules, so only a module named on purpose is worth a warning.
                if (!all) warnings.add("Telemetry module '" + id + "' is disabled (enabled = false), skipped.");
                continue;
            }
            // Each tracker reads the session's tick as its clock and uses the module's SLO window
            // and target.
            session.modules.put(id, new ModuleState(entry, config, new HealthTracker(id, config.sloWindowChecks.get(),
                    config.sloTarget.get(), session::tick, new HealthEventEmitter(id))));
        }
        // Reached when every requested module is disabled or missing from the config.
        if (session.modules.isEmpty()) {
            return new StartResult(false, warnings, "No telemetry module to record.", null);
        }

        Path root = server.getServerDirectory().resolve(FOLDER);
        String id = uniqueId(root);
        Path directory = root.resolve(id);
        // The long cast keeps a very large duration from overflowing int when it is turned into
        // ticks.
        session.info = new SessionInfo(id, directory, server.getServerDirectory().relativize(directory),
                Instant.now(), (long) duration * TICKS_PER_SECOND, List.copyOf(session.modules.keySet()),
                launchedByPlayer ? "player" : "console");

        for (TelemetryRegistry.SinkEntry entry : TelemetryRegistry.sinks()) {
            // Each session gets fresh sink instances from the factories; a sink that throws on
            // open is logged, warned about and left out.
            if (!core.isSinkEnabled(entry.id())) continue;
            try {
                ITelemetrySink sink = entry.factory().get();
                sink.open(session.info);
                session.sinks.put(sink, entry.id());
            } catch (Throwable t) {
                LOGGER.warn("Telemetry sink '{}' failed to open", entry.id(), t);
                warnings.add("Telemetry sink '" + entry.id() + "' failed to open and is skipped: " + t.getMessage());
            }
        }
        // With no sink open, the session is dropped unpublished; it was never installed, so there
        // is nothing to stop.
        if (session.sinks.isEmpty()) {
            return new StartResult(false, warnings,
                    "No telemetry sink is open: turn one on with sink_<id> in " + TelemetryCoreConfig.FILE_NAME + ".", null);
        }

        // Published and installed before begin(), so the session is already current when its start
        // hooks run.
        current = session;
        Telemetry.install(session);
        session.begin();
        return new StartResult(true, warnings, null, session);
    }

    /** The date and time of day, with a counter when that folder exists already. */
    private static String uniqueId(Path root) {
        String base = LocalDateTime.now().format(ID_FORMAT);
        String id = base;
        // Tries base, then base-2, base-3 and so on, until no folder of that name exists.
        for (int n = 2; Files.exists(root.resolve(id)); n++) {
            id = base + "-" + n;
        }
        return id;
    }

    private void begin() {
        // Order matters here: first the start event, then the config baseline and one event with
        // each config's changed values, then the levels, and only then the module hooks. The hooks
        // therefore see their configured levels instead of the empty map that reads as OFF.
        sessionEvent(TelemetryLevel.INFO, "session started")
                .attr("id", info.id())
                .attr("duration_ticks", info.durationTicks())
                .attr("modules", String.join(",", info.modules()))
                .attr("sinks", String.join(",", sinkIds()))
                .attr("launcher", info.launcher())
                .emit();
        lastConfig = configValues();
        EventBuilder config = sessionEvent(TelemetryLevel.INFO, "config");
        for (TelemetryConfigBase c : configs()) {
            c.changedValues().forEach((key, value) -> config.attr(c.getName() + "." + key, value));
        }
        config.emit();
        readLevels();
        for (ModuleState module : modules.values()) {
            run(module, "onSessionStart", ITelemetryModule::onSessionStart);
        }
    }

    /** The core config and the recorded modules' configs. */
    private List<TelemetryConfigBase> configs() {
        List<TelemetryConfigBase> configs = new ArrayList<>();
        // The core config comes first, then each recorded module in start order, which is also the
        // order of the config events and diffs.
        configs.add(TelemetryConfigs.core());
        modules.values().forEach(m -> configs.add(m.config));
        return configs;
    }

    /** Every setting of {@link #configs()}, keyed {@code <config>.<key>}. */
    private Map<String, Object> configValues() {
        Map<String, Object> values = new LinkedHashMap<>();
        for (TelemetryConfigBase config : configs()) {
            config.values().forEach((key, value) -> values.put(config.getName() + "." + key, value));
        }
        return values;
    }

    private void readLevels() {
        for (ModuleState module : modules.values()) {
            // Each category the module declares gets its configured level; an undeclared category
            // is left out and so reads as OFF.
            Map<String, TelemetryLevel> levels = new LinkedHashMap<>();
            for (TelemetryCategory category : module.entry.categories()) {
                levels.put(category.id(), module.config.level(category.id()));
            }
            module.levels = levels;
            module.recording &= module.config.enabled.get();
        }
    }

    /**
     * Re-reads the levels and each module's {@code enabled} (a disabled module stops recording), and
     * records one {@code config changed} per setting changed since the last check.
     */
    public synchronized void checkConfig() {
        // Only keys present now are compared, and a key seen for the first time is reported with a
        // null from.
        if (stopped) return;
        Map<String, Object> values = configValues();
        values.forEach((key, value) -> {
            Object before = lastConfig.get(key);
            if (!Objects.equals(before, value)) {
                sessionEvent(TelemetryLevel.INFO, "config changed")
                        .attr("setting", key).attr("from", before).attr("to", value).emit();
            }
        });
        lastConfig = values;
        readLevels();
    }

    /** One server tick: the modules' hooks, the due metrics, a flush each second, the end at the duration. */
    public synchronized void onServerTick() {
        if (stopped) return;
        // Hooks and metric drains see the tick before it is incremented, so tick 0 drains every
        // recording module's metrics.
        for (ModuleState module : recording()) {
            run(module, "onServerTick", ITelemetryModule::onServerTick);
            if (isMetricsDue(module.entry.id())) {
                drainMetrics(module);
            }
        }
        // Flushes and the config check happen at ticks 0, 20, 40 and so on; a failing sink is
        // reported and the other sinks still flush.
        if (tick % TICKS_PER_SECOND == 0) {
            for (Map.Entry<ITelemetrySink, String> sink : sinks.entrySet()) {
                try {
                    sink.getKey().flush();
                } catch (Throwable t) {
                    Telemetry.reportFailure("flush of sink " + sink.getValue(), t);
                }
            }
            checkConfig();
        }
        tick++;
        // For example, 60 s gives 1200 ticks: the 1200th call sees tick reach 1200 and stops with
        // DURATION, and the message says 60 s by integer division.
        if (tick >= info.durationTicks()) {
            stop(StopReason.DURATION);
            if (feedback != null) {
                feedback.accept(Component.literal("Telemetry session " + info.id() + " ended after "
                        + tick / TICKS_PER_SECOND + " s, " + eventCount + " events. Files: " + displayDirectory()));
            }
        }
    }

    /** Stops the session: the modules' stop hooks, the last metrics, the health summaries, then the sinks. */
    public synchronized void stop(StopReason reason) {
        if (stopped) return;
        // Stop hooks run only for modules still recording, but metrics and health summaries cover
        // every module, including one disabled mid-session.
        for (ModuleState module : recording()) {
            run(module, "onSessionStop", ITelemetryModule::onSessionStop);
        }
        for (ModuleState module : modules.values()) {
            drainMetrics(module);
            for (HealthTracker.SubjectHealth health : module.tracker.snapshot()) {
                Telemetry.event(module.entry.id(), BuiltinCategory.HEALTH, TelemetryLevel.INFO)
                        .subject(health.subject())
                        .msg("health summary")
                        .attr("checks", health.checks())
                        .attr("failed", health.failedChecks())
                        .attr("sli", health.sessionSli())
                        .attr("violations", health.violationCounts().values().stream().mapToLong(Long::longValue).sum())
                        .attr("open", String.join(",", health.openViolations()))
                        .emit();
            }
        }
        // record() still accepts events up to this point; once stopped is set, anything recorded
        // while the sinks close is dropped.
        sessionEvent(TelemetryLevel.INFO, "session stopped")
                .attr("reason", reason.name().toLowerCase(Locale.ROOT))
                .attr("ticks", tick)
                .attr("events", eventCount)
                .emit();
        stopped = true;
        for (Map.Entry<ITelemetrySink, String> sink : sinks.entrySet()) {
            try {
                sink.getKey().close(info);
            } catch (Throwable t) {
                Telemetry.reportFailure("close of sink " + sink.getValue(), t);
            }
        }
        // Uninstalls this recorder, and clears current only if it still points at this session.
        Telemetry.uninstall(this);
        if (current == this) current = null;
    }

    /** Stops the running session, if any. */
    public static void stopCurrent(StopReason reason) {
        // Reads the field once, so a concurrent clear cannot slip between the null check and the
        // call.
        TelemetrySession session = current;
        if (session != null) {
            session.stop(reason);
        }
    }

    private void drainMetrics(ModuleState module) {
        List<MetricSet> sets;
        // Copies the sets under the map's lock and drains them outside it; a set with nothing new
        // gives no event.
        synchronized (module.metrics) {
            sets = List.copyOf(module.metrics.values());
        }
        for (MetricSet set : sets) {
            Map<String, Object> values = set.drain();
            if (values.isEmpty()) continue;
            EventBuilder event = Telemetry.event(module.entry.id(), BuiltinCategory.METRICS, TelemetryLevel.INFO)
                    .subject(set.subject()).msg("metrics");
            values.forEach(event::attr);
            event.emit();
        }
    }

    /**
     * A throwing hook is reported and swallowed, so the other modules' hooks still run.
     */
    private void run(ModuleState module, String hook, HookCall call) {
        try {
            call.run(module.entry.module(), new Context(server, info, tick, module.entry.id()));
        } catch (Throwable t) {
            Telemetry.reportFailure(hook + "(" + module.entry.id() + ")", t);
        }
    }

    @FunctionalInterface
    private interface HookCall {
        void run(ITelemetryModule module, TelemetryContext context);
    }

    private List<ModuleState> recording() {
        return modules.values().stream().filter(m -> m.recording).toList();
    }

    private EventBuilder sessionEvent(TelemetryLevel level, String message) {
        // Built directly on this session rather than through Telemetry's installed recorder.
        return new EventBuilder(this, MODULE, CATEGORY, level).msg(message);
    }

    // ── Readers ──────────────────────────────────────────────────

    public SessionInfo info() {
        return info;
    }

    public List<String> sinkIds() {
        return List.copyOf(sinks.values());
    }

    /** The session folder relative to the game directory, with {@code /}. */
    public String displayDirectory() {
        // Backslashes become slashes, so the path reads the same on every system.
        return info.displayDirectory().toString().replace('\\', '/');
    }

    public long remainingTicks() {
        // For example, a 1200-tick session at tick 300 has 900 left; the result is never below 0.
        return Math.max(0L, info.durationTicks() - tick);
    }

    /** The modules still recording: a module disabled mid-session leaves this list. */
    public List<String> recordedModules() {
        return recording().stream().map(m -> m.entry.id()).toList();
    }

    /**
     * Synchronized like record(), which increments the count.
     */
    public synchronized long eventCount() {
        return eventCount;
    }

    public List<HealthTracker.SubjectHealth> healthSnapshot(String moduleId) {
        ModuleState module = modules.get(moduleId);
        // Empty for a module that is not part of this session.
        return module == null ? List.of() : module.tracker.snapshot();
    }

    // ── TelemetryRecorder ────────────────────────────────────────

    @Override
    public long tick() {
        return tick;
    }

    @Override
    public boolean isRecording(String module) {
        ModuleState state = modules.get(module);
        // False for a module not in the session, for a module that stopped recording, and for any
        // module once the session has stopped.
        return state != null && state.recording && !stopped;
    }

    @Override
    public TelemetryLevel level(String module, String category) {
        ModuleState state = modules.get(module);
        // OFF for an unknown or no-longer-recording module and for any category the module did not
        // declare.
        return state == null || !state.recording ? TelemetryLevel.OFF
                : state.levels.getOrDefault(category, TelemetryLevel.OFF);
    }

    @Override
    public synchronized void record(TelemetryEvent event) {
        if (stopped) return;
        // Every sink gets the same cleaned event, and the count rises even when a sink throws.
        TelemetryEvent clean = privacy.clean(event);
        eventCount++;
        for (Map.Entry<ITelemetrySink, String> sink : sinks.entrySet()) {
            try {
                sink.getKey().accept(clean);
            } catch (Throwable t) {
                Telemetry.reportFailure("sink " + sink.getValue(), t);
            }
        }
    }

    @Override
    public MetricSet metrics(String module, Subject subject) {
        ModuleState state = modules.get(module);
        // Unknown modules get the shared no-op set; otherwise there is one set per subject,
        // created on first request and kept for later drains.
        if (state == null) return MetricSet.NOOP;
        synchronized (state.metrics) {
            return state.metrics.computeIfAbsent(subject, s -> new MetricSet(module, s));
        }
    }

    @Override
    public boolean isMetricsDue(String module) {
        ModuleState state = modules.get(module);
        // isRecording runs first, so state is non-null before the interval is read; for example,
        // an interval of 100 is due at ticks 0, 100 and 200.
        return isRecording(module) && tick % state.config.metricsIntervalTicks.get() == 0;
    }

    @Override
    public boolean isHealthCheckDue(String module) {
        ModuleState state = modules.get(module);
        // Same rule as metrics, with the health check interval.
        return isRecording(module) && tick % state.config.healthCheckIntervalTicks.get() == 0;
    }

    @Nullable
    @Override
    public HealthTracker health(String module) {
        // Null whenever the module is not recording, so callers must check before use.
        return isRecording(module) ? modules.get(module).tracker : null;
    }
}
