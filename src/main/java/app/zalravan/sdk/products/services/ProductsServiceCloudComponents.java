/*
 * Static write operations that add or change cloud components (storage, message brokers and their
 * topics, databases, graph and vector) on a product record held by ProductsService. Each public
 * method looks up the product by tag and gets its document id. It checks whether a component of
 * that kind and tag exists, then copies the caller's map into a new insertion-ordered body and may
 * rewrite its envs list through CloudLinkMaterializer. Finally it stamps component and action keys
 * and passes the body to updateProduct. The class holds no state of its own; each call builds its
 * own body and, when envs are rewritten, its own materialise context.
 */
package app.zalravan.sdk.products.services;

import app.zalravan.sdk.api.services.CloudApiService;
import app.zalravan.sdk.cloud.CloudLinkMaterializer;
import app.zalravan.sdk.cloud.CloudMaterializeUtil;
import app.zalravan.sdk.core.RequestContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cloud component writes for {@link ProductsService}: storage, message brokers, databases, graph and vector.
 *
 * <p>Each create/update method materialises the payload's envs before calling {@code updateProduct}.
 *
 * <p>For brokers, databases, graph and vector, {@link CloudComponentEnvProcessor#processPayload}
 * is applied to the materialised payload as well.
 */
public final class ProductsServiceCloudComponents {

    /**
     * Component kind keys, written into the body's component field and passed to
     * fetchProductComponentByTag. The topic kind is only ever written; topic lookups check for the
     * parent broker kind instead.
     */
    private static final String COMPONENT_STORAGE          = "storage";
    private static final String COMPONENT_MESSAGE_BROKER   = "message_broker";
    private static final String COMPONENT_MESSAGE_BROKER_TOPIC = "message_broker_topic";
    private static final String COMPONENT_DATABASE         = "database";
    private static final String COMPONENT_GRAPH            = "graph";
    private static final String COMPONENT_VECTOR           = "vector";

    /**
     * Prevents instantiation; every member is static.
     */
    private ProductsServiceCloudComponents() {}

    // ── Storage ──────────────────────────────────────────────────────────────

    public static void createStorage(ProductsService products, CloudApiService cloudApi,
                                     RequestContext auth, String productTag,
                                     Map<String, Object> data, boolean throwIfExists) {
        // A missing tag key becomes the empty string, which is then used as the component lookup
        // tag.
        String tag       = String.valueOf(data.getOrDefault("tag", ""));
        Map<String, Object> productRow = products.fetchProductByTag(productTag);
        String productId = ProductsService.productDocumentId(productRow);
        // A blank document id means the product lookup gave nothing usable. Failing here keeps the
        // component lookup and the write from running against an empty id.
        if (productId.isBlank()) throw new IllegalStateException("Product not found: " + productTag);
        // An existing component of the same kind and tag makes create a no-op when throwIfExists
        // is false: the method returns without writing anything.
        if (products.fetchProductComponentByTag(productId, COMPONENT_STORAGE, tag) != null) {
            if (throwIfExists) throw new IllegalStateException("Storage " + tag + " already exists");
            return;
        }
        // Materialisation works on a copy, so the put calls on the body never change the caller's
        // map.
        Map<String, Object> body = materializeStoragePayload(cloudApi, auth, productTag, tag,
                new LinkedHashMap<>(data));
        // component and action are written last, so they override any keys of the same name that
        // the caller supplied.
        body.put("component", COMPONENT_STORAGE);
        body.put("action", "create");
        products.updateProduct(productId, body);
    }

    /**
     * Unlike create, there is no throwIfExists choice here: a missing storage component always
     * throws.
     */
    public static void updateStorage(ProductsService products, CloudApiService cloudApi,
                                     RequestContext auth, String productTag,
                                     String tag, Map<String, Object> data) {
        Map<String, Object> productRow = products.fetchProductByTag(productTag);
        String productId = ProductsService.productDocumentId(productRow);
        if (products.fetchProductComponentByTag(productId, COMPONENT_STORAGE, tag) == null) {
            throw new IllegalStateException("Storage " + tag + " not found");
        }
        Map<String, Object> body = new LinkedHashMap<>(data);
        // A tag already present in data wins over the tag argument. The existence lookup above
        // used the argument, so the two can differ.
        body.put("tag", body.getOrDefault("tag", tag));
        // Envs are rewritten only when the key holds a non-empty List; an absent, empty or
        // non-list value is sent unchanged. Materialisation uses the body's tag: for argument "s1"
        // and data tag "s2", envs are materialised under "s2".
        if (body.get("envs") instanceof List<?> envs && !envs.isEmpty()) {
            body.put("envs", materializeStorageEnvs(cloudApi, auth, productTag, String.valueOf(body.get("tag")), envs));
        }
        body.put("component", COMPONENT_STORAGE);
        body.put("action", "update");
        products.updateProduct(productId, body);
    }

    // ── Message Broker ───────────────────────────────────────────────────────

    public static void createMessageBroker(ProductsService products, CloudApiService cloudApi,
                                           RequestContext auth, String productTag,
                                           Map<String, Object> data, boolean throwIfExists) {
        // Same create flow as storage, plus env processing and an aggregate provision status once
        // envs are materialised.
        String tag = String.valueOf(data.getOrDefault("tag", ""));
        Map<String, Object> productRow = products.fetchProductByTag(productTag);
        String productId = ProductsService.productDocumentId(productRow);
        if (productId.isBlank()) throw new IllegalStateException("Product not found: " + productTag);
        if (products.fetchProductComponentByTag(productId, COMPONENT_MESSAGE_BROKER, tag) != null) {
            if (throwIfExists) throw new IllegalStateException("Message Broker " + tag + " already exists");
            return;
        }
        Map<String, Object> body = materializeBrokerPayload(cloudApi, auth, productTag, tag,
                new LinkedHashMap<>(data));
        // The processor sees the envs as materialised above. Create paths pass true as the last
        // argument and update paths pass false.
        CloudComponentEnvProcessor.processPayload(productRow, productTag, tag, body, "broker", true);
        // Runs after processPayload, so it inspects the envs as that call left them.
        applyAggregateProvisionStatus(body);
        body.put("component", COMPONENT_MESSAGE_BROKER);
        body.put("action", "create");
        products.updateProduct(productId, body);
    }

    public static void updateMessageBroker(ProductsService products, CloudApiService cloudApi,
                                           RequestContext auth, String productTag,
                                           String tag, Map<String, Object> data) {
        Map<String, Object> productRow = products.fetchProductByTag(productTag);
        String productId = ProductsService.productDocumentId(productRow);
        // The existence check uses the tag argument, not any tag inside data.
        if (products.fetchProductComponentByTag(productId, COMPONENT_MESSAGE_BROKER, tag) == null) {
            throw new IllegalStateException("Broker " + tag + " not found");
        }
        Map<String, Object> body = new LinkedHashMap<>(data);
        body.put("tag", body.getOrDefault("tag", tag));
        if (body.get("envs") instanceof List<?> envs && !envs.isEmpty()) {
            body.put("envs", materializeBrokerEnvs(cloudApi, auth, productTag, String.valueOf(body.get("tag")), envs));
            // Processing happens only when envs were given; an update without envs is written with
            // its other keys as supplied.
            CloudComponentEnvProcessor.processPayload(productRow, productTag, tag, body, "broker", false);
        }
        body.put("component", COMPONENT_MESSAGE_BROKER);
        body.put("action", "update");
        products.updateProduct(productId, body);
    }

    /**
     * Topics are addressed by one combined tag of broker tag and topic tag, split at the first
     * colon. The topic is written as its own component that carries its parent broker's tag. No
     * envs are materialised, and the topic itself is not checked for existence.
     */
    public static void createMessageBrokerTopic(ProductsService products, String productTag,
                                                Map<String, Object> data) {
        String fullTag = String.valueOf(data.getOrDefault("tag", ""));
        int sep = fullTag.indexOf(':');
        // Rejects a missing colon (sep is -1), a leading colon (sep is 0) and a trailing colon.
        // For "orders:created", sep is 6, giving broker "orders" and topic "created"; "a:b:c"
        // splits into "a" and "b:c".
        if (sep <= 0 || sep == fullTag.length() - 1) {
            throw new IllegalArgumentException(
                    "tag is expected to be defined as \"messageBroker_tag:topic_tag\"");
        }
        String brokerTag = fullTag.substring(0, sep);
        String topicTag  = fullTag.substring(sep + 1);
        Map<String, Object> productRow = products.fetchProductByTag(productTag);
        String productId = ProductsService.productDocumentId(productRow);
        // A topic write needs an existing parent broker, so the lookup uses the broker kind and
        // the broker tag.
        if (products.fetchProductComponentByTag(productId, COMPONENT_MESSAGE_BROKER, brokerTag) == null) {
            throw new IllegalStateException("MessageBroker " + brokerTag + " not found");
        }
        Map<String, Object> body = new LinkedHashMap<>(data);
        // Replaces the combined tag with the bare topic tag and records the broker tag under its
        // own key.
        body.put("tag", topicTag);
        body.put("messageBrokerTag", brokerTag);
        body.put("component", COMPONENT_MESSAGE_BROKER_TOPIC);
        body.put("action", "create");
        products.updateProduct(productId, body);
    }

    /**
     * The combined tag comes in as an argument rather than from data, so any tag key inside data
     * is overwritten below by the parsed topic tag.
     */
    public static void updateMessageBrokerTopic(ProductsService products, String productTag,
                                                String fullTag, Map<String, Object> data) {
        int sep = fullTag.indexOf(':');
        // Same format rule as on create: both parts around the first colon must be non-empty.
        if (sep <= 0 || sep == fullTag.length() - 1) {
            throw new IllegalArgumentException(
                    "tag is expected to be defined as \"messageBroker_tag:topic_tag\"");
        }
        String brokerTag = fullTag.substring(0, sep);
        String topicTag  = fullTag.substring(sep + 1);
        Map<String, Object> productRow = products.fetchProductByTag(productTag);
        String productId = ProductsService.productDocumentId(productRow);
        if (products.fetchProductComponentByTag(productId, COMPONENT_MESSAGE_BROKER, brokerTag) == null) {
            throw new IllegalStateException("MessageBroker " + brokerTag + " not found");
        }
        // A null data map is treated as empty, so an update can go out with only the identifying
        // and action keys.
        Map<String, Object> body = new LinkedHashMap<>(data != null ? data : Map.of());
        body.put("tag", topicTag);
        body.put("messageBrokerTag", brokerTag);
        body.put("component", COMPONENT_MESSAGE_BROKER_TOPIC);
        body.put("action", "update");
        products.updateProduct(productId, body);
    }

    // ── Database ─────────────────────────────────────────────────────────────

    public static void createDatabase(ProductsService products, CloudApiService cloudApi,
                                      RequestContext auth, String productTag,
                                      Map<String, Object> data, boolean throwIfExists) {
        // Database create follows the broker flow but also passes an engine to each env's
        // materialisation.
        String tag = String.valueOf(data.getOrDefault("tag", ""));
        Map<String, Object> productRow = products.fetchProductByTag(productTag);
        String productId = ProductsService.productDocumentId(productRow);
        if (productId.isBlank()) throw new IllegalStateException("Product not found: " + productTag);
        if (products.fetchProductComponentByTag(productId, COMPONENT_DATABASE, tag) != null) {
            if (throwIfExists) throw new IllegalStateException("Database " + tag + " already exists");
            return;
        }
        // The engine comes from the type key of data and is empty when the key is absent.
        String databaseEngine = String.valueOf(data.getOrDefault("type", ""));
        Map<String, Object> body = materializeDatabasePayload(cloudApi, auth, productTag, tag,
                new LinkedHashMap<>(data), databaseEngine);
        CloudComponentEnvProcessor.processPayload(productRow, productTag, tag, body, "database", true);
        applyAggregateProvisionStatus(body);
        body.put("component", COMPONENT_DATABASE);
        body.put("action", "create");
        products.updateProduct(productId, body);
    }

    public static void updateDatabase(ProductsService products, CloudApiService cloudApi,
                                      RequestContext auth, String productTag,
                                      String tag, Map<String, Object> data) {
        Map<String, Object> productRow = products.fetchProductByTag(productTag);
        String productId = ProductsService.productDocumentId(productRow);
        // The stored component is kept rather than just tested, because its type supplies the
        // engine when the update omits one.
        Map<String, Object> existingComponent = products.fetchProductComponentByTag(productId, COMPONENT_DATABASE, tag);
        if (existingComponent == null) {
            throw new IllegalStateException("Database " + tag + " not found");
        }
        Map<String, Object> body = new LinkedHashMap<>(data);
        // As with storage, a tag inside data takes precedence over the tag argument for
        // materialisation.
        body.put("tag", body.getOrDefault("tag", tag));
        if (body.get("envs") instanceof List<?> envs && !envs.isEmpty()) {
            // The engine is resolved only when envs are present, since only env materialisation
            // uses it.
            String databaseEngine = databaseEngineOf(body, existingComponent);
            body.put("envs", materializeDatabaseEnvs(cloudApi, auth, productTag,
                    String.valueOf(body.get("tag")), envs, databaseEngine));
            CloudComponentEnvProcessor.processPayload(productRow, productTag, tag, body, "database", false);
        }
        body.put("component", COMPONENT_DATABASE);
        body.put("action", "update");
        products.updateProduct(productId, body);
    }

    /**
     * Prefers a non-empty type from the update data, then the stored component's type, and
     * otherwise returns empty. For example, data type "A" wins over anything stored, while data
     * without a type and a stored type "B" gives "B".
     */
    private static String databaseEngineOf(Map<String, Object> data, Map<String, Object> existingComponent) {
        String type = String.valueOf(data.getOrDefault("type", ""));
        if (!type.isEmpty()) return type;
        // A null stored component yields empty rather than failing, although updateDatabase only
        // calls this after a non-null lookup.
        return existingComponent != null ? String.valueOf(existingComponent.getOrDefault("type", "")) : "";
    }

    // ── Graph ─────────────────────────────────────────────────────────────────

    public static void createGraph(ProductsService products, CloudApiService cloudApi,
                                   RequestContext auth, String productTag,
                                   Map<String, Object> data, boolean throwIfExists) {
        // Graph create repeats the broker flow with the graph kind and the label "graph" for the
        // env processor.
        String tag = String.valueOf(data.getOrDefault("tag", ""));
        Map<String, Object> productRow = products.fetchProductByTag(productTag);
        String productId = ProductsService.productDocumentId(productRow);
        if (productId.isBlank()) throw new IllegalStateException("Product not found: " + productTag);
        if (products.fetchProductComponentByTag(productId, COMPONENT_GRAPH, tag) != null) {
            if (throwIfExists) throw new IllegalStateException("Graph " + tag + " already exists");
            return;
        }
        // No engine is involved; the graph materialiser receives only the product tag, graph tag
        // and each env map.
        Map<String, Object> body = materializeGraphPayload(cloudApi, auth, productTag, tag,
                new LinkedHashMap<>(data));
        CloudComponentEnvProcessor.processPayload(productRow, productTag, tag, body, "graph", true);
        // A top-level provisioning status is set only if some env still reports provisioning after
        // processing.
        applyAggregateProvisionStatus(body);
        body.put("component", COMPONENT_GRAPH);
        body.put("action", "create");
        products.updateProduct(productId, body);
    }

    public static void updateGraph(ProductsService products, CloudApiService cloudApi,
                                   RequestContext auth, String productTag,
                                   String tag, Map<String, Object> data) {
        Map<String, Object> productRow = products.fetchProductByTag(productTag);
        String productId = ProductsService.productDocumentId(productRow);
        // A missing graph component always throws here; there is no quiet return as on create.
        if (products.fetchProductComponentByTag(productId, COMPONENT_GRAPH, tag) == null) {
            throw new IllegalStateException("Graph " + tag + " not found");
        }
        Map<String, Object> body = new LinkedHashMap<>(data);
        body.put("tag", body.getOrDefault("tag", tag));
        // Envs are rewritten and processed only when a non-empty list is supplied, using the
        // body's tag for materialisation.
        if (body.get("envs") instanceof List<?> envs && !envs.isEmpty()) {
            body.put("envs", materializeGraphEnvs(cloudApi, auth, productTag, String.valueOf(body.get("tag")), envs));
            CloudComponentEnvProcessor.processPayload(productRow, productTag, tag, body, "graph", false);
        }
        body.put("component", COMPONENT_GRAPH);
        body.put("action", "update");
        products.updateProduct(productId, body);
    }

    // ── Vector ────────────────────────────────────────────────────────────────

    public static void createVector(ProductsService products, CloudApiService cloudApi,
                                    RequestContext auth, String productTag,
                                    Map<String, Object> data, boolean throwIfExists) {
        // Vector create repeats the graph flow with the vector kind and the label "vector".
        String tag = String.valueOf(data.getOrDefault("tag", ""));
        Map<String, Object> productRow = products.fetchProductByTag(productTag);
        String productId = ProductsService.productDocumentId(productRow);
        if (productId.isBlank()) throw new IllegalStateException("Product not found: " + productTag);
        if (products.fetchProductComponentByTag(productId, COMPONENT_VECTOR, tag) != null) {
            if (throwIfExists) throw new IllegalStateException("Vector " + tag + " already exists");
            return;
        }
        // The copy of data is the map that gets materialised, processed and stamped before it is
        // written.
        Map<String, Object> body = materializeVectorPayload(cloudApi, auth, productTag, tag,
                new LinkedHashMap<>(data));
        CloudComponentEnvProcessor.processPayload(productRow, productTag, tag, body, "vector", true);
        applyAggregateProvisionStatus(body);
        body.put("component", COMPONENT_VECTOR);
        body.put("action", "create");
        products.updateProduct(productId, body);
    }

    public static void updateVector(ProductsService products, CloudApiService cloudApi,
                                    RequestContext auth, String productTag,
                                    String tag, Map<String, Object> data) {
        Map<String, Object> productRow = products.fetchProductByTag(productTag);
        String productId = ProductsService.productDocumentId(productRow);
        // The lookup uses the tag argument; any tag inside data only affects materialisation and
        // the written body.
        if (products.fetchProductComponentByTag(productId, COMPONENT_VECTOR, tag) == null) {
            throw new IllegalStateException("Vector " + tag + " not found");
        }
        Map<String, Object> body = new LinkedHashMap<>(data);
        body.put("tag", body.getOrDefault("tag", tag));
        // An empty envs list skips both materialisation and processing, so it is sent as an empty
        // list.
        if (body.get("envs") instanceof List<?> envs && !envs.isEmpty()) {
            body.put("envs", materializeVectorEnvs(cloudApi, auth, productTag, String.valueOf(body.get("tag")), envs));
            CloudComponentEnvProcessor.processPayload(productRow, productTag, tag, body, "vector", false);
        }
        body.put("component", COMPONENT_VECTOR);
        body.put("action", "update");
        products.updateProduct(productId, body);
    }

    // ── Materialization helpers ───────────────────────────────────────────────

    private static Map<String, Object> materializeStoragePayload(CloudApiService cloudApi,
                                                                 RequestContext auth, String productTag,
                                                                 String storageTag, Map<String, Object> data) {
        // Returns data unchanged when there are no envs or no cloud API, so create then writes the
        // raw envs as given.
        if (!(data.get("envs") instanceof List<?> envs) || envs.isEmpty() || cloudApi == null) return data;
        data.put("envs", materializeStorageEnvs(cloudApi, auth, productTag, storageTag, envs));
        return data;
    }

    private static List<Map<String, Object>> materializeStorageEnvs(CloudApiService cloudApi, RequestContext auth,
                                                                     String productTag, String storageTag, List<?> envs) {
        // One Context is built per call from the API service and request context, and every env in
        // this list shares it.
        CloudMaterializeUtil.Context batch = new CloudMaterializeUtil.Context(cloudApi, auth);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object e : envs) {
            // Non-map entries are dropped, so the output can be shorter than the input: [map, "x",
            // map] yields two envs. The cast assumes string keys.
            if (e instanceof Map<?, ?> m) {
                out.add(CloudLinkMaterializer.materializeStorageEnv(batch, productTag, storageTag, (Map<String, Object>) m));
            }
        }
        // Returns a new list, leaving the input list as it was; the caller puts it back under
        // envs.
        return out;
    }

    private static Map<String, Object> materializeBrokerPayload(CloudApiService cloudApi,
                                                                 RequestContext auth, String productTag,
                                                                 String brokerTag, Map<String, Object> data) {
        // Same guards as the storage helper: no envs, an empty list or no cloud API leaves data as
        // it is.
        if (!(data.get("envs") instanceof List<?> envs) || envs.isEmpty() || cloudApi == null) return data;
        data.put("envs", materializeBrokerEnvs(cloudApi, auth, productTag, brokerTag, envs));
        return data;
    }

    private static List<Map<String, Object>> materializeBrokerEnvs(CloudApiService cloudApi, RequestContext auth,
                                                                    String productTag, String brokerTag, List<?> envs) {
        // A fresh Context per call means separate components never share one, even within a single
        // request.
        CloudMaterializeUtil.Context batch = new CloudMaterializeUtil.Context(cloudApi, auth);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object e : envs) {
            // Each map env is materialised against the broker tag; other entry types are skipped.
            if (e instanceof Map<?, ?> m) {
                out.add(CloudLinkMaterializer.materializeBrokerEnv(batch, productTag, brokerTag, (Map<String, Object>) m));
            }
        }
        return out;
    }

    private static Map<String, Object> materializeDatabasePayload(CloudApiService cloudApi,
                                                                   RequestContext auth, String productTag,
                                                                   String databaseTag, Map<String, Object> data,
                                                                   String databaseEngine) {
        // Same guards as the other payload helpers; the engine is only forwarded when
        // materialisation actually runs.
        if (!(data.get("envs") instanceof List<?> envs) || envs.isEmpty() || cloudApi == null) return data;
        data.put("envs", materializeDatabaseEnvs(cloudApi, auth, productTag, databaseTag, envs, databaseEngine));
        return data;
    }

    private static List<Map<String, Object>> materializeDatabaseEnvs(CloudApiService cloudApi, RequestContext auth,
                                                                      String productTag, String databaseTag, List<?> envs,
                                                                      String databaseEngine) {
        // A single Context serves every env of this database, and each env receives the same
        // engine string.
        CloudMaterializeUtil.Context batch = new CloudMaterializeUtil.Context(cloudApi, auth);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object e : envs) {
            if (e instanceof Map<?, ?> m) {
                // The engine may be empty when neither the data nor the stored component gave a
                // type.
                out.add(CloudLinkMaterializer.materializeDatabaseEnv(batch, productTag, databaseTag,
                        (Map<String, Object>) m, databaseEngine));
            }
        }
        return out;
    }

    private static Map<String, Object> materializeGraphPayload(CloudApiService cloudApi,
                                                                RequestContext auth, String productTag,
                                                                String graphTag, Map<String, Object> data) {
        // Skips materialisation when envs are absent or empty or when no cloud API was supplied.
        if (!(data.get("envs") instanceof List<?> envs) || envs.isEmpty() || cloudApi == null) return data;
        data.put("envs", materializeGraphEnvs(cloudApi, auth, productTag, graphTag, envs));
        return data;
    }

    private static List<Map<String, Object>> materializeGraphEnvs(CloudApiService cloudApi, RequestContext auth,
                                                                   String productTag, String graphTag, List<?> envs) {
        // As with the other kinds, one Context per call is shared across the envs of this graph.
        CloudMaterializeUtil.Context batch = new CloudMaterializeUtil.Context(cloudApi, auth);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object e : envs) {
            if (e instanceof Map<?, ?> m) {
                // Non-map entries are skipped, so only map envs reach the graph materialiser.
                out.add(CloudLinkMaterializer.materializeGraphEnv(batch, productTag, graphTag, (Map<String, Object>) m));
            }
        }
        return out;
    }

    private static Map<String, Object> materializeVectorPayload(CloudApiService cloudApi,
                                                                 RequestContext auth, String productTag,
                                                                 String vectorTag, Map<String, Object> data) {
        // Returns the same map instance it was given, whether or not envs were replaced.
        if (!(data.get("envs") instanceof List<?> envs) || envs.isEmpty() || cloudApi == null) return data;
        data.put("envs", materializeVectorEnvs(cloudApi, auth, productTag, vectorTag, envs));
        return data;
    }

    private static List<Map<String, Object>> materializeVectorEnvs(CloudApiService cloudApi, RequestContext auth,
                                                                    String productTag, String vectorTag, List<?> envs) {
        // One Context per call, shared by every env of this vector component.
        CloudMaterializeUtil.Context batch = new CloudMaterializeUtil.Context(cloudApi, auth);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object e : envs) {
            if (e instanceof Map<?, ?> m) {
                // Each materialised env is appended in input order, so the output order follows
                // the input.
                out.add(CloudLinkMaterializer.materializeVectorEnv(batch, productTag, vectorTag, (Map<String, Object>) m));
            }
        }
        return out;
    }

    // ── Status helpers ─────────────────────────────────────────────────────────

    private static void applyAggregateProvisionStatus(Map<String, Object> data) {
        // Does nothing when envs is absent or not a list. Otherwise it marks the whole body as
        // provisioning if any env map has that status, and leaves any top-level value already
        // there alone when none does.
        if (!(data.get("envs") instanceof List<?> envs)) return;
        for (Object e : envs) {
            if (e instanceof Map<?, ?> m) {
                // Trimming lets " provisioning " match. A missing status becomes the text "null"
                // through String.valueOf and never matches.
                String status = String.valueOf(m.get("provisionStatus")).trim();
                if ("provisioning".equals(status)) {
                    // The first match is enough: for envs with statuses "ready" and
                    // "provisioning", the body is set on the second env and the loop ends.
                    data.put("provisionStatus", "provisioning");
                    return;
                }
            }
        }
    }
}
