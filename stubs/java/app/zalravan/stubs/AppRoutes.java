// Stand-in for the SDK's platform API (app catalog under /apps/v1), for tests and the example.
// Not the real service: apps, accesses and builder sessions live in memory.
package app.zalravan.stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static app.zalravan.stubs.PlatformStandIn.*;

/**
 * /apps/v1: create, fetch by tag, get/put/delete, workspace list, accesses, per-version
 * components (env, auth, action), init, name check, builder sessions, Postman/OpenAPI import.
 * An app keeps its envs, auths and actions per version: {@code versions[{tag, latest, envs, auths, actions}]}.
 */
public final class AppRoutes {
    private AppRoutes() {}

    static final String A = "/apps/v1";

    static void register() {
        route("POST", A + "/create", AppRoutes::create);
        route("GET", A + "/fetch/tag", r -> copy(app(r.q("tag"))));
        route("GET", A + "/workspace/{ws}/{status}", r -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> a : apps()) {
                String st = r.param("status");
                if (matches(a, "workspace_id", r.param("ws")) && ("all".equalsIgnoreCase(st) || st.equalsIgnoreCase(str(a.get("status"))))) out.add(copy(a));
            }
            return out;
        });
        route("GET", A + "/access/{ws}/{accessTag}", r -> {
            Map<String, Object> acc = access(r.param("accessTag"));
            if (acc == null || !matches(acc, "workspace_id", r.param("ws"))) throw notFound("Access " + r.param("accessTag") + " not found");
            return copy(acc);
        });
        route("POST", A + "/access", r -> {
            Map<String, Object> app = app(r.s("app_id"));
            String tag = r.s("access_tag");
            if (tag == null) throw badRequest("access_tag is required");
            Map<String, Object> acc = access(tag);
            if (acc == null) {
                acc = obj("_id", newId(), "access_tag", tag, "created_at", now());
                STORE.table("app_access").add(acc);
            }
            acc.put("app_id", app.get("_id"));
            acc.put("app_tag", app.get("tag"));
            acc.put("integration_id", r.s("integration_id"));
            acc.put("workspace_id", r.ws());
            acc.put("updated_at", now());
            return copy(acc);
        });
        route("GET", A + "/components/{id}/{type}", r ->
                deepCopy(rows(version(app(r.param("id")), r.q("version")), r.param("type") + "s")));
        route("GET", A + "/init/{id}", r -> copy(app(r.param("id"))));
        route("POST", A + "/check-app-exists", r -> {
            String name = r.first("app_name", "name");
            if (name == null) throw badRequest("app_name is required");
            for (Map<String, Object> a : apps()) {
                if (matches(a, "workspace_id", r.ws()) && (name.equalsIgnoreCase(str(a.get("app_name"))) || name.equalsIgnoreCase(str(a.get("name"))))) {
                    return obj("exists", true, "app_id", a.get("_id"), "tag", a.get("tag"));
                }
            }
            return obj("exists", false);
        });
        route("POST", A + "/builder", r -> {
            Map<String, Object> s = r.payload();
            s.put("_id", newId());
            s.put("session_id", s.get("_id"));
            s.put("token", randomHex(24));
            s.put("workspace_id", r.ws());
            s.put("created_at", now());
            s.put("expires_at", java.time.Instant.now().plusSeconds(3600).toString());
            STORE.table("app_builder_sessions").add(s);
            return copy(s);
        });
        route("POST", A + "/builder/validate", r -> {
            String ref = r.first("token", "session_id", "_id", "id");
            for (Map<String, Object> s : STORE.table("app_builder_sessions")) {
                if (ref != null && (ref.equals(str(s.get("token"))) || ref.equals(str(s.get("_id"))))) {
                    if (timeOf(s, "expires_at") < nowMs()) throw new ApiError(401, "Builder session expired");
                    return copy(s);
                }
            }
            throw notFound("Builder session not found");
        });
        route("POST", A + "/import", AppRoutes::importDoc);
        route("POST", A + "/import/admin", AppRoutes::importDoc);
        route("GET", A + "/{id}", r -> copy(app(r.param("id"))));
        route("PUT", A + "/{id}", AppRoutes::update);
        route("DELETE", A + "/{id}", r -> {
            Map<String, Object> a = app(r.param("id"));
            apps().remove(a);
            return obj("_id", a.get("_id"), "tag", a.get("tag"), "deleted", true);
        });
    }

    // ------------------------------------------------------------------ helpers used by other areas

    public static List<Map<String, Object>> apps() { return STORE.table("apps"); }

    /** App by 24-hex id or tag, else 404. */
    public static Map<String, Object> app(String ref) {
        Map<String, Object> a = findApp(ref);
        if (a == null) throw notFound("App " + ref + " not found");
        return a;
    }

    public static Map<String, Object> findApp(String ref) {
        if (ref == null || ref.isBlank()) return null;
        Map<String, Object> a = STORE.find("apps", "_id", ref);
        return a != null ? a : STORE.find("apps", "tag", ref);
    }

    public static Map<String, Object> access(String accessTag) { return STORE.find("app_access", "access_tag", accessTag); }

    /** The catalog app behind a product's access: the access row's app, else the product row's app_tag. */
    public static Map<String, Object> appForAccess(String accessTag, Map<String, Object> productApp) {
        Map<String, Object> acc = access(accessTag);
        Map<String, Object> app = acc == null ? null : findApp(str(acc.get("app_id")));
        if (app == null && productApp != null) app = findApp(str(productApp.get("app_tag")));
        return app;
    }

    /** The named version of an app, else the one marked latest, else the last one. */
    public static Map<String, Object> version(Map<String, Object> app, String tag) {
        List<Map<String, Object>> versions = rows(app, "versions");
        if (tag != null && !tag.isBlank()) {
            Map<String, Object> v = byField(versions, "tag", tag);
            if (v == null) throw notFound("Version " + tag + " of app " + app.get("tag") + " not found");
            return v;
        }
        for (Map<String, Object> v : versions) if (Boolean.TRUE.equals(v.get("latest"))) return v;
        if (versions.isEmpty()) versions.add(newVersion(str(app.getOrDefault("version", "1.0.0")), null));
        return versions.get(versions.size() - 1);
    }

    /** A new version carrying a copy of the given version's envs, auths and actions. */
    private static Map<String, Object> newVersion(String tag, Map<String, Object> from) {
        Map<String, Object> v = obj("tag", tag, "latest", true, "created_at", now());
        for (String k : List.of("envs", "auths", "actions")) v.put(k, from == null ? new ArrayList<>() : deepCopy(rows(from, k)));
        return v;
    }

    private static Map<String, Object> addVersion(Map<String, Object> app, String tag) {
        Map<String, Object> latest = version(app, null);
        for (Map<String, Object> v : rows(app, "versions")) v.put("latest", false);
        Map<String, Object> v = newVersion(tag, latest);
        rows(app, "versions").add(v);
        app.put("version", tag);
        return v;
    }

    // ------------------------------------------------------------------ handlers

    private static Object create(PlatformStandIn.Req r) {
        Map<String, Object> body = r.payload();
        String tag = blank(body.get("tag")) ? ProductRoutes.tagify(str(body.getOrDefault("app_name", body.get("name")))) : str(body.get("tag"));
        if (tag.isEmpty()) throw badRequest("tag or app_name is required");
        if (findApp(tag) != null) throw conflict("App with tag " + tag + " already exists");
        String ver = blank(body.get("version")) ? "1.0.0" : str(body.get("version"));
        Map<String, Object> version = obj("tag", ver, "latest", true, "created_at", now());
        for (String k : List.of("envs", "auths", "actions")) {
            Object v = body.remove(k);
            version.put(k, v instanceof List<?> ? v : new ArrayList<>());
        }
        Map<String, Object> app = new LinkedHashMap<>();
        app.put("_id", newId());
        app.putAll(body);
        app.put("tag", tag);
        app.put("version", ver);
        app.put("workspace_id", r.ws());
        app.put("user_id", r.s("user_id"));
        if (blank(app.get("status"))) app.put("status", "active");
        app.put("versions", new ArrayList<>(List.of(version)));
        app.put("created_at", now());
        app.put("updated_at", now());
        apps().add(app);
        return copy(app);
    }

    private static Object update(PlatformStandIn.Req r) {
        Map<String, Object> app = app(r.param("id"));
        String component = r.s("component");
        Map<String, Object> data = r.payload();
        app.put("updated_at", now());
        if (component == null || component.equals("app")) {
            String ver = str(data.get("version"));
            if (!ver.isEmpty() && byField(rows(app, "versions"), "tag", ver) == null) addVersion(app, ver);
            for (String k : List.of("_id", "versions", "workspace_id", "created_at")) data.remove(k);
            app.putAll(data);
            return copy(app);
        }
        String listName = switch (component) {
            case "env" -> "envs";
            case "auth" -> "auths";
            case "action" -> "actions";
            default -> throw badRequest("Unknown app component " + component);
        };
        String ver = str(data.remove("version"));
        Map<String, Object> v = version(app, ver.isEmpty() ? null : ver);
        return copy(applyRow(rows(v, listName), component.equals("env") ? "slug" : "tag", r.s("action"), data, component, null));
    }

    /** Multipart import of a Postman v2.1 collection or an OpenAPI v3 document into an app version. */
    private static Object importDoc(PlatformStandIn.Req r) throws Exception {
        Object file = r.form.get("file");
        if (!(file instanceof byte[] bytes) || bytes.length == 0) throw badRequest("file is required");
        String type = str(r.form.get("type"));
        Map<String, Object> doc = map(JSON.readValue(new String(bytes, StandardCharsets.UTF_8), Object.class));
        if (doc == null) throw badRequest("file must hold a JSON document");
        List<Map<String, Object>> actions = new ArrayList<>();
        String title;
        if (type.equals("PostmanV2.1")) {
            title = str(map(doc.getOrDefault("info", Map.of())).get("name"));
            postmanItems(list(doc.get("item")), actions);
        } else if (type.equals("OpenApiV3.0")) {
            title = str(map(doc.getOrDefault("info", Map.of())).get("title"));
            Map<String, Object> paths = map(doc.get("paths"));
            if (paths != null) paths.forEach((path, ops) -> {
                Map<String, Object> opMap = map(ops);
                if (opMap != null) opMap.forEach((method, op) -> {
                    Map<String, Object> o = map(op);
                    if (o == null || !List.of("get", "post", "put", "patch", "delete", "head", "options").contains(method)) return;
                    String name = str(o.getOrDefault("operationId", o.getOrDefault("summary", method + " " + path)));
                    actions.add(obj("tag", ProductRoutes.tagify(name), "name", name, "method", method.toUpperCase(),
                            "resource", path, "description", str(o.get("description"))));
                });
            });
        } else {
            throw badRequest("type must be PostmanV2.1 or OpenApiV3.0");
        }
        String appId = str(r.form.get("app_id"));
        boolean update = "true".equals(str(r.form.get("update")));
        String ver = blank(r.form.get("version")) ? "0.0.1" : str(r.form.get("version"));
        Map<String, Object> app;
        if (!appId.isEmpty()) {
            app = app(appId);
        } else {
            String tag = ProductRoutes.tagify(title.isEmpty() ? "imported-app" : title);
            app = findApp(tag);
            if (app != null && !update) throw conflict("App with tag " + tag + " already exists");
            if (app == null) {
                app = obj("_id", newId(), "tag", tag, "app_name", title, "version", ver, "workspace_id", str(r.form.get("workspace_id")),
                        "user_id", str(r.form.get("user_id")), "status", "active", "versions", new ArrayList<>(), "created_at", now());
                rows(app, "versions").add(newVersion(ver, null));
                apps().add(app);
            }
        }
        Map<String, Object> v = byField(rows(app, "versions"), "tag", ver);
        if (v != null && !update && !rows(v, "actions").isEmpty()) throw conflict("Version " + ver + " of app " + app.get("tag") + " already exists");
        if (v == null) v = addVersion(app, ver);
        List<Map<String, Object>> stored = rows(v, "actions");
        List<Object> tags = new ArrayList<>();
        for (Map<String, Object> a : actions) {
            Map<String, Object> old = byField(stored, "tag", a.get("tag"));
            if (old != null) stored.remove(old);
            a.put("_id", newId());
            stored.add(a);
            tags.add(a.get("tag"));
        }
        app.put("updated_at", now());
        return obj("app_id", app.get("_id"), "tag", app.get("tag"), "version", ver, "type", type, "imported", tags.size(), "actions", tags);
    }

    private static void postmanItems(List<Object> items, List<Map<String, Object>> out) {
        if (items == null) return;
        for (Object o : items) {
            Map<String, Object> item = map(o);
            if (item == null) continue;
            if (item.get("item") != null) {
                postmanItems(list(item.get("item")), out);
                continue;
            }
            Map<String, Object> req = map(item.get("request"));
            if (req == null) continue;
            Map<String, Object> url = map(req.get("url"));
            List<Object> path = url == null ? null : list(url.get("path"));
            String resource = url == null ? str(req.get("url")) : path != null ? "/" + String.join("/", path.stream().map(String::valueOf).toList())
                    : str(url.get("raw"));
            String name = str(item.get("name"));
            out.add(obj("tag", ProductRoutes.tagify(name), "name", name, "method", str(req.getOrDefault("method", "GET")).toUpperCase(),
                    "resource", resource, "headers", req.get("header"), "body", req.get("body")));
        }
    }
}
