package app.zalravan.sdk.features.executor.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A point a feature run can be resumed from: the step it was taken at and the outputs of the
 * steps completed by then, keyed by step tag.
 */
public record FeatureCheckpoint(
        String id,
        String stepTag,
        long createdAt,
        Map<String, Object> outputs
) {
    /**
     * A null outputs map becomes empty. A given map is copied in its iteration order and made
     * unmodifiable; null values are kept, since step outputs come from caller input.
     */
    public FeatureCheckpoint {
        outputs = outputs == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(outputs));
    }

    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", id);
        out.put("step_tag", stepTag);
        out.put("created_at", createdAt);
        // Always written, even when empty, so the map can be handed back as from_checkpoint.
        out.put("outputs", outputs);
        return out;
    }
}
