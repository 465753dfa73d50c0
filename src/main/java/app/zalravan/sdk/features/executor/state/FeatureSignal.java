package app.zalravan.sdk.features.executor.state;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named signal a feature run received, with its payload as given.
 */
public record FeatureSignal(
        String name,
        Object payload,
        long receivedAt
) {
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", name);
        // A null payload is left out of the map instead of being written as null.
        if (payload != null) out.put("payload", payload);
        out.put("received_at", receivedAt);
        return out;
    }
}
