/*
 * Manages scheduled and recurring job records for one workspace. Records live either in in-process
 * maps or, when a Redis connection is supplied, as JSON strings under workspace-scoped keys, with
 * a status index set and a product index set. Each state change loads a record, checks its current
 * status, writes the updated record, mirrors the change into a pluggable queue adapter and, for
 * most transitions, posts a webhook event. Listing, bulk operations and statistics all run through
 * list(), which filters, sorts newest-first by scheduled_at and pages. Retry delays use
 * exponential backoff with optional jitter, and cron next-runs come from a minute-by-minute scan.
 */
package app.zalravan.sdk.jobs;

import app.zalravan.sdk.core.RequestContext;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jobs are plain maps with snake_case keys such as id, status, type, input, scheduled_at, cron,
 * every, tz, retries and retry_count, so every read goes through tolerant helpers like asLong and
 * str rather than typed fields.
 */
public class JobsService {
  private static final Logger LOG = LoggerFactory.getLogger(JobsService.class);
  private final RequestContext auth;

  /**
   * Hook into the execution queue. add receives the job id, processor type, input and options
   * (jobId plus either a repeat block or a delay), remove drops one pending entry, and
   * removeRepeatableByKey drops a repeat schedule identified by the key from buildRepeatableKey.
   */
  public interface JobQueueAdapter {
    void add(String jobId, String type, Map<String, Object> input, Map<String, Object> options);
    void remove(String jobId);
    void removeRepeatableByKey(String repeatableKey);
  }

  /**
   * Stands in when no adapter is supplied: records are still stored and webhooks still fire, but
   * nothing is queued for execution.
   */
  private static final class NoopJobQueueAdapter implements JobQueueAdapter {
    @Override public void add(String jobId, String type, Map<String, Object> input, Map<String, Object> options) {}
    @Override public void remove(String jobId) {}
    @Override public void removeRepeatableByKey(String repeatableKey) {}
  }

  /**
   * In-memory job store keyed by id, used only when redisConnection is null. Records are held by
   * reference, so a map returned from get() is the stored job itself and mutating it changes the
   * store.
   */
  private final Map<String, Map<String, Object>> jobs = new ConcurrentHashMap<>();
  /**
   * In-memory execution history per job id, newest first, used only without Redis; unlike the
   * Redis list it is not trimmed to 100 entries.
   */
  private final Map<String, List<Map<String, Object>>> history = new ConcurrentHashMap<>();
  /**
   * Cached webhook config; volatile so a config set on one thread is visible to webhook triggers
   * on others. With Redis it is refreshed from storage on each getWebhook call.
   */
  private volatile Map<String, Object> webhookConfig;

  private final StatefulRedisConnection<String, String> redisConnection;
  private final JobQueueAdapter queueAdapter;
  /**
   * One client shared by all webhook POSTs; requests are sent asynchronously and their response
   * bodies discarded.
   */
  private final HttpClient http = HttpClient.newHttpClient();
  private final ObjectMapper mapper = new ObjectMapper();

  public JobsService(RequestContext auth) { this(auth, null, (JobQueueAdapter) null); }
  public JobsService(RequestContext auth, StatefulRedisConnection<String, String> redisConnection) {
    this(auth, redisConnection, (JobQueueAdapter) null);
  }
  /**
   * A null adapter is replaced by the no-op one, so queueAdapter is never null and the methods
   * below call it without checks.
   */
  public JobsService(RequestContext auth, StatefulRedisConnection<String, String> redisConnection, JobQueueAdapter queueAdapter) {
    this.auth = auth;
    this.redisConnection = redisConnection;
    this.queueAdapter = queueAdapter == null ? new NoopJobQueueAdapter() : queueAdapter;
  }

  /**
   * Builds a Redisson-backed adapter scoped to the workspace id; auth must be non-null here
   * because workspaceId() is called during delegation.
   */
  public JobsService(RequestContext auth, StatefulRedisConnection<String, String> redisConnection, RedissonClient redissonClient) {
    this(auth, redisConnection, redissonClient == null ? null : new RedissonJobQueueAdapter(redissonClient, auth.workspaceId()));
  }

  public RequestContext auth() { return auth; }

  /**
   * Queues work for a processor without creating or touching any stored record. The options map is
   * copied, so the caller's map is not modified, and a jobId the caller already put in it is kept.
   */
  public void enqueueForProcessor(String jobId, String processorJobType, Map<String, Object> jobData, Map<String, Object> queueOptions) {
    Map<String, Object> opts = queueOptions == null ? new LinkedHashMap<>() : new LinkedHashMap<>(queueOptions);
    opts.putIfAbsent("jobId", jobId);
    queueAdapter.add(jobId, processorJobType, jobData, opts);
  }

  public Map<String, Object> get(String jobId) { return getJobRecord(jobId); }

