// Stand-in for the SDK's platform API (cloud connections under /integrations/v1/cloud), for tests and
// the example. Not the real service: no cloud is contacted; connections and "provisioned" resources
// are in-memory records and every draft is computed from the request.
package app.zalravan.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static app.zalravan.stubs.PlatformStandIn.*;

/**
 * connections create/list, by tag, patch/delete, security-groups, managed-networking,
 * vpc-connector (+ status, vpcs, subnets), complete, validate, resources, import, provision,
 * credentials (by id or tag), networking/resolve-host. Rows carry {@code id} and {@code tag}.
 */
public final class CloudRoutes {
    private CloudRoutes() {}

    static final String C = ProductRoutes.P + "/cloud";
    static final String ID = C + "/connections/{id}";

    static void register() {
        route("POST", C + "/connections", r -> {
            Map<String, Object> in = r.payload();
            String tag = blank(in.get("tag")) ? ProductRoutes.tagify(str(in.get("name"))) : str(in.get("tag"));
            if (tag.isEmpty()) throw badRequest("tag or name is required");
            if (blank(in.get("provider"))) throw badRequest("provider is required");
            if (byTag(r.ws(), tag) != null) throw conflict("Cloud connection " + tag + " already exists");
            Map<String, Object> c = obj("id", newId());
            c.putAll(in);
            c.put("tag", tag);
            c.put("workspace_id", r.ws());
            c.put("status", map(in.get("credentials")) != null ? "connected" : "pending");
            c.put("resources", new ArrayList<>());
            c.put("created_at", now());
            c.put("updated_at", now());
            STORE.table("cloud_connections").add(c);
            return view(c);
        });
        route("GET", C + "/connections", r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : STORE.table("cloud_connections")) if (matches(c, "workspace_id", r.ws())) out.add(view(c));
            return out;
        });
        route("GET", C + "/connections/tag/{tag}", r -> {
            Map<String, Object> c = byTag(r.ws(), r.param("tag"));
            if (c == null) throw notFound("Cloud connection " + r.param("tag") + " not found");
            return view(c);
        });
        route("POST", C + "/connections/tag/{tag}/credentials", r -> {
            Map<String, Object> c = byTag(r.ws(), r.param("tag"));
            if (c == null) throw notFound("Cloud connection " + r.param("tag") + " not found");
            return credentials(c, r);
        });
        route("PATCH", ID, r -> view(merge(conn(r), r.payload())));
        route("DELETE", ID, r -> {
            Map<String, Object> c = conn(r);
            STORE.table("cloud_connections").remove(c);
            return obj("id", c.get("id"), "tag", c.get("tag"), "deleted", true);
        });
        for (String part : List.of("security-groups", "managed-networking", "vpc-connector")) {
            String field = part.replace('-', '_');
            route("PUT", ID + "/" + part, r -> {
                Map<String, Object> c = conn(r);
                c.put(field, r.payload());
                c.put("updated_at", now());
                return view(c);
            });
        }
        route("GET", ID + "/vpc-connector/status", r -> {
            Map<String, Object> c = conn(r);
            Map<String, Object> vpc = map(c.get("vpc_connector"));
            return obj("connection_id", c.get("id"), "configured", vpc != null, "enabled", vpc != null && !Boolean.FALSE.equals(vpc.get("enabled")),
                    "status", vpc == null ? "not_configured" : "configured", "mode", mode(c), "config", copy(vpc));
        });
        route("GET", ID + "/vpc-connector/vpcs", r -> obj("vpcs", resources(conn(r), "vpc", r.q("region"), null)));
        route("GET", ID + "/vpc-connector/subnets", r -> obj("subnets", resources(conn(r), "subnet", r.q("region"), r.q("vpc_id"))));
        route("POST", ID + "/complete", r -> {
            Map<String, Object> c = merge(conn(r), r.payload());
            c.put("status", "connected");
            c.put("completed_at", now());
            return view(c);
        });
        route("POST", ID + "/validate", r -> {
            Map<String, Object> c = conn(r);
            List<Object> errors = new ArrayList<>();
            if (blank(c.get("provider"))) errors.add("provider is missing");
            if (map(c.get("credentials")) == null || map(c.get("credentials")).isEmpty()) errors.add("credentials are missing");
            c.put("validated_at", now());
            c.put("valid", errors.isEmpty());
            return obj("valid", errors.isEmpty(), "connection_id", c.get("id"), "tag", c.get("tag"), "provider", c.get("provider"),
                    "status", c.get("status"), "errors", errors, "checked_at", c.get("validated_at"));
        });
        route("GET", ID + "/resources", r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> res : rows(conn(r), "resources")) {
                boolean ok = true;
                for (Map.Entry<String, String> q : r.query.entrySet()) {
                    if (!List.of("workspace_id", "public_key", "user_id").contains(q.getKey())) ok &= matches(res, q.getKey(), q.getValue());
                }
                if (ok) out.add(copy(res));
            }
            return obj("resources", out, "total", out.size());
        });
        route("POST", ID + "/import", r -> {
            Map<String, Object> c = conn(r);
            Map<String, Object> in = r.payload();
            String name = str(in.get("resource"));
            if (name.isEmpty()) throw badRequest("resource is required");
            Map<String, Object> res = findResource(c, name);
            if (res == null) {
                res = resource(c, in, name, "imported");
                rows(c, "resources").add(res);
            }
            return obj("resource", copy(res), "componentDraft", obj("draft", draft(c, res, in)));
        });
        route("POST", ID + "/provision", r -> {
            Map<String, Object> c = conn(r);
            Map<String, Object> in = r.payload();
            String name = str(first(in, "instance", "bucketName", "queueName", "topicName", "name"));
            if (name.isEmpty()) name = ProductRoutes.tagify(str(in.get("product")) + "-" + str(in.get("component")) + "-" + str(in.get("env")));
            if (findResource(c, name) != null) throw conflict("Resource " + name + " already exists");
            Map<String, Object> res = resource(c, in, name, "ready");
            rows(c, "resources").add(res);
            return obj("resource", copy(res), "componentDraft", obj("draft", draft(c, res, in)));
        });
        route("POST", ID + "/credentials", r -> credentials(conn(r), r));
        route("GET", C + "/networking/resolve-host", r -> {
            String host = r.q("host");
            if (host == null) throw badRequest("host is required");
            for (Map<String, Object> c : STORE.table("cloud_connections")) {
                if (!matches(c, "workspace_id", r.ws())) continue;
                for (Map<String, Object> res : rows(c, "resources")) {
                    if (host.equals(str(res.get("host")))) {
                        return obj("host", host, "resolved", true, "cloud", c.get("tag"), "connection_id", c.get("id"),
                                "resource", res.get("id"), "mode", mode(c), "useVpcConnectorTunnel", "vpc_connector".equals(mode(c)));
                    }
                }
            }
            return obj("host", host, "resolved", false, "mode", "public", "useVpcConnectorTunnel", false);
        });
    }

    // ------------------------------------------------------------------ helpers

    private static Map<String, Object> byTag(String ws, String tag) {
        for (Map<String, Object> c : STORE.table("cloud_connections")) {
            if (tag.equals(str(c.get("tag"))) && matches(c, "workspace_id", ws)) return c;
        }
        return null;
    }

    private static Map<String, Object> conn(PlatformStandIn.Req r) {
        Map<String, Object> c = STORE.find("cloud_connections", "id", r.param("id"));
        if (c == null) c = byTag(r.ws(), r.param("id"));
        if (c == null) throw notFound("Cloud connection " + r.param("id") + " not found");
        return c;
    }

    private static Map<String, Object> merge(Map<String, Object> c, Map<String, Object> in) {
        for (String k : List.of("id", "workspace_id", "resources", "created_at")) in.remove(k);
        c.putAll(in);
        c.put("updated_at", now());
        return c;
    }

    /** A connection without its credentials and resource list. */
    private static Map<String, Object> view(Map<String, Object> c) {
        Map<String, Object> v = copy(c);
        v.remove("credentials");
        v.put("has_credentials", map(c.get("credentials")) != null);
        v.put("resources", rows(c, "resources").size());
        return v;
    }

    private static String mode(Map<String, Object> c) {
        Map<String, Object> vpc = map(c.get("vpc_connector"));
        if (vpc != null && !Boolean.FALSE.equals(vpc.get("enabled"))) return "vpc_connector";
        return map(c.get("managed_networking")) != null ? "managed" : "public";
    }

    private static Object first(Map<String, Object> m, String... keys) {
        for (String k : keys) if (!blank(m.get(k))) return m.get(k);
        return null;
    }

    private static Map<String, Object> findResource(Map<String, Object> c, String name) {
        for (Map<String, Object> res : rows(c, "resources")) {
            if (name.equals(str(res.get("id"))) || name.equals(str(res.get("name")))) return res;
        }
        return null;
    }

    private static List<Object> resources(Map<String, Object> c, String service, String region, String vpcId) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> res : rows(c, "resources")) {
            Map<String, Object> meta = map(res.get("metadata"));
            if (matches(res, "service", service) && matches(res, "region", region)
                    && (vpcId == null || (meta != null && vpcId.equals(str(meta.getOrDefault("vpc_id", meta.get("vpcId"))))))) out.add(copy(res));
        }
        return out;
    }

    /** A resource record named from the request; host and endpoint are derived from name, service and region. */
    private static Map<String, Object> resource(Map<String, Object> c, Map<String, Object> in, String name, String status) {
        String service = str(in.get("service"));
        String region = str(first(in, "region", "location") == null ? c.getOrDefault("region", "") : first(in, "region", "location"));
        String host = name + "." + (region.isEmpty() ? "default" : region) + "." + (service.isEmpty() ? "resource" : service) + ".stand-in";
        Map<String, Object> meta = copy(in);
        meta.remove("credentials");
        meta.remove("masterPassword");
        return obj("id", name, "name", name, "service", service, "type", in.get("type"), "region", region, "host", host,
                "status", status, "metadata", meta, "created_at", now());
    }

    /** The component env draft the SDK turns into a stored env (storage/broker config, db/graph URL, vector endpoint). */
    private static Map<String, Object> draft(Map<String, Object> c, Map<String, Object> res, Map<String, Object> in) {
        String type = str(in.get("type")), service = str(res.get("service")), name = str(res.get("name"));
        String region = str(res.get("region")), host = str(res.get("host"));
        Map<String, Object> env = obj("slug", in.get("env"), "region", region);
        Map<String, Object> config = obj("cloudConnectionId", c.get("id"), "region", region);
        switch (type) {
            case "storage" -> {
                env.put("type", c.get("provider"));
                config.put("bucketName", name);
                config.put("containerName", name);
                env.put("config", config);
            }
            case "messageBrokers" -> {
                env.put("type", switch (service) {
                    case "sqs" -> "aws_sqs";
                    case "pubsub" -> "google_pubsub";
                    case "servicebus" -> "azure_service_bus";
                    default -> service;
                });
                config.put("queueName", name);
                config.put("topicName", name);
                if (service.equals("sqs") && !blank(c.get("account_id"))) {
                    config.put("queueUrl", "https://sqs." + region + ".amazonaws.com/" + str(c.get("account_id")) + "/" + name);
                }
                env.put("config", config);
            }
            case "databases" -> env.put("connection_url", str(in.getOrDefault("engine", "postgres")) + "://" + host + "/"
                    + str(in.getOrDefault("dbName", "zalravan")));
            case "graphs" -> env.put("connection_url", "bolt://" + host + ":7687");
            case "vectors" -> env.put("endpoint", "https://" + host);
            default -> env.put("config", config);
        }
        env.put("provisionStatus", str(res.get("status")).equals("ready") || str(res.get("status")).equals("imported") ? "ready" : "provisioning");
        return obj("service", service, "resource", name, "envs", new ArrayList<>(List.of(env)));
    }

    private static Object credentials(Map<String, Object> c, PlatformStandIn.Req r) {
        if (map(c.get("credentials")) == null) throw badRequest("Cloud connection " + c.get("tag") + " has no credentials");
        Map<String, Object> issue = obj("id", newId(), "connection_id", c.get("id"), "purpose", r.s("purpose"), "product", r.s("product"),
                "component", r.s("component"), "env", r.s("env"), "issued_at", now());
        STORE.table("cloud_credential_issues").add(issue);
        c.put("credentials_issued", ((Number) c.getOrDefault("credentials_issued", 0)).intValue() + 1);
        return obj("provider", c.get("provider"), "credentials", copy(map(c.get("credentials"))),
                "networking", obj("mode", mode(c)), "issued_at", issue.get("issued_at"),
                "expires_at", java.time.Instant.now().plusSeconds(3600).toString());
    }
}
