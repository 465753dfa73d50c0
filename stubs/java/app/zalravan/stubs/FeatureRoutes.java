// Stand-in for the SDK's platform API (remote feature executions), for tests and the example.
// Not the real service: it walks the stored feature definition's steps in memory and records the run.
package app.zalravan.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static app.zalravan.stubs.PlatformStandIn.*;

/**
 * Feature execution (called from the process endpoint) and /integrations/v1/feature/{id}/status,
 * history, step/{tag}, related, cancel, signal, replay, restart, resume, and feature/compare.
 * Each step of the definition completes with an output computed from its input; a {@code signal}
 * or {@code wait} step pauses the run until a signal named by its tag arrives; a {@code checkpoint}
 * step records a checkpoint.
 */
public final class FeatureRoutes {
    private FeatureRoutes() {}

    static final String F = ProductRoutes.P + "/feature";

    static void register() {
        route("GET", F + "/{id}/status", r -> result(execution(r)));
        route("GET", F + "/{id}/history", r -> {
            Map<String, Object> e = execution(r);
            return obj("feature_id", e.get("feature_id"), "history", deepCopy(e.get("history")), "total", rows(e, "history").size());
        });
        route("GET", F + "/{id}/step/{tag}", r -> {
            Map<String, Object> step = map(map(execution(r).get("steps")).get(r.param("tag")));
            if (step == null) throw notFound("Step " + r.param("tag") + " not found");
            return copy(step);
        });
        route("GET", F + "/{id}/related", r -> {
            Map<String, Object> e = execution(r);
            List<Object> related = new ArrayList<>();
            for (Map<String, Object> o : executions()) {
                if (o == e || !str(o.get("feature_tag")).equals(str(e.get("feature_tag"))) || !str(o.get("product_id")).equals(str(e.get("product_id")))) continue;
                Map<String, Object> s = summary(o);
                s.put("relation", str(o.get("feature_id")).equals(str(e.get("parent_id"))) ? "parent"
                        : str(e.get("feature_id")).equals(str(o.get("parent_id"))) ? "child" : "sibling");
                related.add(s);
            }
            return obj("feature_id", e.get("feature_id"), "related", related, "total", related.size());
        });
        route("POST", F + "/{id}/cancel", r -> {
            Map<String, Object> e = execution(r);
            String st = str(e.get("status"));
            if (!st.equals("running") && !st.equals("paused")) throw conflict("Feature " + e.get("feature_id") + " is already " + st);
            e.put("status", "cancelled");
            e.put("cancel_reason", r.s("reason"));
            finish(e);
            history(e, "cancelled", null, r.s("reason"));
            return obj("feature_id", e.get("feature_id"), "status", "cancelled", "reason", r.s("reason"));
        });
        route("POST", F + "/{id}/signal", r -> {
            Map<String, Object> e = execution(r);
            String name = r.s("signal");
            if (name == null) throw badRequest("signal is required");
            rows(e, "signals").add(obj("name", name, "payload", deepCopy(r.body.get("payload")), "received_at", nowMs()));
            history(e, "signal_received", null, name);
            if ("paused".equals(str(e.get("status"))) && name.equals(str(e.get("waiting_for")))) {
                e.put("status", "running");
                run(e, ((Number) e.get("waiting_index")).intValue());
            }
            return summary(e);
        });
        route("POST", F + "/{id}/replay", r -> {
            Map<String, Object> old = execution(r);
            Map<String, Object> e = start(old, r.body.get("input"));
            int from = stepIndex(old, r.s("from_step"));
            List<String> order = order(old);
            for (int i = 0; i < from; i++) map(e.get("steps")).put(order.get(i), deepCopy(map(old.get("steps")).get(order.get(i))));
            history(e, "replayed", r.s("from_step"), "from " + old.get("feature_id"));
            run(e, from);
            return result(e);
        });
        route("POST", F + "/{id}/restart", r -> {
            Map<String, Object> e = start(execution(r), r.body.get("input"));
            history(e, "restarted", null, null);
            run(e, 0);
            return result(e);
        });
        route("POST", F + "/{id}/resume", r -> {
            Map<String, Object> e = execution(r);
            String st = str(e.get("status"));
            if (st.equals("completed") || st.equals("running")) throw conflict("Feature " + e.get("feature_id") + " is " + st);
            int from = r.s("from_step") != null ? stepIndex(e, r.s("from_step"))
                    : r.s("from_checkpoint") != null ? checkpointIndex(e, r.s("from_checkpoint")) + 1
                    : e.get("waiting_index") instanceof Number n ? n.intValue() : 0;
            if (map(r.body.get("input")) != null && !map(r.body.get("input")).isEmpty()) e.put("input", copy(map(r.body.get("input"))));
            e.put("status", "running");
            e.remove("waiting_for");
            history(e, "resumed", null, null);
            run(e, from);
            return result(e);
        });
        route("POST", F + "/compare", r -> {
            List<Object> ids = list(r.body.get("feature_ids"));
            if (ids == null || ids.isEmpty()) throw badRequest("feature_ids is required");
            List<Object> summaries = new ArrayList<>();
            Map<String, Object> stepDiff = new LinkedHashMap<>();
            List<Object> outputs = new ArrayList<>();
            for (Object id : ids) {
                Map<String, Object> e = STORE.find("feature_executions", "feature_id", id);
                if (e == null) throw notFound("Feature " + id + " not found");
                summaries.add(summary(e));
                outputs.add(e.get("output"));
                map(e.get("steps")).forEach((tag, st) -> {
                    Map<String, Object> d = map(stepDiff.computeIfAbsent(tag, k -> new LinkedHashMap<>()));
                    d.put(str(id), map(st).get("status"));
                });
            }
            boolean sameStatus = summaries.stream().map(s -> map(s).get("status")).distinct().count() == 1;
            boolean sameOutput = outputs.stream().map(PlatformStandIn::toJson).distinct().count() == 1;
            return obj("executions", summaries, "same_status", sameStatus, "same_output", sameOutput, "steps", stepDiff);
        });
    }

