/*
 * Wraps a product API client for one caller: each operation reads the current RequestContext at
 * call time and forwards to ProductsApiService, while the storage, broker, database, graph and
 * vector create/update calls are handed to ProductsServiceCloudComponents along with this service.
 * Changes to components such as jobs, sessions, agents, envs, graphs and database triggers,
 * migrations and actions go through the one updateProduct endpoint as a map with a "component"
 * key, usually with an "action" key, beside the component's own fields. Bootstrap lookups pass
 * through a per-instance BootstrapCache keyed by kind, workspace and tags, so a repeated call with
 * the same parameters reuses the first non-null answer. Database child components are addressed by
 * "database_tag:child_tag" composite tags, which are split and checked before the parent
 * database's embedded lists are searched. Several methods take a product tag and resolve it to the
 * document id with fetchProductByTag before building their body.
 */
package app.zalravan.sdk.products.services;

import app.zalravan.sdk.api.services.CloudApiService;
import app.zalravan.sdk.api.services.ProductsApiService;
import app.zalravan.sdk.api.services.model.BootstrapModels;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.products.BootstrapCache;
import app.zalravan.sdk.products.builder.ProductBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Product lifecycle operations.
 */
public class ProductsService {
    /** Product update job component. */
    public static final String COMPONENT_JOB = "job";
    /** Job type for graph operations. */
    public static final String GRAPH_OPERATION_JOB_TYPE = "graph_operation";
    /** Job type for features. */
    public static final String FEATURE_JOB_TYPE = "feature";
    /** Job type for actions. */
    public static final String ACTION_JOB_TYPE = "action";
    /** Product update agent component. */
    public static final String COMPONENT_AGENT = "agent";
    /** Product update session component. */
    public static final String COMPONENT_SESSION = "session";
    /** Product update env component. */
    public static final String COMPONENT_ENV = "env";
    /** Product update vector component. */
    public static final String COMPONENT_VECTOR = "vector";
    /** Product update graph component. */
    public static final String COMPONENT_GRAPH = "graph";
    /** Job type for graph actions. */
    public static final String GRAPH_ACTION_JOB_TYPE = "graph_action";

    /** Product update database trigger component. */
    private static final String COMPONENT_DATABASE_TRIGGER = "database_trigger";
    /** Product update database migration component. */
    private static final String COMPONENT_DATABASE_MIGRATION = "database_migration";
    /** Product update database action component. */
    private static final String COMPONENT_DATABASE_ACTION = "database_action";

    private static final String ACTION_CREATE = "create";
    private static final String ACTION_UPDATE = "update";
    private static final String ACTION_DELETE = "delete";

    /**
     * Client for every product endpoint, including component create/update/delete, which is sent
     * as a product update body.
     */
    private final ProductsApiService api;
    /**
     * May be null when the two-argument constructor is used; it is passed unchanged to the cloud
     * component helpers and returned by cloudApi().
     */
    private final CloudApiService cloudApi;
    /**
     * Not final: updateAuth can swap it, and every later request and every bootstrap cache key
     * read the new value, because methods read the field at call time instead of capturing it.
     */
    private RequestContext auth;

    /**
     * Lives as long as this service instance, so two ProductsService objects never share cached
     * bootstrap answers.
     */
    private final BootstrapCache bootstrapCache = new BootstrapCache();

    /**
     * Builds both clients for the same environment, so product and cloud calls target one EnvType.
     */
    public ProductsService(EnvType environment, RequestContext auth) {
        this(new ProductsApiService(environment), new CloudApiService(environment), auth);
    }

    /**
     * Leaves cloudApi null; the storage, broker, database, graph and vector create/update methods
     * then pass null as cloudApi to ProductsServiceCloudComponents.
     */
    public ProductsService(ProductsApiService api, RequestContext auth) {
        this(api, null, auth);
    }

    public ProductsService(ProductsApiService api, CloudApiService cloudApi, RequestContext auth) {
        this.api = api;
        this.cloudApi = cloudApi;
        this.auth = auth;
    }

    public CloudApiService cloudApi() {
        return cloudApi;
    }

    public void createStorage(String productTag, Map<String, Object> data) {
        createStorage(productTag, data, false);
    }

    public void createStorage(String productTag, Map<String, Object> data, boolean throwIfExists) {
        // The boolean overloads forward throwIfExists; the two-argument overload above passes
        // false, so by default an existing storage is not an error at this level.
        app.zalravan.sdk.products.services.ProductsServiceCloudComponents.createStorage(
                this, cloudApi, auth, productTag, data, throwIfExists);
    }

    public void updateStorage(String productTag, String tag, Map<String, Object> data) {
        app.zalravan.sdk.products.services.ProductsServiceCloudComponents.updateStorage(
                this, cloudApi, auth, productTag, tag, data);
    }

    public void createMessageBroker(String productTag, Map<String, Object> data) {
        createMessageBroker(productTag, data, false);
    }

    public void createMessageBroker(String productTag, Map<String, Object> data, boolean throwIfExists) {
        app.zalravan.sdk.products.services.ProductsServiceCloudComponents.createMessageBroker(
                this, cloudApi, auth, productTag, data, throwIfExists);
    }

    public void updateMessageBroker(String productTag, String tag, Map<String, Object> data) {
        app.zalravan.sdk.products.services.ProductsServiceCloudComponents.updateMessageBroker(
                this, cloudApi, auth, productTag, tag, data);
    }

    public void createMessageBrokerTopic(String productTag, Map<String, Object> data) {
        // Unlike the other cloud wrappers, this passes neither cloudApi nor auth, only this
        // service and the arguments.
        app.zalravan.sdk.products.services.ProductsServiceCloudComponents.createMessageBrokerTopic(
                this, productTag, data);
    }

    public void updateMessageBrokerTopic(String productTag, String fullTag, Map<String, Object> data) {
        app.zalravan.sdk.products.services.ProductsServiceCloudComponents.updateMessageBrokerTopic(
                this, productTag, fullTag, data);
    }

    public void createDatabase(String productTag, Map<String, Object> data) {
        createDatabase(productTag, data, false);
    }

    public void createDatabase(String productTag, Map<String, Object> data, boolean throwIfExists) {
        app.zalravan.sdk.products.services.ProductsServiceCloudComponents.createDatabase(
                this, cloudApi, auth, productTag, data, throwIfExists);
    }

    public void updateDatabase(String productTag, String tag, Map<String, Object> data) {
        app.zalravan.sdk.products.services.ProductsServiceCloudComponents.updateDatabase(
                this, cloudApi, auth, productTag, tag, data);
    }

    public void createGraph(String productTag, Map<String, Object> data) {
        createGraph(productTag, data, false);
    }

