/*
 * Buffers event rows in memory and sends them to the log API in batches. add copies each incoming
 * map, derives latency from numeric start and end when it is missing, and stamps the current
 * feature id and an ISO-8601 timestamp. publish takes the whole buffer under the object lock,
 * empties it, and hands the batch to the common pool. Any RuntimeException from that send is
 * swallowed.
 */
package app.zalravan.sdk.logs;

import app.zalravan.sdk.api.services.LogApiService;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class LogsService {
    private final RequestContext auth;
    private final LogApiService api;
    private final List<Map<String, Object>> eventLogs = new ArrayList<>();
    private String featureId = "";

    public LogsService(EnvType env, RequestContext auth) {
        this(auth, new LogApiService(env));
    }

    public LogsService(RequestContext auth, LogApiService api) {
        this.auth = auth;
        this.api = api;
    }

    public void setFeatureId(String featureId) {
        this.featureId = featureId == null ? "" : featureId;
    }

    public synchronized void add(Map<String, Object> item) {
        if (item == null) {
            return;
        }
        Map<String, Object> row = new HashMap<>(item);
        Object start = row.get("start");
        Object end = row.get("end");
        if (start instanceof Number s && end instanceof Number e) {
            if (!row.containsKey("latency")) {
                // Both values are truncated to long first, so start 100 and end 250 give latency
                // 150; a caller-supplied latency is kept.
                row.put("latency", e.longValue() - s.longValue());
            }
        }
        row.put("feature_id", featureId);
        row.put("timestamp", Instant.now().toString());
        eventLogs.add(row);
    }

    public synchronized List<Map<String, Object>> fetchLogs() {
        return new ArrayList<>(eventLogs);
    }

    public void publish() {
        List<Map<String, Object>> batch;
        synchronized (this) {
            if (eventLogs.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(eventLogs);
            // The buffer is cleared before the send, so a batch whose send fails is not retried.
            eventLogs.clear();
        }
        CompletableFuture.runAsync(() -> {
            try {
                api.logData(batch, auth);
            } catch (RuntimeException ignored) {
            }
        });
    }
}
