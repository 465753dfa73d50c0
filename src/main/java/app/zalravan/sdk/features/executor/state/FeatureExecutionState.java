/*
 * Immutable snapshot of one feature run that renders itself as an ordered, snake_case map. The
 * compact constructor turns null collections into empty ones and keeps unmodifiable copies, so
 * toMap never has to check them for null. toMap then calls toMap on each nested step, signal,
 * checkpoint and rollback record.
 */
package app.zalravan.sdk.features.executor.state;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record FeatureExecutionState(
        String featureId,
        FeatureStatus status,
        long startedAt,
        long completedAt,
        Map<String, FeatureStepState> steps,
        List<FeatureSignal> signals,
        List<FeatureCheckpoint> checkpoints,
        List<Map<String, Object>> history,
        FeatureRollbackInfo rollbackInfo
) {
    public FeatureExecutionState {
        // Map.copyOf has no fixed iteration order, so mapSteps does not emit steps in the caller's
        // insertion order.
        steps = steps == null ? Map.of() : Map.copyOf(steps);
        signals = signals == null ? List.of() : List.copyOf(signals);
        checkpoints = checkpoints == null ? List.of() : List.copyOf(checkpoints);
        history = history == null ? List.of() : List.copyOf(history);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("feature_id", featureId);
        // status must be non-null here, or toMap throws.
        out.put("status", status.wireValue());
        out.put("started_at", startedAt);
        out.put("completed_at", completedAt);
        // Reports 0 unless both timestamps are positive: started 1000 and completed 1500 gives
        // 500, while an unfinished run with completedAt 0 gives 0.
        out.put("execution_time", (completedAt > 0 && startedAt > 0) ? (completedAt - startedAt) : 0L);
        out.put("steps", mapSteps());
        out.put("signals", signals.stream().map(FeatureSignal::toMap).toList());
        out.put("checkpoints", checkpoints.stream().map(FeatureCheckpoint::toMap).toList());
        out.put("history", history);
        if (rollbackInfo != null) out.put("rollback_info", rollbackInfo.toMap());
        return out;
    }

    private Map<String, Object> mapSteps() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, FeatureStepState> e : steps.entrySet()) {
            out.put(e.getKey(), e.getValue().toMap());
        }
        return out;
    }
}