  /**
   * With Redis, the status index (or, without a status filter, the product index) narrows the
   * candidate ids before the full filters below run in memory; without Redis every stored job is
   * scanned.
   */
  public Map<String, Object> list(Map<String, Object> options) {
    List<Map<String, Object>> all = redisConnection == null
      ? new ArrayList<>(listJobRecords())
      : new ArrayList<>(listRedisJobsByIndex(options == null ? null : options.get("status"), options == null ? null : options.get("product")));

    // All filters are re-applied in memory for both backends, which also enforces the product
    // filter when the Redis read was narrowed by status alone.
    Object statusFilter = options == null ? null : options.get("status");
    Object productFilter = options == null ? null : options.get("product");
    Object envFilter = options == null ? null : options.get("env");
    Object namespaceFilter = options == null ? null : options.get("namespace");
    Object recurringFilter = options == null ? null : options.get("recurring");

    // Bounds accept epoch millis as numbers or numeric strings, or date-time text; an absent or
    // unparseable bound leaves that side of the range open.
    long from = parseTs(options == null ? null : options.get("from"), Long.MIN_VALUE);
    long toTime = parseTs(options == null ? null : options.get("to"), Long.MAX_VALUE);

    // Values are compared through String.valueOf, so a numeric filter of 5 matches a stored string
    // "5".
    if (productFilter != null) all.removeIf(j -> !Objects.equals(String.valueOf(productFilter), String.valueOf(j.get("product"))));
    if (envFilter != null) all.removeIf(j -> !Objects.equals(String.valueOf(envFilter), String.valueOf(j.get("env"))));
    if (namespaceFilter != null) all.removeIf(j -> !Objects.equals(String.valueOf(namespaceFilter), String.valueOf(j.get("namespace"))));
    // Any filter value whose text is not "true" (case-insensitive) selects non-recurring jobs; a
    // job counts as recurring only if its flag is Boolean TRUE.
    if (recurringFilter != null) {
      boolean recurring = Boolean.parseBoolean(String.valueOf(recurringFilter));
      all.removeIf(j -> recurring != Boolean.TRUE.equals(j.get("recurring")));
    }
    // status may be one value or a list; with a list, a job in any of the listed statuses is kept.
    if (statusFilter != null) {
      Set<String> statuses = statusFilter instanceof List<?> l
        ? l.stream().map(String::valueOf).collect(Collectors.toSet())
        : Set.of(String.valueOf(statusFilter));
      all.removeIf(j -> !statuses.contains(String.valueOf(j.get("status"))));
    }

    // A job without scheduled_at is treated as time 0, so it survives only when from is open or at
    // most 0.
    all.removeIf(j -> {
      long t = asLong(j.get("scheduled_at"), 0L);
      return t < from || t > toTime;
    });

    // Comparing b before a gives descending order, newest scheduled_at first.
    all.sort((a, b) -> Long.compare(asLong(b.get("scheduled_at"), 0L), asLong(a.get("scheduled_at"), 0L)));

    // offset defaults to 0 and limit to 100. Example: 250 matches with offset 200 and limit 100
    // gives to = min(250, 300) = 250, so 50 jobs are returned with total 250.
    int offset = (int) asLong(options == null ? null : options.get("offset"), 0L);
    int limit = (int) asLong(options == null ? null : options.get("limit"), 100L);
    int to = Math.min(all.size(), offset + limit);
    // An offset at or past the end yields an empty page instead of letting subList throw.
    List<Map<String, Object>> paged = offset >= all.size() ? List.of() : all.subList(offset, to);
    return Map.of("jobs", paged, "total", all.size(), "limit", limit, "offset", offset);
  }

  /**
   * Returns null for an unknown id and throws IllegalStateException unless the job is scheduled,
   * queued or paused. The record is saved before the queue is touched, and queue failures are only
   * logged, so the job ends up cancelled even if queue cleanup fails.
   */
  public Map<String, Object> cancel(String jobId, Map<String, Object> options) {
    Map<String, Object> job = getJobRecord(jobId);
    if (job == null) return null;
    String status = String.valueOf(job.get("status"));
    if (!List.of("scheduled", "queued", "paused").contains(status)) {
      throw new IllegalStateException("Cannot cancel job in " + status + " status");
    }
    job.put("status", "cancelled");
    if (options != null && options.get("reason") != null) job.put("cancel_reason", options.get("reason"));
    job.put("updated_at", now());
    putJobRecord(jobId, job);
    try {
      // Recurring jobs have a repeat schedule as well as a pending entry, so both are removed;
      // one-off jobs yield no repeatable key and only the pending entry is removed.
      String repeatableKey = buildRepeatableKey(jobId, job);
      if (repeatableKey != null) queueAdapter.removeRepeatableByKey(repeatableKey);
      queueAdapter.remove(jobId);
    } catch (RuntimeException e) {
      LOG.debug("Queue adapter remove failed during cancel for job {}: {}", jobId, e.toString(), e);
    }
    triggerWebhook("job.cancelled", job);
    return job;
  }

  /**
   * allMatching lifts the default page limit of 100 so every matching job is attempted. Each
   * cancel runs independently: jobs in a non-cancellable status throw, are logged and skipped, and
   * count includes only successful cancels.
   */
  public Map<String, Object> cancelMany(Map<String, Object> filter) {
    int count = 0;
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> target = (List<Map<String, Object>>) list(allMatching(filter)).get("jobs");
    for (Map<String, Object> j : target) {
      try { if (cancel(String.valueOf(j.get("id")), null) != null) count++; } catch (RuntimeException e) { LOG.debug("cancel iteration failed for job {}: {}", j.get("id"), e.toString(), e); }
    }
    return Map.of("count", count);
  }

  /**
   * Only recurring jobs can be paused, and pausing an already paused job returns it unchanged
   * without a webhook. Queue entries are removed before the status change, and a removal failure
   * is only logged.
   */
  public Map<String, Object> pause(String jobId) {
    Map<String, Object> job = getJobRecord(jobId);
    if (job == null) return null;
    if (!Boolean.TRUE.equals(job.get("recurring"))) throw new IllegalStateException("Only recurring jobs can be paused");
    String status = String.valueOf(job.get("status"));
    if ("paused".equals(status)) return job;
    if (!List.of("scheduled", "queued").contains(status)) {
      throw new IllegalStateException("Cannot pause job in " + status + " status");
    }
    try {
      String repeatableKey = buildRepeatableKey(jobId, job);
      if (repeatableKey != null) queueAdapter.removeRepeatableByKey(repeatableKey);
      queueAdapter.remove(jobId);
    } catch (RuntimeException e) {
      LOG.debug("Queue adapter removeRepeatableByKey failed during pause for job {}: {}", jobId, e.toString(), e);
    }
    job.put("status", "paused");
    job.put("updated_at", now());
    putJobRecord(jobId, job);
    triggerWebhook("job.paused", job);
    return job;
  }

  /**
   * Non-recurring jobs are skipped before calling pause so they do not throw and get logged.
   */
  public Map<String, Object> pauseMany(Map<String, Object> filter) {
    int count = 0;
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> target = (List<Map<String, Object>>) list(allMatching(filter)).get("jobs");
    for (Map<String, Object> j : target) {
      if (!Boolean.TRUE.equals(j.get("recurring"))) continue;
      try { if (pause(String.valueOf(j.get("id"))) != null) count++; } catch (RuntimeException e) { LOG.debug("pause iteration failed for job {}: {}", j.get("id"), e.toString(), e); }
    }
    return Map.of("count", count);
  }