    public void createGraph(String productTag, Map<String, Object> data, boolean throwIfExists) {
        app.zalravan.sdk.products.services.ProductsServiceCloudComponents.createGraph(
                this, cloudApi, auth, productTag, data, throwIfExists);
    }

    public void updateGraph(String productTag, String tag, Map<String, Object> data) {
        app.zalravan.sdk.products.services.ProductsServiceCloudComponents.updateGraph(
                this, cloudApi, auth, productTag, tag, data);
    }

    public void createVector(String productTag, Map<String, Object> data) {
        createVector(productTag, data, false);
    }

    public void createVector(String productTag, Map<String, Object> data, boolean throwIfExists) {
        app.zalravan.sdk.products.services.ProductsServiceCloudComponents.createVector(
                this, cloudApi, auth, productTag, data, throwIfExists);
    }

    public void updateVector(String productTag, String tag, Map<String, Object> data) {
        app.zalravan.sdk.products.services.ProductsServiceCloudComponents.updateVector(
                this, cloudApi, auth, productTag, tag, data);
    }

    public ProductBuilder builder(String productTag) {
        // The builder receives this service, so it shares the same auth context and bootstrap
        // cache.
        return new ProductBuilder(this, productTag);
    }

    public void updateAuth(RequestContext next) {
        // Rejects null with a NullPointerException, so auth stays non-null after any update;
        // bootstrap calls dereference auth.workspaceId() and depend on that.
        this.auth = Objects.requireNonNull(next);
    }

    public RequestContext authContext() {
        return auth;
    }

    public Map<String, Object> createProduct(Map<String, Object> productPayload) {
        // Sends the payload as given, with no component/action metadata added, and returns the
        // server's response map.
        return api.createProduct(productPayload, auth);
    }

    /** Product update wrapper without component/action metadata. */
    public void updateProduct(String productId, Map<String, Object> updatePayload) {
        api.updateProduct(productId, updatePayload, auth);
    }

    /** Delete product by id. */
    public void deleteProduct(String productId) {
        api.deleteProduct(productId, auth);
    }

    /**
     * Deletes a graph on the product.
     *
     * @param productId Zalravan product id
     * @param graphTag  tag of the graph to delete
     */
    public void deleteGraph(String productId, String graphTag) {
        // LinkedHashMap keeps the keys in insertion order (tag, component, action) in the body
        // sent.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("tag", graphTag);
        body.put("component", COMPONENT_GRAPH);
        body.put("action", "delete");
        // Routes through the public updateProduct wrapper, which uses the current auth like the
        // direct api calls.
        updateProduct(productId, body);
    }

    public Map<String, Object> fetchProduct(String productId) {
        return api.fetchProduct(productId, auth);
    }

    /**
     * Callers in this class treat a null or empty map as "no such product"; resolveProductIdByTag
     * and the ensure*JobForDispatch methods check for both.
     */
    public Map<String, Object> fetchProductByTag(String productTag) {
        return api.fetchProductByTag(productTag, auth);
    }

    public List<Map<String, Object>> fetchWorkspaceProducts(String status) {
        return api.fetchWorkspaceProducts(status, auth);
    }

    public List<Map<String, Object>> fetchProductStorageFiles(Map<String, Object> payload) {
        return api.fetchProductStorageFiles(payload, auth);
    }

    public List<Map<String, Object>> fetchProductSessionUsers(Map<String, Object> payload) {
        return api.fetchProductSessionUsers(payload, auth);
    }

    public Map<String, Object> fetchProductSessionUser(String zalravanUserId) {
        return api.fetchProductSessionUser(zalravanUserId, auth);
    }

    public Map<String, Object> checkProductNameExists(String name) {
        return api.checkProductNameExists(name, auth);
    }

    public List<Map<String, Object>> fetchProductComponents(String productId, String componentType) {
        return api.fetchProductComponents(productId, componentType, auth);
    }

    public Map<String, Object> fetchProductComponentByTag(String productId, String componentType, String tag) {
        return api.fetchProductComponentByTag(productId, componentType, tag, auth);
    }

    /**
     * Resolves the Product document id from a product tag (fetches the product row and reads {@code _id} / {@code id}).
     */
    public String resolveProductIdByTag(String productTag) {
        // A null or blank tag returns "" without any network call, so callers can test the result
        // with isEmpty instead of catching.
        if (productTag == null || productTag.isBlank()) {
            return "";
        }
        Map<String, Object> row = fetchProductByTag(productTag);
        if (row == null || row.isEmpty()) {
            return "";
        }
        // Delegates to the "_id"-then-"id" lookup; a row that has neither usable field also yields
        // "".
        return productDocumentId(row);
    }

    public Map<String, Object> initProduct(String id) {
        return api.initProduct(id, auth);
    }

    public BootstrapModels.BootstrapActionResponse bootstrapAction(BootstrapModels.BootstrapActionParams params) {
        // The key combines kind, workspace and every tag that selects the answer; a null
        // product_tag is turned into "" here, so a null tag and an empty tag share one cache
        // entry.
        String key = BootstrapCache.buildKey(
                "action",
                auth.workspaceId(),
                params.product_tag() == null ? "" : params.product_tag(),
                params.access_tag(),
                params.env_slug(),
                params.action_tag());
        BootstrapModels.BootstrapActionResponse cached =
                bootstrapCache.get(key, BootstrapModels.BootstrapActionResponse.class);
        // A null from the cache is a miss, so only a non-null stored answer short-circuits the API
        // call.
        if (cached != null) {
            return cached;
        }
        BootstrapModels.BootstrapActionResponse result = api.bootstrapAction(params, auth);
        // The answer is stored after the call returns; if the call throws, nothing is cached and
        // the next call tries again.
        bootstrapCache.set(key, result);
        return result;
    }

    public BootstrapModels.BootstrapNotificationResponse bootstrapNotification(
            BootstrapModels.BootstrapNotificationParams params) {
        // Unlike bootstrapAction, product_tag is passed as is; message_tag is part of the key, so
        // two messages of one notification cache separately.
        String key = BootstrapCache.buildKey(
                "notification",
                auth.workspaceId(),
                params.product_tag(),
                params.env_slug(),
                params.notification_tag(),
                params.message_tag());
        BootstrapModels.BootstrapNotificationResponse cached =
                bootstrapCache.get(key, BootstrapModels.BootstrapNotificationResponse.class);
        if (cached != null) {
            return cached;
        }
        BootstrapModels.BootstrapNotificationResponse result = api.bootstrapNotification(params, auth);
        bootstrapCache.set(key, result);
        return result;
    }

