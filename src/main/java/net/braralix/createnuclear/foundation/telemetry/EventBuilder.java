package net.braralix.createnuclear.foundation.telemetry;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.braralix.createnuclear.foundation.telemetry.api.Subject;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryEvent;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryLevel;

import org.slf4j.helpers.MessageFormatter;

/**
 * A one-shot event under construction. Created by the {@code Telemetry}
 * entry points — never directly.
 *
 * <p>Successive calls overwrite, they do not accumulate (except
 * {@link #attr}): a second {@link #msg} replaces the first one. An event
 * is emitted at most once: the first {@link #emit()} consumes it and
 * later calls do nothing.
 *
 * <h2>Fast path</h2>
 * When the category is disabled the builder returned by the entry point
 * is {@link #NOOP}: a shared object whose every method returns itself.
 * Consequently a disabled event allocates nothing and formats nothing —
 * the {@code {}} of the message are only substituted if the event will
 * actually be recorded.
 *
 * <p>Hot paths can still gate on {@code Telemetry.isEnabled} to avoid
 * even the registry lookups.
 *
 * @see Telemetry#event(net.braralix.createnuclear.foundation.telemetry.api.TelemetryCategory, TelemetryLevel)
 */
public final class EventBuilder {

    /** Shared sink of the fast path. All of its methods are no-ops. */
    public static final EventBuilder NOOP = new EventBuilder(null, "", "", TelemetryLevel.OFF);

    /**
     * Null only on NOOP; Telemetry.start always passes the session recorder, and emit() tests for
     * null before use.
     */
    @Nullable
    private final TelemetryRecorder recorder;
    private final String moduleId;
    private final String categoryId;
    private final TelemetryLevel level;

    @Nullable
    private Subject subject;
    @Nullable
    private String pattern;
    @Nullable
    private Object[] args;
    /**
     * Created on the first attribute call, so an event without attributes hands null to the
     * recorder, not an empty map.
     */
    @Nullable
    private Map<String, Object> attributes;

    /** Set once the event has been emitted or must not be recorded at all. */
    private boolean dropped;

    EventBuilder(@Nullable TelemetryRecorder recorder, String moduleId, String categoryId, TelemetryLevel level) {
        this.recorder = recorder;
        this.moduleId = moduleId;
        this.categoryId = categoryId;
        this.level = level;
    }

    /**
     * Sets the subject the event relates to. Defaults to
     * {@link Subject#SERVER}.
     *
     * @param subject the event subject
     * @return this builder
     * @see Subject
     */
    public EventBuilder subject(Subject subject) {
        // NOOP is shared by every disabled call site, so each mutator must leave it untouched; a
        // field written here would leak into unrelated events.
        if (this != NOOP) this.subject = subject;
        return this;
    }

    /**
     * Sets a block subject, built by
     * {@link Subject#atBlock(String, Level, BlockPos)}.
     *
     * <p>If the level is {@code null} or client-side the event is dropped and
     * {@code emit()} does nothing. If building the subject fails, the failure
     * is reported and the event is dropped as well.
     *
     * @param blockKind type of the block (e.g. {@code "createnuclear:enricher"})
     * @param blockLevel the level where the block lives; {@code null} if
     *                   the block is not in a level yet
     * @param position the block position
     * @return this builder
     * @see Subject#atBlock(String, Level, BlockPos)
     */
    public EventBuilder atBlock(
            String blockKind,
            @Nullable Level blockLevel,
            BlockPos position) {
        if (this == NOOP) return this;

        // Server-only contract -> drop and do not even try to build the Subject.
        if (blockLevel == null || blockLevel.isClientSide()) {
            // Only the flag is set; any subject set earlier stays, but emit() returns before
            // reading it.
            this.dropped = true;
            return this;
        }

        // Throwable is caught so a failure while building the subject never reaches block code; it
        // still counts towards the reportFailure log limit.
        try {
            this.subject = Subject.atBlock(blockKind, blockLevel, position);
        } catch (Throwable t) {
            Telemetry.reportFailure("atBlock(" + blockKind + ")", t);
            this.dropped = true;
        }
        return this;
    }

