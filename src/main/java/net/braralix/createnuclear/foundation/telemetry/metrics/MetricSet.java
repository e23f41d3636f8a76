package net.braralix.createnuclear.foundation.telemetry.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.braralix.createnuclear.foundation.telemetry.Telemetry;
import net.braralix.createnuclear.foundation.telemetry.api.Subject;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryIds;

import org.jetbrains.annotations.ApiStatus;

/**
 * Ensemble de mesures d'un module, vidé périodiquement via {@link #drain()}.
 * <p>
 * Trois types : {@linkplain #inc counter} (monotone, cumulatif),
 * {@linkplain #gauge gauge} (dernière valeur) et {@linkplain #observe histogram}
 * (réservoir borné). Chaque méthode renvoie {@code this} pour chaîner les mises à jour.
 * <p>
 * {@link #NOOP} absorbe tout. Un nom mal formé
 * ou une réutilisation sous un autre type passent par
 * {@link Telemetry#reportFailure} après quoi l'opération est inerte.
 */
public final class MetricSet {

    /**
     * Each update method compares against this by identity, so updates on it return before locking
     * or creating anything.
     */
    public static final MetricSet NOOP = new MetricSet("", Subject.SERVER);

    private final String moduleId;
    private final Subject subject;
    private final Map<String, Object> metrics = new LinkedHashMap<>();
    /**
     * Set by any successful write and cleared by drain, so drain can skip building a map when
     * nothing changed.
     */
    private boolean updated;

    @ApiStatus.Internal
    public MetricSet(String moduleId, Subject subject) {
        this.moduleId = moduleId;
        this.subject = subject;
    }

    public String moduleId() {
        return moduleId;
    }

    public Subject subject() {
        return subject;
    }

    public MetricSet inc(String name) {
        return inc(name, 1);
    }

    /** Incrémente un compteur ; les deltas négatifs sont ignorés. */
    public MetricSet inc(String name, long delta) {
        // Negative deltas are dropped to keep counters monotonic.
        if (this == NOOP || delta < 0) {
            return this;
        }
        synchronized (this) {
            Counter c = get(name, Counter.class);
            if (c != null) {
                c.value += delta;
                updated = true;
            }
        }
        return this;
    }

    /** Met à jour une jauge : la dernière valeur écrite est celle publiée au drain. */
    public MetricSet gauge(String name, double value) {
        if (this == NOOP) {
            return this;
        }
        synchronized (this) {
            Gauge g = get(name, Gauge.class);
            if (g != null) {
                g.value = value;
                updated = true;
            }
        }
        return this;
    }

    /** Enregistre une observation dans un histogramme borné. */
    public MetricSet observe(String name, double value) {
        if (this == NOOP) {
            return this;
        }
        synchronized (this) {
            Histogram h = get(name, Histogram.class);
            if (h != null) {
                h.observe(value);
                updated = true;
            }
        }
        return this;
    }

    /**
     * Capture l'instantané des métriques, ou une map vide si rien n'a changé depuis le dernier drain. Un compteur ressort
     * à son total cumulé, une jauge à sa dernière valeur, un histogramme en
     * {@code _count} plus {@code _p50/_p95/_p99/_max} (réinitialisé ensuite). Les métriques jamais écrites n'apparaissent pas.
     */
    @ApiStatus.Internal
    public synchronized Map<String, Object> drain() {
        if (!updated) {
            return Map.of();
        }
        // Once anything has changed, every stored metric is emitted, including counters and gauges
        // untouched since the last drain. A histogram with no new observation shows only _count =
        // 0.
        updated = false;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : metrics.entrySet()) {
            String name = e.getKey();
            Object m = e.getValue();
            if (m instanceof Counter c) {
                out.put(name, c.value);
            } else if (m instanceof Gauge g) {
                out.put(name, g.value);
            } else if (m instanceof Histogram h) {
                Histogram.Snapshot s = h.snapshot();
                out.put(name + "_count", s.count());
                if (s.count() > 0) {
                    out.put(name + "_p50", s.p50());
                    out.put(name + "_p95", s.p95());
                    out.put(name + "_p99", s.p99());
                    out.put(name + "_max", s.max());
                }
                // Reset after reading, so percentiles cover only observations since the previous
                // drain, while counters keep their totals.
                h.reset();
            }
        }
        return out;
    }

    // Renvoie la métrique `name` (créée si besoin), ou null après avoir signalé l'erreur.
    @Nullable
    private <T> T get(String name, Class<T> kind) {
        Object existing = metrics.get(name);
        if (existing == null) {
            // The name is validated only on first use. Once a metric is stored, later calls skip
            // the check.
            if (!TelemetryIds.isValid(name)) {
                Telemetry.reportFailure("metric '" + name + "' of " + moduleId,
                        new IllegalArgumentException("Invalid metric name, expected [a-z0-9_]+"));
                return null;
            }
            T created = newMetric(kind);
            // LinkedHashMap keeps creation order, so drained keys come out in the order the
            // metrics were first written.
            metrics.put(name, created);
            return created;
        }
        // A name keeps the type it was first used with. A use under another type is reported and
        // changes nothing.
        if (!kind.isInstance(existing)) {
            Telemetry.reportFailure("metric '" + name + "' of " + moduleId,
                    new IllegalArgumentException("Already a " + existing.getClass().getSimpleName()
                            + ", used as a " + kind.getSimpleName()));
            return null;
        }
        return kind.cast(existing);
    }

    private static <T> T newMetric(Class<T> kind) {
        if (kind == Counter.class) {
            return kind.cast(new Counter());
        }
        if (kind == Gauge.class) {
            return kind.cast(new Gauge());
        }
        // Any kind other than Counter or Gauge becomes a Histogram; the callers in this class pass
        // only these three classes.
        return kind.cast(new Histogram());
    }

    private static final class Counter {
        long value;
    }

    private static final class Gauge {
        double value;
    }
}