    public BootstrapModels.BootstrapStorageResponse bootstrapStorage(BootstrapModels.BootstrapStorageParams params) {
        // Key parts: kind "storage", workspace, product tag, env slug and storage tag; changing
        // any one gives a separate entry.
        String key = BootstrapCache.buildKey(
                "storage",
                auth.workspaceId(),
                params.product_tag(),
                params.env_slug(),
                params.storage_tag());
        BootstrapModels.BootstrapStorageResponse cached =
                bootstrapCache.get(key, BootstrapModels.BootstrapStorageResponse.class);
        if (cached != null) {
            return cached;
        }
        BootstrapModels.BootstrapStorageResponse result = api.bootstrapStorage(params, auth);
        bootstrapCache.set(key, result);
        return result;
    }

    public BootstrapModels.BootstrapSessionResponse bootstrapSession(BootstrapModels.BootstrapSessionParams params) {
        // Same cache-then-fetch pattern as the other bootstrap methods, keyed on the session tag.
        String key = BootstrapCache.buildKey(
                "session",
                auth.workspaceId(),
                params.product_tag(),
                params.env_slug(),
                params.session_tag());
        BootstrapModels.BootstrapSessionResponse cached =
                bootstrapCache.get(key, BootstrapModels.BootstrapSessionResponse.class);
        if (cached != null) {
            return cached;
        }
        BootstrapModels.BootstrapSessionResponse result = api.bootstrapSession(params, auth);
        bootstrapCache.set(key, result);
        return result;
    }

    public BootstrapModels.BootstrapDatabaseResponse bootstrapDatabase(BootstrapModels.BootstrapDatabaseParams params) {
        // Same pattern, keyed on the database tag; switching env_slug (for example from one env to
        // another) creates a separate entry.
        String key = BootstrapCache.buildKey(
                "database",
                auth.workspaceId(),
                params.product_tag(),
                params.env_slug(),
                params.database_tag());
        BootstrapModels.BootstrapDatabaseResponse cached =
                bootstrapCache.get(key, BootstrapModels.BootstrapDatabaseResponse.class);
        if (cached != null) {
            return cached;
        }
        BootstrapModels.BootstrapDatabaseResponse result = api.bootstrapDatabase(params, auth);
        bootstrapCache.set(key, result);
        return result;
    }

    public BootstrapModels.BootstrapBrokerResponse bootstrapBroker(BootstrapModels.BootstrapBrokerParams params) {
        // topic_tag is optional: a null topic becomes "", so a broker-level lookup and a topic
        // lookup never share a key, but null and "" do.
        String key = BootstrapCache.buildKey(
                "broker",
                auth.workspaceId(),
                params.product_tag(),
                params.env_slug(),
                params.broker_tag(),
                params.topic_tag() == null ? "" : params.topic_tag());
        BootstrapModels.BootstrapBrokerResponse cached =
                bootstrapCache.get(key, BootstrapModels.BootstrapBrokerResponse.class);
        if (cached != null) {
            return cached;
        }
        BootstrapModels.BootstrapBrokerResponse result = api.bootstrapBroker(params, auth);
        bootstrapCache.set(key, result);
        return result;
    }

    public BootstrapModels.BootstrapGraphResponse bootstrapGraph(BootstrapModels.BootstrapGraphParams params) {
        // Same pattern, keyed on the graph tag.
        String key = BootstrapCache.buildKey(
                "graph",
                auth.workspaceId(),
                params.product_tag(),
                params.env_slug(),
                params.graph_tag());
        BootstrapModels.BootstrapGraphResponse cached =
                bootstrapCache.get(key, BootstrapModels.BootstrapGraphResponse.class);
        if (cached != null) {
            return cached;
        }
        BootstrapModels.BootstrapGraphResponse result = api.bootstrapGraph(params, auth);
        bootstrapCache.set(key, result);
        return result;
    }

    public BootstrapModels.BootstrapVectorResponse bootstrapVector(BootstrapModels.BootstrapVectorParams params) {
        // Same pattern, keyed on the vector tag.
        String key = BootstrapCache.buildKey(
                "vector",
                auth.workspaceId(),
                params.product_tag(),
                params.env_slug(),
                params.vector_tag());
        BootstrapModels.BootstrapVectorResponse cached =
                bootstrapCache.get(key, BootstrapModels.BootstrapVectorResponse.class);
        if (cached != null) {
            return cached;
        }
        BootstrapModels.BootstrapVectorResponse result = api.bootstrapVector(params, auth);
        bootstrapCache.set(key, result);
        return result;
    }

    public BootstrapModels.BootstrapResilienceResponse bootstrapResilience(
            BootstrapModels.BootstrapResilienceParams params) {
        // The key includes both component_type and component_tag, so a database and a graph that
        // share a tag still cache separately.
        String key = BootstrapCache.buildKey(
                "resilience",
                auth.workspaceId(),
                params.product_tag(),
                params.env_slug(),
                params.component_type(),
                params.component_tag());
        BootstrapModels.BootstrapResilienceResponse cached =
                bootstrapCache.get(key, BootstrapModels.BootstrapResilienceResponse.class);
        if (cached != null) {
            return cached;
        }
        BootstrapModels.BootstrapResilienceResponse result = api.bootstrapResilience(params, auth);
        bootstrapCache.set(key, result);
        return result;
    }

    public BootstrapModels.BootstrapIntelligenceResponse bootstrapIntelligence(
            BootstrapModels.BootstrapIntelligenceParams params) {
        // Same pattern, keyed on the agent tag.
        String key = BootstrapCache.buildKey(
                "intelligence",
                auth.workspaceId(),
                params.product_tag(),
                params.env_slug(),
                params.agent_tag());
        BootstrapModels.BootstrapIntelligenceResponse cached =
                bootstrapCache.get(key, BootstrapModels.BootstrapIntelligenceResponse.class);
        if (cached != null) {
            return cached;
        }
        BootstrapModels.BootstrapIntelligenceResponse result = api.bootstrapIntelligence(params, auth);
        bootstrapCache.set(key, result);
        return result;
    }

    public Map<String, Object> bootstrapFeature(BootstrapModels.BootstrapFeatureParams params) {
        // The steps list is reduced to a hash by BootstrapCache, so feature runs with different
        // step lists get different keys while identical lists reuse one answer.
        String key = BootstrapCache.buildKey(
                "feature",
                auth.workspaceId(),
                params.product_tag(),
                params.env_slug(),
                BootstrapCache.hashFeatureStepsFromSteps(params.steps()));
        // The answer is a plain map instead of a typed response, so the cache's feature-specific
        // getter is used to read it back.
        Map<String, Object> cached = bootstrapCache.getFeatureMap(key);
        if (cached != null) {
            return cached;
        }
        Map<String, Object> result = api.bootstrapFeature(params, auth);
        bootstrapCache.set(key, result);
        return result;
    }