    /**
     * Sets the human message, in {@code {}} format
     * (SLF4J syntax), e.g. {@code "rod {} ineffective: temperature {}"}.
     * Without parameters it can carry no {@code {}}: the text goes
     * through as is even if it contains one.
     *
     * @param text the message pattern
     * @return this builder
     */
    public EventBuilder msg(String text) {
        if (this != NOOP) {
            this.pattern = text;
            // Clears the args of an earlier msg call, so a plain text is never formatted and a
            // literal "{}" stays as written.
            this.args = null;
        }
        return this;
    }

    /**
     * Sets the human message and substitutes one parameter.
     *
     * @param text the message pattern
     * @param arg1 the parameter that replaces {@code {}} in the pattern
     * @return this builder
     */
    public EventBuilder msg(String text, @Nullable Object arg1) {
        if (this != NOOP) {
            this.pattern = text;
            this.args = new Object[] { arg1 };
        }
        return this;
    }

    /**
     * Sets the message, substituting two parameters — see
     * {@link #msg(String, Object)}.
     *
     * @return this builder
     */
    public EventBuilder msg(String text, @Nullable Object arg1, @Nullable Object arg2) {
        if (this != NOOP) {
            this.pattern = text;
            this.args = new Object[] { arg1, arg2 };
        }
        return this;
    }

    /**
     * Sets the message, substituting three parameters — see
     * {@link #msg(String, Object)}.
     *
     * @return this builder
     */
    public EventBuilder msg(String text, @Nullable Object arg1, @Nullable Object arg2, @Nullable Object arg3) {
        if (this != NOOP) {
            this.pattern = text;
            this.args = new Object[] { arg1, arg2, arg3 };
        }
        return this;
    }

    /**
     * Sets the message with any number of parameters (or an already-built
     * array).
     *
     * @param text  the message pattern
     * @param args  the parameters, in order of appearance in the pattern
     * @return this builder
     */
    public EventBuilder msg(String text, Object... args) {
        if (this != NOOP) {
            this.pattern = text;
            // The array is kept by reference, not copied: changes made to it before emit() show up
            // in the message. A null array behaves like msg(text).
            this.args = args;
        }
        return this;
    }

    /**
     * Adds an attribute of no type in particular (e.g. {@code Enum}).
     * A {@code null} value is recorded explicitly.
     *
     * @param key   attribute key
     * @param value the value, or {@code null}
     * @return this builder
     */
    public EventBuilder attr(String key, @Nullable Object value) {
        // A repeated key replaces the value but keeps its first insertion position; the recorder
        // gets attributes in insertion order.
        if (this != NOOP) attributes().put(key, value);
        return this;
    }

    /**
     * Adds an integer attribute.
     *
     * @param key   attribute key
     * @param value the value
     * @return this builder
     */
    public EventBuilder attr(String key, int value) {
        // Boxed to Integer; the long, double and boolean overloads keep their own boxed types, so
        // the recorder can tell them apart.
        if (this != NOOP) attributes().put(key, value);
        return this;
    }

    /**
     * Adds a {@code long} attribute — see {@link #attr(String, int)}.
     *
     * @return this builder
     */
    public EventBuilder attr(String key, long value) {
        if (this != NOOP) attributes().put(key, value);
        return this;
    }

    /**
     * Adds a decimal attribute — see {@link #attr(String, int)}.
     *
     * @return this builder
     */
    public EventBuilder attr(String key, double value) {
        if (this != NOOP) attributes().put(key, value);
        return this;
    }

    /**
     * Adds a boolean attribute — see {@link #attr(String, int)}.
     *
     * @return this builder
     */
    public EventBuilder attr(String key, boolean value) {
        if (this != NOOP) attributes().put(key, value);
        return this;
    }