  /**
   * Only paused jobs resume. next_run_at is recomputed from the current time rather than the old
   * schedule. The queue add is not wrapped in a try, so an adapter failure propagates after the
   * record is already saved as scheduled.
   */
  public Map<String, Object> resume(String jobId) {
    Map<String, Object> job = getJobRecord(jobId);
    if (job == null) return null;
    if (!"paused".equals(String.valueOf(job.get("status")))) throw new IllegalStateException("Job is not paused");
    job.put("status", "scheduled");
    job.put("next_run_at", calculateNextRun(job));
    job.put("updated_at", now());
    putJobRecord(jobId, job);
    queueAdapter.add(jobId, str(job.get("type")), map(job.get("input")), queueOptionsFor(jobId, job));
    triggerWebhook("job.scheduled", job);
    return job;
  }

  /**
   * Without a status filter this tries every matching job; resume throws for those that are not
   * paused, which is logged and not counted.
   */
  public Map<String, Object> resumeMany(Map<String, Object> filter) {
    int count = 0;
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> target = (List<Map<String, Object>>) list(allMatching(filter)).get("jobs");
    for (Map<String, Object> j : target) {
      try { if (resume(String.valueOf(j.get("id"))) != null) count++; } catch (RuntimeException e) { LOG.debug("resume iteration failed for job {}: {}", j.get("id"), e.toString(), e); }
    }
    return Map.of("count", count);
  }

  /**
   * Allowed only from scheduled or paused, and options must be non-null because its keys are read
   * directly. Old queue entries go first because the repeatable key embeds the old cron or
   * interval. No webhook is sent.
   */
  public Map<String, Object> reschedule(String jobId, Map<String, Object> options) {
    Map<String, Object> job = getJobRecord(jobId);
    if (job == null) return null;
    String status = String.valueOf(job.get("status"));
    if (!List.of("scheduled", "paused").contains(status)) {
      throw new IllegalStateException("Cannot reschedule job in " + status + " status");
    }
    try {
      String repeatableKey = buildRepeatableKey(jobId, job);
      if (repeatableKey != null) queueAdapter.removeRepeatableByKey(repeatableKey);
      queueAdapter.remove(jobId);
    } catch (RuntimeException e) {
      LOG.debug("Queue adapter remove failed during retry for job {}: {}", jobId, e.toString(), e);
    }
    // Numbers are taken as epoch millis; text must be an ISO-8601 instant or Instant.parse throws.
    if (options.get("start_at") != null) job.put("scheduled_at", parseTime(options.get("start_at")));
    // cron and every replace each other, so a job never carries both after a reschedule.
    if (options.get("cron") != null) { job.put("cron", options.get("cron")); job.remove("every"); }
    // every is stored as a long; a non-numeric value becomes 0.
    if (options.get("every") != null) { job.put("every", asLong(options.get("every"), 0L)); job.remove("cron"); }
    if (options.get("tz") != null) job.put("tz", options.get("tz"));
    job.put("updated_at", now());
    putJobRecord(jobId, job);
    // A paused job keeps the new schedule only in its record; resume queues it later.
    if (!"paused".equals(String.valueOf(job.get("status")))) {
      queueAdapter.add(jobId, str(job.get("type")), map(job.get("input")), queueOptionsFor(jobId, job));
    }
    return job;
  }

  /**
   * Only failed jobs can be retried. Clearing the error fields and, when a new retry config is
   * given, resetting retry_count to 0 gives calculateRetry a fresh budget for later failures.
   */
  public Map<String, Object> retry(String jobId, Map<String, Object> options) {
    Map<String, Object> job = getJobRecord(jobId);
    if (job == null) return null;
    if (!"failed".equals(String.valueOf(job.get("status")))) throw new IllegalStateException("Can only retry failed jobs");
    long delay = asLong(options == null ? null : options.get("delay"), 0L);
    job.put("status", "scheduled");
    job.remove("last_error");
    job.remove("last_error_code");
    if (options != null && options.get("retryConfig") != null) {
      job.put("retry_config", options.get("retryConfig"));
      job.put("retry_count", 0);
    }
    job.put("updated_at", now());
    putJobRecord(jobId, job);
    // The job is queued as a one-off with a delay, even if its record has cron or every; a
    // negative delay is clamped to 0.
    queueAdapter.add(jobId, str(job.get("type")), map(job.get("input")), Map.of("jobId", jobId, "delay", Math.max(0L, delay)));
    triggerWebhook("job.scheduled", job);
    return job;
  }

  /**
   * Status is checked up front so jobs that are not failed are skipped without an exception.
   */
  public Map<String, Object> retryMany(Map<String, Object> filter) {
    int count = 0;
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> target = (List<Map<String, Object>>) list(allMatching(filter)).get("jobs");
    for (Map<String, Object> j : target) {
      if (!"failed".equals(String.valueOf(j.get("status")))) continue;
      try { if (retry(String.valueOf(j.get("id")), null) != null) count++; } catch (RuntimeException e) { LOG.debug("retry iteration failed for job {}: {}", j.get("id"), e.toString(), e); }
    }
    return Map.of("count", count);
  }

  /**
   * History goes first, then queue entries, then the record; returns whether a record existed and
   * was removed. Queue failures are only logged, but a Redis error while deleting history or the
   * record propagates.
   */
  public boolean delete(String jobId) {
    deleteHistoryRecords(jobId);
    try {
      Map<String, Object> job = getJobRecord(jobId);
      String repeatableKey = job == null ? null : buildRepeatableKey(jobId, job);
      if (repeatableKey != null) queueAdapter.removeRepeatableByKey(repeatableKey);
      queueAdapter.remove(jobId);
    } catch (RuntimeException e) {
      LOG.debug("Queue adapter remove failed during deleteJob for job {}: {}", jobId, e.toString(), e);
    }
    return deleteJobRecord(jobId);
  }

  /**
   * Unlike the other bulk methods, no per-job exception is caught here, so a failing delete stops
   * the loop and no count is returned.
   */
  public Map<String, Object> deleteMany(Map<String, Object> filter) {
    Map<String, Object> merged = new LinkedHashMap<>();
    if (filter != null) merged.putAll(filter);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> target = (List<Map<String, Object>>) list(allMatching(merged)).get("jobs");
    int count = 0;
    for (Map<String, Object> j : target) {
      if (delete(String.valueOf(j.get("id")))) count++;
    }
    return Map.of("count", count);
  }