    public BootstrapModels.GenerateExecutablePayloadResponse generateExecutablePayload(
            BootstrapModels.GenerateExecutablePayloadParams params) {
        // Not cached: every call reaches the API.
        return api.generateExecutablePayload(params, auth);
    }

    public Map<String, Object> fetchJob(String productId, String tag) {
        // A job is looked up like any other component, by type "job" and tag within the product.
        return fetchProductComponentByTag(productId, COMPONENT_JOB, tag);
    }

    public void updateJobDefinition(String productTag, String tag, Map<String, Object> data) {
        // Resolves the tag to an id first; a missing product gives an empty id and the update is
        // refused with IllegalStateException instead of being sent.
        Map<String, Object> productRow = fetchProductByTag(productTag);
        String productId = productDocumentId(productRow);
        if (productId.isBlank()) {
            throw new IllegalStateException("product id missing for " + productTag);
        }
        Map<String, Object> job = fetchJob(productId, tag);
        if (job == null || job.isEmpty()) {
            throw new IllegalStateException("Job " + tag + " not found");
        }
        // Starts from the stored job so that fields not in data are sent back unchanged; putAll
        // then lets data override them, e.g. stored {intervals: 60} plus data {intervals: 30}
        // sends 30.
        Map<String, Object> body = new LinkedHashMap<>(job);
        if (data != null) {
            body.putAll(data);
        }
        // component and action are set last, so caller data cannot replace them.
        body.put("component", COMPONENT_JOB);
        body.put("action", "update");
        api.updateProduct(productId, body, auth);
    }

    public List<Map<String, Object>> fetchSessions(String productId) {
        return fetchProductComponents(productId, COMPONENT_SESSION);
    }

    public Map<String, Object> fetchSession(String productId, String tag) {
        return fetchProductComponentByTag(productId, COMPONENT_SESSION, tag);
    }

    public void updateSessionDefinition(String productTag, String tag, Map<String, Object> data) {
        // Same read-merge-write sequence as updateJobDefinition, applied to a session component.
        Map<String, Object> productRow = fetchProductByTag(productTag);
        String productId = productDocumentId(productRow);
        if (productId.isBlank()) {
            throw new IllegalStateException("product id missing for " + productTag);
        }
        Map<String, Object> session = fetchSession(productId, tag);
        if (session == null || session.isEmpty()) {
            throw new IllegalStateException("Session with tag: " + tag + " not found");
        }
        Map<String, Object> body = new LinkedHashMap<>(session);
        if (data != null) {
            body.putAll(data);
        }
        // putIfAbsent keeps a tag that came from the stored session or from data, and only uses
        // the tag argument when neither supplied one.
        body.putIfAbsent("tag", tag);
        body.put("component", COMPONENT_SESSION);
        body.put("action", "update");
        api.updateProduct(productId, body, auth);
    }

    public void ensureGraphOperationJobForDispatch(
            String productTag,
            String graph,
            String operation,
            String jobTag,
            Map<String, Object> schedule,
            long startAt) {
        // Each ensure*JobForDispatch method returns silently, without throwing, when the product
        // tag is blank, the product is not found, or its id is blank, so dispatch can proceed even
        // if no job is registered.
        if (productTag == null || productTag.isBlank()) {
            return;
        }
        Map<String, Object> productRow = fetchProductByTag(productTag);
        if (productRow == null || productRow.isEmpty()) {
            return;
        }
        String productId = extractProductId(productRow);
        if (productId.isEmpty()) {
            return;
        }
        // An existing job with this tag ends the call, so repeated dispatches create the job at
        // most once; only a null result counts as missing.
        if (fetchJob(productId, jobTag) != null) {
            return;
        }
        // Reads "every" from the schedule; a null schedule or an unparseable value gives 0
        // intervals.
        long intervals = scheduleIntervalsFromTs(schedule);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("tag", jobTag);
        // For graph "orders" and operation "sync" the job is named "Graph Operation: orders/sync";
        // app holds the graph and event holds the operation.
        body.put("name", "Graph Operation: " + graph + "/" + operation);
        body.put("description", "Auto-created job for graph operation " + operation + " on graph " + graph);
        body.put("type", GRAPH_OPERATION_JOB_TYPE);
        body.put("app", graph);
        body.put("event", operation);
        // New jobs start with zero executions; start_at is the caller's value, passed through
        // unchanged.
        body.put("executions", 0);
        body.put("intervals", intervals);
        body.put("start_at", startAt);
        body.put("component", COMPONENT_JOB);
        body.put("action", "create");
        api.updateProduct(productId, body, auth);
    }

    public void ensureFeatureJobForDispatch(
            String productTag, String featureTag, String jobTag, Map<String, Object> schedule, long startAt) {
        if (productTag == null || productTag.isBlank()) {
            return;
        }
        Map<String, Object> productRow = fetchProductByTag(productTag);
        if (productRow == null || productRow.isEmpty()) {
            return;
        }
        String productId = extractProductId(productRow);
        if (productId.isEmpty()) {
            return;
        }
        if (fetchJob(productId, jobTag) != null) {
            return;
        }
        long intervals = scheduleIntervalsFromTs(schedule);
        // Same creation body as the graph-operation job, with the feature tag as app and the fixed
        // event "execute".
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("tag", jobTag);
        body.put("name", "Feature: " + featureTag);
        body.put("description", "Auto-created job for feature " + featureTag);
        body.put("type", FEATURE_JOB_TYPE);
        body.put("app", featureTag);
        body.put("event", "execute");
        body.put("executions", 0);
        body.put("intervals", intervals);
        body.put("start_at", startAt);
        body.put("component", COMPONENT_JOB);
        body.put("action", "create");
        api.updateProduct(productId, body, auth);
    }

    public void ensureActionJobForDispatch(
            String productTag, String app, String action, String jobTag, Map<String, Object> schedule, long startAt) {
        if (productTag == null || productTag.isBlank()) {
            return;
        }
        Map<String, Object> productRow = fetchProductByTag(productTag);
        if (productRow == null || productRow.isEmpty()) {
            return;
        }
        String productId = extractProductId(productRow);
        if (productId.isEmpty()) {
            return;
        }
        if (fetchJob(productId, jobTag) != null) {
            return;
        }
        long intervals = scheduleIntervalsFromTs(schedule);
        // Here app and event come straight from the caller's app and action arguments; for app
        // "billing" and action "charge" the name is "Action: billing/charge".
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("tag", jobTag);
        body.put("name", "Action: " + app + "/" + action);
        body.put("description", "Auto-created job for action " + action + " on app " + app);
        body.put("type", ACTION_JOB_TYPE);
        body.put("app", app);
        body.put("event", action);
        body.put("executions", 0);
        body.put("intervals", intervals);
        body.put("start_at", startAt);
        body.put("component", COMPONENT_JOB);
        body.put("action", "create");
        api.updateProduct(productId, body, auth);
    }

