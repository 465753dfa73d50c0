// Stand-in for the SDK's platform API (users, workspaces, secrets, webhooks, pricing, logs), for
// tests and the example. Not the real service: everything lives in memory; log analytics and the
// database dashboard are computed from the rows the SDK logged.
package app.zalravan.stubs;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static app.zalravan.stubs.PlatformStandIn.*;

/**
 * /users/v1/login/authKey; /workspaces/v1 get, private-key and secrets; /webhooks/v1 register,
 * list, generate-link; /pricing/v1/tag; /log/v1 create, analytics, database dashboard.
 */
public final class AccountRoutes {
    private AccountRoutes() {}

    static void register() {
        route("POST", "/users/v1/login/authKey", r -> {
            String key = r.first("auth_key", "authKey", "private_key", "privateKey", "key", "access_key", "token");
            if (key == null) throw badRequest("auth key is required");
            String uid = idFor("user|" + key);
            Map<String, Object> u = STORE.find("users", "_id", uid);
            if (u == null) {
                u = obj("_id", uid, "user_id", uid, "workspace_id", r.ws(), "created_at", now());
                STORE.table("users").add(u);
            }
            if (r.ws() != null) u.put("workspace_id", r.ws());
            u.put("token", randomHex(24));
            u.put("last_login_at", now());
            return copy(u);
        });

        // workspaces
        route("GET", "/workspaces/v1/get/{ws}", r -> {
            Map<String, Object> w = copy(workspace(r.param("ws")));
            w.remove("private_key");
            return w;
        });
        route("GET", "/workspaces/v1/{ws}/private-key", r -> {
            if (blank(r.header("x-access-key"))) throw new ApiError(401, "x-access-key header is required");
            Map<String, Object> w = workspace(r.param("ws"));
            return obj("workspace_id", w.get("_id"), "private_key", w.get("private_key"));
        });
        String sec = "/workspaces/v1/{ws}/secrets";
        route("POST", sec, r -> {
            Map<String, Object> data = r.payload();
            if (blank(data.get("key"))) throw badRequest("key is required");
            if (data.get("value") == null) throw badRequest("value is required");
            if (secret(r.param("ws"), str(data.get("key"))) != null) throw conflict("Secret " + data.get("key") + " already exists");
            Map<String, Object> s = obj("_id", newId(), "workspace_id", r.param("ws"), "revoked", false, "created_at", now());
            s.putAll(data);
            s.put("key", str(data.get("key")));
            s.put("updated_at", now());
            STORE.table("secrets").add(s);
            return meta(s);
        });
        route("GET", sec, r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> s : STORE.table("secrets")) if (matches(s, "workspace_id", r.param("ws"))) out.add(meta(s));
            return out;
        });
        route("GET", sec + "/{key}", r -> copy(requireSecret(r)));
        route("GET", sec + "/{key}/encrypted", r -> {
            Map<String, Object> s = requireSecret(r);
            Map<String, Object> out = meta(s);
            out.put("value", encrypt(str(s.get("value")), str(workspace(r.param("ws")).get("private_key"))));
            out.put("encrypted", true);
            return out;
        });
        route("PUT", sec + "/{key}", r -> {
            Map<String, Object> s = requireSecret(r);
            Map<String, Object> data = r.payload();
            data.remove("_id");
            data.remove("key");
            s.putAll(data);
            s.put("updated_at", now());
            return meta(s);
        });
        route("DELETE", sec + "/{key}", r -> {
            Map<String, Object> s = requireSecret(r);
            STORE.table("secrets").remove(s);
            return obj("deleted", true, "key", s.get("key"));
        });
        route("POST", sec + "/{key}/revoke", r -> {
            Map<String, Object> s = requireSecret(r);
            s.put("revoked", true);
            s.put("revoked_at", now());
            return meta(s);
        });

        // webhooks
        route("GET", "/webhooks/v1/webhooks", r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> w : STORE.table("webhooks")) if (matches(w, "workspace_id", r.ws())) out.add(copy(w));
            return obj("webhooks", out, "total", out.size());
        });
        route("POST", "/webhooks/v1/register", r -> {
            List<Object> out = new ArrayList<>();
            List<Object> items = list(r.body.get("data"));
            if (items == null) throw badRequest("data must be a list of webhooks");
            for (Object o : items) {
                Map<String, Object> w = obj("_id", newId(), "workspace_id", r.ws(), "user_id", r.s("user_id"), "created_at", now());
                if (map(o) == null) throw badRequest("each webhook must be an object");
                w.putAll(copy(map(o)));
                STORE.table("webhooks").add(w);
                out.add(copy(w));
            }
            return out;
        });
        route("POST", "/webhooks/v1/generate-link", r -> {
            String token = randomHex(16);
            Map<String, Object> link = obj("_id", newId(), "token", token, "workspace_id", r.ws(), "data", copy(map(r.body.get("data"))),
                    "link", "http://" + r.host + "/webhooks/v1/hooks/" + r.ws() + "/" + token, "created_at", now());
            STORE.table("webhook_links").add(link);
            return copy(link);
        });

        // pricing
        route("GET", "/pricing/v1/tag/{appId}/{pricingTag}", r -> {
            Map<String, Object> app = AppRoutes.app(r.param("appId"));
            String tag = r.param("pricingTag");
            Map<String, Object> p = byField(rows(app, "pricing"), "tag", tag);
            if (p == null) p = byField(rows(AppRoutes.version(app, null), "pricing"), "tag", tag);
            if (p == null) throw notFound("Pricing " + tag + " not found for app " + app.get("tag"));
            Map<String, Object> out = copy(p);
            out.put("app_id", app.get("_id"));
            return out;
        });

        // logs
        route("POST", "/log/v1/create", r -> {
            List<Object> items = list(r.body.get("data"));
            if (items == null) throw badRequest("data must be a list of log rows");
            for (Object o : items) {
                Map<String, Object> row = copy(map(o));
                if (row == null) throw badRequest("each log row must be an object");
                if (blank(row.get("workspace_id"))) row.put("workspace_id", r.ws());
                log(row);
            }
            return obj("inserted", items.size());
        });
        route("GET", "/log/v1/analytics/{ws}", r -> {
            String component = r.q("component");
            Map<String, Object> prod = r.q("product_id") == null ? null : ProductRoutes.findProduct(r.q("product_id"), r.param("ws"));
            Long from = dateParam(r.q("start_date")), to = dateParam(r.q("end_date"));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> row : STORE.table("logs")) {
                if (!matches(row, "workspace_id", r.param("ws"))) continue;
                if ("product".equals(component) && !(str(row.get("product_id")).equals(str(r.q("product_id")))
                        || (prod != null && str(prod.get("tag")).equals(str(row.get("product_tag")))))) continue;
                if ("app".equals(component) && !matches(row, "app_id", str(r.q("app_id")))) continue;
                if (!matches(row, "type", r.q("type")) || !matches(row, "status", r.q("status")) || !matches(row, "env", r.q("env"))) continue;
                if (r.q("tag") != null && !r.q("tag").equals(str(row.get("tag"))) && !r.q("tag").equals(str(row.get("child_tag")))) continue;
                long t = timeOf(row, "start", "timestamp", "received_at");
                if ((from != null && t < from) || (to != null && t > to)) continue;
                out.add(copy(row));
            }
            out.sort((a, b) -> Long.compare(timeOf(b, "start", "timestamp", "received_at"), timeOf(a, "start", "timestamp", "received_at")));
            return page(out, r, "logs");
        });
        route("GET", "/log/v1/database/dashboard/{ws}", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> row : STORE.table("logs")) {
                if (matches(row, "workspace_id", r.param("ws")) && "database".equals(str(row.get("type")))
                        && matches(row, "product_tag", r.q("product_tag")) && matches(row, "parent_tag", r.q("database_tag"))
                        && matches(row, "env", r.q("env"))) rows.add(row);
            }
            return dashboard(rows);
        });
    }

    // ------------------------------------------------------------------ helpers

    /** Records one log row (used by the log endpoint and by work the stand-in itself performs). */
    public static void log(Map<String, Object> row) {
        row.putIfAbsent("_id", newId());
        row.put("received_at", now());
        STORE.table("logs").add(row);
    }

    /** The workspace record, created on first reference (name = its id, fresh private key). */
    public static Map<String, Object> workspace(String id) {
        Map<String, Object> w = STORE.find("workspaces", "_id", id);
        if (w == null) {
            w = obj("_id", id, "name", id, "private_key", randomHex(32), "created_at", now());
            STORE.table("workspaces").add(w);
        }
        return w;
    }

    static Map<String, Object> secret(String ws, String key) {
        for (Map<String, Object> s : STORE.table("secrets")) {
            if (key.equals(str(s.get("key"))) && matches(s, "workspace_id", ws)) return s;
        }
        return null;
    }

    private static Map<String, Object> requireSecret(PlatformStandIn.Req r) {
        Map<String, Object> s = secret(r.param("ws"), r.param("key"));
        if (s == null) throw notFound("Secret " + r.param("key") + " not found");
        return s;
    }

    /** A secret without its value. */
    private static Map<String, Object> meta(Map<String, Object> s) {
        Map<String, Object> m = copy(s);
        m.remove("value");
        return m;
    }

    /** Database dashboard computed from database log rows (actors: user_id, else ip_address, else process). */
    private static Map<String, Object> dashboard(List<Map<String, Object>> rows) {
        long now = nowMs(), day = 86_400_000L;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("dau", activeActors(rows, now, day));
        out.put("wau", activeActors(rows, now, 7 * day));
        out.put("mau", activeActors(rows, now, 30 * day));
        int ok = 0, failed = 0, week = 0;
        double curSum = 0, prevSum = 0;
        int curN = 0, prevN = 0;
        Map<String, Integer> envs = new LinkedHashMap<>(), methods = new LinkedHashMap<>();
        int[] hours = new int[24];
        Map<String, int[]> days = new LinkedHashMap<>();
        for (int i = 6; i >= 0; i--) days.put(Instant.ofEpochMilli(now).truncatedTo(ChronoUnit.DAYS).minus(i, ChronoUnit.DAYS).toString().substring(0, 10), new int[3]);
        for (Map<String, Object> row : rows) {
            long t = timeOf(row, "start", "timestamp", "received_at");
            boolean success = "success".equals(str(row.get("status")));
            boolean fail = "fail".equals(str(row.get("status"))) || "failed".equals(str(row.get("status")));
            if (success) ok++;
            if (fail) failed++;
            double latency = row.get("latency") instanceof Number n ? n.doubleValue() : 0;
            if (t > now - 7 * day) {
                week++;
                curSum += latency;
                curN++;
            } else if (t > now - 14 * day) {
                prevSum += latency;
                prevN++;
            }
            envs.merge(str(row.get("env")), 1, Integer::sum);
            methods.merge(str(row.get("child_tag")), 1, Integer::sum);
            hours[Instant.ofEpochMilli(t).atZone(ZoneOffset.UTC).getHour()]++;
            int[] d = days.get(Instant.ofEpochMilli(t).toString().substring(0, 10));
            if (d != null) {
                d[0]++;
                if (success) d[1]++;
                if (fail) d[2]++;
            }
        }
        double cur = curN == 0 ? 0 : curSum / curN, prev = prevN == 0 ? 0 : prevSum / prevN;
        out.put("totalOperations", rows.size());
        out.put("successfulOperations", ok);
        out.put("failedOperations", failed);
        out.put("newOperationsThisWeek", week);
        out.put("avgExecutionTime", obj("current", Math.round(cur) + "ms", "previous", Math.round(prev) + "ms", "change", change(cur, prev)));
        List<Object> timeline = new ArrayList<>();
        days.forEach((date, d) -> timeline.add(obj("date", date, "operations", d[0], "successful", d[1], "failed", d[2])));
        out.put("activityTimeline", timeline);
        List<Map<String, Object>> peaks = new ArrayList<>();
        for (int h = 0; h < 24; h++) if (hours[h] > 0) peaks.add(obj("hour", h, "operations", hours[h]));
        peaks.sort((a, b) -> (Integer) b.get("operations") - (Integer) a.get("operations"));
        out.put("peakHours", peaks);
        List<Object> envList = new ArrayList<>(), methodList = new ArrayList<>();
        envs.forEach((k, v) -> envList.add(obj("env", k, "operations", v)));
        methods.forEach((k, v) -> methodList.add(obj("method", k, "operations", v)));
        out.put("environmentBreakdown", envList);
        out.put("methodBreakdown", methodList);
        return out;
    }

    private static Map<String, Object> activeActors(List<Map<String, Object>> rows, long now, long window) {
        Set<String> cur = new HashSet<>(), prev = new HashSet<>();
        for (Map<String, Object> row : rows) {
            long t = timeOf(row, "start", "timestamp", "received_at");
            String actor = !blank(row.get("user_id")) ? str(row.get("user_id")) : !blank(row.get("ip_address")) ? str(row.get("ip_address"))
                    : str(row.get("process_id"));
            if (t > now - window) cur.add(actor);
            else if (t > now - 2 * window) prev.add(actor);
        }
        return obj("current", cur.size(), "previous", prev.size(), "change", change(cur.size(), prev.size()));
    }

    private static long change(double cur, double prev) {
        return prev == 0 ? (cur > 0 ? 100 : 0) : Math.round((cur - prev) / prev * 100);
    }
}