  /**
   * Returns null for an unknown job. total_executions comes from the job's counter, while the
   * success and failure counts cover only the returned entries (default limit 10, newest first).
   * Example: 15 runs with 8 completed among the latest 10 gives total 15, successful 8, failed 2.
   */
  public Map<String, Object> getHistory(String jobId, Map<String, Object> options) {
    Map<String, Object> job = getJobRecord(jobId);
    if (job == null) return null;
    int limit = (int) asLong(options == null ? null : options.get("limit"), 10L);
    List<Map<String, Object>> executions = listHistoryRecords(jobId);
    List<Map<String, Object>> out = executions.stream().limit(limit).toList();
    long success = out.stream().filter(e -> "completed".equals(String.valueOf(e.get("status")))).count();
    long failed = out.size() - success;
    return Map.of(
      "job_id", jobId,
      "total_executions", asLong(job.get("execution_count"), 0L),
      "successful_executions", success,
      "failed_executions", failed,
      "executions", out
    );
  }

  /**
   * Uses the same filters as list over every match. success_rate is completed / (completed +
   * failed), e.g. 6 and 2 give 0.75, and is 0.0 when both are 0. Recurring jobs return to
   * scheduled after each run, so they never count as completed here.
   */
  public Map<String, Object> getStats(Map<String, Object> options) {
    Map<String, Object> every = new LinkedHashMap<>(options == null ? Map.of() : options);
    // Paging keys from options are overwritten so the counts cover all matches, not one page.
    every.put("offset", 0);
    every.put("limit", Integer.MAX_VALUE);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> all = (List<Map<String, Object>>) list(every).get("jobs");
    int total = all.size();
    long scheduled = all.stream().filter(j -> "scheduled".equals(String.valueOf(j.get("status")))).count();
    long queued = all.stream().filter(j -> "queued".equals(String.valueOf(j.get("status")))).count();
    long running = all.stream().filter(j -> "running".equals(String.valueOf(j.get("status")))).count();
    long completed = all.stream().filter(j -> "completed".equals(String.valueOf(j.get("status")))).count();
    long failed = all.stream().filter(j -> "failed".equals(String.valueOf(j.get("status")))).count();
    long cancelled = all.stream().filter(j -> "cancelled".equals(String.valueOf(j.get("status")))).count();
    long paused = all.stream().filter(j -> "paused".equals(String.valueOf(j.get("status")))).count();

    // A completed job with retry_count 0 finished on its first try; every other completed job is
    // counted as completed after retry.
    long firstTry = all.stream().filter(j -> "completed".equals(String.valueOf(j.get("status"))) && asLong(j.get("retry_count"), 0L) == 0L).count();
    long afterRetry = completed - firstTry;
    double successRate = (completed + failed) > 0 ? (double) completed / (completed + failed) : 0.0;
    double avgRetry = completed > 0
      ? all.stream().filter(j -> "completed".equals(String.valueOf(j.get("status")))).mapToLong(j -> asLong(j.get("retry_count"), 0L)).average().orElse(0.0)
      : 0.0;

    Map<String, Object> stats = new LinkedHashMap<>();
    stats.put("total", total);
    stats.put("scheduled", scheduled);
    stats.put("queued", queued);
    stats.put("running", running);
    stats.put("completed", completed);
    stats.put("failed", failed);
    stats.put("cancelled", cancelled);
    stats.put("paused", paused);
    stats.put("completed_first_try", firstTry);
    stats.put("completed_after_retry", afterRetry);
    stats.put("success_rate", successRate);
    stats.put("avg_retry_count", avgRetry);
    return stats;
  }

  /**
   * The config is copied, so later changes to the caller's map have no effect; a null config
   * throws NullPointerException from the copy. triggerWebhook needs a url and an events list, and
   * reads optional headers and secret.
   */
  public void setWebhook(Map<String, Object> config) {
    this.webhookConfig = new LinkedHashMap<>(config);
    setWebhookRecord(webhookConfig);
  }

  /**
   * With Redis a stored config replaces the cache; if nothing is stored, the cached value is
   * returned as it is.
   */
  @SuppressWarnings("unchecked")
  public Map<String, Object> getWebhook() {
    if (redisConnection != null) {
      Map<String, Object> stored = getWebhookRecord();
      if (stored != null) {
        this.webhookConfig = stored;
      }
    }
    return webhookConfig;
  }

  /**
   * The cache is cleared before the Redis delete, so if that delete throws the cache is already
   * empty.
   */
  public void removeWebhook() {
    this.webhookConfig = null;
    removeWebhookRecord();
  }

  /**
   * No status check is made: any existing job moves to running. started_at set here is later read
   * by markCompleted and markFailed to compute duration.
   */
  public Map<String, Object> markStarted(String jobId) {
    Map<String, Object> job = getJobRecord(jobId);
    if (job == null) return null;
    job.put("status", "running");
    job.put("started_at", now());
    job.put("updated_at", now());
    putJobRecord(jobId, job);
    triggerWebhook("job.started", job);
    return job;
  }

  /**
   * Returns null for an unknown job. Writes an execution entry before updating the job; recurring
   * jobs go back to scheduled with a fresh next_run_at, others become completed. The entry's
   * number equals the job's new execution_count.
   */
  public Map<String, Object> markCompleted(String jobId, Map<String, Object> result) {
    Map<String, Object> job = getJobRecord(jobId);
    if (job == null) return null;
    long now = now();
    Map<String, Object> exec = new LinkedHashMap<>();
    exec.put("number", asLong(job.get("execution_count"), 0L) + 1);
    exec.put("started_at", asLong(job.get("started_at"), now));
    exec.put("completed_at", now);
    // If started_at is missing both ends fall back to now, giving duration 0. Example: started_at
    // 1000 and now 4500 give 3500 ms.
    exec.put("duration_ms", now - asLong(job.get("started_at"), now));
    exec.put("status", "completed");
    exec.put("result", result);
    prependHistoryRecord(jobId, exec);

    job.put("status", Boolean.TRUE.equals(job.get("recurring")) ? "scheduled" : "completed");
    job.put("completed_at", now);
    job.put("execution_count", asLong(job.get("execution_count"), 0L) + 1);
    job.put("result", result);
    job.remove("last_error");
    job.remove("last_error_code");
    if (Boolean.TRUE.equals(job.get("recurring"))) job.put("next_run_at", calculateNextRun(job));
    job.put("updated_at", now);
    putJobRecord(jobId, job);
    triggerWebhook("job.completed", job);
    return job;
  }

