/*
 * Keeps a per-workspace job queue in Redis through Redisson, in four maps plus a failed map and
 * one sorted set, all named from queue:<workspaceId>:<queueName>. Job JSON lives in the jobs map,
 * and due times in epoch millis are the scores in the schedule set. Repeating definitions sit in
 * repeatables, claims sit in locks as token|expiry, and copies of failed payloads go to failed. A
 * worker claims with claimDueJobsWithLock, then calls ack or fail with the token it got back. A
 * claim takes the job off the schedule, and ack or fail either reschedules a repeating job or
 * deletes it, while each claim first sweeps expired locks back onto the schedule.
 */
package app.zalravan.sdk.jobs;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.redisson.api.RMap;
import org.redisson.api.RScoredSortedSet;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RedissonJobQueueAdapter implements JobsService.JobQueueAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(RedissonJobQueueAdapter.class);

/**
 * Pairs a claimed job's payload with the random token that ack and fail must present to prove the
 * claim is still held.
 */
public static final class LockedJob {
        private final String workerToken;
        private final Map<String, Object> payload;
        public LockedJob(String workerToken, Map<String, Object> payload) {
            this.workerToken = workerToken;
            this.payload = payload;
        }
        public String workerToken() { return workerToken; }
        public Map<String, Object> payload() { return payload; }
    }
    private final RedissonClient redisson;
    private final String workspaceId;
    private final String queueName;
    /**
     * Converts payloads to and from the JSON strings stored in the Redis maps.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public RedissonJobQueueAdapter(RedissonClient redisson, String workspaceId) {
        // Uses zalravan_jobs as the queue name, so every key starts with
        // queue:<workspaceId>:zalravan_jobs.
        this(redisson, workspaceId, "zalravan_jobs");
    }

    public RedissonJobQueueAdapter(RedissonClient redisson, String workspaceId, String queueName) {
        this.redisson = redisson;
        this.workspaceId = workspaceId;
        this.queueName = queueName;
    }

    @Override
    public void add(String jobId, String type, Map<String, Object> input, Map<String, Object> options) {
        try {
            // The payload is stored under its jobId, so adding an existing jobId overwrites the
            // payload and moves its schedule score rather than creating a second entry.
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("jobId", jobId);
            payload.put("type", type);
            payload.put("input", input == null ? Map.of() : input);
            payload.put("options", options == null ? Map.of() : options);
            payload.putIfAbsent("repeatCount", 0L);
            payload.put("updated_at", System.currentTimeMillis());
            jobsMap().put(jobId, mapper.writeValueAsString(payload));

            long score = scheduledScore(options);
            scheduleSet().add(score, jobId);

            // Only options carrying a repeat map with cron or every produce a key here;
            // nextRepeatSchedule stops rescheduling once that repeatables entry is gone.
            String repeatableKey = extractRepeatableKey(jobId, type, options);
            if (repeatableKey != null) {
                repeatablesMap().put(repeatableKey, mapper.writeValueAsString(payload));
            }
        } catch (Exception e) {
            // Any serialization or Redis error is wrapped with the job and queue names, and writes
            // made before the failure stay in place.
            throw new IllegalStateException("Failed to enqueue job " + jobId + " in queue " + queueName, e);
        }
    }

    @Override
    public void remove(String jobId) {
        // Deletes only the payload and the schedule entry; lock, repeatables and failed entries
        // are left as they are.
        jobsMap().remove(jobId);
        scheduleSet().remove(jobId);
    }

    public List<Map<String, Object>> claimDueJobs(int limit) {
        // Claims with a fixed 30-second lock and returns only the payloads. Because the tokens are
        // dropped, these claims end when the lock expires and reclaimExpiredLocks puts the job
        // back.
        List<LockedJob> locked = claimDueJobsWithLock(limit, 30_000L);
        List<Map<String, Object>> out = new ArrayList<>();
        for (LockedJob j : locked) out.add(j.payload());
        return out;
    }

    public List<LockedJob> claimDueJobsWithLock(int limit, long lockMs) {
        // Expired claims go back on the schedule first, so they can be picked up in this same
        // call.
        reclaimExpiredLocks();
        long now = System.currentTimeMillis();
        // Reads due entries scored 0 to now inclusive, lowest score first, and applies limit
        // before locking. A job that is missing, unparseable or already locked still uses up a
        // slot, so fewer than limit jobs may come back.
        return scheduleSet().entryRange(0, true, now, true).stream()
                .limit(limit)
                .map(entry -> entry.getValue())
                .map(jobId -> {
                    String payload = jobsMap().get(jobId);
                    if (payload == null) return null;
                    try {
                        Map<String, Object> parsed = mapper.readValue(payload, Map.class);
                        // A fresh token per claim is what separates this worker's lock from any
                        // later claimant's.
                        String token = UUID.randomUUID().toString();
                        if (!tryLock(jobId, token, lockMs)) return null;
                        // claim: take the job off the schedule; ack/fail or an
                        // expired lock puts it back.
                        scheduleSet().remove(jobId);
                        return new LockedJob(token, parsed);
                    } catch (Exception ignored) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Without the matching token nothing happens, so a worker whose lock expired and was retaken
     * cannot finish the other worker's run.
     */
    public void ack(String jobId, String workerToken) {
        if (!ownsLock(jobId, workerToken)) return;
        String payloadRaw = jobsMap().get(jobId);
        // When the payload was deleted meanwhile, for example by remove, only the lock is
        // released.
        if (payloadRaw == null) {
            locksMap().remove(jobId);
            return;
        }
        try {
            Map<String, Object> payload = mapper.readValue(payloadRaw, Map.class);
            Long next = nextRepeatSchedule(payload);
            // A repeating job keeps its payload with repeatCount incremented and attemptsMade
            // reset, and goes back on the schedule at its next run time. A one-off job is deleted.
            if (next != null) {
                long repeatCount = payload.get("repeatCount") instanceof Number n ? n.longValue() : 0L;
                payload.put("repeatCount", repeatCount + 1);
                payload.put("attemptsMade", 0L);
                payload.put("updated_at", System.currentTimeMillis());
                jobsMap().put(jobId, mapper.writeValueAsString(payload));
                scheduleSet().add(next, jobId);
            } else {
                jobsMap().remove(jobId);
                scheduleSet().remove(jobId);
            }
        } catch (Exception ignored) {
            // Any error while parsing, computing the next run or re-serializing drops the job
            // outright.
            jobsMap().remove(jobId);
            scheduleSet().remove(jobId);
        }
        // The lock is released last, so while the job is rescheduled a claimer sees an unexpired
        // lock and tryLock refuses it.
        locksMap().remove(jobId);
    }

    public void fail(String jobId, String workerToken, String error, Long retryDelayMs) {
        if (!ownsLock(jobId, workerToken)) return;
        String payloadRaw = jobsMap().get(jobId);
        if (payloadRaw == null) {
            locksMap().remove(jobId);
            return;
        }
        try {
            Map<String, Object> payload = mapper.readValue(payloadRaw, Map.class);
            payload.put("lastError", error);
            payload.put("updated_at", System.currentTimeMillis());
            // Keeps the latest failed payload per jobId with lastError, written before repeatCount
            // changes, so it records the count of the run that failed.
            failedMap().put(jobId, mapper.writeValueAsString(payload));
            Long next = nextRepeatSchedule(payload);
            // Only repeating jobs are rescheduled, at their normal next run time. A one-off failed
            // job leaves the queue and remains only in the failed map.
            if (next != null) {
                long repeatCount = payload.get("repeatCount") instanceof Number n ? n.longValue() : 0L;
                payload.put("repeatCount", repeatCount + 1);
                jobsMap().put(jobId, mapper.writeValueAsString(payload));
                scheduleSet().add(next, jobId);
            } else {
                jobsMap().remove(jobId);
                scheduleSet().remove(jobId);
            }
        } catch (Exception e) {
            // Errors are logged and the job is removed; the finally block still releases the lock.
            LOG.debug("Failed to fail/reschedule Redisson job {}: {}", jobId, e.toString(), e);
            jobsMap().remove(jobId);
            scheduleSet().remove(jobId);
        } finally {
            locksMap().remove(jobId);
        }
    }

    @Override
    public void removeRepeatableByKey(String repeatableKey) {
        // Null or blank keys are ignored. Once a key is removed, nextRepeatSchedule returns null,
        // so the job ends after its current run.
        if (repeatableKey == null || repeatableKey.isBlank()) return;
        repeatablesMap().remove(repeatableKey);
    }

    /**
     * Example: delay 5000 at now=1,000,000 gives 1,005,000. A negative delay counts as 0, and a
     * missing or non-numeric delay means due now.
     */
    private long scheduledScore(Map<String, Object> options) {
        long now = System.currentTimeMillis();
        if (options == null) return now;
        Object delay = options.get("delay");
        if (delay instanceof Number n) return now + Math.max(0, n.longValue());
        return now;
    }

    /**
     * Null means no further run: no repeat map, repeatable removed, limit reached, endDate passed, neither every nor
     * cron set, or the next run past endDate. A limit of zero or less never stops repeats.
     */
    private Long nextRepeatSchedule(Map<String, Object> payload) {
        Object optionsObj = payload.get("options");
        if (!(optionsObj instanceof Map<?, ?> om)) return null;
        Map<String, Object> options = (Map<String, Object>) om;
        Object repeatObj = options.get("repeat");
        if (!(repeatObj instanceof Map<?, ?> rm)) return null;
        Map<String, Object> repeat = (Map<String, Object>) rm;
        // The key is rebuilt from the stored payload the same way add built it, so the job repeats
        // only while that key is still present.
        String repeatableKey = extractRepeatableKey(String.valueOf(payload.get("jobId")), String.valueOf(payload.get("type")), options);
        if (repeatableKey != null && !repeatablesMap().containsKey(repeatableKey)) return null;

        long repeatCount = payload.get("repeatCount") instanceof Number n ? n.longValue() : 0L;
        Long limit = repeat.get("limit") instanceof Number n ? n.longValue() : null;
        // Example: with limit 3, acks at repeatCount 0, 1 and 2 reschedule, and the ack at
        // repeatCount 3 returns null.
        if (limit != null && limit > 0 && repeatCount >= limit) return null;
        Long endDateTs = parseEpochMillis(repeat.get("endDate"));
        if (endDateTs != null && System.currentTimeMillis() >= endDateTs) return null;

        if (repeat.get("every") instanceof Number every) {
            // Intervals under one second are raised to 1000 ms: every 250 gives now+1000, and
            // every 60000 gives now+60000. A numeric every takes precedence over cron.
            long next = System.currentTimeMillis() + Math.max(1000, every.longValue());
            if (endDateTs != null && next > endDateTs) return null;
            return next;
        }
        if (repeat.get("cron") instanceof String cron && !cron.isBlank()) {
            // A missing tz means UTC, and nextCronRun also falls back to UTC for an unknown zone
            // id.
            String tz = repeat.get("tz") == null ? "UTC" : String.valueOf(repeat.get("tz"));
            long next = nextCronRun(cron, tz);
            if (endDateTs != null && next > endDateTs) return null;
            return next;
        }
        return null;
    }

    private boolean tryLock(String jobId, String token, long lockMs) {
        long now = System.currentTimeMillis();
        // Locks last at least one second and are stored as token|expiryMillis; for example, token
        // abc at now 1000 with lockMs 30000 gives abc|31000.
        long expiresAt = now + Math.max(1000, lockMs);
        String current = locksMap().get(jobId);
        if (current != null) {
            String[] parts = current.split("\\|", 2);
            if (parts.length == 2) {
                // A value without a separator does not block the claim, and an unparseable expiry
                // counts as 0, which means expired.
                long curExp = parseLong(parts[1], 0);
                if (curExp > now) return false;
            }
        }
        // putIfAbsent, and replace against the value just read, are atomic checks, so when two
        // workers race for the same free or expired lock only one write succeeds.
        if (current == null) return locksMap().putIfAbsent(jobId, token + "|" + expiresAt) == null;
        return locksMap().replace(jobId, current, token + "|" + expiresAt);
    }

    private void reclaimExpiredLocks() {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, String> e : locksMap().entrySet()) {
            String jobId = e.getKey();
            // A malformed value counts as expiry 0, so it is cleared like any expired lock.
            String[] parts = e.getValue() == null ? new String[0] : e.getValue().split("\\|", 2);
            long expiresAt = parts.length == 2 ? parseLong(parts[1], 0) : 0;
            if (expiresAt > now) continue;
            locksMap().remove(jobId);
            // The job is made due immediately only if its payload still exists.
            if (jobsMap().containsKey(jobId)) {
                scheduleSet().add(now, jobId);
            }
        }
    }

    private boolean ownsLock(String jobId, String token) {
        String current = locksMap().get(jobId);
        if (current == null) return false;
        String[] parts = current.split("\\|", 2);
        if (parts.length == 0) return false;
        // Compares the token with the part before the first |.
        return token.equals(parts[0]);
    }

    private String extractRepeatableKey(String jobId, String type, Map<String, Object> options) {
        if (options == null) return null;
        Object repeat = options.get("repeat");
        if (!(repeat instanceof Map<?, ?> m)) return null;
        Map<String, Object> repeatMap = (Map<String, Object>) m;
        Object cron = repeatMap.get("cron");
        Object every = repeatMap.get("every");
        Object tz = repeatMap.get("tz");
        // cron wins over every when both are set. For example, type report, jobId j1, cron 0 * * *
        // * and tz UTC give report:j1:::0 * * * *:UTC, and every 5000 alone gives
        // report:j1:::5000.
        if (cron != null) {
            String tzSuffix = tz == null ? "" : (":" + tz);
            return type + ":" + jobId + ":::" + cron + tzSuffix;
        }
        if (every != null) {
            return type + ":" + jobId + ":::" + every;
        }
        return null;
    }

    private RMap<String, String> jobsMap() {
        // Each accessor builds the Redisson handle on every call from workspaceId and queueName,
        // so adapters with the same pair share one queue.
        return redisson.getMap("queue:" + workspaceId + ":" + queueName + ":jobs");
    }

    private RScoredSortedSet<String> scheduleSet() {
        return redisson.getScoredSortedSet("queue:" + workspaceId + ":" + queueName + ":schedule");
    }

    private RMap<String, String> repeatablesMap() {
        return redisson.getMap("queue:" + workspaceId + ":" + queueName + ":repeatables");
    }

    private RMap<String, String> locksMap() {
        return redisson.getMap("queue:" + workspaceId + ":" + queueName + ":locks");
    }

    private RMap<String, String> failedMap() {
        return redisson.getMap("queue:" + workspaceId + ":" + queueName + ":failed");
    }

    private static long parseLong(String v, long fallback) {
        try { return Long.parseLong(v); } catch (Exception ignored) { return fallback; }
    }

    private static Long parseEpochMillis(Object value) {
        if (value == null) return null;
        // Accepts epoch millis as a number or numeric string, or ISO-8601 instant text. Anything
        // else yields null, which turns the endDate check off.
        if (value instanceof Number n) return n.longValue();
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (Exception ignored) {}
        try {
            return Instant.parse(String.valueOf(value)).toEpochMilli();
        } catch (Exception ignored) {}
        return null;
    }

    private static long nextCronRun(String cron, String tz) {
        String[] p = cron.trim().split("\\s+");
        // Only the first five fields are read, and fewer than five falls back to one minute from
        // now.
        if (p.length < 5) return System.currentTimeMillis() + 60_000;
        ZoneId zone;
        try { zone = ZoneId.of(tz); } catch (Exception ignored) { zone = ZoneId.of("UTC"); }
        // Scanning starts at the next whole minute, so the current minute is never returned. It
        // covers at most 525,600 minutes (365 days), and finding no match there also yields now
        // plus one minute.
        LocalDateTime cursor = LocalDateTime.now(zone).truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
        for (int i = 0; i < 365 * 24 * 60; i++) {
            if (matchesCron(cursor, p)) {
                return cursor.atZone(zone).toInstant().toEpochMilli();
            }
            cursor = cursor.plusMinutes(1);
        }
        return System.currentTimeMillis() + 60_000;
    }

    private static boolean matchesCron(LocalDateTime t, String[] p) {
        boolean dom = matchPart(p[2].replace("*/", "1/"), t.getDayOfMonth());
        boolean dow = matchDow(p[4], t.getDayOfWeek().getValue());
        // When either day field is *, both must match, and the * side always does; when both are
        // restricted, matching either one is enough.
        boolean day = "*".equals(p[2]) || "*".equals(p[4]) ? dom && dow : dom || dow;
        return matchPart(p[0], t.getMinute())
                && matchPart(p[1], t.getHour())
                && day
                && matchPart(p[3].replace("*/", "1/"), t.getMonthValue());
    }

    private static boolean matchPart(String expr, int value) {
        if ("*".equals(expr)) return true;
        if (expr.contains(",")) {
            for (String part : expr.split(",")) {
                if (matchPart(part, value)) return true;
            }
            return false;
        }
        if (expr.contains("/")) {
            String[] s = expr.split("/", 2);
            int step = Integer.parseInt(s[1]);
            if ("*".equals(s[0])) return value % step == 0;
            int base = Integer.parseInt(s[0]);
            return value >= base && (value - base) % step == 0;
        }
        if (expr.contains("-")) {
            String[] r = expr.split("-", 2);
            int a = Integer.parseInt(r[0]), b = Integer.parseInt(r[1]);
            return value >= a && value <= b;
        }
        // A single token that is not a number matches nothing.
        try {
            return Integer.parseInt(expr) == value;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean matchDow(String expr, int dow) {
        // normalize java.time: Monday=1..Sunday=7 -> cron Sunday=0..Saturday=6
        int cronDow = dow % 7;
        if ("*".equals(expr)) return true;
        if (expr.contains(",")) {
            for (String part : expr.split(",")) {
                // The raw java.time value is passed down, so each part normalizes it again.
                if (matchDow(part, dow)) return true;
            }
            return false;
        }
        if (expr.contains("-")) {
            String[] r = expr.split("-", 2);
            // Sunday matches as either 0 or 7.
            int a = Integer.parseInt(r[0]);
            int b = Integer.parseInt(r[1]);
            // Example: 5-7 on a Sunday gives cronDow 0, which fails the first test but passes the
            // second because the range reaches 7.
            return (cronDow >= a && cronDow <= b) || (cronDow == 0 && a <= 7 && b >= 7);
        }
        try {
            return (Integer.parseInt(expr) % 7) == cronDow;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
