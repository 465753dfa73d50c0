/*
 * Verifies "tag:jwt" session tokens signed with HMAC-SHA256 and caches the verified session data.
 * It also replaces $Session{...} references inside strings, lists and maps with values from that
 * data. Verification goes through the cache key, then getCachedSession, then the signature and
 * payload checks, then cacheSession. Resolution goes through createSessionsResolver, then
 * resolveRecursive, resolveString and replaceSessionInString. SESSION_CACHE and redisClient are
 * static state shared by every caller. The optional Redis tier is filled only when local entries
 * are offloaded at capacity and read back on a local miss.
 */
package app.zalravan.sdk.sessions;

import app.zalravan.sdk.core.errors.ZalravanError;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SessionsResolver {
  private static final Logger LOG = LoggerFactory.getLogger(SessionsResolver.class);

  // Hook the host can wire in (via setSessionCacheRedisClient) to back the
  // local session cache with a Redis tier.
  public interface SessionCacheRedisClient {
    String get(String key);
    void setex(String key, long ttlSeconds, String value);
  }

  private SessionsResolver() {}

  /**
   * Matches a whole string made of one reference with one or more key segments, e.g.
   * "$Session{user}{email}". The GLOBAL variant finds such references anywhere inside text.
   */
  public static final Pattern SESSION_PATTERN = Pattern.compile("^\\$Session(\\{[a-zA-Z0-9._-]+\\})+$");
  public static final Pattern SESSION_PATTERN_GLOBAL = Pattern.compile("\\$Session(\\{[a-zA-Z0-9._-]+\\})+");
  /**
   * Captures each braced segment's contents. A dot stays inside a segment, so "{a.b}" is the
   * single key "a.b", not a path.
   */
  private static final Pattern KEY_SEGMENT_PATTERN = Pattern.compile("\\{([a-zA-Z0-9._-]+)\\}");
  // Local cache entries expire 30s before the session token's exp.
  private static final long CACHE_BUFFER_MS = 30_000L;
  // Max entries kept in local memory. With a Redis tier, extra entries are offloaded to Redis.
  private static final int MAX_LOCAL_CACHE_ENTRIES_WITH_REDIS = 100;
  /**
   * getMaxLocalCacheEntries picks between this limit and the Redis one each time it is called, so
   * setting or clearing the client changes capacity at the next put.
   */
  private static final int MAX_LOCAL_CACHE_ENTRIES_NO_REDIS = 500;
  /**
   * Caps how many live entries one offloadToRedis call pushes out.
   */
  private static final int OFFLOAD_BATCH_SIZE = 50;

  public record SessionTokenParts(String tag, String jwt) {}
  /**
   * expiresAt is the token's exp in epoch seconds, or null if the token had none. identifier is
   * null after verification; after a Redis read, a null identifier becomes "".
   */
  public record SessionData(String tag, String sessionId, String identifier, Map<String, Object> data, Long expiresAt, String env) {}
  public record SessionCheck(boolean isSession, List<String> keyPath) {}
  public record SessionContext(String identifier, String session_id, String session_tag, Map<String, Object> data) {}
  public record SessionReference(String full, List<String> keyPath) {}
  public record SessionResolutionResult<T>(T value, List<String> resolvedKeys, List<String> failedKeys) {}

  /**
   * Four closures that all read the same captured SessionData; resolveObject builds on
   * resolveString, which builds on resolveReference.
   */
  public record SessionsResolverInstance(
    Function<List<String>, Object> resolveReference,
    Function<String, SessionResolutionResult<String>> resolveString,
    Function<Object, SessionResolutionResult<Object>> resolveObject,
    Supplier<SessionData> getSessionData
  ) {}

  /**
   * details() returns a Map unchanged, wraps any other value under "details", and gives an empty
   * map for null.
   */
  public static class SessionResolutionError extends RuntimeException implements ZalravanError {
    private final String code;
    private final Object details;

    public SessionResolutionError(String message, String code, Object details) {
      super(message);
      this.code = code;
      this.details = details;
    }

    @Override public String code() { return code; }
    @SuppressWarnings("unchecked")
    @Override public Map<String, Object> details() {
      if (details == null) return Map.of();
      return details instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of("details", details);
    }
  }

  // Cached session entry; expiresAt is an absolute deadline in epoch millis.
  private record SessionCacheEntry(SessionData data, long expiresAt) {}

  /**
   * Keyed by generateSessionCacheKey's hash, so tokens and keys are never stored as map keys. A
   * ConcurrentHashMap allows removal while iterating during offload.
   */
  private static final Map<String, SessionCacheEntry> SESSION_CACHE = new ConcurrentHashMap<>();
  private static SessionCacheRedisClient redisClient;
  private static final String REDIS_SESSION_PREFIX = "zalravan:session_cache:";

  /**
   * Wire in a Redis client to enable the offload path on local-cache evictions.
   * Local miss falls back to Redis; eviction pushes entries to Redis in batches.
   */
  public static void setSessionCacheRedisClient(SessionCacheRedisClient client) {
    // Passing null turns the Redis tier off and raises the local limit from 100 to 500.
    redisClient = client;
  }

  /**
   * Clear all cached sessions from local memory.
   */
  public static void clearSessionCache() {
    SESSION_CACHE.clear();
  }

  /**
   * Session cache stats: local size, local limit and whether a Redis tier is set.
   */
  public static Map<String, Object> getSessionCacheStats() {
    // Map.of produces an immutable snapshot; it does not track later changes.
    return Map.of(
      "localSize", SESSION_CACHE.size(),
      "maxLocalSize", getMaxLocalCacheEntries(),
      "hasRedis", redisClient != null
    );
  }

  /**
   * Splits at the first colon only, so the JWT part may itself contain colons. "abc:" and ":x"
   * both return null.
   */
  public static SessionTokenParts parseSessionToken(String token) {
    if (token == null || token.isBlank()) return null;
    int idx = token.indexOf(':');
    if (idx < 0 || idx == token.length() - 1) return null;
    String tag = token.substring(0, idx);
    String jwt = token.substring(idx + 1);
    if (tag.isBlank() || jwt.isBlank()) return null;
    return new SessionTokenParts(tag, jwt);
  }

  /**
   * The key path comes from the segments, e.g. "$Session{a}{b}" gives [a, b]. A string with any
   * other text around the reference is not a reference.
   */
  public static SessionCheck isSessionReference(String value) {
    if (value != null && SESSION_PATTERN.matcher(value).matches()) {
      return new SessionCheck(true, extractKeyPath(value));
    }
    return new SessionCheck(false, List.of());
  }

  public static boolean containsSessionReferences(String value) {
    return value != null && SESSION_PATTERN_GLOBAL.matcher(value).find();
  }

  /**
   * Returns one entry per occurrence in text order, so duplicates are kept.
   */
  public static List<SessionReference> extractSessionReferences(String value) {
    if (value == null) return List.of();
    List<SessionReference> refs = new ArrayList<>();
    Matcher m = SESSION_PATTERN_GLOBAL.matcher(value);
    while (m.find()) {
      String full = m.group();
      refs.add(new SessionReference(full, extractKeyPath(full)));
    }
    return refs;
  }

  public static List<SessionReference> findAllSessionReferences(Object obj) {
    List<SessionReference> refs = new ArrayList<>();
    traverseForSessionRefs(obj, refs);
    return refs;
  }

  /**
   * Walks maps by key and lists by numeric index. Any missing key, non-numeric or out-of-range
   * index, or scalar in the middle of the path yields null rather than an exception. For example,
   * [items, 1] on {items:[x,y]} gives y.
   */
  @SuppressWarnings("unchecked")
  public static Object getNestedValue(Map<String, Object> obj, List<String> keyPath) {
    Object current = obj;
    for (String key : keyPath) {
      if (current == null) return null;
      if (current instanceof List<?> list) {
        int index;
        try {
          index = Integer.parseInt(key);
        } catch (Exception ignored) {
          return null;
        }
        if (index < 0 || index >= list.size()) return null;
        current = list.get(index);
      } else if (current instanceof Map<?, ?> map) {
        current = map.get(key);
      } else {
        return null;
      }
    }
    return current;
  }

  /**
   * Returns null on every failure, including bad format, tag mismatch, bad signature, env
   * mismatch, expiry and parse errors. A blank expectedTag or expectedEnv skips that check.
   */
  @SuppressWarnings("unchecked")
  public static SessionData verifySessionToken(String token, String privateKey, String expectedTag, String expectedEnv) {
    SessionTokenParts parts = parseSessionToken(token);
    if (parts == null) return null;
    // The tag is checked before the cache lookup, so a cached entry cannot be returned for the
    // wrong tag.
    if (expectedTag != null && !expectedTag.isBlank() && !expectedTag.equals(parts.tag())) return null;

    // Cache key from (token+priv+tag+env); check local first, then Redis if available.
    String cacheKey = generateSessionCacheKey(token, privateKey, expectedTag, expectedEnv);
    SessionData cached = getCachedSession(cacheKey);
    // A cache hit skips the signature and exp checks. This relies on cache deadlines ending at
    // least 30s before exp.
    if (cached != null) return cached;

    try {
      String[] seg = parts.jwt().split("\\.");
      if (seg.length != 3) return null;

      // Signs "header.payload" with the private key and compares the base64url result byte by byte
      // with the third segment, in constant time. The header's contents are not read.
      String msg = seg[0] + "." + seg[1];
      String expectedSig = b64url(hmacSha256(msg, privateKey));
      if (!MessageDigest.isEqual(expectedSig.getBytes(StandardCharsets.UTF_8), seg[2].getBytes(StandardCharsets.UTF_8))) return null;

      String payloadJson = new String(Base64.getUrlDecoder().decode(seg[1]), StandardCharsets.UTF_8);
      Map<String, Object> payload = new ObjectMapper().readValue(payloadJson, Map.class);

      String env = payload.get("env") == null ? null : String.valueOf(payload.get("env"));
      if (expectedEnv != null && !expectedEnv.isBlank() && !expectedEnv.equals(env)) return null;

      Long exp = payload.get("exp") instanceof Number n ? n.longValue() : null;
      // exp is in seconds; a token is still accepted during the second equal to exp.
      if (exp != null && (System.currentTimeMillis() / 1000L) > exp) return null;

      Map<String, Object> data = payload.get("data") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
      // The session tag falls back to the token's tag and session_id falls back to "".
      SessionData sd = new SessionData(
        String.valueOf(payload.getOrDefault("session", parts.tag())),
        String.valueOf(payload.getOrDefault("session_id", "")),
        null,
        data,
        exp,
        env
      );
      // Cache the verified session.
      cacheSession(cacheKey, sd);
      return sd;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The selector value is tried first. If it is missing or blank, the first non-null field from a
   * fixed list is used. The identifier stays "" when neither yields a value.
   */
  public static SessionContext extractSessionContext(SessionData sessionData, String selector) {
    String identifier = "";
    if (selector != null && !selector.isBlank()) {
      // For example, "$Session{user.email}" becomes "user.email" and then the path [user, email].
      // Unlike reference segments, dots here split the path.
      String cleaned = selector.replaceAll("^\\$Session\\{", "").replaceAll("\\}$", "");
      Object v = getNestedValue(sessionData.data(), List.of(cleaned.split("\\.")));
      if (v != null) identifier = String.valueOf(v);
    }
    if (identifier.isBlank()) {
      for (String f : List.of("id", "userId", "user_id", "email", "username", "identifier")) {
        Object v = sessionData.data().get(f);
        if (v != null) { identifier = String.valueOf(v); break; }
      }
    }
    return new SessionContext(identifier, sessionData.sessionId(), sessionData.tag(), sessionData.data());
  }

  /**
   * Checks strings, list elements and map values recursively. Map keys are never inspected.
   */
  public static boolean mightContainSessions(Object value) {
    if (value instanceof String s) return containsSessionReferences(s);
    if (value instanceof List<?> l) return l.stream().anyMatch(SessionsResolver::mightContainSessions);
    if (value instanceof Map<?, ?> m) return m.values().stream().anyMatch(SessionsResolver::mightContainSessions);
    return false;
  }

  public static SessionsResolverInstance createSessionsResolver(SessionData sessionData) {
    Function<List<String>, Object> resolveReference = kp -> getNestedValue(sessionData.data(), kp);

    Function<String, SessionResolutionResult<String>> resolveString = value -> {
      List<String> resolved = new ArrayList<>();
      List<String> failed = new ArrayList<>();
      String out = value;

      // References are processed in text order. After the first occurrence of a reference is
      // replaced, the same reference later finds nothing to replace, but its key is still
      // recorded.
      for (SessionReference ref : extractSessionReferences(value)) {
        Object r = resolveReference.apply(ref.keyPath());
        // The path is joined for reporting, e.g. [user, email] becomes "user.email".
        String key = String.join(".", ref.keyPath());
        if (r != null) {
          // Every complete occurrence of the reference is swapped. Unresolved references stay in
          // the text and are recorded as failed.
          out = replaceSessionInString(out, ref.full(), r);
          resolved.add(key);
        } else {
          failed.add(key);
        }
      }

      // distinct removes repeats while keeping first-seen order.
      return new SessionResolutionResult<>(out, distinct(resolved), distinct(failed));
    };

    Function<Object, SessionResolutionResult<Object>> resolveObject = obj -> {
      List<String> resolved = new ArrayList<>();
      List<String> failed = new ArrayList<>();
      Object value = resolveRecursive(obj, resolveString, resolved, failed);
      return new SessionResolutionResult<>(value, distinct(resolved), distinct(failed));
    };

    return new SessionsResolverInstance(resolveReference, resolveString, resolveObject, () -> sessionData);
  }

  /**
   * Builds new lists and maps rather than editing the input. Map keys are turned into strings but
   * are not resolved. Non-string scalars pass through unchanged.
   */
  @SuppressWarnings("unchecked")
  private static Object resolveRecursive(
    Object value,
    Function<String, SessionResolutionResult<String>> resolveString,
    List<String> resolved,
    List<String> failed
  ) {
    if (value instanceof String s) {
      SessionResolutionResult<String> r = resolveString.apply(s);
      resolved.addAll(r.resolvedKeys());
      failed.addAll(r.failedKeys());
      return r.value();
    }

    if (value instanceof List<?> l) {
      List<Object> out = new ArrayList<>(l.size());
      for (Object o : l) out.add(resolveRecursive(o, resolveString, resolved, failed));
      return out;
    }

    if (value instanceof Map<?, ?> m) {
      Map<String, Object> out = new LinkedHashMap<>();
      for (Map.Entry<?, ?> e : m.entrySet()) {
        out.put(String.valueOf(e.getKey()), resolveRecursive(e.getValue(), resolveString, resolved, failed));
      }
      return out;
    }

    return value;
  }

  /**
   * Maps and lists are written as JSON and other values via String.valueOf. A null value becomes
   * "".
   */
  public static String replaceSessionInString(String value, String reference, Object resolvedValue) {
    String replacement;
    if (resolvedValue instanceof Map || resolvedValue instanceof List) {
      try {
        replacement = new ObjectMapper().writeValueAsString(resolvedValue);
      } catch (Exception e) {
        replacement = String.valueOf(resolvedValue);
      }
    } else {
      replacement = String.valueOf(resolvedValue == null ? "" : resolvedValue);
    }
    // The lookahead stops "$Session{user}" from replacing the start of "$Session{user}{email}".
    // quoteReplacement makes "$" and "\" in the value literal.
    return value.replaceAll(Pattern.quote(reference) + "(?!\\{[a-zA-Z0-9._-]+\\})", Matcher.quoteReplacement(replacement));
  }

  private static List<String> extractKeyPath(String ref) {
    List<String> out = new ArrayList<>();
    Matcher km = KEY_SEGMENT_PATTERN.matcher(ref);
    while (km.find()) out.add(km.group(1));
    return out;
  }

  private static List<String> distinct(List<String> in) {
    return new ArrayList<>(new LinkedHashSet<>(in));
  }

  /**
   * Collects references from strings at any depth; map keys are ignored.
   */
  private static void traverseForSessionRefs(Object value, List<SessionReference> refs) {
    if (value instanceof String s) {
      refs.addAll(extractSessionReferences(s));
      return;
    }
    if (value instanceof List<?> l) {
      for (Object o : l) traverseForSessionRefs(o, refs);
      return;
    }
    if (value instanceof Map<?, ?> m) {
      for (Object v : m.values()) traverseForSessionRefs(v, refs);
    }
  }

  /**
   * The secret's UTF-8 bytes are used directly as the HMAC key.
   */
  private static byte[] hmacSha256(String data, String secret) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Padding is omitted to match the JWT signature encoding compared against it.
   */
  private static String b64url(byte[] bytes) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static int getMaxLocalCacheEntries() {
    return redisClient == null ? MAX_LOCAL_CACHE_ENTRIES_NO_REDIS : MAX_LOCAL_CACHE_ENTRIES_WITH_REDIS;
  }

  /**
   * Null and "" inputs hash the same, so a null tag and an empty tag share a cache entry.
   */
  private static String generateSessionCacheKey(String token, String privateKey, String expectedTag, String expectedEnv) {
    // SHA-256 over the length-prefixed inputs.
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      for (String part : new String[] { token, privateKey, expectedTag, expectedEnv }) {
        byte[] bytes = (part == null ? "" : part).getBytes(StandardCharsets.UTF_8);
        // A 4-byte big-endian length before each part keeps the boundaries unambiguous: ("ab","c")
        // and ("a","bc") produce different digests.
        md.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
        md.update(bytes);
      }
      return "session_" + b64url(md.digest());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * An expired local entry is deleted before Redis is tried. A Redis hit is copied back into local
   * memory without a size check.
   */
  private static SessionData getCachedSession(String cacheKey) {
    SessionCacheEntry local = SESSION_CACHE.get(cacheKey);
    long now = System.currentTimeMillis();
    if (local != null) {
      if (local.expiresAt() > now) return local.data();
      SESSION_CACHE.remove(cacheKey);
    }
    // Miss → check Redis tier if available. Best-effort; any error
    // falls back to a cache miss so verification still proceeds.
    if (redisClient != null) {
      try {
        String raw = redisClient.get(REDIS_SESSION_PREFIX + cacheKey);
        if (raw == null) return null;
        @SuppressWarnings("unchecked")
        Map<String, Object> payload = new ObjectMapper().readValue(raw, Map.class);
        // The outer expiresAt is the cache deadline in millis. The inner data.expiresAt is the
        // token exp in seconds. A missing deadline counts as expired.
        long expiresAt = payload.get("expiresAt") instanceof Number n ? n.longValue() : 0L;
        if (expiresAt <= now) return null;
        Map<String, Object> data = payload.get("data") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
        // Reconstruct the SessionData shape — Redis stores it serialised.
        SessionData sd = new SessionData(
          str(data.get("tag")),
          str(data.get("sessionId")),
          str(data.get("identifier")),
          data.get("data") instanceof Map<?, ?> m1 ? castMap(m1) : Map.of(),
          data.get("expiresAt") instanceof Number n1 ? n1.longValue() : null,
          str(data.get("env"))
        );
        SESSION_CACHE.put(cacheKey, new SessionCacheEntry(sd, expiresAt));
        return sd;
      } catch (Exception e) {
        LOG.debug("Redis-backed session cache read failed for {}: {}", cacheKey, e.toString(), e);
        return null;
      }
    }
    return null;
  }

  /**
   * Works out a cache deadline in millis and skips caching when little time is left. At capacity
   * it offloads to Redis first, then evicts if the map is still full.
   */
  private static void cacheSession(String cacheKey, SessionData data) {
    // Without exp, the session is cached as if it expires 5 minutes from now, giving an effective
    // 4.5 minutes after the buffer.
    long sessionExp = data.expiresAt() == null ? System.currentTimeMillis()+((5) * (60 * (1000))) : data.expiresAt() * (1000);
    long cacheExp = sessionExp - CACHE_BUFFER_MS;
    // For example, exp = now+60s gives a deadline of now+30s, so the entry is cached. exp =
    // now+34s gives now+4s, so it is not.
    if (cacheExp <= System.currentTimeMillis() + 5_000) return;

    if (SESSION_CACHE.size() >= getMaxLocalCacheEntries()) {
      if (redisClient != null) offloadToRedis();
      if (SESSION_CACHE.size() >= getMaxLocalCacheEntries()) {
        // ConcurrentHashMap has no insertion order, so the removed entry is whichever key
        // iteration yields first.
        String first = SESSION_CACHE.keySet().stream().findFirst().orElse(null);
        if (first != null) SESSION_CACHE.remove(first);
      }
    }

    SESSION_CACHE.put(cacheKey, new SessionCacheEntry(data, cacheExp));
  }

  /**
   * Expired entries met along the way are dropped without counting toward the batch. An entry
   * whose write fails stays in local memory.
   */
  private static void offloadToRedis() {
    if (redisClient == null) return;
    long now = System.currentTimeMillis();
    int moved = 0;
    for (var e : SESSION_CACHE.entrySet()) {
      if (moved >= OFFLOAD_BATCH_SIZE) break;
      SessionCacheEntry entry = e.getValue();
      if (entry.expiresAt() <= now) { SESSION_CACHE.remove(e.getKey()); continue; }
      // The TTL is whole seconds rounded down, with a minimum of 1. For example, 2500 ms left
      // gives a TTL of 2.
      long ttl = Math.max(1, (entry.expiresAt() - now) / 1000);
      try {
        // Session fields may be null (e.g. identifier), so use a map that allows nulls.
        Map<String, Object> sessionFields = new LinkedHashMap<>();
        sessionFields.put("tag", entry.data().tag());
        sessionFields.put("sessionId", entry.data().sessionId());
        sessionFields.put("identifier", entry.data().identifier());
        sessionFields.put("data", entry.data().data());
        sessionFields.put("expiresAt", entry.data().expiresAt());
        sessionFields.put("env", entry.data().env());
        String payload = new ObjectMapper().writeValueAsString(Map.of(
          "data", sessionFields,
          "expiresAt", entry.expiresAt()
        ));
        redisClient.setex(REDIS_SESSION_PREFIX + e.getKey(), ttl, payload);
        // The entry is removed locally only after setex returns, so a failed write never loses it.
        SESSION_CACHE.remove(e.getKey());
        moved++;
      } catch (Exception ex) {
        LOG.debug("Redis-backed session cache offload failed for {}: {}", e.getKey(), ex.toString(), ex);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> castMap(Map<?, ?> m) { return (Map<String, Object>) m; }
  /**
   * Turns null into "" rather than the text "null".
   */
  private static String str(Object o) { return o == null ? "" : String.valueOf(o); }
}