  /**
   * Returns job, shouldRetry and retryDelay so the caller can requeue; no queue call is made here.
   * The retry decision uses retry_count as it stood before this failure's increment.
   */
  public Map<String, Object> markFailed(String jobId, String error, String errorCode) {
    Map<String, Object> job = getJobRecord(jobId);
    if (job == null) {
      // Map.of rejects null values, so the missing-job result is built by hand.
      Map<String, Object> missing = new LinkedHashMap<>();
      missing.put("job", null);
      missing.put("shouldRetry", false);
      missing.put("retryDelay", 0);
      return missing;
    }
    long now = now();
    Map<String, Object> exec = new LinkedHashMap<>();
    exec.put("number", asLong(job.get("execution_count"), 0L) + 1);
    exec.put("started_at", asLong(job.get("started_at"), now));
    exec.put("completed_at", now);
    exec.put("duration_ms", now - asLong(job.get("started_at"), now));
    exec.put("status", "failed");
    exec.put("error", error);
    exec.put("error_code", errorCode);
    prependHistoryRecord(jobId, exec);

    // Example: retries 3, retry_count 1 and default config give delay min(1000 * 2^1, 300000) =
    // 2000, so scheduled_at becomes now + 2000 and retry_count becomes 2.
    Map<String, Object> retry = calculateRetry(job, errorCode);
    boolean shouldRetry = Boolean.TRUE.equals(retry.get("shouldRetry"));
    long delay = asLong(retry.get("delay"), 0L);
    job.put("execution_count", asLong(job.get("execution_count"), 0L) + 1);
    job.put("last_error", error);
    job.put("last_error_code", errorCode);
    // A granted retry keeps the job alive as scheduled and fires job.scheduled; otherwise it is
    // finally failed with completed_at set and job.failed sent.
    if (shouldRetry) {
      job.put("status", "scheduled");
      job.put("retry_count", asLong(job.get("retry_count"), 0L) + 1);
      job.put("scheduled_at", now + delay);
      triggerWebhook("job.scheduled", job);
    } else {
      job.put("status", "failed");
      job.put("completed_at", now);
      triggerWebhook("job.failed", job);
    }
    job.put("updated_at", now);
    putJobRecord(jobId, job);
    return Map.of("job", job, "shouldRetry", shouldRetry, "retryDelay", delay);
  }

  /**
   * The id is "job_" plus the first 16 hex characters of a random UUID. Caller values win for
   * status, recurring, counters, workspace_id and created_at, while id and updated_at are set
   * here. The record is saved before queueing and a queue failure is only logged, so a job can
   * exist without a queue entry.
   */
  public Map<String, Object> createJob(Map<String, Object> data) {
    String id = "job_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    long now = now();
    // A top-level copy so the caller's map itself is neither stored nor mutated.
    Map<String, Object> job = new LinkedHashMap<>(data);
    job.put("id", id);
    job.putIfAbsent("status", "scheduled");
    job.putIfAbsent("recurring", false);
    job.putIfAbsent("execution_count", 0);
    job.putIfAbsent("retry_count", 0);
    job.putIfAbsent("workspace_id", auth.workspaceId());
    job.putIfAbsent("created_at", now);
    job.put("updated_at", now);
    putJobRecord(id, job);
    try {
      queueAdapter.add(id, str(job.get("type")), map(job.get("input")), queueOptionsFor(id, job));
    } catch (RuntimeException e) {
      LOG.debug("Queue adapter add failed during enqueue for job {}: {}", id, e.toString(), e);
    }
    triggerWebhook("job.scheduled", job);
    return job;
  }

  /**
   * Sends only when a config exists, its events list contains this event name and a url is set.
   * The payload carries a fixed subset of job fields plus event and timestamp. Errors while
   * building the request are logged and swallowed, and sendAsync does not wait for a reply.
   */
  private void triggerWebhook(String event, Map<String, Object> job) {
    Map<String, Object> cfg = getWebhook();
    if (cfg == null || cfg.isEmpty()) return;
    Object eventsObj = cfg.get("events");
    // events must be a List; a single string value sends nothing.
    if (!(eventsObj instanceof List<?> events) || events.stream().noneMatch(e -> Objects.equals(String.valueOf(e), event))) return;
    Object urlObj = cfg.get("url");
    if (urlObj == null) return;
    try {
      Map<String, Object> payload = new LinkedHashMap<>();
      payload.put("event", event);
      payload.put("timestamp", now());
      Map<String, Object> jobPayload = new LinkedHashMap<>();
      jobPayload.put("id", job.get("id"));
      jobPayload.put("status", job.get("status"));
      jobPayload.put("namespace", job.get("namespace"));
      jobPayload.put("product", job.get("product"));
      jobPayload.put("env", job.get("env"));
      jobPayload.put("event", job.get("event"));
      jobPayload.put("scheduled_at", job.get("scheduled_at"));
      jobPayload.put("execution_count", job.getOrDefault("execution_count", 0));
      jobPayload.put("error", job.get("last_error"));
      jobPayload.put("error_code", job.get("last_error_code"));
      jobPayload.put("result", job.get("result"));
      payload.put("job", jobPayload);

      String body = mapper.writeValueAsString(payload);
      HttpRequest.Builder builder = HttpRequest.newBuilder()
        .uri(URI.create(String.valueOf(urlObj)))
        .POST(HttpRequest.BodyPublishers.ofString(body))
        .header("Content-Type", "application/json");
      // Content-Type is set before the custom headers, which are added afterwards; entries with
      // null values are skipped.
      Map<String, Object> headers = cfg.get("headers") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
      for (Map.Entry<String, Object> h : headers.entrySet()) if (h.getValue() != null) builder.header(h.getKey(), String.valueOf(h.getValue()));
      Object secret = cfg.get("secret");
      // Only a non-blank secret produces a signature, computed over the exact body string being
      // sent, so a receiver must verify against the raw body.
      if (secret != null && !String.valueOf(secret).isBlank()) {
        String sig = hmacSha256(body, String.valueOf(secret));
        builder.header("X-Zalravan-Signature", "sha256=" + sig);
      }
      http.sendAsync(builder.build(), HttpResponse.BodyHandlers.discarding());
    } catch (Exception e) {
      LOG.debug("triggerWebhook send failed: {}", e.toString(), e);
    }
  }