    /**
     * Adds an attribute evaluated only if the event runs until
     * {@link #emit()}: if it is filtered out or dropped, the {@code supplier}
     * never runs. A {@code null} return value is recorded explicitly;
     * if the {@code supplier} throws, its exception does not propagate:
     * the attribute becomes the textual marker {@code <error: class>}.
     *
     * @param key      attribute key
     * @param supplier the deferred value
     * @return this builder
     */
    public EventBuilder attrLazy(String key, Supplier<?> supplier) {
        // The wrapper is replaced by its result in resolveAttributes(). A null supplier is stored
        // as well and ends as "<error: NullPointerException>".
        if (this != NOOP) attributes().put(key, new Lazy(supplier));
        return this;
    }

    /**
     * Adds the standard attributes of an exception: {@code exception}
     * (the class name) and {@code exception_message}. The stacktrace is not
     * recorded.
     *
     * <p>A {@code null} error sets {@code exception} to {@code "null"}; if
     * {@code getMessage()} throws, {@code exception_message} becomes the
     * marker {@code <error: class>}.
     *
     * @param error the exception, or {@code null}
     * @return this builder
     */
    public EventBuilder exception(@Nullable Throwable error) {
        if (this == NOOP) return this;
        // No exception_message is written in this branch, so one from an earlier exception() call
        // stays.
        if (error == null) {
            attributes().put("exception", "null");
            return this;
        }
        attributes().put("exception", error.getClass().getName());
        // getMessage() can be overridden and may throw; the class name is already stored by then.
        try {
            attributes().put("exception_message", error.getMessage());
        } catch (Throwable t) {
            attributes().put("exception_message", "<error: " + t.getClass().getSimpleName() + ">");
        }
        return this;
    }

    /**
     * Records the event. Consumes the builder: later calls do nothing. Any
     * failure while recording is reported via {@link Telemetry#reportFailure};
     * a throwing lazy attribute turns into a textual marker instead of
     * cancelling the event.
     */
    public void emit() {
        // NOOP has a null recorder, so the NOOP test only saves the other two.
        if (this == NOOP || recorder == null || dropped) return;
        // Set before recording: if record() throws, the event is still consumed and a second
        // emit() cannot send a duplicate.
        dropped = true;

        try {
            // Example: "rod {} ineffective: temperature {}" with args (3, 912) gives "rod 3
            // ineffective: temperature 912"; placeholders beyond the given args stay literal, and
            // a null pattern becomes "".
            String resolved = pattern == null
                    ? ""
                    : args == null || args.length == 0
                        ? pattern
                        : MessageFormatter.arrayFormat(pattern, args).getMessage();

            // Arguments are evaluated in order, so the message is formatted and the tick read
            // before any lazy supplier runs.
            recorder.record(new TelemetryEvent(
                    recorder.tick(),
                    System.currentTimeMillis(),
                    level,
                    moduleId,
                    categoryId,
                    subject == null ? Subject.SERVER : subject,
                    resolved,
                    resolveAttributes()));
        } catch (Throwable t) {
            Telemetry.reportFailure("emit(" + moduleId + "/" + categoryId + ")", t);
        }
    }

    private Map<String, Object> attributes() {
        if (attributes == null) attributes = new LinkedHashMap<>();
        return attributes;
    }

    /**
     * Evaluates the lazy attributes. Returns the map as is (shared with
     * the builder): the builder is consumed, it will not be touched again.
     */
    @Nullable
    private Map<String, Object> resolveAttributes() {
        if (attributes == null) return null;

        // setValue does not change the map's structure, so replacing values during this iteration
        // raises no ConcurrentModificationException.
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            if (e.getValue() instanceof Lazy lazy) {
                try {
                    e.setValue(lazy.supplier().get());
                } catch (Throwable t) {
                    e.setValue("<error: " + t.getClass().getSimpleName() + ">");
                }
            }
        }
        return attributes;
    }

    /** Deferred attribute value wrapper — see {@link #attrLazy}. */
    private record Lazy(Supplier<?> supplier) {
    }
}
