/*
 * Runs queued jobs by sending each job's type to a matching service, and reports the job's
 * lifecycle to the processor API. runJobs reads the payload from the job's "data" and marks the
 * job started. It dispatches through executeByType to the notification, storage, database, graph,
 * broker, feature or action handlers, then records completion or failure with JobsService. Along
 * the way it sends phase maps (running, completed, retry_scheduled, failed) through
 * ProcessorApiService. A retry is requeued only when JobsService reports shouldRetry and a queue
 * adapter was supplied, and the str and map helpers turn missing or mistyped fields into empty
 * values.
 */
package app.zalravan.sdk.processor.services;

import app.zalravan.sdk.api.services.ProcessorApiService;
import app.zalravan.sdk.api.services.ResilienceApiService;
import app.zalravan.sdk.brokers.BrokersService;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.database.DatabaseService;
import app.zalravan.sdk.features.FeatureService;
import app.zalravan.sdk.graph.GraphService;
import app.zalravan.sdk.jobs.JobsService;
import app.zalravan.sdk.notifications.NotificationsService;
import app.zalravan.sdk.products.services.ProductsService;
import app.zalravan.sdk.storage.StorageService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessorService {

  private static final Logger LOG = LoggerFactory.getLogger(ProcessorService.class);

  /**
   * Provides the workspace id placed in every phase map and is passed along on each processor API
   * call.
   */
  private final RequestContext auth;
  private final ProcessorApiService processorApiService;
  private final JobsService jobsService;
  private final NotificationsService notificationsService;
  private final StorageService storageService;
  private final DatabaseService databaseService;
  private final GraphService graphService;
  private final BrokersService brokersService;
  private final FeatureService featureService;
  private final ProductsService productsService;
  private final ResilienceApiService resilienceApiService;
  /**
   * Optional; when null a failed job can still be reported as retry_scheduled, but nothing is put
   * back on the queue.
   */
  private final JobsService.JobQueueAdapter queueAdapter;

  public ProcessorService(
    RequestContext auth,
    ProcessorApiService processorApiService,
    JobsService jobsService,
    NotificationsService notificationsService,
    StorageService storageService,
    DatabaseService databaseService,
    GraphService graphService,
    ResilienceApiService resilienceApiService
  ) {
    // Leaves the brokers service, feature service and queue adapter null, so publish and feature
    // jobs throw UnsupportedOperationException and retries are not requeued; the products service
    // is built for the production environment.
    this(
      auth,
      processorApiService,
      jobsService,
      notificationsService,
      storageService,
      databaseService,
      graphService,
      null,
      null,
      new ProductsService(EnvType.PRODUCTION, auth),
      resilienceApiService,
      null
    );
  }

  public ProcessorService(
    RequestContext auth,
    ProcessorApiService processorApiService,
    JobsService jobsService,
    NotificationsService notificationsService,
    StorageService storageService,
    DatabaseService databaseService,
    GraphService graphService,
    BrokersService brokersService,
    FeatureService featureService,
    ProductsService productsService,
    ResilienceApiService resilienceApiService,
    JobsService.JobQueueAdapter queueAdapter
  ) {
    this.auth = auth;
    this.processorApiService = processorApiService;
    this.jobsService = jobsService;
    this.notificationsService = notificationsService;
    this.storageService = storageService;
    this.databaseService = databaseService;
    this.graphService = graphService;
    this.brokersService = brokersService;
    this.featureService = featureService;
    this.productsService = productsService;
    this.resilienceApiService = resilienceApiService;
    this.queueAdapter = queueAdapter;
  }

  /**
   * Rethrows any RuntimeException from the handler after recording it, so callers still see the
   * failure. Jobs whose data has no "_job_id" run without markStarted, markCompleted or markFailed
   * calls and without phase reports.
   */
  public Map<String, Object> runJobs(Map<String, Object> job, Map<String, Object> additionalLogs) {
    Map<String, Object> data = map(job.get("data"));
    String jobId = str(data.get("_job_id"));
    String jobType = str(job.get("name"));
    // The type comes from "name" and falls back to "type"; if both are missing, the empty string
    // reaches executeByType and fails as an unknown type.
    if (jobType.isBlank()) jobType = str(job.get("type"));
    long startedAt = System.currentTimeMillis();

    if (!jobId.isBlank()) {
      jobsService.markStarted(jobId);
      processorApiService.updateJobExecutionPhase(
        Map.of(
          "workspace_id", auth.workspaceId(),
          "job_id", jobId,
          "phase", "running",
          "started_at", startedAt
        ),
        auth
      );
    }

    try {
      Map<String, Object> result = executeByType(jobType, data);
      long completedAt = System.currentTimeMillis();
      long duration = completedAt - startedAt;
      if (!jobId.isBlank()) {
        jobsService.markCompleted(jobId, result);
        Map<String, Object> phase = new LinkedHashMap<>();
        phase.put("workspace_id", auth.workspaceId());
        phase.put("job_id", jobId);
        phase.put("phase", "completed");
        phase.put("completed_at", completedAt);
        phase.put("duration_ms", duration);
        // For an event such as "product:app:create" the reported operation is "create"; without an
        // event no operation key is sent.
        String operation = extractOperation(str(data.get("event")));
        if (!operation.isBlank()) phase.put("operation", operation);
        // A failing completed-phase report is only logged, so the handler's result is still
        // returned.
        try {
          processorApiService.updateJobExecutionPhase(phase, auth);
        } catch (RuntimeException reportError) {
          LOG.warn("Completed phase report failed for job {}: {}", jobId, reportError.toString(), reportError);
        }
      }
      return result;
    } catch (RuntimeException e) {
      long failedAt = System.currentTimeMillis();
      String errorCode = null;
      if (!jobId.isBlank()) {
        Map<String, Object> failed = jobsService.markFailed(
          jobId,
          e.getMessage(),
          errorCode
        );
        // markFailed decides whether to retry; a missing or non-numeric "retryDelay" counts as
        // zero.
        boolean shouldRetry = Boolean.TRUE.equals(failed.get("shouldRetry"));
        long retryDelay = failed.get("retryDelay") instanceof Number n ? n.longValue() : 0L;
        if (shouldRetry) {
          Map<String, Object> retryPhase = new LinkedHashMap<>();
          retryPhase.put("workspace_id", auth.workspaceId());
          retryPhase.put("job_id", jobId);
          retryPhase.put("phase", "retry_scheduled");
          retryPhase.put("error", e.getMessage());
          processorApiService.updateJobExecutionPhase(retryPhase, auth);
          if (queueAdapter != null) {
            Map<String, Object> jobRecord = failed.get("job") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
            // The retry id includes the retry count from the returned job record, or 1 when
            // absent: job "j1" with retry_count 2 is requeued as "j1_retry_2".
            long retryCount = jobRecord.get("retry_count") instanceof Number n ? n.longValue() : 1L;
            String retryJobId = jobId + "_retry_" + retryCount;
            // A negative delay is clamped to 0.
            queueAdapter.add(retryJobId, jobType, data, Map.of("jobId", retryJobId, "delay", Math.max(0L, retryDelay)));
          }
        }
        // The failed phase is sent even when a retry was scheduled, after the retry_scheduled
        // report.
        Map<String, Object> phase = new LinkedHashMap<>();
        phase.put("workspace_id", auth.workspaceId());
        phase.put("job_id", jobId);
        phase.put("phase", "failed");
        phase.put("completed_at", failedAt);
        phase.put("duration_ms", failedAt - startedAt);
        phase.put("error", e.getMessage());
        String operation = extractOperation(str(data.get("event")));
        if (!operation.isBlank()) phase.put("operation", operation);
        processorApiService.updateJobExecutionPhase(phase, auth);
      }
      throw e;
    }
  }

  /**
   * Sends a standalone failed phase without a duration; null or blank job ids are ignored, and a
   * null message or code is left out of the map.
   */
  public void recordJobExecutionPhaseFailed(String jobId, String errorMessage, String errorCode) {
    if (jobId == null || jobId.isBlank()) return;
    Map<String, Object> phase = new LinkedHashMap<>();
    phase.put("workspace_id", auth.workspaceId());
    phase.put("job_id", jobId);
    phase.put("phase", "failed");
    phase.put("completed_at", System.currentTimeMillis());
    if (errorMessage != null) phase.put("error", errorMessage);
    if (errorCode != null) phase.put("error_code", errorCode);
    processorApiService.updateJobExecutionPhase(phase, auth);
  }

  public void updateHealthcheckOnProcessor(String productTag, List<Map<String, Object>> tagsData) {
    // Returns without any calls when the product tag is null or blank or the list is null.
    if (productTag == null || productTag.isBlank() || tagsData == null) return;
    for (Map<String, Object> tagData : tagsData) {
      String tag = str(tagData.get("tag"));
      // A non-list "environments" value is sent as an empty list.
      List<Map<String, Object>> environments = tagData.get("environments") instanceof List<?> l
        ? (List<Map<String, Object>>) l
        : List.of();
      if (tag.isBlank()) continue;
      // Each tag is updated on its own; a failure is logged at debug level and the loop moves on
      // to the next tag.
      try {
        resilienceApiService.updateHealthcheck(productTag, tag, Map.of("envs", environments));
      } catch (RuntimeException e) {
        LOG.debug("Healthcheck update failed for product {} tag {}: {}", productTag, tag, e.toString(), e);
      }
    }
  }

  private Map<String, Object> executeByType(String jobType, Map<String, Object> data) {
    // Type names must match exactly; anything else throws IllegalArgumentException, which runJobs
    // records as a job failure.
    return switch (jobType) {
      case "action" -> actionJob(data);
      case "notification" -> notificationsService.send(data);
      case "storage" -> storageService.dispatch(data);
      case "publish" -> publishJob(data);
      case "database_action" -> databaseService.dispatchAction(data);
      case "database_operation" -> databaseService.dispatch(data);
      case "graph_action" -> graphService.processGraphActionJob(data);
      case "graph_operation" -> graphService.processGraphOperationJob(data);
      case "feature" -> featureJob(data);
      default -> throw new IllegalArgumentException("Unknown job type: " + jobType);
    };
  }

  private Map<String, Object> actionJob(Map<String, Object> data) {
    String product = str(data.get("product"));
    String env = str(data.get("env"));
    String app = str(data.get("app"));
    String action = str(data.get("action"));
    if (action.isBlank()) action = str(data.get("event"));
    // Only the part after the last colon is used, so "orders:checkout:submit" becomes "submit".
    if (action.contains(":")) action = action.substring(action.lastIndexOf(':') + 1);

    Map<String, Object> productRow = productsService.fetchProductByTag(product);
    String productId = ProductsService.productDocumentId(productRow);
    // A blank document id for the product tag stops the job before anything is sent.
    if (productId.isBlank()) throw new IllegalStateException("Product not found: " + product);

    Map<String, Object> payload = new LinkedHashMap<>();
    payload.put("component", "action");
    payload.put("operation", "execute");
    payload.put("event", action);
    payload.put("app", app);
    payload.put("product_tag", product);
    payload.put("env", env);
    payload.put("input", map(data.get("input")));
    // Optional keys are copied only when present, so absent ones do not appear as null in the
    // payload.
    if (data.containsKey("session")) payload.put("session", data.get("session"));
    if (data.containsKey("cache")) payload.put("cache", data.get("cache"));
    if (data.containsKey("retries")) payload.put("retries", data.get("retries"));

    Map<String, Object> result = (Map<String, Object>) processorApiService.processProduct(productId, payload, auth);
    // A null response is reported as a plain success map.
    return result == null ? Map.of("success", true) : result;
  }

  private Map<String, Object> publishJob(Map<String, Object> data) {
    if (brokersService == null) {
      throw new UnsupportedOperationException("Publish runtime is not configured in Java SDK.");
    }
    return brokersService.publish(data);
  }

  private Map<String, Object> featureJob(Map<String, Object> data) {
    if (featureService == null) {
      throw new UnsupportedOperationException("Feature runtime is not configured in Java SDK.");
    }
    // Works on a copy so the inferred feature is not written into the job's data map.
    Map<String, Object> payload = new LinkedHashMap<>(data);
    // Without a "feature", the name is taken from "app", then "event", keeping the part after the
    // last colon.
    if (str(payload.get("feature")).isBlank()) {
      String inferred = str(payload.get("app"));
      if (inferred.isBlank()) inferred = str(payload.get("event"));
      if (inferred.contains(":")) inferred = inferred.substring(inferred.lastIndexOf(':') + 1);
      payload.put("feature", inferred);
    }
    return featureService.execute(payload);
  }

  private static String extractOperation(String event) {
    if (event == null || event.isBlank()) return "";
    int idx = event.lastIndexOf(':');
    // Returns the whole event when it has no colon.
    return idx < 0 ? event : event.substring(idx + 1);
  }

  private static Map<String, Object> map(Object o) {
    // Anything that is not a map becomes an empty immutable map; a map is cast unchecked, without
    // converting its keys or values.
    return o instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
  }

  private static String str(Object o) {
    // Null becomes the empty string and other values their String.valueOf text, so callers can
    // test isBlank without null checks.
    return o == null ? "" : String.valueOf(o);
  }
}