  /**
   * Returns the HMAC-SHA256 of the UTF-8 body under the UTF-8 secret as 64 lowercase hex
   * characters; %02x on a negative byte prints its unsigned value, e.g. -1 becomes ff.
   */
  private static String hmacSha256(String body, String secret) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    byte[] bytes = mac.doFinal(body.getBytes(StandardCharsets.UTF_8));
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  /**
   * retries is the job's retry budget; once retry_count reaches it, no retry is granted. A code in
   * nonRetryableErrors is refused; a non-empty retryableErrors list admits only listed codes; a
   * null code skips both lists.
   */
  private Map<String, Object> calculateRetry(Map<String, Object> job, String errorCode) {
    Map<String, Object> config = job.get("retry_config") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    long retries = asLong(job.get("retries"), 0L);
    long retryCount = asLong(job.get("retry_count"), 0L);
    if (retryCount >= retries) return Map.of("shouldRetry", false, "delay", 0L);
    List<String> nonRetry = config.get("nonRetryableErrors") instanceof List<?> l ? (List<String>) l : List.of();
    if (errorCode != null && nonRetry.contains(errorCode)) return Map.of("shouldRetry", false, "delay", 0L);
    List<String> retryOnly = config.get("retryableErrors") instanceof List<?> l ? (List<String>) l : null;
    if (errorCode != null && retryOnly != null && !retryOnly.isEmpty() && !retryOnly.contains(errorCode)) {
      return Map.of("shouldRetry", false, "delay", 0L);
    }

    long initialDelay = asLong(config.get("initialDelay"), 1000L);
    long maxDelay = asLong(config.get("maxDelay"), 300000L);
    double mult = asDouble(config.get("backoffMultiplier"), 2.0);
    boolean jitter = Boolean.TRUE.equals(config.get("jitter"));
    double jitterPct = asDouble(config.get("jitterPercent"), 0.3);

    // Example: initialDelay 1000, multiplier 2 and retry_count 3 give 8000 ms; retry_count 9 would
    // give 512000, capped to 300000. Jitter then adds up to jitterPercent more, e.g. up to 2400 ms
    // on 8000 at 0.3, so the result can exceed maxDelay.
    long delay = Math.min((long) (initialDelay * Math.pow(mult, retryCount)), maxDelay);
    if (jitter) delay = Math.round(delay + delay * jitterPct * Math.random());
    return Map.of("shouldRetry", true, "delay", delay);
  }

  /**
   * cron takes precedence over every; a job with neither runs again one minute from now.
   */
  private static long calculateNextRun(Map<String, Object> job) {
    if (job.get("cron") instanceof String cron && !cron.isBlank()) {
      String tz = job.get("tz") == null ? "UTC" : String.valueOf(job.get("tz"));
      return nextCronRun(cron, tz);
    }
    if (job.get("every") instanceof Number n) return now() + n.longValue();
    return now() + 60_000;
  }

  /**
   * Fewer than five fields, or no match within 525,600 minutes (365 days), falls back to one
   * minute ahead. The scan starts at the next whole minute, so the current minute is never
   * returned, and an unknown zone falls back to UTC. Fields beyond the fifth are ignored.
   */
  private static long nextCronRun(String cron, String tz) {
    // Basic cron scanner for 5-field cron expressions.
    String[] p = cron.trim().split("\\s+");
    if (p.length < 5) return now() + 60_000;
    ZoneId zone;
    try { zone = ZoneId.of(tz); } catch (Exception e) { zone = ZoneId.of("UTC"); }
    LocalDateTime cursor = LocalDateTime.now(zone).truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
    for (int i = 0; i < 365 * 24 * 60; i++) {
      if (matchesCron(cursor, p)) {
        // The matched wall-clock minute is interpreted in the job's zone before converting to
        // epoch millis, so the same cron gives different instants in different zones.
        return cursor.atZone(zone).toInstant().toEpochMilli();
      }
      cursor = cursor.plusMinutes(1);
    }
    return now() + 60_000;
  }

  /**
   * Fields are minute, hour, day of month, month and day of week. When either day field is "*",
   * both must match, which reduces to the restricted one; when both are restricted, matching
   * either is enough.
   */
  private static boolean matchesCron(LocalDateTime t, String[] p) {
    boolean dom = matchPart(p[2], t.getDayOfMonth(), 1);
    boolean dow = matchDow(p[4], t.getDayOfWeek().getValue());
    boolean day = "*".equals(p[2]) || "*".equals(p[4]) ? dom && dow : dom || dow;
    return matchPart(p[0], t.getMinute())
      && matchPart(p[1], t.getHour())
      && day
      && matchPart(p[3], t.getMonthValue(), 1);
  }

  private static boolean matchPart(String expr, int value) {
    if ("*".equals(expr)) return true;
    if (expr.contains(",")) {
      for (String part : expr.split(",")) if (matchPart(part, value)) return true;
      return false;
    }
    if (expr.contains("/")) {
      String[] s = expr.split("/", 2);
      int step = Integer.parseInt(s[1]);
      if ("*".equals(s[0])) return value % step == 0;
      int base = Integer.parseInt(s[0]);
      return value >= base && ((value - base) % step == 0);
    }
    if (expr.contains("-")) {
      String[] r = expr.split("-", 2);
      int a = Integer.parseInt(r[0]);
      int b = Integer.parseInt(r[1]);
      return value >= a && value <= b;
    }
    try { return Integer.parseInt(expr) == value; } catch (NumberFormatException e) { return false; }
  }

  private static boolean matchPart(String expr, int value, int min) {
    // A step over the full range counts from the field's lowest value.
    return matchPart(expr.replace("*/", min + "/"), value);
  }

