package app.zalravan.sdk.warehouse.transactions;

import app.zalravan.sdk.core.errors.ZalravanError;
import app.zalravan.sdk.warehouse.parser.QueryValidationError;
import app.zalravan.sdk.warehouse.types.WarehouseTransactionTypes;
import app.zalravan.sdk.warehouse.types.WarehouseTransactionTypes.RetryConfig;
import app.zalravan.sdk.warehouse.types.WarehouseTransactionTypes.SagaIsolation;
import app.zalravan.sdk.warehouse.types.WarehouseTransactionTypes.SagaStatus;
import app.zalravan.sdk.warehouse.types.WarehouseTransactionTypes.StepStatus;
import app.zalravan.sdk.warehouse.types.WarehouseTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * Runs a warehouse transaction as a SAGA: the main query, then each operation in order, each
 * through the executor. When a step fails, the steps already completed are compensated in reverse
 * order by running their "compensation" query.
 *
 * <p>The transaction map holds "operations" ([{id, order, operation}]) and may set "timeout" (ms,
 * for the whole saga), "isolation" (a {@link SagaIsolation} name) and "retry" (the fields of
 * {@link RetryConfig}). A step's compensation is the "compensation" map inside its query, as
 * WarehouseService.transaction passes each operation; the main query's likewise. Compensations
 * are never sent to the executor as part of the step's query.</p>
 *
 * <p>The saga state is saved after every change through the state hooks, or in memory when there
 * is no loadState hook.</p>
 */
public class WarehouseSagaOrchestrator {

    private static final String MAIN_STEP = "main";
    /**
     * In-memory states beyond this count are dropped, least recently used first.
     */
    private static final int MAX_SAGAS_IN_MEMORY = 1000;

