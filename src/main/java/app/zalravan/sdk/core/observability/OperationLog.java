package app.zalravan.sdk.core.observability;

import app.zalravan.sdk.api.services.LogApiService;
import app.zalravan.sdk.core.RequestContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Fire-and-forget helper for shipping one log row.
 *
 * <p>Any failure here must never break the caller, so all exceptions are swallowed
 * and the send is dispatched on a separate {@link CompletableFuture}.
 */
public final class OperationLog {

  private OperationLog() {}

  /**
   * Build and ship one row. Errors are swallowed silently — telemetry must never
   * break a business call.
   */
  public static void emit(
      LogApiService logApi,
      RequestContext auth,
      String componentType,
      String productTag,
      String parentTag,
      String envSlug,
      String childTag,
      String operation,
      String processId,
      String status,
      boolean successfulExecution,
      boolean failedExecution,
      long startMs,
      long endMs,
      Map<String, Object> data) {
    // A null service means there is nowhere to send; return before building anything.
    if (logApi == null) return;
    // This try also covers row building. A null auth fails at workspaceId() and the row is
    // silently dropped.
    try {
      // Every row gets a process id; a blank one is replaced by a random UUID.
      String pid = (processId == null || processId.isBlank())
          ? UUID.randomUUID().toString()
          : processId;
      Map<String, Object> payload =
          data == null ? new LinkedHashMap<>() : new LinkedHashMap<>(data);
      payload.put("operation", operation);
      // Only a positive start with a strictly later end counts. For example, 1000 to 1250 gives
      // operation_ms 250.
      if (endMs > startMs && startMs > 0) {
        payload.put("operation_ms", endMs - startMs);
      }

      Map<String, Object> row = new LinkedHashMap<>();
      row.put("product_tag", productTag);
      row.put("workspace_id", auth.workspaceId());
      row.put("env", envSlug);
      // env and app_env both carry the same slug.
      row.put("app_env", envSlug);
      row.put("process_id", pid);
      row.put("type", LogRows.normalizeType(componentType));
      row.put("parent_tag", parentTag);
      row.put("child_tag", childTag);
      row.put("message", LogRows.normalizeType(componentType) + " " + operation + " - " + LogRows.normalizeStatus(status));
      row.put("status", LogRows.normalizeStatus(status));
      row.put("successful_execution", successfulExecution);
      row.put("failed_execution", failedExecution);
      // The payload is embedded as a JSON string, not as a nested object.
      row.put("data", LogRows.stringifyData(payload));
      LogRows.applyTiming(row, startMs, endMs);

      final List<Map<String, Object>> batch = List.of(row);
      final RequestContext authCopy = auth;
      final LogApiService api = logApi;
      // runAsync without an executor runs on the common ForkJoinPool, so the caller never waits on
      // the send. Only RuntimeException is caught here.
      CompletableFuture.runAsync(() -> {
        try {
          api.logData(batch, authCopy);
        } catch (RuntimeException ignore) {
          // Fire-and-forget: telemetry must never raise.
        }
      });
    } catch (RuntimeException ignore) {
      // Fire-and-forget: telemetry must never raise.
    }
  }
}
