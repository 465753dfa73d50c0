package app.zalravan.sdk.features.executor;

import app.zalravan.sdk.features.FeatureExecutionContext;
import app.zalravan.sdk.features.FeatureLocalExecutor;
import app.zalravan.sdk.features.executor.state.FeatureCheckpoint;
import app.zalravan.sdk.features.executor.state.FeatureExecutionState;
import app.zalravan.sdk.features.executor.state.FeatureRollbackInfo;
import app.zalravan.sdk.features.executor.state.FeatureSignal;
import app.zalravan.sdk.features.executor.state.FeatureStatus;
import app.zalravan.sdk.features.executor.state.FeatureStepState;
import app.zalravan.sdk.features.executor.state.StepKind;
import app.zalravan.sdk.features.executor.state.StepStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Default local feature executor.
 *
 * <p>Walks the "steps" of the feature definition in order. A step is a map with "step_tag" and
 * "type" (see BootstrapFeatureStep) and optional "retries". There are no platform services in a
 * local run, so a step does the following:</p>
 * <ul>
 *   <li>checkpoint: records a {@link FeatureCheckpoint} of the outputs so far;</li>
 *   <li>signal and wait: wait on the signal named by the step tag. The signal is taken from the
 *   input's "signals" map or from a signal this feature received earlier. Without it the run
 *   pauses, and resume continues there once the input carries the signal;</li>
 *   <li>custom (also any unknown type): cannot run locally and fails;</li>
 *   <li>every other kind: outputs what it would run, its type, the tags it names and the input.</li>
 * </ul>
 * <p>A failed step is retried up to "retries" more times (the step's value, else 0). If it still
 * fails, the completed steps are rolled back in reverse order, which drops their outputs. Finished
 * runs are remembered per feature id, so replay and resume can carry over the earlier outputs.</p>
 */
public class DefaultFeatureExecutor implements FeatureLocalExecutor {

    /**
     * The least recently used run is forgotten once this many feature ids are remembered.
     */
    private static final int MAX_REMEMBERED_RUNS = 1000;
    private static final List<String> TAG_FIELDS = List.of("access_tag", "action_tag", "notification_tag", "message_tag", "storage_tag");

    /**
     * Access-ordered, so removeEldestEntry drops the least recently used run. Guarded by itself.
     */
    private final Map<String, FeatureExecutionState> runs = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, FeatureExecutionState> eldest) {
            return size() > MAX_REMEMBERED_RUNS;
        }
    };

    public DefaultFeatureExecutor() {
    }

    @Override
    public Map<String, Object> execute(FeatureExecutionContext context) {
        List<StepDef> defs = steps(context);
        return run(context, "execute", featureId(context.featureId()), defs, 0, null, Map.of());
    }

    /**
     * Steps before fromStep keep the outputs of the last run of the same feature id, or are
     * skipped if that run did not complete them. A null or blank fromStep replays every step.
     */
    @Override
    public Map<String, Object> replay(FeatureExecutionContext context, String fromStep) {
        List<StepDef> defs = steps(context);
        String featureId = featureId(context.featureId());
        FeatureExecutionState prior = remembered(featureId);
        if (fromStep == null || fromStep.isBlank()) {
            return run(context, "replay", featureId, defs, 0, prior, Map.of());
        }
        return run(context, "replay", featureId, defs, indexOf(defs, fromStep, context), prior, liveOutputs(prior));
    }

    /**
     * fromCheckpoint is a checkpoint id, the step tag it was taken at, or a checkpoint map as
     * returned in "checkpoints" (which works even when this executor no longer remembers the run).
     * The run starts at fromStep when given; otherwise after the checkpoint; otherwise at the
     * first step the last run of this feature id did not complete (a paused signal step, or the
     * first rolled-back step). Steps before the start keep the checkpoint's or the last run's
     * outputs.
     */
    @Override
    public Map<String, Object> resume(FeatureExecutionContext context, Object fromCheckpoint, String fromStep) {
        List<StepDef> defs = steps(context);
        String featureId = context.featureId();
        FeatureExecutionState prior = featureId.isBlank() ? null : remembered(featureId);
        FeatureCheckpoint checkpoint = null;
        if (fromCheckpoint != null) {
            checkpoint = resolveCheckpoint(fromCheckpoint, prior, context);
            // A blank feature id is taken from the remembered run the checkpoint belongs to.
            if (featureId.isBlank()) {
                featureId = runOf(checkpoint.id());
                prior = featureId.isBlank() ? null : remembered(featureId);
            }
        }
        featureId = featureId(featureId);

        Map<String, Object> carried = checkpoint != null ? checkpoint.outputs() : liveOutputs(prior);
        int start;
        if (fromStep != null && !fromStep.isBlank()) {
            start = indexOf(defs, fromStep, context);
        } else if (checkpoint != null && checkpoint.stepTag() != null && !checkpoint.stepTag().isBlank()) {
            start = indexOf(defs, checkpoint.stepTag(), context);
            // A checkpoint step is part of its own outputs, so the run goes on after it. A
            // checkpoint taken when a signal step paused starts at that step.
            if (carried.containsKey(checkpoint.stepTag())) start++;
        } else {
            start = 0;
            while (start < defs.size() && carried.containsKey(defs.get(start).tag())) start++;
        }
        return run(context, "resume", featureId, defs, start, prior, carried);
    }

    private Map<String, Object> run(FeatureExecutionContext context, String operation, String featureId,
                                    List<StepDef> defs, int start, FeatureExecutionState prior,
                                    Map<String, Object> carried) {
        Run run = new Run(prior);
        long startedAt = now();
        Map<String, Object> started = event("started", null, startedAt);
        started.put("operation", operation);
        if (start > 0 && start < defs.size()) started.put("from_step", defs.get(start).tag());
        run.history.add(started);

        // Steps before the start are not run: they are completed with the carried output, or
        // skipped when there is none.
        for (int i = 0; i < start && i < defs.size(); i++) {
            StepDef def = defs.get(i);
            if (carried.containsKey(def.tag())) {
                Object output = carried.get(def.tag());
                FeatureStepState before = prior == null ? null : prior.steps().get(def.tag());
                run.steps.put(def.tag(), before != null && before.status() == StepStatus.COMPLETED
                        ? before.completed(before.completedAt(), output)
                        : new FeatureStepState(def.tag(), def.kind(), StepStatus.COMPLETED, 0L, 0L, output, null, 0));
                run.outputs.put(def.tag(), output);
            } else {
                run.steps.put(def.tag(), skipped(def));
            }
        }

        FeatureStatus status = FeatureStatus.COMPLETED;
        FeatureRollbackInfo rollbackInfo = null;
        String error = null;
        for (int i = start; i < defs.size(); i++) {
            StepDef def = defs.get(i);
            if (isSignalWait(def) && !receiveSignal(run, context, def.tag())) {
                FeatureCheckpoint checkpoint = new FeatureCheckpoint(UUID.randomUUID().toString(), def.tag(), now(), run.outputs);
                run.checkpoints.add(checkpoint);
                Map<String, Object> paused = event("paused", def.tag(), now());
                paused.put("signal", def.tag());
                paused.put("checkpoint_id", checkpoint.id());
                run.history.add(paused);
                for (int j = i; j < defs.size(); j++) {
                    run.steps.put(defs.get(j).tag(), FeatureStepState.pending(defs.get(j).tag(), defs.get(j).kind()));
                }
                status = FeatureStatus.PAUSED;
                break;
            }

            FeatureStepState state = runStep(run, context, def);
            run.steps.put(def.tag(), state);
            if (state.status() == StepStatus.COMPLETED) {
                run.outputs.put(def.tag(), state.output());
                continue;
            }

            error = "Step '" + def.tag() + "' failed: " + state.error();
            for (int j = i + 1; j < defs.size(); j++) {
                run.steps.put(defs.get(j).tag(), skipped(defs.get(j)));
            }
            rollbackInfo = rollback(run, defs, i, error);
            // Nothing to undo leaves the feature failed; otherwise it is rolled back.
            status = rollbackInfo.rolledBackSteps().isEmpty() ? FeatureStatus.FAILED : FeatureStatus.ROLLED_BACK;
            break;
        }

        // A paused run is not finished, so it keeps completedAt at 0.
        long completedAt = status == FeatureStatus.PAUSED ? 0L : now();
        if (status != FeatureStatus.PAUSED) run.history.add(event(status.wireValue(), null, completedAt));
        FeatureExecutionState state = new FeatureExecutionState(featureId, status, startedAt, completedAt,
                run.steps, run.signals, run.checkpoints, run.history, rollbackInfo);
        remember(state);

        Map<String, Object> out = state.toMap();
        // Without steps the input is echoed back; otherwise the outputs of the completed steps,
        // keyed by step tag in definition order.
        out.put("output", defs.isEmpty() ? context.input() : new LinkedHashMap<>(run.outputs));
        if (error != null) out.put("error", error);
        return out;
    }

    private FeatureStepState runStep(Run run, FeatureExecutionContext context, StepDef def) {
        int attempts = 1 + Math.max(0, retries(def, context));
        FeatureStepState state = FeatureStepState.pending(def.tag(), def.kind());
        for (int attempt = 1; attempt <= attempts; attempt++) {
            state = state.running(now(), attempt);
            Map<String, Object> startedEvent = event("step_started", def.tag(), state.startedAt());
            startedEvent.put("attempt", attempt);
            run.history.add(startedEvent);
            try {
                state = state.completed(now(), perform(run, context, def));
                run.history.add(event("step_completed", def.tag(), state.completedAt()));
                return state;
            } catch (RuntimeException e) {
                String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                state = state.failed(now(), message);
                Map<String, Object> failed = event("step_failed", def.tag(), state.completedAt());
                failed.put("attempt", attempt);
                failed.put("error", message);
                run.history.add(failed);
            }
        }
        return state;
    }

    private Object perform(Run run, FeatureExecutionContext context, StepDef def) {
        switch (def.kind()) {
            case CHECKPOINT -> {
                String id = UUID.randomUUID().toString();
                Map<String, Object> output = Map.of("checkpoint_id", id);
                // The checkpoint includes its own step, so resuming from it goes on after it.
                Map<String, Object> outputs = new LinkedHashMap<>(run.outputs);
                outputs.put(def.tag(), output);
                run.checkpoints.add(new FeatureCheckpoint(id, def.tag(), now(), outputs));
                Map<String, Object> recorded = event("checkpoint", def.tag(), now());
                recorded.put("checkpoint_id", id);
                run.history.add(recorded);
                return output;
            }
            case SIGNAL, WAIT -> {
                // run() only gets here once the signal is in the run's list.
                String name = def.tag();
                FeatureSignal signal = findSignal(run.signals, name);
                return signal == null || signal.payload() == null ? Map.of("signal", name) : signal.payload();
            }
            case CUSTOM -> throw new IllegalStateException("Step type '" + def.type()
                    + "' cannot run in the default local executor; set a FeatureLocalExecutor that handles it");
            default -> {
                Map<String, Object> output = new LinkedHashMap<>();
                output.put("type", def.kind().wireValue());
                for (String field : TAG_FIELDS) {
                    if (def.raw().get(field) != null) output.put(field, String.valueOf(def.raw().get(field)));
                }
                output.put("input", context.input());
                return output;
            }
        }
    }

    /**
     * Undoes the steps completed before the failed one, in reverse order. A local step has no
     * external effect, so undoing it drops its output and cannot fail.
     */
    private static FeatureRollbackInfo rollback(Run run, List<StepDef> defs, int failedIndex, String reason) {
        run.history.add(event(FeatureStatus.ROLLING_BACK.wireValue(), defs.get(failedIndex).tag(), now()));
        List<String> rolledBack = new ArrayList<>();
        for (int j = failedIndex - 1; j >= 0; j--) {
            String tag = defs.get(j).tag();
            FeatureStepState state = run.steps.get(tag);
            if (state == null || state.status() != StepStatus.COMPLETED) continue;
            run.outputs.remove(tag);
            rolledBack.add(tag);
            run.history.add(event("step_rolled_back", tag, now()));
        }
        return new FeatureRollbackInfo(defs.get(failedIndex).tag(), reason, rolledBack, List.of());
    }

    /**
     * True when the signal was already received, or the input's "signals" map holds it, in which
     * case it is recorded now.
     */
    private static boolean receiveSignal(Run run, FeatureExecutionContext context, String name) {
        if (findSignal(run.signals, name) != null) return true;
        if (context.input().get("signals") instanceof Map<?, ?> signals && signals.containsKey(name)) {
            run.signals.add(new FeatureSignal(name, signals.get(name), now()));
            Map<String, Object> received = event("signal_received", null, now());
            received.put("signal", name);
            run.history.add(received);
            return true;
        }
        return false;
    }

    /**
     * The latest signal with this name wins.
     */
    private static FeatureSignal findSignal(List<FeatureSignal> signals, String name) {
        for (int i = signals.size() - 1; i >= 0; i--) {
            if (name.equals(signals.get(i).name())) return signals.get(i);
        }
        return null;
    }

    private static boolean isSignalWait(StepDef def) {
        return def.kind() == StepKind.SIGNAL || def.kind() == StepKind.WAIT;
    }

    private static int retries(StepDef def, FeatureExecutionContext context) {
        if (def.raw().get("retries") instanceof Number n) return n.intValue();
        return 0;
    }

    /**
     * Reads the definition's "steps" list, skipping entries that are not maps. A step without
     * "step_tag" falls back to "tag", then to "step_" plus its 1-based position. A null or unknown
     * type becomes CUSTOM.
     */
    @SuppressWarnings("unchecked")
    private static List<StepDef> steps(FeatureExecutionContext context) {
        List<StepDef> out = new ArrayList<>();
        if (!(context.featureDefinition().get("steps") instanceof List<?> list)) return out;
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            if (!(list.get(i) instanceof Map<?, ?> m)) continue;
            Map<String, Object> raw = (Map<String, Object>) m;
            String tag = str(raw.get("step_tag"));
            if (tag.isBlank()) tag = str(raw.get("tag"));
            if (tag.isBlank()) tag = "step_" + (i + 1);
            // Step state is keyed by tag, so two steps cannot share one.
            if (!seen.add(tag)) {
                throw new IllegalArgumentException("Duplicate step_tag '" + tag + "' in feature '" + context.featureTag() + "'");
            }
            String type = raw.get("type") == null ? null : String.valueOf(raw.get("type"));
            out.add(new StepDef(tag, StepKind.fromWire(type), type == null ? "" : type, raw));
        }
        return out;
    }

    private static int indexOf(List<StepDef> defs, String tag, FeatureExecutionContext context) {
        for (int i = 0; i < defs.size(); i++) {
            if (defs.get(i).tag().equals(tag)) return i;
        }
        throw new IllegalArgumentException("Step '" + tag + "' not found in feature '" + context.featureTag() + "'");
    }

    /**
     * Outputs of the steps the run completed and did not roll back, keyed by step tag.
     */
    private static Map<String, Object> liveOutputs(FeatureExecutionState prior) {
        if (prior == null) return Map.of();
        Set<String> rolledBack = prior.rollbackInfo() == null ? Set.of() : Set.copyOf(prior.rollbackInfo().rolledBackSteps());
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, FeatureStepState> e : prior.steps().entrySet()) {
            if (e.getValue().status() == StepStatus.COMPLETED && !rolledBack.contains(e.getKey())) {
                out.put(e.getKey(), e.getValue().output());
            }
        }
        return out;
    }

    /**
     * A map is looked up by its "id" and otherwise rebuilt from its "id", "step_tag",
     * "created_at" and "outputs". Any other value is matched against checkpoint ids, then against
     * the step tags of the run's checkpoints (the latest wins), then against every remembered run.
     */
    @SuppressWarnings("unchecked")
    private FeatureCheckpoint resolveCheckpoint(Object from, FeatureExecutionState prior, FeatureExecutionContext context) {
        if (from instanceof FeatureCheckpoint checkpoint) return checkpoint;
        if (from instanceof Map<?, ?> m) {
            FeatureCheckpoint known = m.get("id") == null ? null : findCheckpoint(prior, str(m.get("id")));
            if (known != null) return known;
            return new FeatureCheckpoint(
                    str(m.get("id")),
                    m.get("step_tag") == null ? null : str(m.get("step_tag")),
                    m.get("created_at") instanceof Number n ? n.longValue() : 0L,
                    m.get("outputs") instanceof Map<?, ?> o ? (Map<String, Object>) o : Map.of());
        }
        String key = str(from);
        FeatureCheckpoint found = findCheckpoint(prior, key);
        if (found != null) return found;
        if (prior != null) {
            for (int i = prior.checkpoints().size() - 1; i >= 0; i--) {
                if (key.equals(prior.checkpoints().get(i).stepTag())) return prior.checkpoints().get(i);
            }
        }
        synchronized (runs) {
            for (FeatureExecutionState state : runs.values()) {
                found = findCheckpoint(state, key);
                if (found != null) return found;
            }
        }
        throw new IllegalArgumentException("Checkpoint '" + key + "' not found for feature '" + context.featureTag() + "'");
    }

    private FeatureCheckpoint findCheckpoint(FeatureExecutionState state, String id) {
        if (state == null) return null;
        for (FeatureCheckpoint checkpoint : state.checkpoints()) {
            if (checkpoint.id() != null && checkpoint.id().equals(id)) return checkpoint;
        }
        return null;
    }

    /**
     * The feature id of the remembered run holding this checkpoint, or "" when none does.
     */
    private String runOf(String checkpointId) {
        synchronized (runs) {
            for (FeatureExecutionState state : runs.values()) {
                if (findCheckpoint(state, checkpointId) != null) return state.featureId();
            }
        }
        return "";
    }

    private FeatureExecutionState remembered(String featureId) {
        synchronized (runs) {
            return runs.get(featureId);
        }
    }

    private void remember(FeatureExecutionState state) {
        synchronized (runs) {
            runs.put(state.featureId(), state);
        }
    }

    private static FeatureStepState skipped(StepDef def) {
        return new FeatureStepState(def.tag(), def.kind(), StepStatus.SKIPPED, 0L, 0L, null, null, 0);
    }

    private static Map<String, Object> event(String event, String step, long at) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("event", event);
        if (step != null) out.put("step", step);
        out.put("at", at);
        return out;
    }

    /**
     * A blank id gets a random UUID.
     */
    private static String featureId(String featureId) {
        return featureId == null || featureId.isBlank() ? UUID.randomUUID().toString() : featureId;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private record StepDef(String tag, StepKind kind, String type, Map<String, Object> raw) {}

    /**
     * Mutable bookkeeping of one run. Signals, checkpoints and history carry on from the last run
     * of the same feature id.
     */
    private static final class Run {
        final Map<String, FeatureStepState> steps = new LinkedHashMap<>();
        final Map<String, Object> outputs = new LinkedHashMap<>();
        final List<FeatureSignal> signals = new ArrayList<>();
        final List<FeatureCheckpoint> checkpoints = new ArrayList<>();
        final List<Map<String, Object>> history = new ArrayList<>();

        Run(FeatureExecutionState prior) {
            if (prior != null) {
                signals.addAll(prior.signals());
                checkpoints.addAll(prior.checkpoints());
                history.addAll(prior.history());
            }
        }
    }
}