    public void ensureAgentJobForDispatch(
            String productTag, String agentTag, String jobTag, Map<String, Object> schedule, long startAt) {
        if (productTag == null || productTag.isBlank()) {
            return;
        }
        Map<String, Object> productRow = fetchProductByTag(productTag);
        if (productRow == null || productRow.isEmpty()) {
            return;
        }
        String productId = extractProductId(productRow);
        if (productId.isEmpty()) {
            return;
        }
        if (fetchJob(productId, jobTag) != null) {
            return;
        }
        long intervals = scheduleIntervalsFromTs(schedule);
        // The agent job uses the agent tag as app and the fixed event "execute", with the same
        // tag, schedule and start fields as the other ensure methods.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("tag", jobTag);
        body.put("name", "Agent: " + agentTag);
        body.put("description", "Auto-created job for agent " + agentTag);
        body.put("type", ACTION_JOB_TYPE);
        body.put("app", agentTag);
        body.put("event", "execute");
        body.put("executions", 0);
        body.put("intervals", intervals);
        body.put("start_at", startAt);
        body.put("component", COMPONENT_JOB);
        body.put("action", "create");
        api.updateProduct(productId, body, auth);
    }

    public List<Map<String, Object>> fetchAgents(String productId) {
        return fetchProductComponents(productId, COMPONENT_AGENT);
    }

    public Map<String, Object> fetchAgent(String productId, String agentTag) {
        return fetchProductComponentByTag(productId, COMPONENT_AGENT, agentTag);
    }

    public void createAgent(String productId, Map<String, Object> agentPayload) {
        // A null payload becomes an empty body, so the request carries only component and action;
        // those two keys are written after the copy and override any the caller supplied.
        Map<String, Object> body = new LinkedHashMap<>(agentPayload != null ? agentPayload : Map.of());
        body.put("component", COMPONENT_AGENT);
        body.put("action", "create");
        api.updateProduct(productId, body, auth);
    }

    public void updateAgent(String productId, Map<String, Object> agentPayload) {
        // Same null handling and key precedence as createAgent, with action "update"; the payload
        // itself has to identify which agent is meant.
        Map<String, Object> body = new LinkedHashMap<>(agentPayload != null ? agentPayload : Map.of());
        body.put("component", COMPONENT_AGENT);
        body.put("action", "update");
        api.updateProduct(productId, body, auth);
    }

    public void deleteAgent(String productId, String agentTag) {
        // Delete needs only the agent tag; no lookup is made first, so a missing agent is left to
        // the server to report.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("tag", agentTag);
        body.put("component", COMPONENT_AGENT);
        body.put("action", "delete");
        api.updateProduct(productId, body, auth);
    }

    public void createEnv(String productId, Map<String, Object> envPayload) {
        // Same copy-then-tag pattern as createAgent, for an env component.
        Map<String, Object> body = new LinkedHashMap<>(envPayload != null ? envPayload : Map.of());
        body.put("component", COMPONENT_ENV);
        body.put("action", "create");
        api.updateProduct(productId, body, auth);
    }

    public void ensureGraphActionJobForDispatch(
            String productTag,
            String graph,
            String event,
            String jobTag,
            Map<String, Object> schedule,
            long startAt) {
        if (productTag == null || productTag.isBlank()) {
            return;
        }
        Map<String, Object> productRow = fetchProductByTag(productTag);
        if (productRow == null || productRow.isEmpty()) {
            return;
        }
        String productId = extractProductId(productRow);
        if (productId.isEmpty()) {
            return;
        }
        if (fetchJob(productId, jobTag) != null) {
            return;
        }
        // Same guard chain and body layout as ensureGraphOperationJobForDispatch, with type
        // graph_action and the caller's event as the job event.
        long intervals = scheduleIntervalsFromTs(schedule);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("tag", jobTag);
        body.put("name", "Graph Action: " + graph + "/" + event);
        body.put("description", "Auto-created job for graph action " + event + " on graph " + graph);
        body.put("type", GRAPH_ACTION_JOB_TYPE);
        body.put("app", graph);
        body.put("event", event);
        body.put("executions", 0);
        body.put("intervals", intervals);
        body.put("start_at", startAt);
        body.put("component", COMPONENT_JOB);
        body.put("action", "create");
        api.updateProduct(productId, body, auth);
    }

