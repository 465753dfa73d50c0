/*
 * Immutable state of a single step. Transitions return new copies: pending starts it, running
 * records the attempt, and completed or failed close it. toMap serializes it.
 */
package app.zalravan.sdk.features.executor.state;

import java.util.LinkedHashMap;
import java.util.Map;

public record FeatureStepState(
        String tag,
        StepKind kind,
        StepStatus status,
        long startedAt,
        long completedAt,
        Object output,
        String error,
        int attempts
) {
    public static FeatureStepState pending(String tag, StepKind kind) {
        return new FeatureStepState(tag, kind, StepStatus.PENDING, 0L, 0L, null, null, 0);
    }

    /**
     * The start time is reset to now and any earlier error is cleared. The output of a previous
     * attempt is kept.
     */
    public FeatureStepState running(long now, int attempt) {
        return new FeatureStepState(tag, kind, StepStatus.RUNNING, now, 0L, output, null, attempt);
    }

    public FeatureStepState completed(long now, Object result) {
        // startedAt and attempts carry over from the running state, so call running before
        // completed or failed to get a real duration.
        return new FeatureStepState(tag, kind, StepStatus.COMPLETED, startedAt, now, result, null, attempts);
    }

    public FeatureStepState failed(long now, String message) {
        return new FeatureStepState(tag, kind, StepStatus.FAILED, startedAt, now, output, message, attempts);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("tag", tag);
        out.put("kind", kind.wireValue());
        // The status string comes from the enum name lowercased, because StepStatus has no wire
        // value of its own.
        out.put("status", status.name().toLowerCase());
        out.put("started_at", startedAt);
        out.put("completed_at", completedAt);
        // A step still running has completedAt 0 and so reports 0. For example, 200 to 950 gives
        // 750.
        out.put("duration_ms", (completedAt > 0 && startedAt > 0) ? (completedAt - startedAt) : 0L);
        out.put("attempts", attempts);
        // Null output and null error are left out of the map instead of being written as null
        // entries.
        if (output != null) out.put("output", output);
        if (error != null) out.put("error", error);
        return out;
    }
}
