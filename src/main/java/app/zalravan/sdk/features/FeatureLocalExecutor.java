package app.zalravan.sdk.features;

import java.util.Map;

/**
 * Pluggable feature runtime used by {@link FeatureService#executeLocal(Map)},
 * {@link FeatureService#replayLocal(Map)} and {@link FeatureService#resumeLocal(Map)}.
 */
public interface FeatureLocalExecutor {

    /**
     * Run the feature from its first step and return its result map. FeatureService reads
     * "status", "output", "feature_id" (or "workflow_id") and "error" from it.
     */
    Map<String, Object> execute(FeatureExecutionContext context);

    /**
     * Run the feature again from the given step. A null step means the whole feature.
     */
    Map<String, Object> replay(FeatureExecutionContext context, String fromStep);

    /**
     * Continue the feature from a checkpoint, from a step, or from where it stopped. Either
     * argument may be null.
     */
    Map<String, Object> resume(FeatureExecutionContext context, Object fromCheckpoint, String fromStep);

    /**
     * Whether this executor supports the given feature definition.
     * Returns {@code true} by default.
     */
    default boolean supports(FeatureExecutionContext context) {
        // Checked after the cache lookup and before the run. Returning false makes the local run
        // throw an IllegalStateException.
        return true;
    }
}
