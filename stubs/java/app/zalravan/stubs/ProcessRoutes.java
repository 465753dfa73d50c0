// Stand-in for the SDK's platform API (the product process endpoint), for tests and the example.
// Not the real service: it does the work locally (in memory) and records it for the read-back calls.
package app.zalravan.stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static app.zalravan.stubs.PlatformStandIn.*;

/**
 * POST /integrations/v1/{id}/process with {component, operation, event, product_tag, env, input}:
 * actions run here, storage keeps files in the "files" table, broker and notification work is
 * recorded by {@link ProcessorRoutes}, features run in {@link FeatureRoutes}.
 */
public final class ProcessRoutes {
    private ProcessRoutes() {}

    static final List<String> STORAGE_OPS = List.of("upload", "download", "list", "delete", "signed_url", "stats", "test_connection");

    static void register() {
        route("POST", ProductRoutes.P + "/{id}/process", r -> {
            Map<String, Object> prod = ProductRoutes.product(r, r.param("id"));
            Map<String, Object> body = copy(r.body);
            String component = str(body.get("component"));
            String op = str(body.get("operation"));
            return switch (component) {
                case "action" -> runAction(prod, body);
                case "storage" -> storage(prod, op, body);
                case "broker" -> ProcessorRoutes.brokerWork(prod, op, body);
                case "notification" -> ProcessorRoutes.notificationWork(prod, op, body);
                case "feature" -> FeatureRoutes.execute(prod, body);
                default -> throw badRequest("Unknown process component " + component);
            };
        });
    }

    // ------------------------------------------------------------------ actions

    /** Resolves app and action on the product, "runs" it by echoing the request it would send, logs it. */
    static Map<String, Object> runAction(Map<String, Object> prod, Map<String, Object> body) {
        long start = nowMs();
        String appRef = str(body.get("app"));
        String actionTag = str(body.get("event"));
        String env = str(body.get("env"));
        Map<String, Object> productApp = null;
        for (Map<String, Object> a : rows(prod, "apps")) {
            String access = str(a.get("access_tag"));
            if (appRef.equals(access) || appRef.equals(str(a.get("app_tag"))) || access.startsWith(appRef + ":")) productApp = a;
        }
        if (productApp == null) throw notFound("App " + appRef + " is not connected to product " + prod.get("tag"));
        Map<String, Object> app = AppRoutes.appForAccess(str(productApp.get("access_tag")), productApp);
        if (app == null) throw notFound("App behind access " + productApp.get("access_tag") + " not found");
        Map<String, Object> action = byField(rows(AppRoutes.version(app, null), "actions"), "tag", actionTag);
        if (action == null) throw notFound("Action " + actionTag + " not found in app " + app.get("tag"));
        Map<String, Object> input = map(body.get("input")) == null ? Map.of() : map(body.get("input"));
        String processId = newId();
        Map<String, Object> request = obj("method", str(action.getOrDefault("method", "GET")),
                "resource", action.getOrDefault("resource", action.get("path")), "env", env, "body", input);
        long end = nowMs();
        AccountRoutes.log(obj("type", "actions", "component", "app", "app_id", app.get("_id"), "product_id", prod.get("_id"),
                "product_tag", prod.get("tag"), "workspace_id", prod.get("workspace_id"), "env", env, "tag", actionTag,
                "parent_tag", app.get("tag"), "child_tag", actionTag, "process_id", processId, "status", "success",
                "successful_execution", true, "failed_execution", false, "start", start, "end", end, "latency", end - start));
        return obj("success", true, "status", "completed", "process_id", processId, "app", app.get("tag"),
                "action", actionTag, "env", env, "request", request, "data", deepCopy(input));
    }

    // ------------------------------------------------------------------ storage

    /** Option from the nested input first, then the top-level options. */
    static Object opt(Map<String, Object> body, String... names) {
        Map<String, Object> in = map(body.get("input"));
        for (String n : names) {
            if (in != null && in.get(n) != null) return in.get(n);
            if (body.get(n) != null) return body.get(n);
        }
        return null;
    }