    /**
     * Converts schedule.every to whole intervals: a Number is truncated by longValue (2.9 gives
     * 2), a String is trimmed and parsed (" 30 " gives 30), and null, blank or non-numeric text
     * such as "5m" gives 0.
     */
    private static long scheduleIntervalsFromTs(Map<String, Object> schedule) {
        if (schedule == null) {
            return 0L;
        }
        Object every = schedule.get("every");
        if (every instanceof Number n) {
            return n.longValue();
        }
        if (every == null) {
            return 0L;
        }
        String s = String.valueOf(every).trim();
        if (s.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Document id of a product record: {@code _id}, falling back to {@code id}. */
    public static String productDocumentId(Map<String, Object> productRow) {
        // Public entry point to the same lookup the ensure* methods use, so service callers and
        // the builder read ids by one rule.
        return extractProductId(productRow);
    }

    /**
     * Prefers "_id" and falls back to "id". A value that is blank after trimming counts as absent,
     * so {"_id": " ", "id": 42} gives "42". Never returns null; it returns "" when neither field
     * is usable, or the row is null (a fetch by an unknown tag answers data: null).
     */
    private static String extractProductId(Map<String, Object> productRow) {
        if (productRow == null) return "";
        Object oid = productRow.get("_id");
        if (oid != null) {
            String s = String.valueOf(oid).trim();
            if (!s.isEmpty()) {
                return s;
            }
        }
        Object id = productRow.get("id");
        if (id != null) {
            String s = String.valueOf(id).trim();
            if (!s.isEmpty()) {
                return s;
            }
        }
        return "";
    }

    public void createDatabaseTrigger(
            String productId, Map<String, Object> data, boolean throwErrorIfExists) {
        // data must be non-null; a missing or empty "tag" is rejected before anything is fetched.
        Object tagObj = data.get("tag");
        if (tagObj == null || String.valueOf(tagObj).isEmpty()) {
            throw new IllegalArgumentException("tag field is required");
        }
        String composite = String.valueOf(tagObj);
        // The composite tag names both parent and child; "orders:on_insert" gives database
        // "orders" and trigger "on_insert".
        String[] parts = splitCompositeTriggerTag(composite);
        String databaseTag = parts[0];
        String triggerTag = parts[1];
        // The existence check searches the database config found by resolveDatabaseConfig, which
        // itself throws IllegalArgumentException when the database cannot be found.
        Map<String, Object> existing = fetchDatabaseTrigger(productId, composite, false);
        if (existing != null) {
            if (throwErrorIfExists) {
                throw new IllegalStateException(
                        "Database trigger with tag: " + composite + " already exists");
            }
            // With throwErrorIfExists false, an existing trigger ends the call quietly and nothing
            // is sent.
            return;
        }
        Map<String, Object> database =
                fetchProductComponentByTag(productId, "database", databaseTag);
        if (database == null) {
            throw new IllegalArgumentException("Database " + databaseTag + " not found");
        }
        // The body starts as a copy of data, then tag is replaced by the bare trigger tag and the
        // database tag is sent separately, so the server never receives the composite form.
        Map<String, Object> body = new HashMap<>(data);
        body.put("tag", triggerTag);
        body.put("databaseTag", databaseTag);
        body.put("component", COMPONENT_DATABASE_TRIGGER);
        body.put("action", "create");
        api.updateProduct(productId, body, auth);
    }

    public void createDatabaseTrigger(String productId, Map<String, Object> data) {
        createDatabaseTrigger(productId, data, false);
    }

    public void updateDatabaseTrigger(String productId, Map<String, Object> data) {
        Object tagObj = data.get("tag");
        if (tagObj == null || String.valueOf(tagObj).isEmpty()) {
            throw new IllegalArgumentException("tag field is required");
        }
        String composite = String.valueOf(tagObj);
        String[] parts = splitCompositeTriggerTag(composite);
        String databaseTag = parts[0];
        String triggerTag = parts[1];
        // Used only to raise IllegalStateException when the trigger is missing; the returned map
        // is not used, and the body is built from data alone.
        fetchDatabaseTrigger(productId, composite, true);
        Map<String, Object> body = new HashMap<>(data);
        body.put("tag", triggerTag);
        body.put("databaseTag", databaseTag);
        body.put("component", COMPONENT_DATABASE_TRIGGER);
        body.put("action", "update");
        api.updateProduct(productId, body, auth);
    }

    /** @return trigger map or null when missing and {@code throwIfMissing} is false */
    public Map<String, Object> fetchDatabaseTrigger(
            String productId, String compositeTag, boolean throwIfMissing) {
        String[] parts = splitCompositeTriggerTag(compositeTag);
        String databaseTag = parts[0];
        String triggerTag = parts[1];
        // Looks first in the product row's embedded databases, then by component fetch.
        Map<String, Object> database = resolveDatabaseConfig(productId, databaseTag);
        if (database == null) {
            throw new IllegalArgumentException("Database " + databaseTag + " not found");
        }
        Object tr = database.get("triggers");
        // A missing or non-list "triggers" value is treated as an empty list, so the search ends
        // in the not-found branch instead of failing.
        List<?> list = tr instanceof List<?> raw ? raw : List.of();
        for (Object o : list) {
            if (o instanceof Map<?, ?> m) {
                // Tags are compared as strings, so a numeric tag stored as 5 matches the trigger
                // tag "5".
                if (Objects.equals(String.valueOf(m.get("tag")), triggerTag)) {
                    // Returns a copy, so callers can modify the result without changing the
                    // database map it came from.
                    return new HashMap<>((Map<String, Object>) m);
                }
            }
        }
        if (throwIfMissing) {
            throw new IllegalStateException(
                    "Database trigger " + compositeTag + " not found");
        }
        return null;
    }

    public List<Map<String, Object>> fetchDatabaseTriggers(String productId, String databaseTag) {
        Map<String, Object> database = resolveDatabaseConfig(productId, databaseTag);
        if (database == null) {
            throw new IllegalArgumentException("Database " + databaseTag + " not found");
        }
        Object tr = database.get("triggers");
        // Only map entries are kept; other items in the list are skipped. A missing list returns
        // an immutable empty list, while the found case returns a mutable ArrayList.
        if (tr instanceof List<?> list) {
            List<Map<String, Object>> out = new java.util.ArrayList<>();
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    out.add(new HashMap<>((Map<String, Object>) m));
                }
            }
            return out;
        }
        return List.of();
    }

    public void deleteDatabaseTrigger(String productId, String compositeTag) {
        String[] parts = splitCompositeTriggerTag(compositeTag);
        String databaseTag = parts[0];
        String triggerTag = parts[1];
        // Confirms the trigger exists first, so deleting an unknown trigger fails here with
        // IllegalStateException instead of sending a request.
        fetchDatabaseTrigger(productId, compositeTag, true);
        Map<String, Object> body = new HashMap<>();
        body.put("tag", triggerTag);
        body.put("databaseTag", databaseTag);
        body.put("component", COMPONENT_DATABASE_TRIGGER);
        body.put("action", "delete");
        api.updateProduct(productId, body, auth);
    }

    public void createDatabaseMigration(
            String productId, Map<String, Object> data, boolean throwErrorIfExists) {
        Object tagObj = data.get("tag");
        if (tagObj == null || String.valueOf(tagObj).isEmpty()) {
            throw new IllegalArgumentException("tag field is required");
        }
        String composite = String.valueOf(tagObj);
        String[] parts = splitCompositeMigrationTag(composite);
        String databaseTag = parts[0];
        String migrationTag = parts[1];
        // The existence check runs before the database type check, so an existing migration ends
        // the call even on a database type that would be refused below.
        Map<String, Object> exists = fetchDatabaseMigration(productId, composite, false);
        if (exists != null) {
            if (throwErrorIfExists) {
                throw new IllegalStateException("Database Migration " + migrationTag + " already exists");
            }
            return;
        }
        Map<String, Object> database =
                fetchProductComponentByTag(productId, "database", databaseTag);
        if (database == null) {
            throw new IllegalArgumentException("Database " + databaseTag + " not found");
        }
        Object dbType = database.get("type");
        // The type test ignores case, so "mongodb" and "MongoDB" are both refused.
        if (dbType != null && "MONGODB".equalsIgnoreCase(String.valueOf(dbType))) {
            throw new IllegalArgumentException(dbType + " does not support migrations");
        }
        Map<String, Object> body = new HashMap<>(data);
        body.put("tag", migrationTag);
        body.put("databaseTag", databaseTag);
        body.put("component", COMPONENT_DATABASE_MIGRATION);
        // The value is normalised before sending: a map keeps only its up and down lists, and any
        // other value is sent as given.
        body.put("value", processMigrationValue(data.get("value")));
        api.updateProduct(productId, body, auth);
    }

    public void createDatabaseMigration(String productId, Map<String, Object> data) {
        createDatabaseMigration(productId, data, false);
    }