    // ------------------------------------------------------------------ execution

    static List<Map<String, Object>> executions() { return STORE.table("feature_executions"); }

    /** Runs the product's feature named by event with the given input; replays a known idempotency key. */
    static Map<String, Object> execute(Map<String, Object> prod, Map<String, Object> body) {
        String tag = str(body.get("event"));
        Map<String, Object> def = ProductRoutes.component(prod, "feature", tag);
        if (def == null) throw notFound("Feature " + tag + " not found in product " + prod.get("tag"));
        String idem = str(body.get("idempotency_key"));
        if (!idem.isEmpty()) {
            for (Map<String, Object> e : executions()) {
                if (idem.equals(str(e.get("idempotency_key"))) && str(prod.get("_id")).equals(str(e.get("product_id")))) return result(e);
            }
        }
        Map<String, Object> e = obj("feature_id", newId(), "feature_tag", tag, "product_tag", prod.get("tag"), "product_id", prod.get("_id"),
                "env", str(body.get("env")), "input", deepCopy(body.getOrDefault("input", Map.of())), "definition", copy(def),
                "idempotency_key", idem.isEmpty() ? null : idem, "created_at", now());
        reset(e);
        executions().add(e);
        history(e, "started", null, null);
        run(e, 0);
        return result(e);
    }

    /** A new execution of the same feature (replay/restart), with new input when given. */
    private static Map<String, Object> start(Map<String, Object> old, Object input) {
        Map<String, Object> e = copy(old);
        e.put("feature_id", newId());
        e.put("parent_id", old.get("feature_id"));
        if (map(input) != null && !map(input).isEmpty()) e.put("input", copy(map(input)));
        e.put("created_at", now());
        e.put("idempotency_key", null);
        reset(e);
        executions().add(e);
        history(e, "started", null, null);
        return e;
    }

    private static void reset(Map<String, Object> e) {
        e.put("status", "running");
        e.put("started_at", nowMs());
        e.put("completed_at", 0L);
        e.put("execution_time", 0L);
        e.put("steps", new LinkedHashMap<>());
        e.put("signals", new ArrayList<>());
        e.put("checkpoints", new ArrayList<>());
        e.put("history", new ArrayList<>());
        e.put("output", null);
        e.put("error", null);
        e.remove("waiting_for");
        e.remove("waiting_index");
    }

