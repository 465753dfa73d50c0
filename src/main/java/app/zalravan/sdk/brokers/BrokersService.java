/*
 * Publishes product messages through a remote processor and subscribes either by registering a
 * consumer with that processor or by attaching a callback to a locally created broker adapter; it
 * also offers pass-through queries for events, messages, producers, consumers and dead letters.
 * Publish and both subscribe paths first resolve a product row, using a bootstrap call with a
 * fallback fetch, and then send an "initiated" structured log row followed by a "success" or
 * "failed" row, all sent asynchronously. Private keys are cached per product tag on the instance
 * and are used for session resolution, the optional result cache and the decryption of message
 * bodies returned by queries. Local adapters are memoized in a per-instance pool and in a static
 * registry, both keyed by workspace, broker type and a sorted JSON form of the config.
 */
package app.zalravan.sdk.brokers;

import app.zalravan.sdk.api.services.LogApiService;
import app.zalravan.sdk.api.services.ProcessorApiService;
import app.zalravan.sdk.brokers.types.BrokerTypes;
import app.zalravan.sdk.brokers.types.BrokerTypes.MessageBrokerType;
import app.zalravan.sdk.brokers.utils.BrokerUtil;
import app.zalravan.sdk.brokers.utils.providers.BrokerServiceFactory;
import app.zalravan.sdk.brokers.utils.providers.ProviderFactory;
import app.zalravan.sdk.cache.CacheManager;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.products.services.ProductsService;
import app.zalravan.sdk.secrets.SecretsResolver;
import app.zalravan.sdk.sessions.SessionsHelper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code zalravan.brokers.*} — Broker-based messaging.
 *
 * <p>Two transport methods, dispatched via {@link #subscribe(Map)} based on which
 * keys are present:</p>
 * <ol>
 *   <li><b>In-process SDK</b> — caller passes {@code callback: MessageCallback}.
 *       Local listener via the configured {@code BrokerServiceFactory}.</li>
 *   <li><b>Async registration</b> — caller omits {@code callback} entirely.
 *       Routes through {@code processorApiService.processProduct}.</li>
 * </ol>
 */
public class BrokersService {

    /**
     * Every use of this logger is at debug level, and each one records a failure that is swallowed
     * instead of being propagated.
     */
    private static final Logger LOG = LoggerFactory.getLogger(BrokersService.class);
    /**
     * A single mapper serves two purposes: it serializes broker configs into registry keys and it
     * parses decrypted message bodies.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Equals 300,000 ms, or five minutes. It sets how long a fetched cache configuration is
     * reused, and it is also the expiry used when a cache config row has no numeric "expiry".
     */
    private static final long CACHE_CONFIG_TTL_MS = 5 * 60 * 1000L;

    /**
     * Process-wide shared registry keyed by {@code workspaceId:type:configJson},
     * so one adapter per (workspace, type, config) is shared across
     * {@code BrokersService} instances within the same process.
     */
    private static final Map<String, BrokerTypes.IMessageBrokerService> SHARED_BROKER_REGISTRY =
        new ConcurrentHashMap<>();

    /**
     * Passed on every processor call and supplies the workspace id that appears in registry keys
     * and in log rows.
     */
    private final RequestContext auth;
    private final ProductsService productsService;
    private final ProcessorApiService processorApiService;
    private final LogApiService logApiService;
    /**
     * This stays null until setCacheManager is called. While it is null, publish ignores the
     * "cache" option completely.
     */
    private CacheManager cacheManager;

    /**
     * Holds the expiry read from a cache config row together with the wall-clock time it was
     * fetched; validateCacheEntry uses the fetch time to decide whether the entry is stale.
     */
    private record CacheConfigEntry(long expiryMs, long fetchedAt) {}

    /**
     * Keyed by "productTag:cacheTag". For example, product "shop" with cache tag "prices" is
     * stored under "shop:prices".
     */
    private final Map<String, CacheConfigEntry> cacheConfigCache = new ConcurrentHashMap<>();
    /** Per-product private key cache. */
    private final Map<String, String> productPrivateKeys = new ConcurrentHashMap<>();
    /**
     * Declared volatile so that a factory set on one thread is seen by subscribers on other
     * threads. It is only consulted when neither the pool nor the shared registry already holds an
     * adapter for the key, so replacing it does not affect adapters that already exist.
     */
    private volatile BrokerServiceFactory brokerServiceFactory = ProviderFactory::create;
    /**
     * Null by default. While it is null, resolveBrokerSecrets returns broker configs unchanged.
     */
    private volatile Function<String, String> secretResolver;
    /**
     * Shares the key format with the static registry. It is the only map that disconnectAll walks
     * and empties.
     */
    private final Map<String, BrokerTypes.IMessageBrokerService> brokerServicePool = new ConcurrentHashMap<>();

    /** Namespaced accessor for broker message queries. */
    public final Messages messages = new Messages();

    /**
     * Shorthand that uses the production environment.
     */
    public BrokersService(RequestContext auth) {
        this(EnvType.PRODUCTION, auth);
    }

    /**
     * Builds every collaborator for the given environment from the same request context.
     */
    public BrokersService(EnvType env, RequestContext auth) {
        this(auth, new ProductsService(env, auth), new ProcessorApiService(env), new LogApiService(env));
    }

    /**
     * The log service created here is bound to production, whatever environment the supplied
     * services target.
     */
    public BrokersService(RequestContext auth, ProductsService productsService, ProcessorApiService processorApiService) {
        this(auth, productsService, processorApiService, new LogApiService(EnvType.PRODUCTION));
    }

    /**
     * Stores the other collaborators exactly as given, without any null check; only a null log
     * service is replaced.
     */
    public BrokersService(RequestContext auth,
                          ProductsService productsService,
                          ProcessorApiService processorApiService,
                          LogApiService logApiService) {
        this.auth = auth;
        this.productsService = productsService;
        this.processorApiService = processorApiService;
        this.logApiService = logApiService != null ? logApiService : new LogApiService(EnvType.PRODUCTION);
    }

    /** The authenticated request context. */
    public RequestContext auth() {
        return auth;
    }

    /**
     * Wire the shared {@code CacheManager}.
     * When set, {@link #publish(Map)} honors the {@code cache} field — validating
     * the cache config tagged in the broker options and storing the publish result.
     */
    public void setCacheManager(CacheManager cm) {
        // The field is read at the moment publish runs, so calling this between publishes switches
        // caching on or off for later calls.
        this.cacheManager = cm;
    }

    /** Set a custom {@link BrokerServiceFactory}; {@code null} restores the default. */
    public void setBrokerServiceFactory(BrokerServiceFactory f) {
        this.brokerServiceFactory = (f == null) ? ProviderFactory::create : f;
    }

    /** Set a resolver for {@code secret://...} and {@code $Secret{KEY}} config values. */
    public void setSecretResolver(Function<String, String> fn) {
        // Passing null turns substitution off again. Configs then reach the broker factory with
        // their secret references unchanged.
        this.secretResolver = fn;
    }

    // --------------------------------------------------------------
    // Events
    // --------------------------------------------------------------

    /**
     * {@code zalravan.brokers.publish({ product, event, message, env, cache?, session? })}.
     *
     * <p>Resolves the optional session and cache, then forwards the publish via
     * {@code processorApiService.processProduct}.</p>
     */
    public Map<String, Object> publish(Map<String, Object> options) {
        // One process id groups every log row that this publish emits, so the initiated row and
        // the success or failed row can be matched.
        String processId = UUID.randomUUID().toString();
        // Every log row uses this as its start time, so reported latency also covers the key,
        // session and product lookups that run before the remote call.
        long wallStart = System.currentTimeMillis();

        // str maps a missing key to "", so an absent product still flows into the lookups as an
        // empty tag instead of a null.
        String product = str(options.get("product"));
        String env = str(options.get("env"));
        String event = str(options.get("event"));
        // The parsed event supplies the broker tag and the topic tag that are used for product
        // bootstrap, cache scoping and the parent and child tags in log rows.
        BrokerUtil.ParsedEvent parsed = BrokerUtil.parseEventString(event);
        Object message = options.get("message");

        // Fetch product private key (may be empty).
        String privateKey = fetchPrivateKey(product);

        // Optional session resolution.
        Object resolvedMessage = message;
        // Produces "tag:token" only when the session map has both keys; in every other case it
        // produces "".
        String sessionToken = sessionToken(options.get("session"));
        // Session resolution needs both a session token and a product private key. If either is
        // blank, the session option is ignored and the original message is published.
        if (!sessionToken.isBlank() && !privateKey.isBlank()) {
            // The message is wrapped under "message" and a null message becomes an empty map,
            // because Map.of rejects null values. The last argument lets the helper look up a
            // session selector by tag.
            SessionsHelper.ProcessSessionResult sr = SessionsHelper.processSessionForExecution(
                sessionToken, privateKey,
                Map.of("message", message == null ? Map.of() : message),
                env,
                null,
                tag -> fetchSessionSelector(product, tag)
            );
            // A session error aborts the call before the product lookup, so no log row is emitted
            // for this failure.
            if (sr.error() != null) {
                throw new IllegalStateException("Session validation failed: " + sr.error());
            }
            // A non-map input falls back to an empty map, and getOrDefault then keeps the original
            // message.
            Map<String, Object> resolved = (sr.input() instanceof Map<?, ?>)
                ? (Map<String, Object>) sr.input() : Map.of();
            resolvedMessage = resolved.getOrDefault("message", message);
        }

        // Resolve the product row.
        Map<String, Object> productRow = productRowForBroker(product, env, parsed);
        String productId = ProductsService.productDocumentId(productRow);
        // An unknown product also throws before any log row exists, because the first log row
        // needs the product id.
        if (productId.isBlank()) {
            throw new IllegalStateException("Product not found: " + product);
        }

        // The initiated row has no end time, so it carries no latency.
        emitBrokerLog(event, product, productId, env, processId, "producer", parsed,
            "Publish to broker - initiated", "processing", false, false,
            wallStart, null, Map.of());

        // Only failures inside this block produce a "failed" log row. Such a failure is logged and
        // then rethrown unchanged.
        try {
            // Optional cache lookup.
            String cacheTag = str(options.get("cache"));
            CacheManager.CacheOperationOptions cacheOpts = null;
            // Caching needs all three of a cache tag, a cache manager and a private key. If any
            // one is missing, caching is skipped without an error.
            if (!cacheTag.isBlank() && cacheManager != null && !privateKey.isBlank()) {
                // A cache tag with no matching configuration throws here, and the catch below
                // records that as a failed publish.
                long expiryMs = validateCacheEntry(cacheTag, productId, product);
                Map<String, Object> cacheInput = new LinkedHashMap<>();
                cacheInput.put("event", event);
                // The env is part of the key, so a publish to one env is not answered by the
                // cached publish of another.
                cacheInput.put("env", env);
                cacheInput.put("message", message);
                // The cache entry is scoped to "brokerTag:topicTag" and also receives the
                // product's private key and the expiry taken from the cache configuration.
                cacheOpts = new CacheManager.CacheOperationOptions(
                    cacheTag, product,
                    parsed.brokerTag() + ":" + parsed.topicTag(),
                    "broker", "publish", cacheInput, privateKey, expiryMs
                );
                CacheManager.CacheFetchResult<Map> cached = cacheManager.fetch(cacheOpts, Map.class);
                // Counts as a hit only when the cached data is non-null. The caller gets a new
                // shallow copy, so changing the returned map does not change the cached object.
                if (cached.hit() && cached.data() != null) {
                    long end = System.currentTimeMillis();
                    emitBrokerLog(event, product, productId, env, processId, "producer", parsed,
                        "Publish to broker - cache hit (" + cached.source() + ")", "success",
                        true, false, wallStart, end,
                        Map.of("cache_source", String.valueOf(cached.source()),
                               "cache_tag", cacheTag,
                               "cache_key", cached.key()));
                    return new LinkedHashMap<>(cached.data());
                }
            }

            // Forward to processor.
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("component", "broker");
            payload.put("operation", "publish");
            payload.put("event", event);
            payload.put("product_tag", product);
            payload.put("env", env);
            // A null message becomes an empty map because Map.of rejects null.
            payload.put("input", Map.of("message", resolvedMessage == null ? Map.of() : resolvedMessage));

            // The processor receives the product id and a payload that names the component and the
            // operation, and it performs the actual publish.
            Object result = processorApiService.processProduct(productId, payload, auth);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("published", true);
            out.put("success", true);
            out.put("process_id", processId);
            // A null processor result is stored as an empty map, so "result" is never null in the
            // response.
            out.put("result", result == null ? Map.of() : result);

            // The store happens only when caching was set up and the lookup missed. The stored map
            // includes this call's process_id, so a later cache hit returns the process_id of the
            // publish that filled the cache.
            if (cacheOpts != null) {
                cacheManager.store(cacheOpts, out);
            }

            long end = System.currentTimeMillis();
            emitBrokerLog(event, product, productId, env, processId, "producer", parsed,
                "Publish to broker - success", "success", true, false, wallStart, end, Map.of());
            return out;
        } catch (RuntimeException e) {
            long end = System.currentTimeMillis();
            emitBrokerLog(event, product, productId, env, processId, "producer", parsed,
                "Publish to broker - failed", "fail", false, true, wallStart, end,
                Map.of("error", String.valueOf(e.getMessage())));
            throw e;
        }
    }

    /**
     * Cache-config fetch + expiry-config validation. Caches the
     * per-(product, tag) entry for {@link #CACHE_CONFIG_TTL_MS} so a steady-state
     * publisher does not refetch on every call.
     */
    private long validateCacheEntry(String cacheTag, String productId, String productTag) {
        // The key is built from the product tag, not the product id, so it matches the key format
        // described on cacheConfigCache.
        String key = productTag + ":" + cacheTag;
        long now = System.currentTimeMillis();
        CacheConfigEntry cached = cacheConfigCache.get(key);
        // The entry is reused while it is younger than five minutes. For example, an entry fetched
        // at t=0 is reused at 299,999 ms and fetched again at 300,000 ms.
        if (cached != null && now - cached.fetchedAt < CACHE_CONFIG_TTL_MS) {
            return cached.expiryMs;
        }
        Map<String, Object> row = productsService.fetchProductComponentByTag(productId, "cache", cacheTag);
        // A missing config is not cached, so each publish that names it repeats the fetch and
        // throws again.
        if (row == null || row.isEmpty()) {
            throw new IllegalStateException("Cache configuration '" + cacheTag + "' does not exist");
        }
        Object exp = row.get("expiry");
        // A row without a numeric "expiry" falls back to 300,000 ms, and that default is cached
        // like any real value.
        long expiryMs = (exp instanceof Number) ? ((Number) exp).longValue() : CACHE_CONFIG_TTL_MS;
        cacheConfigCache.put(key, new CacheConfigEntry(expiryMs, now));
        return expiryMs;
    }

    /**
     * {@code zalravan.brokers.subscribe({...})}. Dispatches by which transport
     * keys are present:
     * <ul>
     *   <li>{@code callback} present and is a {@code MessageCallback} → in-process
     *       SDK subscription ({@link #subscribeInProcess})</li>
     *   <li>otherwise → async registration ({@link #subscribeViaProcessor})</li>
     * </ul>
     */
    public Map<String, Object> subscribe(Map<String, Object> options) {
        // Null options are accepted here and end up on the processor path, which replaces them
        // with an empty map.
        Object cb = options == null ? null : options.get("callback");
        // Only a MessageCallback instance selects the in-process path. A callback value of any
        // other type is ignored, and the call registers through the processor.
        if (cb instanceof BrokerTypes.MessageCallback callback) {
            return subscribeInProcess(options, callback);
        }
        return subscribeViaProcessor(options);
    }

    /** Overload that always treats the trailing arg as a {@code MessageCallback}. */
    public Map<String, Object> subscribe(Map<String, Object> options, BrokerTypes.MessageCallback callback) {
        // The options may be null here; they are replaced with an empty map so that the in-process
        // path can read keys without a null check.
        if (callback == null) throw new IllegalArgumentException("MessageCallback is required for in-process subscribe");
        return subscribeInProcess(options == null ? Map.of() : options, callback);
    }

    // -- Async registration --

    private Map<String, Object> subscribeViaProcessor(Map<String, Object> options) {
        // Reached with null options from subscribe(Map) when the argument itself was null.
        if (options == null) options = Map.of();
        String processId = UUID.randomUUID().toString();
        long wallStart = System.currentTimeMillis();

        String product = str(options.get("product"));
        String env = str(options.get("env"));
        String event = str(options.get("event"));
        BrokerUtil.ParsedEvent parsed = BrokerUtil.parseEventString(event);

        Map<String, Object> productRow = productRowForBroker(product, env, parsed);
        String productId = ProductsService.productDocumentId(productRow);
        if (productId.isBlank()) {
            throw new IllegalStateException("Product not found: " + product);
        }

        // The consumer tag is the only subscription detail sent to the processor; nothing about
        // delivery is registered from this side.
        String consumerTag = resolveConsumerTag(options, parsed);

        emitBrokerLog(event, product, productId, env, processId, "consumer", parsed,
            "Subscribe to broker - initiated", "processing", false, false, wallStart, null, Map.of());

        try {
            Map<String, Object> input = new LinkedHashMap<>();
            // The "input" map holds only the consumer tag, so the processor side decides how
            // delivery happens.
            input.put("consumer_tag", consumerTag);

            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("component", "broker");
            payload.put("operation", "subscribe");
            payload.put("event", event);
            payload.put("product_tag", product);
            payload.put("env", env);
            payload.put("input", input);

            // The processor result is returned under "result", which the in-process path does not
            // include.
            Object result = processorApiService.processProduct(productId, payload, auth);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("subscribed", true);
            out.put("success", true);
            out.put("process_id", processId);
            out.put("result", result == null ? Map.of() : result);
            long end = System.currentTimeMillis();
            emitBrokerLog(event, product, productId, env, processId, "consumer", parsed,
                "Subscribe to broker - success", "success", true, false, wallStart, end, Map.of());
            return out;
        } catch (RuntimeException e) {
            long end = System.currentTimeMillis();
            emitBrokerLog(event, product, productId, env, processId, "consumer", parsed,
                "Subscribe to broker - failed", "fail", false, true, wallStart, end,
                Map.of("error", String.valueOf(e.getMessage())));
            throw e;
        }
    }

    // -- In-process SDK subscription --

    private Map<String, Object> subscribeInProcess(Map<String, Object> options, BrokerTypes.MessageCallback callback) {
        // A separate process id covers the subscription. Each delivered message later gets its own
        // id in the tracking wrapper.
        String processId = UUID.randomUUID().toString();
        long wallStart = System.currentTimeMillis();

        // The options are non-null here, because both callers substitute or check them before
        // calling.
        String product = str(options.get("product"));
        String env = str(options.get("env"));
        String event = str(options.get("event"));
        BrokerUtil.ParsedEvent parsed = BrokerUtil.parseEventString(event);

        Map<String, Object> productRow = productRowForBroker(product, env, parsed);
        String productId = ProductsService.productDocumentId(productRow);
        if (productId.isBlank()) throw new IllegalStateException("Product not found: " + product);

        String consumerTag = resolveConsumerTag(options, parsed);

        emitBrokerLog(event, product, productId, env, processId, "consumer", parsed,
            "Subscribe to broker - initiated", "processing", false, false, wallStart, null, Map.of());

        try {
            // Resolving the broker inside the try means a missing broker, environment or type is
            // logged as a failed subscribe before it is rethrown.
            BrokerEnvResolution resolved = resolveBrokerEnv(productRow, env, parsed);
            // The adapter comes from the pool or the shared registry when one already exists for
            // this workspace, type and config, so several subscriptions can share one connection
            // object.
            BrokerTypes.IMessageBrokerService provider = getBrokerService(resolved.type(), resolved.config());
            // A connect failure is logged at debug level and subscription continues. Any failure
            // raised by provider.subscribe itself still reaches the catch below.
            try { provider.connect(); } catch (RuntimeException e) { LOG.debug("Broker provider connect failed during subscribe (continuing): {}", e.toString(), e); }

            BrokerTypes.MessageCallback wrapped = wrapCallbackWithTracking(
                callback, event, product, productId, env, parsed, consumerTag);

            // The provider delivers to the tracking wrapper rather than to the caller's callback
            // directly.
            provider.subscribe(resolved.topicUrl(), wrapped);

            long end = System.currentTimeMillis();
            emitBrokerLog(event, product, productId, env, processId, "consumer", parsed,
                "Subscribe to broker - success", "success", true, false, wallStart, end,
                Map.of("in_process", true, "consumer_tag", consumerTag));

            // Unlike the processor path, this response has no "result" key and instead marks
            // "in_process".
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("subscribed", true);
            out.put("success", true);
            out.put("process_id", processId);
            out.put("in_process", true);
            return out;
        } catch (RuntimeException e) {
            long end = System.currentTimeMillis();
            emitBrokerLog(event, product, productId, env, processId, "consumer", parsed,
                "Subscribe to broker - failed", "fail", false, true, wallStart, end,
                Map.of("error", String.valueOf(e.getMessage()), "in_process", true));
            throw e;
        }
    }

    /**
     * Wraps the caller's callback so that each delivery is timed, reported to the processor when a
     * message id is present, and logged, while the callback's outcome still reaches the provider.
     * The event, product and consumer values are captured once at subscribe time and reused for
     * every message.
     */
    private BrokerTypes.MessageCallback wrapCallbackWithTracking(
        BrokerTypes.MessageCallback userCallback,
        String event,
        String productTag,
        String productId,
        String envSlug,
        BrokerUtil.ParsedEvent parsed,
        String consumerTag
    ) {
        // Runs on the provider's delivery thread for each message. The message id is read from
        // "__zalravan_message_id". Without it, the consume is only logged and no consumer status is
        // recorded.
        return message -> {
            // Taken before the callback runs, so processing_time measures mainly the caller's
            // callback.
            long messageReceiveTime = System.currentTimeMillis();
            String consumeProcessId = UUID.randomUUID().toString();
            String messageId = null;
            // A null message is passed to the callback as is, and it is treated as having no
            // message id.
            if (message != null) {
                Object id = message.get("__zalravan_message_id");
                if (id != null) messageId = String.valueOf(id);
            }

            // Catching Throwable, Errors included, ensures tracking and logging run before the
            // failure is rethrown.
            Throwable callbackError = null;
            try {
                userCallback.onMessage(message);
            } catch (Throwable t) {
                callbackError = t;
            }
            long callbackEnd = System.currentTimeMillis();

            boolean callbackSuccess = (callbackError == null);
            // Tracking runs synchronously on the delivery thread, so its processor calls add to
            // each delivery's time before control returns to the provider.
            fireConsumeTracking(event, productTag, productId, envSlug,
                consumeProcessId, parsed, consumerTag, messageId, messageReceiveTime,
                callbackEnd, callbackSuccess, callbackError);

            // Re-throw the callback failure to the broker provider.
            if (callbackError != null) {
                // RuntimeExceptions and Errors are rethrown unchanged. Checked throwables are
                // wrapped in a RuntimeException because MessageCallback's signature cannot declare
                // them.
                if (callbackError instanceof RuntimeException re) throw re;
                if (callbackError instanceof Error err) throw err;
                throw new RuntimeException(callbackError);
            }
        };
    }

    /**
     * Track consume-side status (only when {@code messageId} is present) and
     * emit a structured log. Tracking failures are suppressed so they never
     * crash the consumer.
     */
    private void fireConsumeTracking(
        String event,
        String productTag,
        String productId,
        String envSlug,
        String consumeProcessId,
        BrokerUtil.ParsedEvent parsed,
        String consumerTag,
        String messageId,
        long messageReceiveTime,
        long callbackEnd,
        boolean callbackSuccess,
        Throwable callbackError
    ) {
        // Consumer tracking only when message_id is present.
        if (messageId != null && !messageId.isBlank()) {
            // The consumer is registered first and its status updated second. If registration
            // throws, the status update is skipped, and the failure is only logged.
            try {
                Map<String, Object> registerPayload = new LinkedHashMap<>();
                registerPayload.put("message_id", messageId);
                registerPayload.put("consumer_tag", consumerTag);
                processorApiService.registerBrokerConsumer(registerPayload, auth);

                Map<String, Object> statusPayload = new LinkedHashMap<>();
                statusPayload.put("message_id", messageId);
                statusPayload.put("consumer_tag", consumerTag);
                // The status reflects only whether the caller's callback threw.
                statusPayload.put("status", callbackSuccess ? "success" : "failed");
                if (callbackError != null) statusPayload.put("error", String.valueOf(callbackError));
                // Measured in milliseconds. For example, a message received at 1,000 whose
                // callback ends at 1,250 reports 250.
                statusPayload.put("processing_time", callbackEnd - messageReceiveTime);
                processorApiService.updateBrokerConsumerStatus(statusPayload, auth);
            } catch (RuntimeException e) {
                // Tracking failures stop here, so the callback's own outcome is still what the
                // wrapper reports to the provider.
                LOG.debug("Broker consumer status update failed: {}", e.toString(), e);
            }
        }

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("event", event);
        data.put("consumer_tag", consumerTag);
        // A blank message id that is not null is added here, and the log label below treats it as
        // tracked, even though the processor calls above were skipped for it.
        if (messageId != null) data.put("message_id", messageId);
        if (callbackError != null) data.put("error", String.valueOf(callbackError));

        // The "untracked" label applies only when the id is null; a message with a blank id is
        // labelled success or failed.
        String message = (messageId == null)
            ? "Message consumed - untracked (no message_id)"
            : (callbackSuccess ? "Message consumed - success" : "Message consumed - failed");

        // The log row uses the per-message process id and spans the time from receipt to the end
        // of the callback.
        emitBrokerLog(event, productTag, productId, envSlug, consumeProcessId,
            "consumer", parsed,
            message,
            callbackSuccess ? "success" : "fail",
            callbackSuccess, !callbackSuccess,
            messageReceiveTime, callbackEnd,
            data);
    }

    // -- Broker env resolution --

    /** Resolved broker, ready to hand to {@code BrokerServiceFactory.create}. */
    record BrokerEnvResolution(BrokerTypes.MessageBrokerType type,
                               Map<String, Object> config,
                               String topicUrl) {}

    /**
     * Picks the broker from the product row by broker tag, then picks the environment by slug,
     * parses its type, resolves secrets in its config and chooses the topic or queue address for
     * that broker type. Each missing piece throws an IllegalStateException naming what is absent.
     */
    @SuppressWarnings("unchecked")
    BrokerEnvResolution resolveBrokerEnv(Map<String, Object> productRow, String envSlug, BrokerUtil.ParsedEvent parsed) {
        if (productRow == null) throw new IllegalStateException("Product row is required to resolve broker env");

        // A row built from the bootstrap response holds just the one bootstrapped broker; a fully
        // fetched product row can hold many.
        Object brokersObj = productRow.get("brokers");
        Map<String, Object> broker = null;
        if (brokersObj instanceof List<?> list) {
            for (Object b : list) {
                // Matching uses str, so a broker with no "tag" never matches a non-empty broker
                // tag.
                if (b instanceof Map<?, ?> m && parsed.brokerTag().equals(str(m.get("tag")))) {
                    broker = (Map<String, Object>) m;
                    break;
                }
            }
        }
        // The fallback looks the broker up by the row's own "tag" value, which means a second
        // product fetch.
        if (broker == null) {
            broker = getBroker(str(productRow.get("tag")), parsed.brokerTag());
        }
        if (broker == null) throw new IllegalStateException("Message Broker " + parsed.brokerTag() + " not found");

        Object envsObj = broker.get("envs");
        // Both a non-list value and an empty list mean no environments are configured.
        if (!(envsObj instanceof List<?> envs) || envs.isEmpty()) {
            throw new IllegalStateException("Message Broker " + parsed.brokerTag() + " has no environments configured");
        }

        Map<String, Object> brokerEnv = null;
        for (Object e : envs) {
            // The slug has to match envSlug exactly, with no case folding or trimming.
            if (e instanceof Map<?, ?> m && envSlug.equals(str(m.get("slug")))) {
                brokerEnv = (Map<String, Object>) m;
                break;
            }
        }
        if (brokerEnv == null) throw new IllegalStateException("Broker environment for " + envSlug + " not found");

        MessageBrokerType type = parseBrokerType(str(brokerEnv.get("type")));
        // A missing or non-map config becomes an empty map, so the factory always receives a map.
        Map<String, Object> rawConfig = (brokerEnv.get("config") instanceof Map<?, ?> mc) ? (Map<String, Object>) mc : Map.of();
        Map<String, Object> config = resolveBrokerSecrets(rawConfig);

        Map<String, Object> topic = findTopic(broker, parsed.topicTag());
        String topicUrl;
        // SQS uses per-environment queue URLs only when the topic entry exists. Without it,
        // control falls through to the final branch and the bare topic tag is used.
        if (type == MessageBrokerType.AWS_SQS && topic != null) {
            topicUrl = resolveSqsQueueUrl(topic, envSlug, parsed.topicTag());
        } else if (type == MessageBrokerType.GOOGLE_PUBSUB) {
            // For Pub/Sub, a configured topicName wins over the topic's name, and the topic's name
            // wins over the tag. A key that is present but null yields "", and the blank check
            // below then substitutes the tag.
            topicUrl = str(config.getOrDefault("topicName",
                topic != null ? topic.getOrDefault("name", parsed.topicTag()) : parsed.topicTag()));
        } else if (type == MessageBrokerType.AZURE_SERVICE_BUS) {
            // Azure Service Bus follows the same order of precedence, using queueName from the
            // config.
            topicUrl = str(config.getOrDefault("queueName",
                topic != null ? topic.getOrDefault("name", parsed.topicTag()) : parsed.topicTag()));
        } else {
            topicUrl = topic != null ? str(topic.getOrDefault("name", parsed.topicTag())) : parsed.topicTag();
        }
        // Guarantees a non-blank address whenever the topic tag itself is non-blank.
        if (topicUrl.isBlank()) topicUrl = parsed.topicTag();

        return new BrokerEnvResolution(type, config, topicUrl);
    }

    /**
     * Substitutes resolver values for secret references and copies every other entry unchanged.
     * Without a resolver, or for an empty config, the same map instance is returned.
     */
    private Map<String, Object> resolveBrokerSecrets(Map<String, Object> config) {
        if (config == null || config.isEmpty() || secretResolver == null) {
            return config == null ? Map.of() : config;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : config.entrySet()) {
            Object v = e.getValue();
            if (v instanceof String s && s.startsWith("secret://")) {
                out.put(e.getKey(), secretResolver.apply(s.substring("secret://".length())));
            } else if (v instanceof String s && SecretsResolver.isSecretReference(s).isSecret()) {
                out.put(e.getKey(), secretResolver.apply(SecretsResolver.isSecretReference(s).key()));
            } else {
                // Non-string values and plain strings keep their original value and position,
                // because the output map preserves insertion order.
                out.put(e.getKey(), v);
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> findTopic(Map<String, Object> broker, String topicTag) {
        Object topicsObj = broker.get("topics");
        // A broker without a topics list yields null, which callers treat as "use the topic tag".
        if (!(topicsObj instanceof List<?> topics)) return null;
        for (Object t : topics) {
            if (t instanceof Map<?, ?> m && topicTag.equals(str(m.get("tag")))) {
                return (Map<String, Object>) m;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static String resolveSqsQueueUrl(Map<String, Object> topic, String envSlug, String fallbackTopicTag) {
        Object queueUrls = topic.get("queueUrls");
        if (queueUrls instanceof List<?> urls) {
            for (Object q : urls) {
                // The first entry whose env_slug matches and whose URL is not blank wins; a
                // matching entry with a blank URL is skipped.
                if (q instanceof Map<?, ?> m && envSlug.equals(str(m.get("env_slug")))) {
                    String url = str(m.get("url"));
                    if (!url.isBlank()) return url;
                }
            }
        }
        // If no URL matches, the topic name is used, and if that is blank too, the tag passed in
        // is used.
        String name = str(topic.getOrDefault("name", fallbackTopicTag));
        return name.isBlank() ? fallbackTopicTag : name;
    }

    private static MessageBrokerType parseBrokerType(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalStateException("Broker env is missing 'type'");
        }
        // The value is normalized before the enum lookup, so " aws-sqs " becomes "AWS_SQS".
        String upper = raw.trim().toUpperCase().replace('-', '_');
        try {
            return MessageBrokerType.valueOf(upper);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("Unknown broker type: " + raw);
        }
    }

    private BrokerTypes.IMessageBrokerService getBrokerService(MessageBrokerType type, Map<String, Object> config) {
        // An example key is "ws1:AWS_SQS:{...sorted config JSON...}". Two configs with the same
        // entries therefore share an adapter even when their maps iterate in a different order.
        String key = auth.workspaceId() + ":" + type.name() + ":" + brokerConfigKey(config);
        // Per-instance memo first.
        BrokerTypes.IMessageBrokerService existing = brokerServicePool.get(key);
        if (existing != null) return existing;
        // Cross-instance reuse from the process-wide static registry, so a
        // publisher and a subscriber constructed in the same process land on
        // the same adapter even when they're new BrokersService instances.
        BrokerTypes.IMessageBrokerService shared = SHARED_BROKER_REGISTRY.get(key);
        // An adapter created by another instance is adopted into this instance's pool, so this
        // instance's disconnectAll will also disconnect it.
        if (shared != null) {
            brokerServicePool.putIfAbsent(key, shared);
            return shared;
        }
        // Creation happens outside any lock, so concurrent callers can each run the factory for
        // the same key. Only the adapter that wins putIfAbsent on the registry is pooled and
        // returned.
        BrokerTypes.IMessageBrokerService created = brokerServiceFactory.create(type, config);
        BrokerTypes.IMessageBrokerService prior = SHARED_BROKER_REGISTRY.putIfAbsent(key, created);
        // If another instance raced and inserted first, adopt their adapter so
        // all SDK instances share it.
        brokerServicePool.putIfAbsent(key, prior == null ? created : prior);
        return prior == null ? created : prior;
    }

    /**
     * Build a sorted, JSON-serialised key from the broker config, so adapters
     * are reused for the same config regardless of map iteration order.
     */
    private static String brokerConfigKey(Map<String, Object> config) {
        try {
            // TreeMap sorts only the top-level keys, so nested maps are serialized in their own
            // iteration order.
            return MAPPER.writeValueAsString(new TreeMap<>(config == null ? Map.of() : config));
        } catch (Exception e) {
            // If serialization fails, the key falls back to the map's toString, which depends on
            // the map's iteration order.
            return String.valueOf(config);
        }
    }

    /** Disconnect every pooled broker provider. Call on shutdown. */
    public void disconnectAll() {
        // Only this instance's pool is walked. The static registry keeps its entries, so a later
        // lookup with the same key gets back the same adapter, now disconnected, and the
        // in-process subscribe path calls connect on it before subscribing.
        for (BrokerTypes.IMessageBrokerService svc : brokerServicePool.values()) {
            try { svc.disconnect(); } catch (RuntimeException e) { LOG.debug("Broker provider disconnect failed: {}", e.toString(), e); }
        }
        brokerServicePool.clear();
    }

    /** Clear the process-wide shared broker registry. */
    public static void clearSharedBrokerRegistry() {
        // Entries are removed without calling disconnect on them, and instance pools still hold
        // their references.
        SHARED_BROKER_REGISTRY.clear();
    }

    // --------------------------------------------------------------
    // Replay / DLQ / Stats
    // --------------------------------------------------------------

    public Map<String, Object> testConnection(Map<String, Object> options) {
        // Checks only that the product, the broker and the environment exist in configuration. It
        // opens no connection, and the reported latency is always 0.
        String product = str(options.get("product"));
        String env = str(options.get("env"));
        String broker = str(options.get("broker"));
        Map<String, Object> productRow = productsService.fetchProductByTag(product);
        if (ProductsService.productDocumentId(productRow).isBlank()) {
            return Map.of("connected", false, "error", "Product not found: " + product);
        }
        // Required-field checks come after the product fetch, so a blank broker or env still costs
        // one lookup.
        if (broker.isBlank() || env.isBlank()) {
            return Map.of("connected", false, "error", "broker and env are required");
        }

        // getBroker fetches the product again by tag instead of reusing productRow.
        Map<String, Object> brokerConfig = getBroker(product, broker);
        if (brokerConfig == null) {
            return Map.of("connected", false, "error", "Message Broker '" + broker + "' not found");
        }
        Object envs = brokerConfig.get("envs");
        // An empty list passes this check and then fails with the "environment not found" error
        // below.
        if (!(envs instanceof List<?> list)) {
            return Map.of("connected", false, "error", "Message Broker '" + broker + "' has no environments configured");
        }
        boolean envFound = false;
        for (Object item : list) {
            if (item instanceof Map<?, ?> m && env.equals(str(m.get("slug")))) {
                envFound = true;
                break;
            }
        }
        if (!envFound) {
            return Map.of("connected", false, "error", "Broker environment '" + env + "' not found");
        }
        return Map.of("connected", true, "latency", 0);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getBrokers(String productTag) {
        // The cast is unchecked; the list elements are used as maps without any verification.
        Map<String, Object> product = productsService.fetchProductByTag(productTag);
        Object brokers = product == null ? null : product.get("brokers");
        if (brokers instanceof List<?> list) return (List<Map<String, Object>>) list;
        return List.of();
    }

    /**
     * Every call fetches the product again, and the first broker whose tag matches is returned.
     */
    public Map<String, Object> getBroker(String productTag, String brokerTag) {
        for (Map<String, Object> broker : getBrokers(productTag)) {
            if (brokerTag.equals(str(broker.get("tag")))) return broker;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getTopics(String productTag, String brokerTag) {
        Map<String, Object> broker = getBroker(productTag, brokerTag);
        Object topics = broker == null ? null : broker.get("topics");
        if (topics instanceof List<?> list) return (List<Map<String, Object>>) list;
        return List.of();
    }

    /**
     * Splits the event into broker and topic tags and then searches that broker's topics for the
     * topic tag.
     */
    public Map<String, Object> getTopic(String productTag, String event) {
        BrokerUtil.ParsedEvent parsed = BrokerUtil.parseEventString(event);
        for (Map<String, Object> topic : getTopics(productTag, parsed.brokerTag())) {
            if (parsed.topicTag().equals(str(topic.get("tag")))) return topic;
        }
        return null;
    }

    public Map<String, Object> getEvents(Map<String, Object> options) {
        // A HashMap is used because absent options are stored as null values, which Map.of would
        // reject.
        Map<String, Object> payload = new java.util.HashMap<>();
        payload.put("product", options.get("product"));
        payload.put("env", options.get("env"));
        payload.put("brokerTag", options.get("brokerTag"));
        payload.put("topic", options.get("topic"));
        payload.put("category", options.get("category"));
        payload.put("status", options.get("status"));
        payload.put("idempotent", options.get("idempotent"));
        payload.put("startDate", options.get("startDate"));
        payload.put("endDate", options.get("endDate"));
        payload.put("page", options.get("page"));
        payload.put("limit", options.get("limit"));
        return processorApiService.getBrokerEvents(payload, auth);
    }

    public Map<String, Object> getEvent(Map<String, Object> options) {
        // Map.of throws a NullPointerException if either "product" or "eventId" is missing.
        return processorApiService.getBrokerEvent(
            Map.of("product", options.get("product"), "eventId", options.get("eventId")),
            auth
        );
    }

    /**
     * This and the following pass-throughs forward the caller's map to the processor unchanged.
     */
    public Map<String, Object> replayEvent(Map<String, Object> options) {
        return processorApiService.replayBrokerEvent(options, auth);
    }

    public Map<String, Object> getEventStats(Map<String, Object> options) {
        return processorApiService.getBrokerEventStats(options, auth);
    }

    public Map<String, Object> reprocessDLQ(Map<String, Object> options) {
        return processorApiService.reprocessDLQ(options, auth);
    }

    // --------------------------------------------------------------
    // Idempotency
    // --------------------------------------------------------------

    public Map<String, Object> checkIdempotency(Map<String, Object> options) {
        return processorApiService.checkIdempotency(options, auth);
    }

    /** Publish only if the idempotency key hasn't been seen before. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> publishIdempotent(Map<String, Object> options) {
        String product = str(options.get("product"));
        String env = str(options.get("env"));
        String idempotencyKey = str(options.get("idempotencyKey"));

        // The values come from str, so they are never null and Map.of accepts them.
        Map<String, Object> existing = checkIdempotency(Map.of(
            "product", product,
            "env", env,
            "idempotencyKey", idempotencyKey
        ));
        // A key that was seen before returns success with the earlier event id and an explanatory
        // "error" field, and nothing is published.
        if (Boolean.TRUE.equals(existing.get("exists"))) {
            return Map.of("success", true, "process_id", str(existing.get("event_id")), "error", "Already processed (idempotent)");
        }

        // The message is copied, so the caller's map is not modified. A message that is not a map
        // is replaced by an empty map.
        Map<String, Object> originalMessage = (options.get("message") instanceof Map<?, ?> m)
            ? new LinkedHashMap<>((Map<String, Object>) m) : new LinkedHashMap<>();
        Object ttl = options.get("idempotencyTtl");
        originalMessage.put("__idempotency_key", idempotencyKey);
        // A ttl that is not a Number, or a missing one, defaults to 86,400.
        originalMessage.put("__idempotency_ttl", ttl instanceof Number ? ((Number) ttl).longValue() : 86_400L);

        Map<String, Object> publishOptions = new LinkedHashMap<>(options);
        publishOptions.put("message", originalMessage);
        // Goes through the normal publish, so session and cache handling apply, and the injected
        // idempotency fields become part of the message.
        return publish(publishOptions);
    }

    // --------------------------------------------------------------
    // Messages API
    // --------------------------------------------------------------

    public final class Messages {

        /**
         * Forwards the filters with snake_case names and then, if a private key exists, adds a
         * decrypted copy of each message body.
         */
        public Map<String, Object> query(Map<String, Object> options) {
            Map<String, Object> payload = new java.util.HashMap<>();
            payload.put("product_tag", options.get("product"));
            payload.put("env", options.get("env"));
            payload.put("broker_tag", options.get("brokerTag"));
            payload.put("topic_tag", options.get("topicTag"));
            payload.put("producer_tag", options.get("producerTag"));
            payload.put("consumer_tag", options.get("consumerTag"));
            payload.put("status", options.get("status"));
            payload.put("start_date", options.get("startDate"));
            payload.put("end_date", options.get("endDate"));
            payload.put("page", options.get("page"));
            payload.put("limit", options.get("limit"));
            Map<String, Object> result = processorApiService.queryBrokerMessages(payload, auth);
            // Decrypt message bodies when the product's private key is available.
            String privateKey = fetchPrivateKey(str(options.get("product")));
            // Without a key, the processor result is returned untouched.
            if (privateKey.isBlank()) return result;
            Object messages = result.get("messages");
            if (messages instanceof List<?> list) {
                List<Object> mapped = new java.util.ArrayList<>();
                for (Object msgObj : list) {
                    if (msgObj instanceof Map<?, ?> m) {
                        Map<String, Object> msg = new LinkedHashMap<>((Map<String, Object>) m);
                        Object encrypted = msg.get("message_encrypted");
                        // A body that fails to decrypt or parse becomes a null "message_decrypted"
                        // and does not stop the loop.
                        if (encrypted != null) msg.put("message_decrypted", decryptPayload(String.valueOf(encrypted), privateKey));
                        mapped.add(msg);
                    } else {
                        // Entries that are not maps pass through unchanged, so the list keeps its
                        // original length and order.
                        mapped.add(msgObj);
                    }
                }
                // The result is rebuilt instead of modified, leaving the processor's map as it
                // was.
                Map<String, Object> out = new LinkedHashMap<>(result);
                out.put("messages", mapped);
                return out;
            }
            return result;
        }

        public Map<String, Object> getProducers(Map<String, Object> options) {
            Map<String, Object> payload = new java.util.HashMap<>();
            payload.put("product_tag", options.get("product"));
            payload.put("env", options.get("env"));
            payload.put("broker_tag", options.get("brokerTag"));
            payload.put("topic_tag", options.get("topicTag"));
            payload.put("page", options.get("page"));
            payload.put("limit", options.get("limit"));
            return processorApiService.getBrokerProducers(payload, auth);
        }

        public Map<String, Object> getConsumers(Map<String, Object> options) {
            Map<String, Object> payload = new java.util.HashMap<>();
            payload.put("product_tag", options.get("product"));
            payload.put("env", options.get("env"));
            payload.put("broker_tag", options.get("brokerTag"));
            payload.put("topic_tag", options.get("topicTag"));
            payload.put("page", options.get("page"));
            payload.put("limit", options.get("limit"));
            return processorApiService.getBrokerConsumers(payload, auth);
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> getDeadLetters(Map<String, Object> options) {
            Map<String, Object> payload = new java.util.HashMap<>();
            payload.put("product_tag", options.get("product"));
            payload.put("env", options.get("env"));
            payload.put("broker_tag", options.get("brokerTag"));
            payload.put("topic_tag", options.get("topicTag"));
            payload.put("consumer_tag", options.get("consumerTag"));
            payload.put("start_date", options.get("startDate"));
            payload.put("end_date", options.get("endDate"));
            payload.put("page", options.get("page"));
            payload.put("limit", options.get("limit"));
            Map<String, Object> result = processorApiService.getBrokerDeadLetters(payload, auth);
            String privateKey = fetchPrivateKey(str(options.get("product")));
            if (privateKey.isBlank()) return result;
            Object deadLetters = result.get("deadLetters");
            if (deadLetters instanceof List<?> list) {
                List<Object> mapped = new java.util.ArrayList<>();
                for (Object dlObj : list) {
                    if (dlObj instanceof Map<?, ?> m) {
                        Map<String, Object> dl = new LinkedHashMap<>((Map<String, Object>) m);
                        // Dead letters nest the encrypted body inside "original_message", which is
                        // copied before the decrypted field is added.
                        Map<String, Object> original = (dl.get("original_message") instanceof Map<?, ?> om)
                            ? new LinkedHashMap<>((Map<String, Object>) om) : null;
                        if (original != null && original.get("message_encrypted") != null) {
                            original.put("message_decrypted", decryptPayload(
                                String.valueOf(original.get("message_encrypted")), privateKey));
                            dl.put("original_message", original);
                        }
                        mapped.add(dl);
                    } else {
                        mapped.add(dlObj);
                    }
                }
                Map<String, Object> out = new LinkedHashMap<>(result);
                out.put("deadLetters", mapped);
                return out;
            }
            return result;
        }

        public Map<String, Object> getStats(Map<String, Object> options) {
            Map<String, Object> payload = new java.util.HashMap<>();
            payload.put("product_tag", options.get("product"));
            payload.put("env", options.get("env"));
            payload.put("broker_tag", options.get("brokerTag"));
            // Only product, env and broker tag are forwarded; no decryption is applied to the
            // stats.
            return processorApiService.getBrokerComprehensiveStats(payload, auth);
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> getDashboard(Map<String, Object> options) {
            Map<String, Object> payload = new java.util.HashMap<>();
            payload.put("product_tag", options.get("product"));
            payload.put("env", options.get("env"));
            payload.put("broker_tag", options.get("brokerTag"));
            Map<String, Object> result = processorApiService.getBrokerDashboard(payload, auth);
            String privateKey = fetchPrivateKey(str(options.get("product")));
            if (privateKey.isBlank()) return result;
            // Only the "recent_messages" list gets decrypted bodies; the other dashboard fields
            // are returned as they are.
            Object recent = result.get("recent_messages");
            if (recent instanceof List<?> list) {
                List<Object> mapped = new java.util.ArrayList<>();
                for (Object msgObj : list) {
                    if (msgObj instanceof Map<?, ?> m) {
                        Map<String, Object> msg = new LinkedHashMap<>((Map<String, Object>) m);
                        if (msg.get("message_encrypted") != null) {
                            msg.put("message_decrypted", decryptPayload(
                                String.valueOf(msg.get("message_encrypted")), privateKey));
                        }
                        mapped.add(msg);
                    } else {
                        mapped.add(msgObj);
                    }
                }
                Map<String, Object> out = new LinkedHashMap<>(result);
                out.put("recent_messages", mapped);
                return out;
            }
            return result;
        }
    }

    // --------------------------------------------------------------
    // Internals
    // --------------------------------------------------------------

    /**
     * Bootstrap the product + a broker row in a single round-trip, falling back
     * to {@code fetchProductByTag} when the bootstrap yields no product.
     */
    private Map<String, Object> productRowForBroker(String product, String env, BrokerUtil.ParsedEvent parsed) {
        // The bootstrap result is turned into a minimal row with "_id", "private_key" and a
        // one-element "brokers" list, the shape resolveBrokerEnv and productDocumentId read.
        try {
            app.zalravan.sdk.api.services.model.BootstrapModels.BootstrapBrokerResponse boot =
                productsService.bootstrapBroker(new app.zalravan.sdk.api.services.model.BootstrapModels.BootstrapBrokerParams(
                    product, env, parsed.brokerTag(), parsed.topicTag()
                ));
            // A missing or blank product id from bootstrap falls through to the full fetch.
            if (boot != null && boot.product_id() != null && !boot.product_id().isBlank()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("_id", boot.product_id());
                row.put("private_key", boot.private_key());
                // If the response has no broker, List.of throws a NullPointerException, and the
                // catch below turns that into the fallback fetch.
                row.put("brokers", List.of(boot.broker()));
                if (boot.private_key() != null && !boot.private_key().isBlank()) {
                    // Caching the key here lets later fetchPrivateKey calls for this product skip
                    // initProduct.
                    productPrivateKeys.put(product, boot.private_key());
                }
                return row;
            }
        } catch (RuntimeException e) {
            // Fall back to a generic fetch.
            LOG.debug("Bootstrap broker failed, falling back to fetchProductByTag: {}", e.toString());
        }
        // This fallback can return null; callers then see a blank product id through
        // productDocumentId.
        return productsService.fetchProductByTag(product);
    }

    private String fetchPrivateKey(String productTag) {
        String cached = productPrivateKeys.get(productTag);
        // Blank cached values are ignored, although none are stored.
        if (cached != null && !cached.isBlank()) return cached;
        // Read the key from initProduct's payload.
        Map<String, Object> product = productsService.initProduct(productTag);
        if (product == null) return "";
        Object key = product.get("private_key");
        // Both the snake_case and the camelCase spellings of the key are accepted.
        if (key == null) key = product.get("privateKey");
        String resolved = key == null ? "" : String.valueOf(key);
        // A blank key is not cached, so a product without a key triggers initProduct on every
        // call.
        if (!resolved.isBlank()) productPrivateKeys.put(productTag, resolved);
        return resolved;
    }

    private String fetchSessionSelector(String productTag, String sessionTag) {
        Map<String, Object> product = productsService.fetchProductByTag(productTag);
        String productId = ProductsService.productDocumentId(product);
        // Returning null for a missing product or session lets the session helper decide how to
        // handle the absent selector.
        if (productId.isBlank()) return null;
        Map<String, Object> session = productsService.fetchProductComponentByTag(productId, "session", sessionTag);
        if (session == null) return null;
        Object selector = session.get("selector");
        return selector == null ? null : String.valueOf(selector);
    }

    private static String sessionToken(Object sessionObj) {
        if (!(sessionObj instanceof Map<?, ?> m)) return "";
        Object tag = m.get("tag");
        Object token = m.get("token");
        // For example, {tag: "user", token: "abc"} becomes "user:abc", while a map that lacks
        // either key yields "".
        return (tag == null || token == null) ? "" : (tag + ":" + token);
    }

    private static String resolveConsumerTag(Map<String, Object> options, BrokerUtil.ParsedEvent parsed) {
        // Accept either a nested {consumer: {tag: ...}} or a flat
        // {consumerTag: ...}. Falls back to a generated tag keyed on broker+topic.
        Object consumer = options.get("consumer");
        if (consumer instanceof Map<?, ?> m) {
            Object tag = m.get("tag");
            // A nested tag takes precedence over the flat consumerTag when both are present.
            if (tag != null && !String.valueOf(tag).isBlank()) return String.valueOf(tag);
        }
        Object flat = options.get("consumerTag");
        if (flat != null && !String.valueOf(flat).isBlank()) return String.valueOf(flat);
        // For example, broker tag "orders" and topic tag "created" produce
        // "consumer-orders-created".
        return "consumer-" + parsed.brokerTag() + "-" + parsed.topicTag();
    }

    /**
     * Best-effort structured-log emitter. Rows carry {@code type},
     * {@code parent_tag=<broker>} and {@code child_tag=<topic>}, and are sent
     * asynchronously. Errors are swallowed — log emission MUST NOT throw.
     */
    private void emitBrokerLog(
        String event,
        String productTag,
        String productId,
        String env,
        String processId,
        String logType,
        BrokerUtil.ParsedEvent parsed,
        String message,
        String status,
        boolean successfulExecution,
        boolean failedExecution,
        Long startMs,
        Long endMs,
        Map<String, Object> extraData
    ) {
        try {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("product_tag", productTag);
            row.put("product_id", productId);
            row.put("workspace_id", auth.workspaceId());
            row.put("env", env);
            row.put("process_id", processId);
            row.put("type", logType);
            row.put("parent_tag", parsed.brokerTag());
            row.put("child_tag", parsed.topicTag());
            row.put("message", message);
            row.put("status", status);
            row.put("successful_execution", successfulExecution);
            row.put("failed_execution", failedExecution);
            // The start and end times are optional, and latency is recorded only when both are
            // present.
            if (startMs != null) row.put("start", startMs);
            if (endMs != null) row.put("end", endMs);
            if (startMs != null && endMs != null) row.put("latency", endMs - startMs);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("event", event);
            // Extra data is applied after "event", so an extra "event" key would replace it.
            if (extraData != null && !extraData.isEmpty()) data.putAll(extraData);
            row.put("data", data);

            List<Map<String, Object>> batch = List.of(row);
            // The fields are captured in locals so that the asynchronous task uses the values
            // current at emit time.
            RequestContext authCopy = auth;
            LogApiService logs = logApiService;
            // runAsync with no executor uses the common ForkJoinPool, and a failure inside logData
            // is dropped without being logged.
            CompletableFuture.runAsync(() -> {
                try { logs.logData(batch, authCopy); } catch (RuntimeException ignored) {}
            });
        } catch (RuntimeException e) {
            LOG.debug("Broker structured log emit failed: {}", e.toString(), e);
        }
    }

    /**
     * Decrypt an encrypted broker message and parse it as a JSON object.
     * Best-effort — returns {@code null} if decryption or parsing fails.
     */
    private static Object decryptPayload(String encryptedData, String privateKey) {
        // The decrypted text must be a JSON object; a JSON array, a scalar or invalid JSON leads
        // to null, as a decryption failure does.
        try {
            String text = decrypt(encryptedData, privateKey);
            return MAPPER.readValue(text, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            LOG.debug("Encrypted broker config decrypt failed: {}", e.toString(), e);
            return null;
        }
    }

    private static String decrypt(String text, String key) {
        try {
            // The expected format is a hex-encoded IV, then a colon, then Base64 ciphertext; only
            // the first colon separates the two parts.
            int idx = text.indexOf(':');
            if (idx < 0) throw new IllegalArgumentException("Invalid encrypted format");
            byte[] iv = fromHex(text.substring(0, idx));
            byte[] enc = Base64.getDecoder().decode(text.substring(idx + 1));

            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // The AES key is the SHA-256 digest of the key text, which gives 32 bytes and
            // therefore AES-256.
            byte[] keyHash = sha.digest(key.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec secretKey = new SecretKeySpec(keyHash, "AES");

            // CBC mode needs the IV parsed above, and PKCS5 padding is removed during doFinal.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            return new String(cipher.doFinal(enc), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every failure, including a bad IV, bad Base64 or a padding error, is reported as one
            // RuntimeException that keeps its cause.
            throw new RuntimeException("Decryption failed", e);
        }
    }

    private static byte[] fromHex(String hex) {
        int len = hex.length();
        // Each pair of hex characters becomes one byte; for example, "0aff" becomes the two bytes
        // 0x0a and 0xff. With an odd length, the last substring call throws, and decrypt wraps
        // that failure.
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            out[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return out;
    }

    private static String str(Object o) {
        // Maps null to "" so that the callers can use isBlank and equals without null checks.
        return o == null ? "" : String.valueOf(o);
    }
}
