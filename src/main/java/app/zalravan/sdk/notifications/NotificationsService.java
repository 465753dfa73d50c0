/*
 * Sends a notification over one of four channels (push, email, sms, callback) by bootstrapping the
 * product and notification, resolving the input and an optional cache, and then calling the
 * processor API with a channel-shaped payload. send runs every channel named in its options at the
 * same time and merges their results, and dispatch calls send and returns a queued job descriptor.
 * getMessages queries message logs and decrypts each item's string input with the product's
 * private key. The cache manager and runtime defaults are optional collaborators set after
 * construction, cache expiries are memoized per product and cache tag, and every send emits a
 * structured log event asynchronously.
 */
package app.zalravan.sdk.notifications;

import app.zalravan.sdk.api.services.LogApiService;
import app.zalravan.sdk.api.services.ProcessorApiService;
import app.zalravan.sdk.api.services.model.BootstrapModels;
import app.zalravan.sdk.cache.CacheManager;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.core.RuntimeDefaults;
import app.zalravan.sdk.products.services.ProductsService;
import app.zalravan.sdk.sessions.SessionsHelper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationsService {

    private static final Logger LOG = LoggerFactory.getLogger(NotificationsService.class);
    private final RequestContext auth;
    private final ProductsService productsService;
    private final ProcessorApiService processorApiService;
    private final LogApiService logApiService;

    /**
     * Optional; while null, the expiry lookup, cacheFetch and cacheStore all skip caching, so
     * every send goes to the processor.
     */
    private CacheManager cacheManager;
    /**
     * Keyed by "productTag:cacheTag"; each entry is reused until CACHE_CONFIG_TTL_MS has passed
     * since it was fetched.
     */
    private final Map<String, CacheConfigEntry> cacheConfigCache = new ConcurrentHashMap<>();
    /**
     * Five minutes; also the fallback expiry when a cache configuration has no numeric "expiry".
     */
    private static final long CACHE_CONFIG_TTL_MS = 300_000L;
    /**
     * Optional; while null, resolveOptions only copies the caller's options.
     */
    private RuntimeDefaults runtimeDefaults;

    /**
     * Both the product and processor services target the production environment.
     */
    public NotificationsService(RequestContext auth) {
        this(auth, new ProductsService(EnvType.PRODUCTION, auth), new ProcessorApiService(EnvType.PRODUCTION));
    }

    public NotificationsService(EnvType env, RequestContext auth) {
        this(auth, new ProductsService(env, auth), new ProcessorApiService(env));
    }

    /**
     * The product and processor services must be non-null; auth is not checked here, but
     * getMessages and logEvent call auth.workspaceId(). Logging always targets production,
     * whatever environment the other services use.
     */
    public NotificationsService(RequestContext auth, ProductsService productsService, ProcessorApiService processorApiService) {
        this.auth = auth;
        this.productsService = Objects.requireNonNull(productsService);
        this.processorApiService = Objects.requireNonNull(processorApiService);
        this.logApiService = new LogApiService(EnvType.PRODUCTION);
    }

    public RequestContext auth() {
        return auth;
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public void setRuntimeDefaults(RuntimeDefaults runtimeDefaults) {
        this.runtimeDefaults = runtimeDefaults;
    }

    /**
     * Always returns a map distinct from the caller's in the null-defaults branch, so later puts
     * never touch the caller's options; null options become an empty map.
     */
    private Map<String, Object> resolveOptions(Map<String, Object> options) {
        if (runtimeDefaults == null) {
            return new LinkedHashMap<>(options != null ? options : Map.of());
        }
        return runtimeDefaults.merge(options, null);
    }

    /**
     * Each channel method passes the operation name, used in the payload and cache key, and an
     * upper-case channel that is lowercased in the result.
     */
    public Map<String, Object> push(Map<String, Object> options) {
        return sendSingle("push", options, "PUSH");
    }

    public Map<String, Object> email(Map<String, Object> options) {
        return sendSingle("email", options, "EMAIL");
    }

    public Map<String, Object> sms(Map<String, Object> options) {
        return sendSingle("sms", options, "SMS");
    }

    public Map<String, Object> callback(Map<String, Object> options) {
        return sendSingle("callback", options, "CALLBACK");
    }

    /**
     * Options must be non-null. Each channel key that is present gets its own copy of all options
     * with "input" replaced by that channel's value, and runs on the common fork-join pool;
     * channels is concurrent because those tasks write to it in parallel. Exceptions thrown before
     * sendSingle's try block (bad notification tag, missing cache config, session failure) surface
     * from join as a CompletionException. Example: email succeeds and sms fails, so success is
     * true; with no channel keys the map is empty and success is false.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> send(Map<String, Object> options) {
        final Map<String, Object> channels = new ConcurrentHashMap<>();
        final List<CompletableFuture<Void>> tasks = new ArrayList<>();

        if (options.get("push_notification") != null) {
            Map<String, Object> input = new LinkedHashMap<>(options);
            input.put("input", options.get("push_notification"));
            tasks.add(CompletableFuture.runAsync(() -> channels.put("push", push(input))));
        }
        if (options.get("email") != null) {
            Map<String, Object> input = new LinkedHashMap<>(options);
            input.put("input", options.get("email"));
            tasks.add(CompletableFuture.runAsync(() -> channels.put("email", email(input))));
        }
        if (options.get("sms") != null) {
            Map<String, Object> input = new LinkedHashMap<>(options);
            input.put("input", options.get("sms"));
            tasks.add(CompletableFuture.runAsync(() -> channels.put("sms", sms(input))));
        }
        if (options.get("callback") != null) {
            Map<String, Object> input = new LinkedHashMap<>(options);
            input.put("input", options.get("callback"));
            tasks.add(CompletableFuture.runAsync(() -> channels.put("callback", callback(input))));
        }
        CompletableFuture.allOf(tasks.toArray(CompletableFuture[]::new)).join();
        boolean success = channels.values().stream()
                .filter(Map.class::isInstance)
                .map(Map.class::cast)
                .anyMatch(m -> Boolean.TRUE.equals(m.get("success")));
        return Map.of("success", success, "channels", channels);
    }

    /**
     * Adds workspace_id only when the caller did not supply one. A null service result becomes an
     * empty page that echoes page and limit, defaulting to 1 and 20.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getMessages(Map<String, Object> options) {
        Map<String, Object> query = new LinkedHashMap<>(options != null ? options : Map.of());
        query.putIfAbsent("workspace_id", auth.workspaceId());
        Map<String, Object> result = processorApiService.queryNotificationMessageLogs(query, auth);
        if (result == null) {
            return Map.of("items", List.of(), "total", 0,
                    "page", query.getOrDefault("page", 1),
                    "limit", query.getOrDefault("limit", 20),
                    "hasMore", false);
        }
        // product_tag takes priority; product_id is used only when product_tag is missing or
        // blank, and with neither the logs are returned undecrypted.
        String productRef = str(options == null ? null : options.get("product_tag"));
        if (productRef.isBlank() && options != null) {
            productRef = str(options.get("product_id"));
        }
        if (productRef.isBlank()) {
            return result;
        }
        String privateKey;
        // A failed or blank key lookup returns the raw logs rather than failing the query.
        try {
            privateKey = fetchPrivateKey(productRef);
        } catch (RuntimeException ignored) {
            return result;
        }
        if (privateKey == null || privateKey.isBlank()) {
            return result;
        }

        Object itemsObj = result.get("items");
        if (!(itemsObj instanceof List<?> items)) {
            return result;
        }
        // Items are copied, so the service's own result maps are left unchanged. Only map items
        // with a string "input" are decrypted and parsed as a JSON object; if decryption or
        // parsing fails, that item keeps its original string, and non-map items pass through as
        // they are.
        List<Object> decryptedItems = new ArrayList<>(items.size());
        for (Object itemObj : items) {
            if (itemObj instanceof Map<?, ?> itemMap) {
                Map<String, Object> item = new LinkedHashMap<>((Map<String, Object>) itemMap);
                Object input = item.get("input");
                if (input instanceof String inputStr) {
                    try {
                        String decrypted = decrypt(inputStr, privateKey);
                        item.put("input", new ObjectMapper().readValue(decrypted, Map.class));
                    } catch (Exception ignored) {
                        // keep original
                    }
                }
                decryptedItems.add(item);
            } else {
                decryptedItems.add(itemObj);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>(result);
        out.put("items", decryptedItems);
        return out;
    }

    /**
     * When present, schedule must be a map, or the cast fails. start_at may be a number or a
     * numeric string: "5000" gives 5000, and "soon" or a missing value gives the current time.
     */
    public Map<String, Object> dispatch(Map<String, Object> options) {
        options = resolveOptions(options);
        str(options.get("product"));
        str(options.get("env"));
        str(options.get("notification"));
        long scheduledAt = asLong(((Map<?, ?>) options.getOrDefault("schedule", Map.of())).get("start_at"),
                System.currentTimeMillis());
        // Runs synchronously and its result is not returned; the descriptor always reports
        // "queued".
        send(options);
        // Recurring when the schedule has "cron" or "every"; next_run_at then equals scheduled_at,
        // otherwise it is null.
        boolean recurring = false;
        Object schedule = options.get("schedule");
        if (schedule instanceof Map<?, ?> s) {
            recurring = s.get("cron") != null || s.get("every") != null;
        }
        // next_run_at may be null, which Map.of rejects
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("job_id", UUID.randomUUID().toString());
        out.put("status", "queued");
        out.put("scheduled_at", scheduledAt);
        out.put("recurring", recurring);
        out.put("next_run_at", recurring ? scheduledAt : null);
        return out;
    }

    /**
     * Steps run in a fixed order: merge options, bootstrap (product id and key), resolve session
     * input with that key, build the cache input from the resolved input, look up the expiry,
     * fetch the cache, and only on a miss call the processor. Exceptions raised before the try
     * block propagate to the caller; exceptions during processing become a success=false result.
     */
    private Map<String, Object> sendSingle(String operation, Map<String, Object> options, String channel) {
        options = resolveOptions(options);
        String product = str(options.get("product"));
        String env = str(options.get("env"));
        String notification = str(options.get("notification"));
        Object input = options.get("input");
        String sessionToken = str(options.get("session"));
        String cacheTag = str(options.get("cache"));
        long start = System.currentTimeMillis();
        String processId = UUID.randomUUID().toString();

        BootstrapModels.BootstrapNotificationResponse boot = bootstrap(product, env, notification);
        // Blank bootstrap keys fall back to initProduct; fetchPrivateKey returns "" rather than
        // null, so the isBlank checks below are safe.
        String privateKey = boot.private_key() != null && !boot.private_key().isBlank()
                ? boot.private_key() : fetchPrivateKey(product);

        SessionResolution sessionResolution = resolveInputFromSession(product, env, sessionToken, input, privateKey);
        input = sessionResolution.input();
        // The cache key uses only selected fields per channel, so two emails with the same
        // recipients and subject but different bodies map to the same entry.
        Map<String, Object> cacheInput = cacheInputForOperation(operation, notification, input);
        // Expiry lookup happens only under the same guard as cacheFetch and cacheStore, and it
        // throws when the cache configuration does not exist.
        Long expiry = cacheManager != null && !cacheTag.isBlank() && !privateKey.isBlank()
                ? validateCache(product, cacheTag) : null;
        Map<String, Object> cached = cacheFetch(cacheTag, product, notification, operation, cacheInput, privateKey, expiry);
        // A hit returns the stored map without calling the processor, and it is logged with
        // cache_status true.
        if (cached != null) {
            logEvent(processId, product, env, operation, "cache hit", true, start,
                    Map.of("notification", notification, "cache_status", true),
                    sessionResolution.logFields());
            return cached;
        }

        try {
            String productId = boot.product_id();
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("component", "notification");
            payload.put("operation", operation);
            payload.put("event", notification);
            payload.put("product_tag", product);
            payload.put("env", env);
            payload.put("input", buildChannelInput(operation, input));
            Object processed = processorApiService.processProduct(productId, payload, auth);
            // Map.of rejects null values, so a null processor result becomes an empty map;
            // processId also serves as the messageId.
            Map<String, Object> result = Map.of("success", true, "channel", channel.toLowerCase(), "messageId", processId,
                    "result", processed == null ? Map.of() : processed);
            cacheStore(cacheTag, product, notification, operation, cacheInput, privateKey, expiry, result);
            logEvent(processId, product, env, operation, "notification sent", true, start,
                    Map.of("notification", notification, "channel", channel.toLowerCase()),
                    sessionResolution.logFields());
            return result;
        } catch (RuntimeException e) {
            logEvent(processId, product, env, operation, "notification failed", false, start,
                    Map.of("notification", notification, "error", Objects.toString(e.getMessage(), e.toString())),
                    sessionResolution.logFields());
            // e.getMessage() may be null, so the exception's toString is used instead.
            return Map.of("success", false, "channel", channel.toLowerCase(), "error", Objects.toString(e.getMessage(), e.toString()));
        }
    }

    /**
     * The notification string supplies the notification and message tags sent to the bootstrap
     * call.
     */
    private BootstrapModels.BootstrapNotificationResponse bootstrap(String productTag, String env, String notification) {
        String[] parsed = parseNotificationTag(notification);
        return productsService.bootstrapNotification(new BootstrapModels.BootstrapNotificationParams(
                productTag, env, parsed[0], parsed[1]));
    }

    /**
     * Requires exactly one colon: "order:welcome" gives ["order","welcome"], while "a", "a:b:c" or
     * a missing notification ("" after str) throw IllegalArgumentException.
     */
    private static String[] parseNotificationTag(String tag) {
        String[] parts = tag.split(":");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid notification tag format: \"" + tag
                    + "\". Expected format: \"notification_tag:message_tag\"");
        }
        return parts;
    }

    /**
     * Wraps the input under the channel's own key; for example, push gives {"push_notification":
     * input}, and unknown operations use "input".
     */
    private static Map<String, Object> buildChannelInput(String op, Object input) {
        Map<String, Object> out = new LinkedHashMap<>();
        switch (op) {
            case "push" -> out.put("push_notification", input);
            case "email" -> out.put("email", input);
            case "sms" -> out.put("sms", input);
            case "callback" -> out.put("callback", input);
            default -> out.put("input", input);
        }
        return out;
    }

    /**
     * Silently does nothing unless a manager, a cache tag and a key are all present, the same
     * guard as cacheFetch, so both build identical options for a given send.
     */
    private void cacheStore(String cacheTag, String productTag, String componentTag, String operation, Object input,
                          String privateKey, Long expiry, Map<String, Object> result) {
        if (cacheManager == null || cacheTag.isBlank() || privateKey.isBlank()) {
            return;
        }
        CacheManager.CacheOperationOptions opts = new CacheManager.CacheOperationOptions(
                cacheTag, productTag, componentTag, "notification", operation, input, privateKey, expiry);
        cacheManager.store(opts, result);
    }

    /**
     * Returns null both when caching is disabled and on a miss; callers treat either as "process
     * normally".
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> cacheFetch(String cacheTag, String productTag, String componentTag, String operation,
                                           Object input, String privateKey, Long expiry) {
        if (cacheManager == null || cacheTag.isBlank() || privateKey.isBlank()) {
            return null;
        }
        CacheManager.CacheOperationOptions opts = new CacheManager.CacheOperationOptions(
                cacheTag, productTag, componentTag, "notification", operation, input, privateKey, expiry);
        CacheManager.CacheFetchResult<Map> r = cacheManager.fetch(opts, Map.class);
        return r.hit() ? r.data() : null;
    }

    /**
     * Returns the memoized expiry when it was fetched under 300000 ms ago: fetched at t, a call at
     * t+299999 reuses it, and a call at t+300000 refetches. A missing product id and a missing
     * cache component both raise the same "does not exist" error. Concurrent misses may each
     * fetch, and the last put wins.
     */
    private Long validateCache(String productTag, String cacheTag) {
        if (cacheTag == null || cacheTag.isBlank()) {
            return null;
        }
        String cacheKey = productTag + ":" + cacheTag;
        CacheConfigEntry cached = cacheConfigCache.get(cacheKey);
        long now = System.currentTimeMillis();
        if (cached != null && (now - cached.fetchedAt()) < CACHE_CONFIG_TTL_MS) {
            return cached.expiry();
        }
        Map<String, Object> product = productsService.fetchProductByTag(productTag);
        String productId = ProductsService.productDocumentId(product);
        if (productId.isEmpty()) {
            throw new IllegalArgumentException("Cache configuration '" + cacheTag + "' does not exist");
        }
        Map<String, Object> cache = productsService.fetchProductComponentByTag(productId, "cache", cacheTag);
        if (cache == null || cache.isEmpty()) {
            throw new IllegalArgumentException("Cache configuration '" + cacheTag + "' does not exist");
        }
        Object expiry = cache.get("expiry");
        long parsed = expiry instanceof Number n ? n.longValue() : CACHE_CONFIG_TTL_MS;
        cacheConfigCache.put(cacheKey, new CacheConfigEntry(parsed, now));
        return parsed;
    }

    /**
     * Fire-and-forget on the common pool: the caller never waits, and failures are only logged at
     * debug level. Latency runs from the caller's start time, which covers bootstrap and
     * processing, to when the task runs.
     */
    private void logEvent(String processId, String product, String env, String operation, String message, boolean success, long start,
                          Map<String, Object> data, Map<String, Object> sessionFields) {
        final RequestContext authCopy = auth;
        CompletableFuture.runAsync(() -> {
            try {
                long end = System.currentTimeMillis();
                Map<String, Object> event = new LinkedHashMap<>();
                event.put("process_id", processId);
                event.put("product_tag", product);
                event.put("workspace_id", authCopy.workspaceId());
                event.put("env", env);
                event.put("type", "notification");
                event.put("name", "Notification " + operation);
                event.put("message", message);
                event.put("data", data);
                event.put("status", success ? "success" : "fail");
                event.put("successful_execution", success);
                event.put("failed_execution", !success);
                event.put("start", start);
                event.put("end", end);
                event.put("latency", end - start);
                // Session fields are added last, so any key they share with the base event
                // overwrites it.
                if (sessionFields != null && !sessionFields.isEmpty()) {
                    event.putAll(sessionFields);
                }
                logApiService.logData(List.of(event), authCopy);
            } catch (RuntimeException e) {
                LOG.debug("Notification structured log emit failed: {}", e.toString(), e);
            }
        });
    }

    /**
     * Without a session token the input is returned unchanged with no extra log fields.
     */
    private SessionResolution resolveInputFromSession(
            String product,
            String env,
            String sessionToken,
            Object input,
            String privateKey) {

        if (sessionToken == null || sessionToken.isBlank()) {
            return new SessionResolution(input, Map.of());
        }

        // A blank key is looked up again by product tag before it is used for session decryption.
        String keyForDecrypt = privateKey;
        if (keyForDecrypt == null || keyForDecrypt.isBlank()) {
            keyForDecrypt = fetchPrivateKey(product);
        }

        SessionsHelper.ProcessSessionResult result = SessionsHelper.processSessionForExecution(
                sessionToken,
                keyForDecrypt,
                input,
                env,
                null,
                sessionTag -> {
                    Map<String, Object> productRow = productsService.fetchProductByTag(product);
                    String productId = ProductsService.productDocumentId(productRow);

                    if (productId.isBlank()) {
                        return null;
                    }

                    Map<String, Object> sessionCfg = productsService.fetchProductComponentByTag(productId, "session", sessionTag);

                    if (sessionCfg == null) {
                        return null;
                    }

                    Object selector = sessionCfg.get("selector");
                    return selector == null ? null : String.valueOf(selector);
                }
        );

        // Thrown before sendSingle's try block, so a session error propagates to the caller
        // instead of becoming a failed result.
        if (result.error() != null) {
            throw new IllegalStateException("Session validation failed: " + result.error());
        }

        return new SessionResolution(
                result.input(),
                result.logFields() == null ? Map.of() : result.logFields().toMap()
        );
    }

    /**
     * Example: email input {recipients:[x], subject:"Hi", body:"..."} gives {notification,
     * recipients, subject}. Non-map input yields null for every channel field, and unknown
     * operations key on the whole input.
     */
    private static Map<String, Object> cacheInputForOperation(String operation, String notification, Object resolvedInput) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("notification", notification);
        @SuppressWarnings("unchecked")
        Map<String, Object> in = resolvedInput instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
        if ("push".equals(operation)) {
            out.put("device_tokens", in.get("device_tokens"));
            out.put("title", in.get("title"));
            out.put("body", in.get("body"));
        } else if ("email".equals(operation)) {
            out.put("recipients", in.get("recipients"));
            out.put("subject", in.get("subject"));
        } else if ("sms".equals(operation)) {
            out.put("recipients", in.get("recipients"));
            out.put("body", in.get("body"));
        } else if ("callback".equals(operation)) {
            out.put("body", in.get("body"));
            out.put("query", in.get("query"));
        } else {
            out.put("input", resolvedInput);
        }
        return out;
    }

    /**
     * Returns "" when the product is missing or has no key; it checks "private_key" first, then
     * "privateKey".
     */
    @SuppressWarnings("unchecked")
    private String fetchPrivateKey(String productTag) {
        Map<String, Object> product = productsService.initProduct(productTag);
        if (product == null) {
            return "";
        }
        Object key = product.get("private_key");
        if (key == null) {
            key = product.get("privateKey");
        }
        return key == null ? "" : String.valueOf(key);
    }

    /**
     * Maps null to "", so callers can call isBlank without null checks; other values go through
     * String.valueOf.
     */
    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /**
     * Numbers are truncated (3.9 gives 3). Null becomes "null" and fails to parse, so it returns
     * the fallback, as does any non-numeric text.
     */
    private static long asLong(Object o, long fallback) {
        if (o instanceof Number n) return n.longValue();
        try {
            return Long.parseLong(String.valueOf(o));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Expects "<hex IV>:<Base64 ciphertext>", split at the first colon; the AES key is the SHA-256
     * of the UTF-8 key string. The IV must decode to 16 bytes, and every failure is rethrown as
     * "Decryption failed".
     */
    private static String decrypt(String text, String key) {
        try {
            int idx = text.indexOf(':');
            if (idx < 0) {
                throw new IllegalArgumentException("Invalid encrypted format");
            }
            byte[] iv = fromHex(text.substring(0, idx));
            byte[] enc = Base64.getDecoder().decode(text.substring(idx + 1));

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] keyHash = digest.digest(key.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec secretKey = new SecretKeySpec(keyHash, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            return new String(cipher.doFinal(enc), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("Decryption failed", e);
        }
    }

    /**
     * Two hex digits per byte, so "0f" gives 15 and "ff" gives (15<<4)+15 = 255, stored as byte
     * -1. Odd length overruns charAt, and non-hex characters are not rejected because
     * Character.digit returns -1 for them.
     */
    private static byte[] fromHex(String hex) {
        int len = hex.length();
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            out[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return out;
    }

    /**
     * The expiry from the cache configuration, plus the time it was fetched, used for the TTL
     * check.
     */
    private record CacheConfigEntry(long expiry, long fetchedAt) {
    }

    /**
     * The input after session resolution, plus the fields merged into each log event of that send.
     */
    private record SessionResolution(Object input, Map<String, Object> logFields) {
    }
}
