// Stand-in for the SDK's platform API (products and their components), for tests and the example.
// Not the real service: products live in memory and every answer is built from what was stored.
package app.zalravan.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static app.zalravan.stubs.PlatformStandIn.*;

/**
 * /integrations/v1 products: create, fetch by tag, init, get/put/delete by id or tag, workspace
 * list, component create/update/delete through PUT, component list/get, bootstrap/*,
 * payloads/generate, files, session users, check-product-exists.
 */
public final class ProductRoutes {
    private ProductRoutes() {}

    static final String P = "/integrations/v1";

    static void register() {
        route("POST", P + "/create", ProductRoutes::create);
        // Reads of an unknown product answer data: null (the SDK's callers test for a null row).
        route("GET", P + "/fetch/tag", r -> copy(findProduct(r.q("tag"), r.ws())));
        route("GET", P + "/init/{id}", r -> copy(findProduct(r.param("id"), r.ws())));
        route("GET", P + "/workspace/{ws}/{status}", r -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> p : products()) {
                if (matches(p, "workspace_id", r.param("ws")) && statusMatches(p, r.param("status"))) out.add(copy(p));
            }
            return out;
        });
        route("GET", P + "/{id}", r -> copy(findProduct(r.param("id"), r.ws())));
        route("PUT", P + "/{id}", ProductRoutes::update);
        route("DELETE", P + "/{id}", r -> {
            Map<String, Object> p = product(r, r.param("id"));
            products().remove(p);
            return obj("_id", p.get("_id"), "tag", p.get("tag"), "deleted", true);
        });
        route("POST", P + "/check-product-exists", r -> {
            String name = r.s("name");
            if (name == null) throw badRequest("name is required");
            for (Map<String, Object> p : products()) {
                boolean same = name.equalsIgnoreCase(str(p.get("name"))) || tagify(name).equals(str(p.get("tag")));
                if (same && matches(p, "workspace_id", r.ws())) return obj("exists", true, "product_id", p.get("_id"), "tag", p.get("tag"));
            }
            return obj("exists", false);
        });
        route("GET", P + "/components/{id}/{type}", r -> deepCopy(listOf(product(r, r.param("id")), r.param("type"))));
        route("GET", P + "/components/{id}/{type}/{tag}", r -> {
            Map<String, Object> row = component(product(r, r.param("id")), r.param("type"), r.param("tag"));
            if (row == null) throw notFound(r.param("type") + " " + r.param("tag") + " not found");
            return copy(row);
        });
        for (String kind : List.of("action", "notification", "storage", "session", "database", "broker", "graph",
                "vector", "resilience", "intelligence")) {
            route("GET", P + "/bootstrap/" + kind, r -> bootstrap(kind, r));
        }
        route("POST", P + "/bootstrap/feature", ProductRoutes::bootstrapFeature);
        route("POST", P + "/payloads/generate", ProductRoutes::generatePayload);
        route("GET", P + "/files", r -> {
            Map<String, Object> prod = r.s("product") == null ? null : findProduct(r.s("product"), null);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> f : STORE.table("files")) {
                boolean productOk = r.s("product") == null || (prod != null && (str(prod.get("tag")).equals(str(f.get("product")))
                        || str(prod.get("_id")).equals(str(f.get("product_id")))));
                boolean eventOk = r.s("event") == null || r.s("event").equals(str(f.get("event"))) || r.s("event").equals(str(f.get("storage")));
                if (productOk && eventOk && matches(f, "workspace_id", r.ws())) out.add(copy(f));
            }
            return page(out, r, "l").get("l");
        });
        route("POST", P + "/files", r -> {
            Map<String, Object> row = r.payload();
            row.put("_id", newId());
            row.put("workspace_id", r.ws());
            row.put("created_at", now());
            STORE.table("files").add(row);
            return copy(row);
        });
        route("GET", P + "/users", r -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> u : STORE.table("session_users")) {
                if (matches(u, "product_tag", r.s("product")) && matches(u, "session_tag", r.s("session"))
                        && matches(u, "env", r.s("env"))) out.add(copy(u));
            }
            return page(out, r, "l").get("l");
        });
        route("GET", P + "/users/{id}", r -> {
            Map<String, Object> u = STORE.find("session_users", "_id", r.param("id"));
            if (u == null) u = STORE.find("session_users", "zalravan_user_id", r.param("id"));
            if (u == null) throw notFound("User " + r.param("id") + " not found");
            return copy(u);
        });
    }

    // ------------------------------------------------------------------ products

    public static List<Map<String, Object>> products() { return STORE.table("products"); }

    /** Product by 24-hex id, or by tag (preferring the caller's workspace when one is given). */
    public static Map<String, Object> findProduct(String ref, String ws) {
        if (ref == null || ref.isBlank()) return null;
        Map<String, Object> byId = STORE.find("products", "_id", ref);
        if (byId != null) return byId;
        Map<String, Object> any = null;
        for (Map<String, Object> p : products()) {
            if (!ref.equals(str(p.get("tag")))) continue;
            if (ws != null && ws.equals(str(p.get("workspace_id")))) return p;
            if (any == null) any = p;
        }
        return any;
    }

    /** Product named by id or tag, else 404. */
    public static Map<String, Object> product(PlatformStandIn.Req r, String ref) {
        if (ref == null || ref.isBlank()) throw badRequest("product id or tag is required");
        Map<String, Object> p = findProduct(ref, r.ws());
        if (p == null) throw notFound("Product " + ref + " not found");
        return p;
    }

    public static String privateKey(Map<String, Object> product) { return str(product.get("private_key")); }

    static String tagify(String name) {
        return str(name).toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("(^-+|-+$)", "");
    }

    private static boolean statusMatches(Map<String, Object> p, String status) {
        return status == null || status.isBlank() || "all".equalsIgnoreCase(status) || status.equalsIgnoreCase(str(p.get("status")));
    }

    private static Object create(PlatformStandIn.Req r) {
        Map<String, Object> p = r.payload();
        String name = str(p.get("name"));
        String tag = blank(p.get("tag")) ? tagify(name) : str(p.get("tag"));
        if (tag.isEmpty()) throw badRequest("name or tag is required");
        for (Map<String, Object> other : products()) {
            if (tag.equals(str(other.get("tag"))) && matches(other, "workspace_id", r.ws())) {
                throw conflict("Product with tag " + tag + " already exists");
            }
        }
        p.put("_id", newId());
        p.put("tag", tag);
        p.put("name", name.isEmpty() ? tag : name);
        p.put("workspace_id", r.ws());
        p.put("user_id", r.s("user_id"));
        if (blank(p.get("status"))) p.put("status", "active");
        p.put("private_key", randomHex(32));
        if (!(p.get("envs") instanceof List<?>)) p.put("envs", new ArrayList<>());
        p.put("created_at", now());
        p.put("updated_at", now());
        products().add(p);
        return copy(p);
    }

    private static Object update(PlatformStandIn.Req r) {
        Map<String, Object> prod = product(r, r.param("id"));
        String component = r.s("component");
        Map<String, Object> data = r.payload();
        if (component == null) {
            for (String k : List.of("_id", "private_key", "workspace_id", "created_at")) data.remove(k);
            prod.putAll(data);
            prod.put("updated_at", now());
            return copy(prod);
        }
        Map<String, Object> out = applyComponent(prod, component, r.s("action"), data);
        prod.put("updated_at", now());
        return copy(out);
    }

    // ------------------------------------------------------------------ components

    /** Field of the product that holds a component type's rows. */
    public static String listKey(String type) {
        return switch (type) {
            case "message_broker", "message_brokers", "broker", "brokers" -> "brokers";
            case "storage", "storages" -> "storages";
            case "env", "envs" -> "envs";
            default -> type.endsWith("s") ? type : type + "s";
        };
    }

    /** Field that identifies a row of the type: envs by slug, apps by access_tag, the rest by tag. */
    public static String keyField(String type) {
        return switch (listKey(type)) {
            case "envs" -> "slug";
            case "apps" -> "access_tag";
            default -> "tag";
        };
    }

    public static List<Map<String, Object>> listOf(Map<String, Object> product, String type) {
        return rows(product, listKey(type));
    }

    /** A component row by its key, or null. */
    public static Map<String, Object> component(Map<String, Object> product, String type, String tag) {
        return byField(listOf(product, type), keyField(type), tag);
    }

    public static Map<String, Object> env(Map<String, Object> product, String slug) {
        return byField(rows(product, "envs"), "slug", slug);
    }

    /**
     * Creates, updates (merge) or deletes a row by key. Without an action the row is created when
     * absent and updated when present (database_migration bodies carry no action).
     */
    public static Map<String, Object> applyComponent(Map<String, Object> prod, String type, String action, Map<String, Object> data) {
        List<Map<String, Object>> list;
        String key = keyField(type);
        switch (type) {
            case "message_broker_topic" -> {
                String brokerTag = str(data.remove("messageBrokerTag"));
                Map<String, Object> broker = component(prod, "message_broker", brokerTag);
                if (broker == null) throw notFound("Message broker " + brokerTag + " not found");
                list = rows(broker, "topics");
                key = "tag";
            }
            case "database_trigger", "database_migration", "database_action" -> {
                String dbTag = str(data.remove("databaseTag"));
                Map<String, Object> db = component(prod, "database", dbTag);
                if (db == null) throw notFound("Database " + dbTag + " not found");
                list = rows(db, type.substring("database_".length()) + "s");
                key = "tag";
            }
            default -> list = listOf(prod, type);
        }
        return applyRow(list, key, action, data, type, row -> normalize(type, row));
    }

    /** Healthcheck rows carry {@code interval}; the builder sends {@code interval_ms}. */
    static void normalize(String type, Map<String, Object> row) {
        if ("healthcheck".equals(type) && row.get("interval") == null && row.get("interval_ms") instanceof Number n) {
            row.put("interval", n.longValue());
        }
    }

    // ------------------------------------------------------------------ bootstrap

    private static Object bootstrap(String kind, PlatformStandIn.Req r) {
        if (kind.equals("action")) return bootstrapAction(r);
        Map<String, Object> prod = product(r, r.q("product_tag"));
        String pk = privateKey(prod);
        String slug = r.q("env_slug");
        Map<String, Object> out = obj("product_id", prod.get("_id"), "workspace_id", prod.get("workspace_id"), "private_key", pk);
        out.put("env", copy(env(prod, slug)));
        switch (kind) {
            case "notification" -> {
                Map<String, Object> n = component(prod, "notification", r.q("notification_tag"));
                out.put("notification", n == null ? null : decryptDeep(n, pk, null));
                out.put("message", n == null ? null : copy(byField(rows(n, "messages"), "tag", r.q("message_tag"))));
            }
            case "storage", "database", "graph", "vector" -> {
                Map<String, Object> c = decrypted(prod, kind, r.q(kind + "_tag"));
                out.put(kind, c);
                out.put(kind + "_env", envIn(c, slug));
            }
            case "session" -> out.put("session", copy(component(prod, "session", r.q("session_tag"))));
            case "broker" -> {
                Map<String, Object> b = decrypted(prod, "message_broker", r.q("broker_tag"));
                out.put("broker", b);
                out.put("broker_env", envIn(b, slug));
                out.put("topic", b == null || r.q("topic_tag") == null ? null : copy(byField(rows(b, "topics"), "tag", r.q("topic_tag"))));
            }
            case "resilience" -> {
                Map<String, Object> c = decrypted(prod, str(r.q("component_type")), r.q("component_tag"));
                out.put("component", c);
                out.put("component_env", envIn(c, slug));
            }
            case "intelligence" -> {
                Map<String, Object> a = decrypted(prod, "agent", r.q("agent_tag"));
                out.put("agent", a);
                out.put("agent_env", envIn(a, slug));
            }
            default -> throw notFound("Unknown bootstrap " + kind);
        }
        return out;
    }

    /** The component with its env secrets decrypted with the product private key, or null. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> decrypted(Map<String, Object> prod, String type, String tag) {
        if (type == null || type.isBlank()) return null;
        Map<String, Object> c = component(prod, type, tag);
        return c == null ? null : (Map<String, Object>) decryptDeep(c, privateKey(prod), null);
    }

    static Map<String, Object> envIn(Map<String, Object> component, String slug) {
        return component == null ? null : copy(byField(rows(component, "envs"), "slug", slug));
    }

    private static Object bootstrapAction(PlatformStandIn.Req r) {
        String accessTag = r.q("access_tag");
        Map<String, Object> prod = r.q("product_tag") != null ? product(r, r.q("product_tag")) : null;
        Map<String, Object> access = AppRoutes.access(accessTag);
        if (prod == null && access != null) prod = findProduct(str(access.get("integration_id")), null);
        if (prod == null) {
            for (Map<String, Object> p : products()) if (component(p, "app", accessTag) != null) prod = p;
        }
        if (prod == null) throw notFound("No product has access " + accessTag);
        Map<String, Object> productApp = component(prod, "app", accessTag);
        Map<String, Object> app = AppRoutes.appForAccess(accessTag, productApp);
        Map<String, Object> version = app == null ? null : AppRoutes.version(app, null);
        String slug = r.q("env_slug");
        Map<String, Object> mapping = productApp == null ? null : byField(rows(productApp, "envs"), "slug", slug);
        if (mapping == null && productApp != null) mapping = byField(rows(productApp, "envs"), "product_env_slug", slug);
        String appEnvSlug = mapping == null ? slug : str(mapping.getOrDefault("app_env_slug", mapping.getOrDefault("app_env", slug)));
        Object retries = productApp == null ? null : productApp.get("retries");
        Map<String, Object> out = obj("product_id", prod.get("_id"), "workspace_id", prod.get("workspace_id"), "private_key", privateKey(prod));
        out.put("action", version == null ? null : copy(byField(rows(version, "actions"), "tag", r.q("action_tag"))));
        out.put("app_env", version == null ? null : copy(byField(rows(version, "envs"), "slug", appEnvSlug)));
        out.put("product_env_mapping", copy(mapping));
        out.put("retries", retries instanceof Number n ? n.intValue() : null);
        out.put("app_active", app != null && (blank(app.get("status")) || "active".equals(str(app.get("status")))));
        out.put("recipient_workspace_id", app == null ? null : app.get("workspace_id"));
        out.put("app_id", app == null ? null : app.get("_id"));
        return out;
    }

    /** Resolves every feature step to the product records it names (action, notification, storage). */
    private static Object bootstrapFeature(PlatformStandIn.Req r) {
        Map<String, Object> prod = product(r, r.s("product_tag"));
        String slug = r.s("env_slug");
        String pk = privateKey(prod);
        List<Object> steps = new ArrayList<>();
        for (Object o : list(r.body.get("steps")) == null ? List.of() : list(r.body.get("steps"))) {
            Map<String, Object> step = copy(map(o));
            if (step == null) continue;
            String accessTag = str(step.get("access_tag"));
            if (!accessTag.isEmpty()) {
                Map<String, Object> app = AppRoutes.appForAccess(accessTag, component(prod, "app", accessTag));
                Map<String, Object> v = app == null ? null : AppRoutes.version(app, null);
                step.put("action", v == null ? null : copy(byField(rows(v, "actions"), "tag", str(step.get("action_tag")))));
                step.put("app_env", v == null ? null : copy(byField(rows(v, "envs"), "slug", slug)));
            }
            if (!blank(step.get("notification_tag"))) {
                Map<String, Object> n = component(prod, "notification", str(step.get("notification_tag")));
                step.put("notification", n == null ? null : decryptDeep(n, pk, null));
                step.put("message", n == null ? null : copy(byField(rows(n, "messages"), "tag", str(step.get("message_tag")))));
            }
            if (!blank(step.get("storage_tag"))) {
                Map<String, Object> s = decrypted(prod, "storage", str(step.get("storage_tag")));
                step.put("storage", s);
                step.put("storage_env", envIn(s, slug));
            }
            steps.add(step);
        }
        return obj("product_id", prod.get("_id"), "workspace_id", prod.get("workspace_id"), "private_key", pk,
                "env", copy(env(prod, slug)), "steps", steps);
    }

    // ------------------------------------------------------------------ executable payloads

    /**
     * Builds the options map an SDK call of the given operation family takes, from the targets,
     * the input hint and the product's stored components; meta tells which targets exist.
     */
    @SuppressWarnings("unchecked")
    private static Object generatePayload(PlatformStandIn.Req r) {
        Map<String, Object> prod = product(r, r.s("product_tag"));
        String family = str(r.s("operation_family"));
        String slug = r.s("env_slug");
        Map<String, Object> targets = map(r.body.get("targets")) == null ? Map.of() : map(r.body.get("targets"));
        Map<String, Object> payload = obj("product", prod.get("tag"), "env", slug);
        Map<String, Object> found = new LinkedHashMap<>();
        for (Map.Entry<String, Object> t : targets.entrySet()) {
            payload.put(t.getKey(), t.getValue());
            String tag = str(t.getValue());
            boolean exists = switch (t.getKey()) {
                case "event", "broker" -> component(prod, "message_broker", tag.contains(":") ? tag.substring(0, tag.indexOf(':')) : tag) != null;
                case "app" -> component(prod, "app", tag) != null || byField(listOf(prod, "app"), "app_tag", tag) != null;
                default -> component(prod, t.getKey(), tag) != null;
            };
            found.put(t.getKey(), exists);
        }
        if (!blank(r.s("method"))) payload.put("method", r.s("method"));
        Object hint = r.body.get("input_hint");
        payload.put(family.equals("broker") ? "message" : "input", hint == null ? new LinkedHashMap<>() : hint);
        if (Boolean.TRUE.equals(r.body.get("include_session"))) payload.put("session", obj("tag", "", "token", ""));
        if (Boolean.TRUE.equals(r.body.get("include_cache"))) payload.put("cache", "");
        Map<String, Object> meta = obj("operation_family", family, "method", r.s("method"), "schema_mode", r.s("schema_mode"),
                "product_id", prod.get("_id"), "env_exists", env(prod, slug) != null, "targets_found", found,
                "generated_at", now());
        return obj("payload", payload, "meta", meta);
    }
}
