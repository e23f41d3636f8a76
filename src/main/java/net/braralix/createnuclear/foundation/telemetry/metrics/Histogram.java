package net.braralix.createnuclear.foundation.telemetry.metrics;

import java.util.Arrays;
import java.util.SplittableRandom;

/**
 * Histogramme borné par réservoir : gère le min/max et la moyenne exacts, mais
 * garde au plus {@value #CAPACITY} échantillons pour les quantiles (échantillonnage
 * par réservoir, Algorithme R). La mémoire reste bornée quoi qu'il arrive au compteur.
 * <p>
 * Non thread-safe : toujours utilisé sous le verrou de son {@code MetricSet}.
 */
public final class Histogram {

    public static final int CAPACITY = 1024;

    private final double[] sample = new double[CAPACITY];
    private final SplittableRandom random = new SplittableRandom();

    private int size;
    private long count;
    private double sum;
    private double min = Double.POSITIVE_INFINITY;
    private double max = Double.NEGATIVE_INFINITY;

    /**
     * A non-finite value is dropped entirely. It touches neither count, sum, min/max nor the
     * sample, so the mean cannot become NaN.
     */
    public void observe(double value) {
        if (!Double.isFinite(value)) {
            return;
        }
        count++;
        sum += value;
        if (value < min) {
            min = value;
        }
        if (value > max) {
            max = value;
        }
        if (size < CAPACITY) {
            sample[size++] = value;
        } else {
            // Algorithme R : le n-ième échantillon remplace une case au hasard avec p = CAPACITY/n.
            long j = random.nextLong(count);
            if (j < CAPACITY) {
                sample[(int) j] = value;
            }
        }
    }

    public long count() {
        return count;
    }

    /** Instantané publiable ; tout à zéro tant qu'aucune valeur n'est arrivée. */
    public Snapshot snapshot() {
        if (count == 0) {
            return new Snapshot(0, 0, 0, 0, 0, 0, 0);
        }
        double[] sorted = Arrays.copyOf(sample, size);
        Arrays.sort(sorted);
        return new Snapshot(count, min, max, sum / count,
                percentile(sorted, 0.50), percentile(sorted, 0.95), percentile(sorted, 0.99));
    }

    /** Repart de zéro ; appelé après chaque drain pour donner des percentiles par fenêtre. */
    public void reset() {
        // The array is not cleared. With size = 0 the old slots are unreachable and get
        // overwritten in order.
        size = 0;
        count = 0;
        sum = 0;
        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;
    }

    private static double percentile(double[] sorted, double p) {
        // Nearest-rank index. With 1024 samples, p95 gives ceil(972.8) = 973, so index 972. With
        // one sample, every percentile is that value.
        int rank = (int) Math.ceil(p * sorted.length);
        return sorted[Math.max(0, Math.min(sorted.length - 1, rank - 1))];
    }

    /** Valeurs publiables et loguables. */
    public record Snapshot(long count, double min, double max, double mean,
                           double p50, double p95, double p99) {}
}
