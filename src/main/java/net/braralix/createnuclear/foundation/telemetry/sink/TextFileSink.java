package net.braralix.createnuclear.foundation.telemetry.sink;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.annotation.Nullable;

import net.braralix.createnuclear.foundation.telemetry.api.ITelemetrySink;
import net.braralix.createnuclear.foundation.telemetry.api.RegisterTelemetrySink;
import net.braralix.createnuclear.foundation.telemetry.api.SessionInfo;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryEvent;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryLevel;

import org.jetbrains.annotations.ApiStatus;

/// Writes every recorded event to `telemetry.log` in the session folder: a header, then
/// one `[+tick][LEVEL]...` line per event.
///
/// No rotation: one file per session, capped at [#DEFAULT_MAX_CHARS] characters. Once the
/// next line would pass the cap, the sink writes a single comment line saying so and
/// records nothing more.
///
/// Writes are buffered; warnings and errors are flushed on arrival, everything else at
/// [#flush].
@RegisterTelemetrySink
public final class TextFileSink implements ITelemetrySink {
    public static final String ID = "text";

    public static final String FILE_NAME = "telemetry.log";

    /// Format version written in the header.
    public static final int FORMAT_VERSION = 1;

    /**
     * 2^28 = 268,435,456 characters. The count uses String.length(), so it counts UTF-16 chars,
     * not the UTF-8 bytes on disk.
     */
    public static final long DEFAULT_MAX_CHARS = 1L << 28;

    public static final String TRUNCATED = "# truncated: size limit reached";

    private final long maxChars;
    @Nullable
    private Writer writer;
    /**
     * Counts every char written to the session's file, header and newlines included. Reset at each
     * open, with truncated.
     */
    private long written;
    private boolean truncated;
    private boolean dirty;

    public TextFileSink() {
        this(DEFAULT_MAX_CHARS);
    }

    /// Tests shrink the limit to hit it in a handful of lines. Not public API.
    @ApiStatus.Internal
    public TextFileSink(long maxChars) {
        // A zero or negative limit is rejected, since no line could ever fit.
        if (maxChars <= 0) {
            throw new IllegalArgumentException("maxChars must be positive: " + maxChars);
        }
        this.maxChars = maxChars;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String description() {
        return "Writes every recorded event to " + FILE_NAME + " in the session folder.";
    }

    @Override
    public synchronized void open(SessionInfo info) throws IOException {
        // A second open without a close in between fails, rather than leaking the first writer.
        if (this.writer != null) {
            throw new IllegalStateException("Sink already open");
        }
        Files.createDirectories(info.directory());
        Path file = info.directory().resolve(FILE_NAME);
        // CREATE_NEW, not TRUNCATE: an existing log is never overwritten.
        this.writer = Files.newBufferedWriter(
                file, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        this.written = 0;
        this.truncated = false;
        try {
            // The header is written past any cap check. A header longer than maxChars still lands,
            // and the first event then truncates.
            this.write("# CreateNuclear telemetry, format " + FORMAT_VERSION
                    + ", session " + info.id()
                    + ", started " + info.startedAt()
                    + ", duration " + info.durationTicks() + " ticks"
                    + ", modules " + info.modules()
                    + ", launcher " + info.launcher());
            // The header is flushed right away, so the file shows the session even if no event is
            // ever flushed.
            this.writer.flush();
            this.dirty = false;
        } catch (IOException | RuntimeException e) {
            // A failed open must not leave a writer for close() to trip over later.
            Writer w = this.writer;
            this.writer = null;
            try {
                w.close();
            } catch (IOException closeFailure) {
                e.addSuppressed(closeFailure);
            }
            throw e;
        }
    }

    @Override
    public synchronized void accept(TelemetryEvent event) {
        // After close, or once the marker is written, events are dropped without error.
        if (this.writer == null || this.truncated) {
            return;
        }
        try {
            String line = TelemetryFormat.line(event);
            // The +1 is the newline. With maxChars 250 and written 240, a 9-char line fits (250),
            // but a 10-char one (251) trips the cap. The marker itself is written past the cap.
            if (this.written + line.length() + 1L > this.maxChars) {
                this.truncated = true;
                this.write(TRUNCATED);
                this.writer.flush();
                this.dirty = false;
                return;
            }
            this.write(line);
            // Only ERROR and WARN force a flush. Every other level waits for flush() or close().
            if (event.level() == TelemetryLevel.ERROR || event.level() == TelemetryLevel.WARN) {
                this.writer.flush();
                this.dirty = false;
            }
        } catch (IOException e) {
            // accept() declares no IOException, so write failures surface unchecked.
            throw new UncheckedIOException("Cannot write " + FILE_NAME, e);
        }
    }

    @Override
    public synchronized void flush() throws IOException {
        // No-op once closed, or when nothing was written since the last flush.
        if (this.writer != null && this.dirty) {
            this.writer.flush();
            this.dirty = false;
        }
    }

    @Override
    public synchronized void close(SessionInfo info) {
        // The writer is cleared before close() is attempted, so even a failed close leaves the
        // sink closed, and a repeat close returns early.
        Writer w = this.writer;
        this.writer = null;
        if (w == null) {
            return;
        }
        try {
            w.close();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot close " + FILE_NAME, e);
        }
    }

    /**
     * Callers hold the lock and have checked that writer is non-null.
     */
    private void write(String line) throws IOException {
        this.writer.write(line);
        this.writer.write('\n');
        this.written += line.length() + 1L;
        this.dirty = true;
    }
}
