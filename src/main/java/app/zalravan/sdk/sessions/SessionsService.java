package app.zalravan.sdk.sessions;

import app.zalravan.sdk.api.services.ProcessorApiService;
import app.zalravan.sdk.api.services.model.BootstrapModels;
import app.zalravan.sdk.cache.CacheManager;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.core.RuntimeDefaults;
import app.zalravan.sdk.products.services.ProductsService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Product sessions: issues "tag:jwt" tokens (HS256 with the product private key) that
 * {@link SessionsResolver#verifySessionToken} accepts, and records, refreshes, revokes and lists
 * them through the processor session endpoints.
 */
public class SessionsService {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** Used when the session definition carries no positive expiry. */
    private static final long DEFAULT_SESSION_SECONDS = 3600L;
    /** Same reuse window and fallback expiry as the notification cache configuration. */
    private static final long CACHE_CONFIG_TTL_MS = 300_000L;
    private static final long DEFAULT_CACHE_EXPIRY_MS = 300_000L;

    private final RequestContext auth;
    private final ProductsService productsService;
    private final ProcessorApiService processorApiService;
    private final Map<String, CacheConfigEntry> cacheConfigCache = new ConcurrentHashMap<>();
    /**
     * Both optional; a null cacheManager turns off caching, a null runtimeDefaults requires
     * product and env on every call.
     */
    private CacheManager cacheManager;
    private RuntimeDefaults runtimeDefaults;

    public SessionsService(EnvType env, RequestContext auth) {
        this.auth = auth;
        this.productsService = new ProductsService(env, auth);
        this.processorApiService = new ProcessorApiService(env);
    }

    public void setRuntimeDefaults(RuntimeDefaults runtimeDefaults) {
        this.runtimeDefaults = runtimeDefaults;
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    /**
     * Issues an access token and a refresh token for data and records the session. With a cache
     * tag, an identical create within the cache expiry returns the earlier, still valid tokens.
     */
    public SessionsTypes.SessionResult create(SessionsTypes.CreateSessionOptions options) {
        Definition def = bootstrap(options.product(), options.env(), options.tag());
        Map<String, Object> data = options.data() != null ? options.data() : Map.of();
        checkRequiredFields(def, data);
        Map<String, Object> cacheInput = new LinkedHashMap<>();
        cacheInput.put("data", data);
        return withCache(def, options.cache(), "create", cacheInput, SessionsTypes.SessionResult.class,
                () -> issue(def, UUID.randomUUID().toString(), data),
                r -> remainingMs(r.expiresAt()));
    }

    /**
     * Valid means signed with the product key for this tag and env, not expired and not revoked.
     * With a cache tag, a valid result is reused for at most the cache expiry (never past the
     * token's own expiry), so a revocation may take that long to be seen.
     */
    public SessionsTypes.VerifyResult verify(SessionsTypes.VerifySessionOptions options) {
        Definition def = bootstrap(options.product(), options.env(), options.tag());
        String token = options.token();
        if (token == null || token.isBlank()) {
            return new SessionsTypes.VerifyResult(false, null, null, null);
        }
        Map<String, Object> cacheInput = new LinkedHashMap<>();
        cacheInput.put("token", token);
        return withCache(def, options.cache(), "verify", cacheInput, SessionsTypes.VerifyResult.class,
                () -> {
                    SessionsResolver.SessionData sd =
                            SessionsResolver.verifySessionToken(token, def.privateKey(), def.tag(), def.env());
                    if (sd == null || isRevoked(def, sd.sessionId())) {
                        return new SessionsTypes.VerifyResult(false, null, null, null);
                    }
                    return new SessionsTypes.VerifyResult(true, sd.data(), sd.sessionId(), isoFromEpochSeconds(sd.expiresAt()));
                },
                r -> r.valid() ? remainingMs(r.expiresAt()) : 0L);
    }

    /**
     * Exchanges a refresh token for a new token pair on the same session; the new refresh token
     * replaces the old one in the recorded session.
     */
    public SessionsTypes.SessionResult refresh(SessionsTypes.RefreshSessionOptions options) {
        Definition def = bootstrap(options.product(), options.env(), options.tag());
        String refreshToken = options.refreshToken();
        Map<String, Object> cacheInput = new LinkedHashMap<>();
        cacheInput.put("refresh_token", refreshToken);
        return withCache(def, options.cache(), "refresh", cacheInput, SessionsTypes.SessionResult.class,
                () -> {
                    SessionsResolver.SessionData sd = SessionsResolver.verifySessionToken(
                            refreshToken, refreshKey(def.privateKey()), def.tag(), def.env());
                    if (sd == null) {
                        throw new IllegalArgumentException("Invalid refresh token for session \"" + def.tag() + "\"");
                    }
                    Map<String, Object> payload = scopePayload(def);
                    payload.put("session_id", sd.sessionId());
                    payload.put("refresh_token", refreshToken);
                    if (!processorApiService.validateRefreshToken(payload, auth)) {
                        throw new IllegalStateException("Refresh token is expired, revoked or already used");
                    }
                    return issue(def, sd.sessionId(), sd.data());
                },
                r -> remainingMs(r.expiresAt()));
    }

    /**
     * Revokes one session by id, or every session of an identifier; at least one is required.
     */
    public boolean revoke(SessionsTypes.RevokeSessionOptions options) {
        Definition def = bootstrap(options.product(), options.env(), options.tag());
        if (isBlank(options.sessionId()) && isBlank(options.identifier())) {
            throw new IllegalArgumentException("sessionId or identifier is required to revoke a session");
        }
        Map<String, Object> payload = scopePayload(def);
        if (!isBlank(options.sessionId())) {
            payload.put("session_id", options.sessionId());
        }
        if (!isBlank(options.identifier())) {
            payload.put("identifier", options.identifier());
        }
        processorApiService.revokeSession(payload, auth);
        return true;
    }

    /**
     * Page defaults to 1 and limit to 20. The endpoint answers one page as a list, so total is the
     * number of sessions on that page.
     */
    public SessionsTypes.ListSessionsResult list(SessionsTypes.ListSessionsOptions options) {
        Definition def = bootstrap(options.product(), options.env(), options.tag());
        int page = options.page() != null && options.page() > 0 ? options.page() : 1;
        int limit = options.limit() != null && options.limit() > 0 ? options.limit() : 20;
        Map<String, Object> payload = scopePayload(def);
        if (!isBlank(options.identifier())) {
            payload.put("identifier", options.identifier());
        }
        payload.put("page", page);
        payload.put("limit", limit);
        return withCache(def, options.cache(), "list", new LinkedHashMap<>(payload), SessionsTypes.ListSessionsResult.class,
                () -> {
                    List<Map<String, Object>> rows = processorApiService.listSessions(payload, auth);
                    List<SessionsTypes.SessionInfo> sessions = new ArrayList<>();
                    if (rows != null) {
                        for (Object row : rows) {
                            if (row instanceof Map<?, ?> m) {
                                sessions.add(toSessionInfo(m));
                            }
                        }
                    }
                    return new SessionsTypes.ListSessionsResult(sessions, sessions.size(), page, limit);
                },
                r -> Long.MAX_VALUE);
    }

    /** Product, env and tag resolved, plus what the bootstrap answered for them. */
    private record Definition(
            String product, String env, String tag, String productId, String privateKey, Map<String, Object> session) {}

    private record CacheConfigEntry(long expiry, long fetchedAt) {}

    /**
     * Per-call product and env win over the runtime defaults. The private key comes from the
     * session bootstrap, falling back to the product row as in StorageService.
     */
    private Definition bootstrap(String product, String env, String tag) {
        if (runtimeDefaults != null) {
            Map<String, Object> scope = new LinkedHashMap<>();
            scope.put("product", product);
            scope.put("env", env);
            Map<String, Object> merged = runtimeDefaults.merge(scope, null);
            product = String.valueOf(merged.get("product"));
            env = String.valueOf(merged.get("env"));
        }
        if (isBlank(product) || isBlank(env) || isBlank(tag)) {
            throw new IllegalArgumentException("product, env and session tag are required");
        }
        BootstrapModels.BootstrapSessionResponse boot = productsService.bootstrapSession(
                new BootstrapModels.BootstrapSessionParams(product, env, tag));
        if (boot == null || boot.session() == null || boot.session().isEmpty()) {
            throw new IllegalStateException("Session \"" + tag + "\" not found in product \"" + product + "\"");
        }
        String privateKey = boot.private_key();
        if (isBlank(privateKey)) {
            Map<String, Object> row = productsService.initProduct(product);
            Object k = row == null ? null : row.get("private_key") != null ? row.get("private_key") : row.get("privateKey");
            privateKey = k == null ? "" : String.valueOf(k);
        }
        if (isBlank(privateKey)) {
            throw new IllegalStateException("No private key available for product \"" + product + "\"");
        }
        return new Definition(product, env, tag, boot.product_id(), privateKey, boot.session());
    }

    /**
     * Signs a fresh token pair for sessionId and records it with the processor. The access token
     * carries the claims SessionsResolver checks (session, session_id, env, exp, data).
     */
    private SessionsTypes.SessionResult issue(Definition def, String sessionId, Map<String, Object> data) {
        long now = Instant.now().getEpochSecond();
        long exp = now + lifetimeSeconds(def.session());

        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("session", def.tag());
        claims.put("session_id", sessionId);
        claims.put("env", def.env());
        claims.put("iat", now);
        claims.put("exp", exp);
        claims.put("data", data);
        String token = def.tag() + ":" + signJwt(claims, def.privateKey());

        // The refresh token carries the same session and data without exp; its validity is the
        // processor's record (validateRefreshToken). Signing it with a derived key keeps it from
        // ever verifying as an access token.
        Map<String, Object> refreshClaims = new LinkedHashMap<>(claims);
        refreshClaims.remove("exp");
        refreshClaims.put("jti", UUID.randomUUID().toString());
        String refreshToken = def.tag() + ":" + signJwt(refreshClaims, refreshKey(def.privateKey()));

        Object selector = def.session().get("selector");
        String identifier = SessionsResolver.extractSessionContext(
                new SessionsResolver.SessionData(def.tag(), sessionId, null, data, exp, def.env()),
                selector == null ? null : String.valueOf(selector)).identifier();

        Map<String, Object> info = scopePayload(def);
        info.put("session_id", sessionId);
        info.put("identifier", identifier);
        info.put("refresh_token", refreshToken);
        info.put("start_at", Instant.ofEpochSecond(now).toString());
        info.put("end_at", Instant.ofEpochSecond(exp).toString());
        processorApiService.createSessionInfo(info, auth);

        return new SessionsTypes.SessionResult(token, refreshToken, Instant.ofEpochSecond(exp).toString(), sessionId);
    }

    private boolean isRevoked(Definition def, String sessionId) {
        Map<String, Object> payload = scopePayload(def);
        payload.put("session_id", sessionId);
        return processorApiService.checkSessionRevoked(payload, auth);
    }

    private static Map<String, Object> scopePayload(Definition def) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("product_id", def.productId());
        payload.put("product_tag", def.product());
        payload.put("env", def.env());
        payload.put("session_tag", def.tag());
        return payload;
    }

    /**
     * Fields marked required in the definition's schema data must be present and non-null.
     */
    @SuppressWarnings("unchecked")
    private static void checkRequiredFields(Definition def, Map<String, Object> data) {
        Object schema = def.session().get("schema_data");
        if (schema == null) {
            schema = def.session().get("schemaData");
        }
        if (!(schema instanceof Map<?, ?> fields)) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (Map.Entry<?, ?> e : fields.entrySet()) {
            if (e.getValue() instanceof Map<?, ?> field
                    && Boolean.TRUE.equals(field.get("required"))
                    && data.get(String.valueOf(e.getKey())) == null) {
                missing.add(String.valueOf(e.getKey()));
            }
        }
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException(
                    "Session \"" + def.tag() + "\" data is missing required fields: " + String.join(", ", missing));
        }
    }

    /**
     * expiry counted in period units (seconds, minutes, hours, days, weeks, months of 30 days,
     * years of 365 days, singular or plural); a blank or unknown period reads expiry as seconds.
     */
    private static long lifetimeSeconds(Map<String, Object> session) {
        Object raw = session.get("expiry");
        long expiry = 0L;
        if (raw instanceof Number n) {
            expiry = n.longValue();
        } else if (raw != null) {
            try {
                expiry = Long.parseLong(String.valueOf(raw).trim());
            } catch (NumberFormatException ignored) {
                // falls back to the default below
            }
        }
        if (expiry <= 0) {
            return DEFAULT_SESSION_SECONDS;
        }
        String period = session.get("period") == null ? "" : String.valueOf(session.get("period")).trim().toLowerCase();
        if (period.endsWith("s")) {
            period = period.substring(0, period.length() - 1);
        }
        long unit = switch (period) {
            case "minute" -> 60L;
            case "hour" -> 3_600L;
            case "day" -> 86_400L;
            case "week" -> 604_800L;
            case "month" -> 2_592_000L;
            case "year" -> 31_536_000L;
            default -> 1L;
        };
        return expiry * unit;
    }

    /**
     * Runs compute through the shared cache when a cache tag is given. remaining gives how long a
     * result may live (0 or less: not stored); the stored expiry is the smaller of that and the
     * cache configuration's expiry.
     */
    private <T> T withCache(Definition def, String cacheTag, String operation, Object input, Class<T> type,
                            Supplier<T> compute, ToLongFunction<T> remaining) {
        if (cacheManager == null || isBlank(cacheTag)) {
            return compute.get();
        }
        long configured = cacheExpiry(def, cacheTag);
        CacheManager.CacheOperationOptions lookup = new CacheManager.CacheOperationOptions(
                cacheTag, def.product(), def.tag(), "session", operation, input, def.privateKey(), configured);
        CacheManager.CacheFetchResult<T> hit = cacheManager.fetch(lookup, type);
        if (hit.hit() && hit.data() != null) {
            return hit.data();
        }
        T out = compute.get();
        long left = remaining.applyAsLong(out);
        if (left > 0) {
            Long expiry = configured > 0 ? Long.valueOf(Math.min(configured, left))
                    : left == Long.MAX_VALUE ? null : Long.valueOf(left);
            cacheManager.store(new CacheManager.CacheOperationOptions(
                    cacheTag, def.product(), def.tag(), "session", operation, input, def.privateKey(), expiry), out);
        }
        return out;
    }

    /**
     * The cache component's expiry in ms (300000 when missing or non-numeric), reused per
     * product and cache tag for five minutes. An unknown cache tag throws, as in the sibling
     * services.
     */
    private long cacheExpiry(Definition def, String cacheTag) {
        String key = def.product() + ":" + cacheTag;
        long now = System.currentTimeMillis();
        CacheConfigEntry cached = cacheConfigCache.get(key);
        if (cached != null && now - cached.fetchedAt() < CACHE_CONFIG_TTL_MS) {
            return cached.expiry();
        }
        String productId = def.productId();
        if (isBlank(productId)) {
            productId = ProductsService.productDocumentId(productsService.fetchProductByTag(def.product()));
        }
        Map<String, Object> cache = isBlank(productId)
                ? null : productsService.fetchProductComponentByTag(productId, "cache", cacheTag);
        if (cache == null || cache.isEmpty()) {
            throw new IllegalArgumentException("Cache configuration '" + cacheTag + "' does not exist");
        }
        long expiry = cache.get("expiry") instanceof Number n ? n.longValue() : DEFAULT_CACHE_EXPIRY_MS;
        cacheConfigCache.put(key, new CacheConfigEntry(expiry, now));
        return expiry;
    }

    @SuppressWarnings("unchecked")
    private static SessionsTypes.SessionInfo toSessionInfo(Map<?, ?> m) {
        Map<String, Object> row = (Map<String, Object>) m;
        String endAt = field(row, "end_at", "endAt");
        boolean active;
        if (row.get("active") instanceof Boolean b) {
            active = b;
        } else {
            Instant end = parseInstant(endAt);
            active = !Boolean.TRUE.equals(row.get("revoked")) && (end == null || end.isAfter(Instant.now()));
        }
        return new SessionsTypes.SessionInfo(
                field(row, "session_id", "sessionId"),
                field(row, "identifier", "identifier"),
                field(row, "start_at", "startAt"),
                endAt,
                field(row, "session_tag", "sessionTag"),
                active);
    }

    private static String field(Map<String, Object> row, String snake, String camel) {
        Object v = row.get(snake);
        if (v == null) {
            v = row.get(camel);
        }
        return v == null ? null : String.valueOf(v);
    }

    private static Instant parseInstant(String s) {
        if (s == null) {
            return null;
        }
        try {
            return Instant.parse(s);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static long remainingMs(String expiresAt) {
        Instant at = parseInstant(expiresAt);
        return at == null ? 0L : at.toEpochMilli() - System.currentTimeMillis();
    }

    private static String isoFromEpochSeconds(Long exp) {
        return exp == null ? null : Instant.ofEpochSecond(exp).toString();
    }

    private static String refreshKey(String privateKey) {
        return "refresh:" + privateKey;
    }

    /**
     * HS256 compact JWT, base64url without padding, matching SessionsResolver's verification.
     */
    private static String signJwt(Map<String, Object> claims, String key) {
        try {
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            String header = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
            String body = b64.encodeToString(MAPPER.writeValueAsBytes(claims));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sig = mac.doFinal((header + "." + body).getBytes(StandardCharsets.UTF_8));
            return header + "." + body + "." + b64.encodeToString(sig);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to sign session token", e);
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
