/*
 * Record of a rollback: what started it, why, which steps were undone and which undo attempts
 * failed. toMap turns it into an ordered map.
 */
package app.zalravan.sdk.features.executor.state;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record FeatureRollbackInfo(
        String triggeredBy,
        String reason,
        List<String> rolledBackSteps,
        List<Map<String, Object>> failedRollbacks
) {
    public FeatureRollbackInfo {
        rolledBackSteps = rolledBackSteps == null ? List.of() : List.copyOf(rolledBackSteps);
        failedRollbacks = failedRollbacks == null ? List.of() : List.copyOf(failedRollbacks);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("triggered_by", triggeredBy);
        out.put("reason", reason);
        out.put("rolled_back_steps", rolledBackSteps);
        // The failure list is left out entirely when it is empty, so consumers must treat a
        // missing "failed_rollbacks" key as none.
        if (!failedRollbacks.isEmpty()) out.put("failed_rollbacks", failedRollbacks);
        return out;
    }
}