    static Map<String, Object> storage(Map<String, Object> prod, String op, Map<String, Object> body) {
        String storageTag = str(body.get("storage"));
        Map<String, Object> storage = ProductRoutes.component(prod, "storage", storageTag);
        if (storage == null) throw notFound("Storage " + storageTag + " not found in product " + prod.get("tag"));
        String env = str(body.get("env"));
        String path = str(opt(body, "path", "fileName", "file_name", "key", "name"));
        List<Map<String, Object>> files = STORE.table("files");
        Map<String, Object> file = null;
        for (Map<String, Object> f : files) {
            if (same(f, prod, storageTag, env) && path.equals(str(f.get("path")))) file = f;
        }
        switch (op) {
            case "upload" -> {
                if (path.isEmpty()) throw badRequest("path is required for upload");
                Object data = opt(body, "data", "content", "file", "buffer");
                String text = data instanceof String s ? s : toJson(data);
                if (file == null) {
                    file = obj("_id", newId(), "workspace_id", prod.get("workspace_id"), "product", prod.get("tag"),
                            "product_id", prod.get("_id"), "env", env, "storage", storageTag, "event", storageTag, "path", path,
                            "created_at", now());
                    files.add(file);
                }
                file.put("data", deepCopy(data));
                file.put("mimeType", str(opt(body, "mimeType", "mime_type", "contentType")).isEmpty() ? "application/octet-stream"
                        : str(opt(body, "mimeType", "mime_type", "contentType")));
                file.put("size", text.getBytes(StandardCharsets.UTF_8).length);
                file.put("etag", hex(sha256(text.getBytes(StandardCharsets.UTF_8))).substring(0, 32));
                file.put("updated_at", now());
                return obj("success", true, "path", path, "size", file.get("size"), "mimeType", file.get("mimeType"),
                        "etag", file.get("etag"), "url", signedUrl(prod, storageTag, env, path, 3600), "uploaded_at", file.get("updated_at"));
            }
            case "download" -> {
                if (file == null) throw notFound("File " + path + " not found in storage " + storageTag);
                return obj("success", true, "path", path, "data", deepCopy(file.get("data")), "mimeType", file.get("mimeType"),
                        "size", file.get("size"), "updated_at", file.get("updated_at"));
            }
            case "delete" -> {
                if (file == null) throw notFound("File " + path + " not found in storage " + storageTag);
                files.remove(file);
                return obj("success", true, "deleted", true, "path", path);
            }
            case "list" -> {
                String prefix = str(opt(body, "prefix", "path", "folder"));
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> f : files) {
                    if (same(f, prod, storageTag, env) && str(f.get("path")).startsWith(prefix)) {
                        out.add(obj("path", f.get("path"), "size", f.get("size"), "mimeType", f.get("mimeType"), "updated_at", f.get("updated_at")));
                    }
                }
                return obj("success", true, "files", out, "total", out.size(), "prefix", prefix);
            }
            case "signed_url" -> {
                if (path.isEmpty()) throw badRequest("path is required for signed_url");
                Object exp = opt(body, "expiresIn", "expires_in", "expiry");
                long seconds = exp instanceof Number n ? n.longValue() : 3600L;
                return obj("success", true, "path", path, "url", signedUrl(prod, storageTag, env, path, seconds),
                        "expires_at", java.time.Instant.now().plusSeconds(seconds).toString(), "exists", file != null);
            }
            case "stats" -> {
                long count = 0, size = 0;
                for (Map<String, Object> f : files) {
                    if (same(f, prod, storageTag, env)) {
                        count++;
                        size += f.get("size") instanceof Number n ? n.longValue() : 0;
                    }
                }
                return obj("success", true, "storage", storageTag, "env", env, "files", count, "total_size", size);
            }
            case "test_connection" -> {
                Map<String, Object> e = byField(rows(storage, "envs"), "slug", env);
                return obj("success", e != null, "connected", e != null, "storage", storageTag, "env", env,
                        "type", e == null ? null : e.get("type"), "error", e == null ? "Storage env " + env + " not configured" : null);
            }
            case "dispatch" -> {
                String sub = str(opt(body, "operation_type", "op"));
                if (sub.isEmpty() && STORAGE_OPS.contains(str(body.get("event")))) sub = str(body.get("event"));
                if (!STORAGE_OPS.contains(sub)) throw badRequest("dispatch needs event set to one of " + STORAGE_OPS);
                return obj("success", true, "job_id", newId(), "status", "completed", "operation", sub,
                        "result", storage(prod, sub, body));
            }
            default -> throw badRequest("Unknown storage operation " + op);
        }
    }

    private static boolean same(Map<String, Object> f, Map<String, Object> prod, String storage, String env) {
        return str(prod.get("_id")).equals(str(f.get("product_id"))) && storage.equals(str(f.get("storage"))) && env.equals(str(f.get("env")));
    }

    /** A URL for the object, signed with the product private key (HMAC-free SHA-256 over its parts). */
    private static String signedUrl(Map<String, Object> prod, String storage, String env, String path, long seconds) {
        long expires = nowMs() / 1000 + seconds;
        String sig = hex(sha256((ProductRoutes.privateKey(prod) + "|" + storage + "|" + env + "|" + path + "|" + expires)
                .getBytes(StandardCharsets.UTF_8)));
        return "https://" + storage + "." + env + ".storage.stand-in/" + path + "?expires=" + expires + "&signature=" + sig;
    }
}