    private final Function<Map<String, Object>, Map<String, Object>> executor;
    private final Long defaultTimeoutMs;
    private final WarehouseTypes.SagaStateHooks hooks;
    /**
     * Serializable sagas hold this lock while they run, so they never overlap each other.
     */
    private final Object serializableLock = new Object();
    /**
     * Access-ordered, so removeEldestEntry drops the least recently used saga. Guarded by itself.
     */
    private final Map<String, Map<String, Object>> sagas = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Map<String, Object>> eldest) {
            return size() > MAX_SAGAS_IN_MEMORY;
        }
    };

    /**
     * A null or non-positive timeout means no time limit; null hooks keep the state in memory.
     */
    public WarehouseSagaOrchestrator(Function<Map<String, Object>, Map<String, Object>> executor,
                                     Long defaultTimeoutMs,
                                     WarehouseTypes.SagaStateHooks hooks) {
        this.executor = Objects.requireNonNull(executor, "executor");
        this.defaultTimeoutMs = defaultTimeoutMs;
        this.hooks = hooks;
    }

    /**
     * Runs the saga and returns {sagaId, status, stepResults, executionTime}, where stepResults
     * holds each step's result under "main" and the operation ids, in run order. A failed saga is
     * compensated and returned with its final status and "error"; its state stays readable
     * through getState.
     */
    public Map<String, Object> execute(Map<String, Object> mainQuery, Map<String, Object> tx) {
        Objects.requireNonNull(mainQuery, "mainQuery");
        Map<String, Object> options = tx == null ? Map.of() : tx;
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("sagaId", WarehouseTransactionTypes.generateSagaId());
        state.put("status", SagaStatus.pending.name());
        state.put("isolation", isolation(options.get("isolation")).name());
        Long timeout = options.get("timeout") instanceof Number n ? Long.valueOf(n.longValue()) : defaultTimeoutMs;
        if (timeout != null) state.put("timeout", timeout);
        if (options.get("retry") instanceof Map<?, ?> retry) state.put("retry", new LinkedHashMap<>(retry));
        state.put("steps", buildSteps(mainQuery, options.get("operations")));
        state.put("stepResults", new LinkedHashMap<String, Object>());
        state.put("startedAt", System.currentTimeMillis());
        state.put("executionTime", 0L);
        persist(state);
        return run(state);
    }

    /**
     * Continues a saga left pending, executing or compensating, for example by a crash: steps not
     * yet completed run again, or the compensation goes on. A finished saga is returned as it is.
     * The time limit counts from the resume.
     */
    public Map<String, Object> resume(String sagaId) {
        Map<String, Object> state = load(sagaId);
        if (state == null) {
            throw new IllegalArgumentException("Saga not found: " + sagaId);
        }
        return run(state);
    }

    /**
     * A copy of the saved state, or null for an unknown saga id.
     */
    public Map<String, Object> getState(String sagaId) {
        return load(sagaId);
    }

    private Map<String, Object> run(Map<String, Object> state) {
        if (isolation(state.get("isolation")) == SagaIsolation.serializable) {
            synchronized (serializableLock) {
                return drive(state);
            }
        }
        return drive(state);
    }

    private Map<String, Object> drive(Map<String, Object> state) {
        long started = System.currentTimeMillis();
        String sagaId = String.valueOf(state.get("sagaId"));
        Long timeout = state.get("timeout") instanceof Number n ? Long.valueOf(n.longValue()) : null;
        long deadline = timeout != null && timeout > 0 ? started + timeout : Long.MAX_VALUE;
        RetryConfig retry = retryConfig(state.get("retry"));
        List<Map<String, Object>> steps = steps(state);
        Map<String, Object> stepResults = stepResults(state);

        SagaStatus status = SagaStatus.valueOf(String.valueOf(state.get("status")));
        if (!WarehouseTransactionTypes.isSagaInProgress(status)) {
            return result(state);
        }

        RuntimeException failure = null;
        if (status != SagaStatus.compensating) {
            state.put("status", SagaStatus.executing.name());
            persist(state);
            for (int i = 0; i < steps.size(); i++) {
                Map<String, Object> step = steps.get(i);
                StepStatus stepStatus = StepStatus.valueOf(String.valueOf(step.get("status")));
                if (stepStatus == StepStatus.completed || stepStatus == StepStatus.skipped) continue;
                String stepId = String.valueOf(step.get("id"));
                step.put("status", StepStatus.executing.name());
                step.put("startedAt", System.currentTimeMillis());
                step.remove("error");
                persist(state);
                try {
                    Map<String, Object> result = runWithRetry(castMap(step.get("operation")), retry, deadline, step, "attempts",
                            "Saga " + sagaId + " timed out after " + timeout + " ms");
                    step.put("status", StepStatus.completed.name());
                    step.put("completedAt", System.currentTimeMillis());
                    stepResults.put(stepId, result);
                    persist(state);
                } catch (RuntimeException e) {
                    failure = e;
                    step.put("status", StepStatus.failed.name());
                    step.put("completedAt", System.currentTimeMillis());
                    step.put("error", message(e));
                    state.put("failedStep", stepId);
                    state.put("error", "Step '" + stepId + "' failed: " + message(e));
                    for (int j = i + 1; j < steps.size(); j++) {
                        steps.get(j).put("status", StepStatus.skipped.name());
                    }
                    state.put("status", SagaStatus.compensating.name());
                    persist(state);
                    break;
                }
            }
            if (failure == null) {
                state.put("status", SagaStatus.committed.name());
                finish(state, started);
                return result(state);
            }
        }

        compensate(state, steps, retry);
        finish(state, started);
        return result(state);
    }

    /**
     * Runs the compensation of each completed step, last step first. Compensations ignore the
     * time limit. The saga ends rolled_back when every completed step was compensated, failed
     * when a compensation failed, and partially_committed when a completed step had none.
     */
    private void compensate(Map<String, Object> state, List<Map<String, Object>> steps, RetryConfig retry) {
        boolean compensationFailed = false;
        boolean leftCommitted = false;
        for (int i = steps.size() - 1; i >= 0; i--) {
            Map<String, Object> step = steps.get(i);
            if (StepStatus.compensation_failed.name().equals(String.valueOf(step.get("status")))) compensationFailed = true;
            if (!StepStatus.completed.name().equals(String.valueOf(step.get("status")))) continue;
            if (!(step.get("compensation") instanceof Map<?, ?> compensation)) {
                leftCommitted = true;
                continue;
            }
            try {
                runWithRetry(castMap(compensation), retry, Long.MAX_VALUE, step, "compensationAttempts", null);
                step.put("status", StepStatus.compensated.name());
            } catch (RuntimeException e) {
                step.put("status", StepStatus.compensation_failed.name());
                step.put("compensationError", message(e));
                compensationFailed = true;
            }
            persist(state);
        }
        SagaStatus status = compensationFailed ? SagaStatus.failed
                : leftCommitted ? SagaStatus.partially_committed
                : SagaStatus.rolled_back;
        state.put("status", status.name());
    }

    /**
     * Runs one query, retrying as the retry config allows. Without a config a query runs once.
     * Delays start at initialDelay (default 0) and grow by backoffMultiplier (default 2), capped
     * at maxDelay and at the deadline. With retryOn set, only errors whose class name, code or
     * message contains one of its entries (ignoring case) are retried. Validation errors are never
     * retried.
     */
    private Map<String, Object> runWithRetry(Map<String, Object> query, RetryConfig retry, long deadline,
                                             Map<String, Object> step, String attemptsKey, String timeoutMessage) {
        int maxAttempts = retry != null && retry.maxAttempts() != null ? Math.max(1, retry.maxAttempts()) : 1;
        double multiplier = retry != null && retry.backoffMultiplier() != null ? retry.backoffMultiplier() : 2.0;
        long delay = retry != null && retry.initialDelay() != null ? Math.max(0L, retry.initialDelay()) : 0L;
        for (int attempt = 1; ; attempt++) {
            if (System.currentTimeMillis() >= deadline) {
                throw new IllegalStateException(timeoutMessage);
            }
            step.put(attemptsKey, attempt);
            try {
                Map<String, Object> result = executor.apply(query);
                return result == null ? new LinkedHashMap<>() : result;
            } catch (RuntimeException e) {
                if (attempt >= maxAttempts || !retryable(e, retry)) throw e;
                long wait = delay;
                if (retry.maxDelay() != null) wait = Math.min(wait, retry.maxDelay());
                if (deadline != Long.MAX_VALUE) wait = Math.min(wait, Math.max(0L, deadline - System.currentTimeMillis()));
                sleep(wait, e);
                delay = (long) (delay * multiplier);
            }
        }
    }

    private static boolean retryable(RuntimeException e, RetryConfig retry) {
        if (e instanceof QueryValidationError) return false;
        if (retry.retryOn() == null || retry.retryOn().isEmpty()) return true;
        String haystack = (e.getClass().getSimpleName() + " "
                + (e instanceof ZalravanError ze ? ze.code() + " " : "")
                + message(e)).toLowerCase();
        for (String token : retry.retryOn()) {
            if (token != null && !token.isBlank() && haystack.contains(token.toLowerCase())) return true;
        }
        return false;
    }

    private static void sleep(long ms, RuntimeException failure) {
        if (ms <= 0) return;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
            // Stop retrying and report the step's own error, keeping the interrupt flag set.
            Thread.currentThread().interrupt();
            throw failure;
        }
    }

    /**
     * The main query is the first step, with id "main" and order 0. Operations follow sorted by
     * "order" (a stable sort; a missing order counts as the 1-based position). A missing id is
     * generated from the entry's "name" or its query's operation.
     */
    private static List<Map<String, Object>> buildSteps(Map<String, Object> mainQuery, Object operations) {
        List<Map<String, Object>> steps = new ArrayList<>();
        steps.add(step(MAIN_STEP, 0, mainQuery, mainQuery.get("compensation")));
        List<Map<String, Object>> rest = new ArrayList<>();
        if (operations instanceof List<?> list) {
            for (int i = 0; i < list.size(); i++) {
                if (!(list.get(i) instanceof Map<?, ?> entry) || !(entry.get("operation") instanceof Map<?, ?> op)) {
                    throw new IllegalArgumentException("Transaction operation at index " + i + " requires an operation map");
                }
                Map<String, Object> query = castMap(op);
                String id = entry.get("id") == null ? "" : String.valueOf(entry.get("id"));
                if (id.isBlank()) {
                    Object name = entry.get("name") != null ? entry.get("name") : query.get("operation");
                    id = WarehouseTransactionTypes.generateStepId(name == null ? null : String.valueOf(name));
                }
                int order = entry.get("order") instanceof Number n ? n.intValue() : i + 1;
                rest.add(step(id, order, query, query.get("compensation")));
            }
        }
        rest.sort((a, b) -> Integer.compare((Integer) a.get("order"), (Integer) b.get("order")));
        for (Map<String, Object> step : rest) {
            for (Map<String, Object> other : steps) {
                if (other.get("id").equals(step.get("id"))) {
                    throw new IllegalArgumentException("Duplicate transaction step id: " + step.get("id"));
                }
            }
            steps.add(step);
        }
        return steps;
    }

    private static Map<String, Object> step(String id, int order, Map<String, Object> query, Object compensation) {
        Map<String, Object> operation = new LinkedHashMap<>(query);
        operation.remove("compensation");
        Map<String, Object> step = new LinkedHashMap<>();
        step.put("id", id);
        step.put("order", order);
        step.put("status", StepStatus.pending.name());
        step.put("operation", operation);
        if (compensation instanceof Map<?, ?> c) step.put("compensation", new LinkedHashMap<>(c));
        step.put("attempts", 0);
        return step;
    }

    private static SagaIsolation isolation(Object value) {
        if (value == null || String.valueOf(value).isBlank()) return SagaIsolation.best_effort;
        try {
            return SagaIsolation.valueOf(String.valueOf(value));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid saga isolation: " + value);
        }
    }

    private static RetryConfig retryConfig(Object value) {
        if (!(value instanceof Map<?, ?> m)) return null;
        List<String> retryOn = m.get("retryOn") instanceof List<?> l ? l.stream().map(String::valueOf).toList() : null;
        return new RetryConfig(
                m.get("maxAttempts") instanceof Number n ? Integer.valueOf(n.intValue()) : null,
                m.get("initialDelay") instanceof Number n ? Long.valueOf(n.longValue()) : null,
                m.get("maxDelay") instanceof Number n ? Long.valueOf(n.longValue()) : null,
                m.get("backoffMultiplier") instanceof Number n ? Double.valueOf(n.doubleValue()) : null,
                retryOn);
    }

    /**
     * executionTime adds up the time of every run of the saga, so time between a crash and a
     * resume is not counted.
     */
    private void finish(Map<String, Object> state, long started) {
        long now = System.currentTimeMillis();
        long before = state.get("executionTime") instanceof Number n ? n.longValue() : 0L;
        state.put("executionTime", before + (now - started));
        state.put("completedAt", now);
        persist(state);
    }

    private static Map<String, Object> result(Map<String, Object> state) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("sagaId", state.get("sagaId"));
        out.put("status", state.get("status"));
        out.put("stepResults", new LinkedHashMap<>(stepResults(state)));
        out.put("executionTime", state.get("executionTime") instanceof Number n ? n.longValue() : 0L);
        if (state.get("error") != null) out.put("error", state.get("error"));
        return out;
    }

    private void persist(Map<String, Object> state) {
        Map<String, Object> snapshot = copyState(state);
        if (hooks != null && hooks.persistState() != null) {
            hooks.persistState().accept(snapshot);
        }
        // Memory holds the state whenever there is no loadState hook to read it back.
        if (hooks == null || hooks.loadState() == null) {
            synchronized (sagas) {
                sagas.put(String.valueOf(state.get("sagaId")), snapshot);
            }
        }
    }

    private Map<String, Object> load(String sagaId) {
        Map<String, Object> state;
        if (hooks != null && hooks.loadState() != null) {
            state = hooks.loadState().apply(sagaId);
        } else {
            synchronized (sagas) {
                state = sagas.get(sagaId);
            }
        }
        return state == null ? null : copyState(state);
    }

    /**
     * Copies the state, its steps and its step results into fresh mutable maps, so neither the
     * store nor the caller shares them with a running saga.
     */
    private static Map<String, Object> copyState(Map<String, Object> state) {
        Map<String, Object> copy = new LinkedHashMap<>(state);
        List<Map<String, Object>> steps = new ArrayList<>();
        if (state.get("steps") instanceof List<?> list) {
            for (Object s : list) {
                if (s instanceof Map<?, ?> m) steps.add(castMap(m));
            }
        }
        copy.put("steps", steps);
        copy.put("stepResults", state.get("stepResults") instanceof Map<?, ?> r ? castMap(r) : new LinkedHashMap<String, Object>());
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> steps(Map<String, Object> state) {
        return (List<Map<String, Object>>) state.get("steps");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> stepResults(Map<String, Object> state) {
        return (Map<String, Object>) state.get("stepResults");
    }

    /**
     * A shallow, mutable copy.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object value) {
        return new LinkedHashMap<>((Map<String, Object>) value);
    }

    private static String message(Throwable e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
}