  /**
   * getDayOfWeek gives Monday=1 to Sunday=7, and mod 7 maps Sunday to 0, so both 0 and 7 in a cron
   * expression mean Sunday. A range reaching 7 also includes Sunday, e.g. "5-7" matches Friday,
   * Saturday and Sunday.
   */
  private static boolean matchDow(String expr, int dow) {
    int cronDow = dow % 7; // Sunday=0
    if ("*".equals(expr)) return true;
    if (expr.contains(",")) {
      for (String part : expr.split(",")) if (matchDow(part, dow)) return true;
      return false;
    }
    if (expr.contains("-")) {
      String[] r = expr.split("-", 2);
      int a = Integer.parseInt(r[0]);
      int b = Integer.parseInt(r[1]);
      return (cronDow >= a && cronDow <= b) || (cronDow == 0 && a <= 7 && b >= 7);
    }
    try {
      return Integer.parseInt(expr) % 7 == cronDow;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * Numbers are epoch millis and null means now; text must be an ISO-8601 instant or Instant.parse
   * throws.
   */
  private static long parseTime(Object o) {
    if (o instanceof Number n) return n.longValue();
    if (o == null) return now();
    return Instant.parse(String.valueOf(o)).toEpochMilli();
  }
  /**
   * Numbers are truncated to long (2.9 becomes 2); numeric strings are parsed, and anything else,
   * null included, yields the fallback.
   */
  private static long asLong(Object o, long fallback) {
    if (o instanceof Number n) return n.longValue();
    try { return Long.parseLong(String.valueOf(o)); } catch (Exception ignored) { return fallback; }
  }
  /**
   * Same conversion as asLong, for doubles such as backoffMultiplier and jitterPercent.
   */
  private static double asDouble(Object o, double fallback) {
    if (o instanceof Number n) return n.doubleValue();
    try { return Double.parseDouble(String.valueOf(o)); } catch (Exception ignored) { return fallback; }
  }
  /**
   * Non-map input becomes an empty immutable map.
   */
  private static Map<String, Object> map(Object o) { return o instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of(); }
  /**
   * null becomes an empty string rather than the text "null".
   */
  private static String str(Object o) { return o == null ? "" : String.valueOf(o); }
  /**
   * An explicit limit is kept; otherwise limit is set so that offset + limit equals
   * Integer.MAX_VALUE, which keeps the sum in list from overflowing. Example: offset 10 gives
   * limit 2147483637. A negative offset is treated as 0 here.
   */
  private static Map<String, Object> allMatching(Map<String, Object> filter) {
    Map<String, Object> merged = new LinkedHashMap<>();
    if (filter != null) merged.putAll(filter);
    merged.putIfAbsent("limit", Integer.MAX_VALUE - (int) Math.max(0L, asLong(merged.get("offset"), 0L)));
    return merged;
  }
  /**
   * Cron jobs get a repeat block with cron and optional tz, limit and endDate; interval jobs get
   * the same block with every instead; one-off jobs get a delay until scheduled_at, clamped at 0,
   * and a missing scheduled_at gives no delay.
   */
  private static Map<String, Object> queueOptionsFor(String jobId, Map<String, Object> job) {
    Map<String, Object> options = new LinkedHashMap<>();
    options.put("jobId", jobId);
    if (job.get("cron") instanceof String cron && !cron.isBlank()) {
      Map<String, Object> repeat = new LinkedHashMap<>();
      repeat.put("cron", cron);
      if (job.get("tz") != null) repeat.put("tz", String.valueOf(job.get("tz")));
      if (job.get("limit") != null) repeat.put("limit", asLong(job.get("limit"), 0L));
      if (job.get("end_date") != null) repeat.put("endDate", job.get("end_date"));
      options.put("repeat", repeat);
    } else if (job.get("every") instanceof Number n) {
      Map<String, Object> repeat = new LinkedHashMap<>();
      repeat.put("every", n.longValue());
      if (job.get("limit") != null) repeat.put("limit", asLong(job.get("limit"), 0L));
      if (job.get("end_date") != null) repeat.put("endDate", job.get("end_date"));
      options.put("repeat", repeat);
    } else {
      options.put("delay", Math.max(0, asLong(job.get("scheduled_at"), now()) - now()));
    }
    return options;
  }

  /**
   * Yields null for one-off jobs. Example: type "report", id "job_ab", cron "0 * * * *" and tz
   * "UTC" give "report:job_ab:::0 * * * *:UTC"; an interval of 60000 with the same type and id
   * gives "report:job_ab:::60000".
   */
  private static String buildRepeatableKey(String jobId, Map<String, Object> job) {
    String type = str(job.get("type"));
    if (job.get("cron") instanceof String cron && !cron.isBlank()) {
      String tz = str(job.get("tz"));
      return type + ":" + jobId + ":::" + cron + (tz.isBlank() ? "" : ":" + tz);
    }
    if (job.get("every") instanceof Number n) {
      return type + ":" + jobId + ":::" + n.longValue();
    }
    return null;
  }

  private static long now() { return System.currentTimeMillis(); }

  /**
   * Without Redis this returns the live stored map; with Redis it returns a fresh map parsed from
   * JSON, so changes must be written back with putJobRecord. Numbers read from JSON come back as
   * Integer or Long, which is why asLong is used on every numeric field. Any Redis or parse error
   * reads as a missing job.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> getJobRecord(String jobId) {
    if (redisConnection == null) {
      return jobs.get(jobId);
    }
    try {
      String json = redis().get(jobKey(jobId));
      return json == null ? null : mapper.readValue(json, Map.class);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Reads the old record first to learn which index sets to leave, writes the JSON with a 90-day
   * (7,776,000 s) expiry, then moves the id between status and product sets. Any failure is
   * rethrown as IllegalStateException, so callers see a failed save.
   */
  private void putJobRecord(String jobId, Map<String, Object> job) {
    if (redisConnection == null) {
      jobs.put(jobId, job);
      return;
    }
    try {
      Map<String, Object> old = getJobRecord(jobId);
      String oldStatus = old == null ? null : str(old.get("status"));
      String oldProduct = old == null ? null : str(old.get("product"));
      redis().set(jobKey(jobId), mapper.writeValueAsString(job));
      redis().expire(jobKey(jobId), 86400L * 90L);

      String newStatus = str(job.get("status"));
      String newProduct = str(job.get("product"));
      if (oldStatus != null && !oldStatus.equals(newStatus)) {
        redis().srem(statusIndexKey(oldStatus), jobId);
      }
      if (oldProduct != null && !oldProduct.equals(newProduct)) {
        redis().srem(productIndexKey(oldProduct), jobId);
      }
      redis().sadd(statusIndexKey(newStatus), jobId);
      redis().sadd(productIndexKey(newProduct), jobId);
    } catch (Exception e) {
      LOG.debug("Redis index update failed for job {}: {}", jobId, e.toString(), e);
      throw new IllegalStateException("Failed to store job " + jobId, e);
    }
  }

  /**
   * Removes the id from the sets for its current status and product before deleting the JSON;
   * returns false when no record is found.
   */
  private boolean deleteJobRecord(String jobId) {
    if (redisConnection == null) {
      return jobs.remove(jobId) != null;
    }
    Map<String, Object> old = getJobRecord(jobId);
    if (old == null) return false;
    redis().srem(statusIndexKey(str(old.get("status"))), jobId);
    redis().srem(productIndexKey(str(old.get("product"))), jobId);
    return redis().del(jobKey(jobId)) > 0;
  }

  @SuppressWarnings("unchecked")
  private List<Map<String, Object>> listJobRecords() {
    if (redisConnection == null) {
      return new ArrayList<>(jobs.values());
    }
    return listRedisJobsByIndex(null, null);
  }

  /**
   * A status filter takes precedence over a product filter when choosing index sets; with neither,
   * the seven known status sets are unioned, so a job stored under another status is not listed.
   * Duplicate ids collapse in first-seen order, ids whose JSON has expired are skipped, and on any
   * error the jobs read so far are returned.
   */
  @SuppressWarnings("unchecked")
  private List<Map<String, Object>> listRedisJobsByIndex(Object statusFilter, Object productFilter) {
    List<Map<String, Object>> out = new ArrayList<>();
    try {
      List<String> ids = new ArrayList<>();
      if (statusFilter != null) {
        List<String> statuses = statusFilter instanceof List<?> l
          ? l.stream().map(String::valueOf).toList()
          : List.of(String.valueOf(statusFilter));
        for (String s : statuses) ids.addAll(redis().smembers(statusIndexKey(s)));
      } else if (productFilter != null) {
        ids.addAll(redis().smembers(productIndexKey(String.valueOf(productFilter))));
      } else {
        for (String s : List.of("scheduled", "queued", "running", "completed", "failed", "cancelled", "paused")) {
          ids.addAll(redis().smembers(statusIndexKey(s)));
        }
      }
      Set<String> unique = new LinkedHashSet<>(ids);
      for (String id : unique) {
        String json = redis().get(jobKey(id));
        if (json != null) out.add(mapper.readValue(json, Map.class));
      }
    } catch (Exception e) {
      LOG.debug("Redis-backed jobs read failed: {}", e.toString(), e);
    }
    return out;
  }

  @SuppressWarnings("unchecked")
  private List<Map<String, Object>> listHistoryRecords(String jobId) {
    if (redisConnection == null) {
      return history.getOrDefault(jobId, List.of());
    }
    List<Map<String, Object>> out = new ArrayList<>();
    try {
      List<String> items = redis().lrange(historyKey(jobId), 0, -1);
      for (String it : items) out.add(mapper.readValue(it, Map.class));
    } catch (Exception e) {
      LOG.debug("Redis-backed history read failed for job {}: {}", jobId, e.toString(), e);
    }
    return out;
  }

  /**
   * LPUSH then LTRIM 0..99 keeps the 100 newest entries, and the key expires 30 days (2,592,000 s)
   * after the latest write. Failures are only logged, so a completed or failed run can go
   * unrecorded.
   */
  private void prependHistoryRecord(String jobId, Map<String, Object> execution) {
    if (redisConnection == null) {
      history.computeIfAbsent(jobId, k -> new ArrayList<>()).add(0, execution);
      return;
    }
    try {
      redis().lpush(historyKey(jobId), mapper.writeValueAsString(execution));
      redis().ltrim(historyKey(jobId), 0, 99);
      redis().expire(historyKey(jobId), 86400L * 30L);
    } catch (Exception e) {
      LOG.debug("Redis-backed history trim/expire failed for job {}: {}", jobId, e.toString(), e);
    }
  }

  private void deleteHistoryRecords(String jobId) {
    if (redisConnection == null) {
      history.remove(jobId);
      return;
    }
    redis().del(historyKey(jobId));
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> getWebhookRecord() {
    if (redisConnection == null) {
      return webhookConfig;
    }
    String raw = redis().get(webhookKey());
    if (raw == null || raw.isBlank()) return null;
    try {
      return mapper.readValue(raw, Map.class);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Persist failures are only logged, leaving the in-process cache as the only copy.
   */
  private void setWebhookRecord(Map<String, Object> config) {
    if (redisConnection == null) return;
    try {
      redis().set(webhookKey(), mapper.writeValueAsString(config));
    } catch (Exception e) {
      LOG.debug("Redis webhook config persist failed: {}", e.toString(), e);
    }
  }

  private void removeWebhookRecord() {
    if (redisConnection == null) return;
    redis().del(webhookKey());
  }

  /**
   * Fetches the synchronous command API of the shared connection, so each command blocks until
   * Redis replies.
   */
  private RedisCommands<String, String> redis() {
    return redisConnection.sync();
  }

  /**
   * Every key embeds the workspace id, so services for different workspaces on one Redis do not
   * share jobs, indexes, history or webhook config.
   */
  private String jobKey(String jobId) {
    return "job:" + auth.workspaceId() + ":" + jobId;
  }

  private String statusIndexKey(String status) {
    return "job_status:" + auth.workspaceId() + ":" + status;
  }

  private String productIndexKey(String product) {
    return "job_product:" + auth.workspaceId() + ":" + product;
  }

  private String historyKey(String jobId) {
    return "job_history:" + auth.workspaceId() + ":" + jobId;
  }

  private String webhookKey() {
    return "job_webhook:" + auth.workspaceId();
  }

  /**
   * Tries, in order, the number itself, epoch millis as text, an ISO-8601 instant and then a zoned
   * date-time; anything else returns the fallback, so an unreadable bound widens the range instead
   * of failing.
   */
  private static long parseTs(Object value, long fallback) {
    if (value == null) return fallback;
    if (value instanceof Number n) return n.longValue();
    String s = String.valueOf(value);
    try {
      return Long.parseLong(s);
    } catch (Exception ignored) {}
    try {
      return Instant.parse(s).toEpochMilli();
    } catch (Exception ignored) {}
    try {
      return ZonedDateTime.parse(s).toInstant().toEpochMilli();
    } catch (Exception ignored) {}
    return fallback;
  }
}