    public void updateDatabaseMigration(String productId, Map<String, Object> data) {
        Object tagObj = data.get("tag");
        if (tagObj == null || String.valueOf(tagObj).isEmpty()) {
            throw new IllegalArgumentException("tag field is required");
        }
        String composite = String.valueOf(tagObj);
        String[] parts = splitCompositeMigrationTag(composite);
        String databaseTag = parts[0];
        String migrationTag = parts[1];
        // Unlike the trigger and action updates, the stored migration is read and kept as the base
        // of the body.
        Map<String, Object> existing = fetchDatabaseMigration(productId, composite, false);
        if (existing == null) {
            throw new IllegalStateException("Migration " + composite + " not found");
        }
        // Stored fields come first and data overrides them; tag, databaseTag and component are
        // then forced to the split values.
        Map<String, Object> body = new HashMap<>(existing);
        body.putAll(data);
        body.put("tag", migrationTag);
        body.put("databaseTag", databaseTag);
        body.put("component", COMPONENT_DATABASE_MIGRATION);
        // value is reprocessed only when data supplies one; otherwise the stored value is sent
        // back as read.
        if (data.containsKey("value")) {
            body.put("value", processMigrationValue(data.get("value")));
        }
        api.updateProduct(productId, body, auth);
    }

    public Map<String, Object> fetchDatabaseMigration(
            String productId, String compositeTag, boolean throwError) {
        String[] parts = splitCompositeMigrationTag(compositeTag);
        String databaseTag = parts[0];
        String migrationTag = parts[1];
        Map<String, Object> database = resolveDatabaseConfig(productId, databaseTag);
        if (database == null) {
            throw new IllegalArgumentException("Database " + databaseTag + " not found");
        }
        Object migrationsRaw = database.get("migrations");
        // A missing or non-list "migrations" value searches nothing and falls through to the
        // not-found branch.
        List<?> migrations = migrationsRaw instanceof List<?> list ? list : List.of();
        for (Object o : migrations) {
            if (o instanceof Map<?, ?> m) {
                if (Objects.equals(String.valueOf(m.get("tag")), migrationTag)) {
                    return new HashMap<>((Map<String, Object>) m);
                }
            }
        }
        // With throwError false a missing migration returns null, which create and update use to
        // decide between exists and not found.
        if (throwError) {
            throw new IllegalStateException(
                    "Database migration " + compositeTag + " not found");
        }
        return null;
    }