    private static List<Map<String, Object>> defSteps(Map<String, Object> e) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(map(e.get("definition")).get("steps")) == null ? List.of() : list(map(e.get("definition")).get("steps"))) {
            if (map(o) != null) out.add(map(o));
        }
        return out;
    }

    private static String stepTag(Map<String, Object> step, int i) {
        return !blank(step.get("step_tag")) ? str(step.get("step_tag")) : !blank(step.get("tag")) ? str(step.get("tag")) : "step-" + (i + 1);
    }

    private static List<String> order(Map<String, Object> e) {
        List<String> out = new ArrayList<>();
        List<Map<String, Object>> steps = defSteps(e);
        for (int i = 0; i < steps.size(); i++) out.add(stepTag(steps.get(i), i));
        return out;
    }

    private static int stepIndex(Map<String, Object> e, String tag) {
        if (tag == null) return 0;
        int i = order(e).indexOf(tag);
        if (i < 0) throw notFound("Step " + tag + " not found in feature " + e.get("feature_tag"));
        return i;
    }

    private static int checkpointIndex(Map<String, Object> e, String ref) {
        for (Map<String, Object> c : rows(e, "checkpoints")) {
            if (ref.equals(str(c.get("checkpoint_id"))) || ref.equals(str(c.get("step_tag")))) return stepIndex(e, str(c.get("step_tag")));
        }
        throw notFound("Checkpoint " + ref + " not found");
    }

    /** Walks steps from index; pauses on an unmet signal/wait step, completes otherwise. */
    private static void run(Map<String, Object> e, int from) {
        List<Map<String, Object>> steps = defSteps(e);
        Map<String, Object> states = map(e.get("steps"));
        for (int i = from; i < steps.size(); i++) {
            Map<String, Object> step = steps.get(i);
            String tag = stepTag(step, i);
            String kind = str(step.getOrDefault("type", step.getOrDefault("kind", "custom"))).toLowerCase();
            long t0 = nowMs();
            Map<String, Object> st = obj("tag", tag, "kind", kind, "status", "running", "started_at", t0, "completed_at", 0L,
                    "duration_ms", 0L, "attempts", 1);
            states.put(tag, st);
            history(e, "step_started", tag, null);
            Object output;
            if (kind.equals("signal") || kind.equals("wait")) {
                String name = tag;
                Map<String, Object> sig = null;
                for (Map<String, Object> s : rows(e, "signals")) if (name.equals(str(s.get("name")))) sig = s;
                if (sig == null) {
                    st.put("status", "pending");
                    e.put("status", "paused");
                    e.put("waiting_for", name);
                    e.put("waiting_index", i);
                    history(e, "waiting_for_signal", tag, name);
                    return;
                }
                output = obj("signal", name, "payload", deepCopy(sig.get("payload")));
            } else if (kind.equals("checkpoint")) {
                Map<String, Object> cp = obj("checkpoint_id", newId(), "step_tag", tag, "created_at", nowMs(), "state", copy(outputs(e)));
                rows(e, "checkpoints").add(cp);
                output = obj("checkpoint_id", cp.get("checkpoint_id"));
            } else {
                output = obj("step", tag, "kind", kind, "input", deepCopy(step.getOrDefault("input", e.get("input"))));
            }
            long t1 = nowMs();
            st.putAll(obj("status", "completed", "completed_at", t1, "duration_ms", t1 - t0, "output", output));
            history(e, "step_completed", tag, null);
        }
        e.put("status", "completed");
        e.put("output", outputs(e));
        e.remove("waiting_for");
        e.remove("waiting_index");
        finish(e);
        history(e, "completed", null, null);
    }

    private static Map<String, Object> outputs(Map<String, Object> e) {
        Map<String, Object> out = new LinkedHashMap<>();
        map(e.get("steps")).forEach((tag, st) -> {
            if ("completed".equals(str(map(st).get("status")))) out.put(tag, deepCopy(map(st).get("output")));
        });
        return out;
    }

    private static void finish(Map<String, Object> e) {
        long end = nowMs();
        e.put("completed_at", end);
        e.put("execution_time", end - ((Number) e.get("started_at")).longValue());
        e.put("state", obj("input", deepCopy(e.get("input")), "outputs", outputs(e), "signals", deepCopy(e.get("signals"))));
    }

    private static void history(Map<String, Object> e, String event, String step, String detail) {
        rows(e, "history").add(obj("event", event, "step", step, "detail", detail, "at", nowMs()));
    }

    /** The full execution record shaped for the SDK's execute normalisation (status, output, feature_id, error). */
    private static Map<String, Object> result(Map<String, Object> e) {
        Map<String, Object> out = copy(e);
        out.remove("definition");
        return out;
    }

    private static Map<String, Object> summary(Map<String, Object> e) {
        return obj("feature_id", e.get("feature_id"), "feature_tag", e.get("feature_tag"), "status", e.get("status"),
                "started_at", e.get("started_at"), "completed_at", e.get("completed_at"), "execution_time", e.get("execution_time"),
                "parent_id", e.get("parent_id"));
    }

    /** Execution by path id, checked against the product/env the caller names. */
    private static Map<String, Object> execution(PlatformStandIn.Req r) {
        Map<String, Object> e = STORE.find("feature_executions", "feature_id", r.param("id"));
        String product = r.first("product"), env = r.first("env");
        boolean productOk = product == null || product.equals(str(e == null ? null : e.get("product_tag"))) || product.equals(str(e == null ? null : e.get("product_id")));
        if (e == null || !productOk || (env != null && !env.equals(str(e.get("env"))))) throw notFound("Feature " + r.param("id") + " not found");
        return e;
    }
}
