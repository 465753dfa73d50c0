/*
 * Holds the vocabulary for retries and sagas (isolation, saga status, step status), plus helpers
 * that make ids and classify saga status. Each id joins the current millisecond time with a random
 * base-36 suffix from ThreadLocalRandom, so ids made in the same millisecond differ only by that
 * suffix. Uniqueness is likely but not guaranteed. The predicates split SagaStatus into
 * in-progress states (pending, executing, compensating) and a single successful state (committed).
 */
package app.zalravan.sdk.warehouse.types;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Sagas, retries, and utility helpers.
 */
public final class WarehouseTransactionTypes {

    private WarehouseTransactionTypes() {
    }

    // -------------------------------------------------------------------------
    // Retry Configuration
    // -------------------------------------------------------------------------

    public record RetryConfig(
            Integer maxAttempts,
            Long initialDelay,
            Long maxDelay,
            Double backoffMultiplier,
            List<String> retryOn) {
    }

    // -------------------------------------------------------------------------
    // Saga Isolation Level
    // -------------------------------------------------------------------------

    public enum SagaIsolation {
        best_effort,
        read_committed,
        serializable
    }

    // -------------------------------------------------------------------------
    // Saga Status Types
    // -------------------------------------------------------------------------

    public enum SagaStatus {
        pending,
        executing,
        compensating,
        committed,
        rolled_back,
        failed,
        partially_committed
    }

    // -------------------------------------------------------------------------
    // Step Status Types
    // -------------------------------------------------------------------------

    public enum StepStatus {
        pending,
        executing,
        completed,
        failed,
        skipped,
        compensated,
        compensation_failed
    }

    // -------------------------------------------------------------------------
    // Utility Functions
    // -------------------------------------------------------------------------

    private static final char[] BASE36 = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();

    /**
     * The result is "saga_", then the millis, an underscore and 7 random chars, giving 36^7 (about
     * 78 billion) suffixes per millisecond.
     */
    public static String generateSagaId() {
        long t = System.currentTimeMillis();
        String suffix = randomBase36(7);
        return "saga_" + t + "_" + suffix;
    }

    /**
     * "Load  Orders" becomes "load_orders_<millis>_" plus 4 random chars, since each whitespace
     * run collapses to one underscore; null or blank names use "step". toLowerCase follows the
     * default locale.
     */
    public static String generateStepId(String stepName) {
        String base = (stepName == null || stepName.isBlank())
                ? "step"
                : stepName.toLowerCase().replaceAll("\\s+", "_");
        return base + "_" + System.currentTimeMillis() + "_" + randomBase36(4);
    }

    public static boolean isSagaInProgress(SagaStatus status) {
        // Null throws here, while isSagaSuccessful simply returns false for null.
        Objects.requireNonNull(status, "status");
        return status == SagaStatus.pending
                || status == SagaStatus.executing
                || status == SagaStatus.compensating;
    }

    /**
     * partially_committed and rolled_back count as not successful.
     */
    public static boolean isSagaSuccessful(SagaStatus status) {
        return status == SagaStatus.committed;
    }

    private static String randomBase36(int length) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        char[] buf = new char[length];
        // Each char is drawn uniformly from the 36 symbols; ThreadLocalRandom avoids shared-state
        // contention across threads but is not a cryptographic source.
        for (int i = 0; i < length; i++) buf[i] = BASE36[r.nextInt(BASE36.length)];
        return new String(buf);
    }
}