    public List<Map<String, Object>> fetchDatabaseMigrations(String productId, String databaseTag) {
        Map<String, Object> database = resolveDatabaseConfig(productId, databaseTag);
        if (database == null) {
            throw new IllegalArgumentException("Database " + databaseTag + " not found");
        }
        Object migrationsRaw = database.get("migrations");
        // Same copy-and-filter rules as fetchDatabaseTriggers: map entries are copied, anything
        // else is skipped.
        if (migrationsRaw instanceof List<?> list) {
            List<Map<String, Object>> out = new java.util.ArrayList<>();
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    out.add(new HashMap<>((Map<String, Object>) m));
                }
            }
            return out;
        }
        return List.of();
    }

    public void deleteDatabaseMigration(String productId, String compositeTag) {
        String[] parts = splitCompositeMigrationTag(compositeTag);
        String databaseTag = parts[0];
        String migrationTag = parts[1];
        // Existence is checked first, so an unknown migration fails with IllegalStateException and
        // no delete is sent.
        fetchDatabaseMigration(productId, compositeTag, true);
        Map<String, Object> body = new HashMap<>();
        body.put("tag", migrationTag);
        body.put("databaseTag", databaseTag);
        body.put("component", COMPONENT_DATABASE_MIGRATION);
        body.put("action", "delete");
        api.updateProduct(productId, body, auth);
    }

    public void createDatabaseAction(
            String productId, Map<String, Object> data, boolean throwErrorIfExists) {
        Object tagObj = data.get("tag");
        if (tagObj == null || String.valueOf(tagObj).isEmpty()) {
            throw new IllegalArgumentException("tag field is required");
        }
        String composite = String.valueOf(tagObj);
        String[] parts = splitCompositeActionTag(composite);
        String databaseTag = parts[0];
        String actionTag = parts[1];
        // Same create sequence as createDatabaseTrigger: split the tag, check for an existing
        // action, confirm the database, then send the bare action tag with databaseTag.
        Map<String, Object> existing = fetchDatabaseAction(productId, composite, false);
        if (existing != null) {
            if (throwErrorIfExists) {
                throw new IllegalStateException(
                        "Database action with tag: " + composite + " already exists");
            }
            return;
        }
        Map<String, Object> database =
                fetchProductComponentByTag(productId, "database", databaseTag);
        if (database == null) {
            throw new IllegalArgumentException("Database " + databaseTag + " not found");
        }
        Map<String, Object> body = new HashMap<>(data);
        body.put("tag", actionTag);
        body.put("databaseTag", databaseTag);
        body.put("component", COMPONENT_DATABASE_ACTION);
        body.put("action", "create");
        api.updateProduct(productId, body, auth);
    }

    public void createDatabaseAction(String productId, Map<String, Object> data) {
        createDatabaseAction(productId, data, false);
    }

    public void updateDatabaseAction(String productId, Map<String, Object> data) {
        Object tagObj = data.get("tag");
        if (tagObj == null || String.valueOf(tagObj).isEmpty()) {
            throw new IllegalArgumentException("tag field is required");
        }
        String composite = String.valueOf(tagObj);
        String[] parts = splitCompositeActionTag(composite);
        String databaseTag = parts[0];
        String actionTag = parts[1];
        // Only an existence check; a missing action raises IllegalStateException and the returned
        // map is not used.
        fetchDatabaseAction(productId, composite, true);
        Map<String, Object> body = new HashMap<>(data);
        body.put("tag", actionTag);
        body.put("databaseTag", databaseTag);
        body.put("component", COMPONENT_DATABASE_ACTION);
        body.put("action", "update");
        api.updateProduct(productId, body, auth);
    }

    public Map<String, Object> fetchDatabaseAction(String productId, String compositeTag, boolean throwIfMissing) {
        String[] parts = splitCompositeActionTag(compositeTag);
        String databaseTag = parts[0];
        String actionTag = parts[1];
        Map<String, Object> database = resolveDatabaseConfig(productId, databaseTag);
        if (database == null) {
            throw new IllegalArgumentException("Database " + databaseTag + " not found");
        }
        Object actionsRaw = database.get("actions");
        // A missing or non-list "actions" value is treated as an empty list.
        List<?> list = actionsRaw instanceof List<?> raw ? raw : List.of();
        for (Object o : list) {
            if (o instanceof Map<?, ?> m) {
                if (Objects.equals(String.valueOf(m.get("tag")), actionTag)) {
                    // Returns a copy of the matching entry; the first entry whose tag matches wins
                    // if tags repeat.
                    return new HashMap<>((Map<String, Object>) m);
                }
            }
        }
        if (throwIfMissing) {
            throw new IllegalStateException("Database action " + compositeTag + " not found");
        }
        return null;
    }

    public List<Map<String, Object>> fetchDatabaseActions(String productId, String databaseTag) {
        Map<String, Object> database = resolveDatabaseConfig(productId, databaseTag);
        if (database == null) {
            throw new IllegalArgumentException("Database " + databaseTag + " not found");
        }
        Object actionsRaw = database.get("actions");
        // Only map entries are returned; the no-list fallback is an immutable empty list.
        if (actionsRaw instanceof List<?> list) {
            List<Map<String, Object>> out = new java.util.ArrayList<>();
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    out.add(new HashMap<>((Map<String, Object>) m));
                }
            }
            return out;
        }
        return List.of();
    }

    public void deleteDatabaseAction(String productId, String compositeTag) {
        String[] parts = splitCompositeActionTag(compositeTag);
        String databaseTag = parts[0];
        String actionTag = parts[1];
        // Confirms the action exists so an unknown tag fails before a delete is sent.
        fetchDatabaseAction(productId, compositeTag, true);
        Map<String, Object> body = new HashMap<>();
        body.put("tag", actionTag);
        body.put("databaseTag", databaseTag);
        body.put("component", COMPONENT_DATABASE_ACTION);
        body.put("action", "delete");
        api.updateProduct(productId, body, auth);
    }

    private static String[] splitCompositeTriggerTag(String composite) {
        // The -1 limit keeps trailing empty parts, so "orders:" splits into ["orders", ""] and is
        // rejected below instead of passing as one part.
        String[] parts = composite.split(":", -1);
        // A tag without a colon, such as "orders", has one part and is rejected; a tag with extra
        // colons, such as "a:b:c", passes and the part after the second colon is ignored.
        if (parts.length < 2) {
            throw new IllegalArgumentException(
                    "tag is expected to be defined as \"database_tag:trigger_tag\"");
        }
        String databaseTag = parts[0];
        String triggerTag = parts[1];
        // Both halves must be non-empty: ":t1" and "db:" are both rejected with the same message.
        if (databaseTag.isEmpty() || triggerTag.isEmpty()) {
            throw new IllegalArgumentException(
                    "tag is expected to be defined as \"database_tag:trigger_tag\"");
        }
        return new String[] {databaseTag, triggerTag};
    }

    private static String[] splitCompositeMigrationTag(String composite) {
        // Same splitting rules as for triggers, with a message naming the migration form.
        String[] parts = composite.split(":", -1);
        if (parts.length < 2) {
            throw new IllegalArgumentException(
                    "tag is expected to be defined as \"database_tag:migration_tag\"");
        }
        String databaseTag = parts[0];
        String migrationTag = parts[1];
        if (databaseTag.isEmpty() || migrationTag.isEmpty()) {
            throw new IllegalArgumentException(
                    "tag is expected to be defined as \"database_tag:migration_tag\"");
        }
        return new String[] {databaseTag, migrationTag};
    }

    private static String[] splitCompositeActionTag(String composite) {
        // Same splitting rules as for triggers, with a message naming the action form.
        String[] parts = composite.split(":", -1);
        if (parts.length < 2) {
            throw new IllegalArgumentException(
                    "tag is expected to be defined as \"database_tag:action_tag\"");
        }
        String databaseTag = parts[0];
        String actionTag = parts[1];
        if (databaseTag.isEmpty() || actionTag.isEmpty()) {
            throw new IllegalArgumentException(
                    "tag is expected to be defined as \"database_tag:action_tag\"");
        }
        return new String[] {databaseTag, actionTag};
    }

    private static Object processMigrationValue(Object value) {
        // For a map, only "up" and "down" are carried over, each normalised; other keys in the
        // value are dropped, and a missing side becomes an empty list.
        if (value instanceof Map<?, ?> vmap) {
            LinkedHashMap<String, Object> out = new LinkedHashMap<>();
            Object up = vmap.get("up");
            Object down = vmap.get("down");
            out.put("up", processMigrationOperations(up));
            out.put("down", processMigrationOperations(down));
            return out;
        }
        return value;
    }

    private static List<Object> processMigrationOperations(Object raw) {
        // Anything other than a list, including null, becomes an empty list, so {"up": [...]} with
        // no down sends "down": [].
        if (raw instanceof List<?> ops) {
            List<Object> out = new java.util.ArrayList<>();
            for (Object op : ops) {
                // Strings are kept as they are, and maps that have a "type" key are copied; for
                // example ["CREATE TABLE t", {"type": "addColumn"}] passes.
                if (op instanceof String) {
                    out.add(op);
                } else if (op instanceof Map<?, ?> map) {
                    if (map.containsKey("type")) {
                        out.add(new LinkedHashMap<>(map));
                    } else {
                        // A map without "type" stops the whole conversion; nothing is sent for the
                        // migration.
                        throw new IllegalArgumentException(
                                "Invalid migration operation format. "
                                        + "Expected string or object with 'type' field.");
                    }
                } else {
                    // Any other element, such as a number or a nested list, is rejected with the
                    // same message.
                    throw new IllegalArgumentException(
                            "Invalid migration operation format. "
                                    + "Expected string or object with 'type' field.");
                }
            }
            return out;
        }
        return List.of();
    }

    /** Product row may embed databases; otherwise fetch by tag. */
    public Map<String, Object> resolveDatabaseConfig(String productId, String databaseTag) {
        // Each call fetches the product, so every trigger, migration or action lookup makes one
        // request, plus a second when the database is not embedded in the row.
        Map<String, Object> product = fetchProduct(productId);
        Map<String, Object> cached = findDatabase(product, databaseTag);
        if (cached != null) {
            return cached;
        }
        // Falls back to the component endpoint when the row has no embedded databases or none has
        // this tag; a null here means the database is not found.
        return fetchProductComponentByTag(
                productId, "database", databaseTag);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> findDatabase(Map<String, Object> product, String databaseTag) {
        // A null product row means there are no embedded databases, and the caller falls back to
        // the component fetch.
        if (product == null) {
            return null;
        }
        Object dbs = product.get("databases");
        if (dbs instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    // The tag is compared as a string against databaseTag; the first matching
                    // entry is returned.
                    if (databaseTag.equals(String.valueOf(m.get("tag")))) {
                        // Returns the embedded map itself, not a copy; the trigger, migration and
                        // action lookups copy only the child entries they return.
                        return (Map<String, Object>) m;
                    }
                }
            }
        }
        return null;
    }
}
