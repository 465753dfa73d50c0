/*
 * Keeps bootstrap values as JSON bytes in a concurrent in-memory map with a five-minute lifetime,
 * and builds the keys and step hashes used to address them. set serializes a value with Jackson,
 * and get and getFeatureMap deserialize it back, dropping entries that have expired or no longer
 * deserialize. Readers always receive a newly deserialized object, so changing a returned value
 * does not change the cache.
 */
package app.zalravan.sdk.products;

import app.zalravan.sdk.api.services.model.BootstrapModels;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process TTL cache that stores values as serialized JSON.
 */
public final class BootstrapCache {

  /**
   * 300000 ms; an entry read exactly this long after it was stored already counts as expired.
   */
  public static final long TTL_MS = 5 * 60 * 1000;
  public static final String REDIS_PREFIX = "zalravan:bootstrap:";

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private record Entry(byte[] payload, long storedAt) {}

  private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();

  /**
   * For example, ("feature", "w1", "a", "b") gives "zalravan:bootstrap:feature:w1:a:b". With no
   * parts the key ends with a colon.
   */
  public static String buildKey(String domain, String workspaceId, String... parts) {
    return REDIS_PREFIX + domain + ":" + workspaceId + ":" + String.join(":", parts);
  }

  public static String hashFeatureStepsFromSteps(List<BootstrapModels.BootstrapFeatureStep> steps) {
    if (steps == null || steps.isEmpty()) {
      return "empty";
    }
    try {
      // Steps are sorted by step_tag before hashing so the same steps in a different order give
      // the same hash; the result is the first 16 hex characters (64 bits) of the SHA-256 of the
      // JSON.
      List<BootstrapModels.BootstrapFeatureStep> stable = new ArrayList<>(steps);
      stable.sort(Comparator.comparing(BootstrapModels.BootstrapFeatureStep::step_tag));
      byte[] raw = MAPPER.writeValueAsBytes(stable);
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest(raw);
      return HexFormat.of().formatHex(hash).substring(0, 16);
    } catch (Exception e) {
      return "error";
    }
  }

  public static String hashFeatureSteps(List<Map<String, Object>> steps) {
    if (steps == null || steps.isEmpty()) {
      return "empty";
    }
    List<Map<String, Object>> stable = new ArrayList<>(steps);
    // Maps without "step_tag" sort as the empty string.
    stable.sort(Comparator.comparing(m -> String.valueOf(m.getOrDefault("step_tag", ""))));
    try {
      byte[] raw = MAPPER.writeValueAsBytes(stable);
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest(raw);
      return HexFormat.of().formatHex(hash).substring(0, 16);
    } catch (Exception e) {
      return "error";
    }
  }

  public <T> T get(String key, Class<T> type) {
    Entry entry = entries.get(key);
    if (entry == null) {
      return null;
    }
    long now = System.currentTimeMillis();
    // Expiry is checked only on read; an expired entry stays in the map until its key is read.
    if (now - entry.storedAt() >= TTL_MS) {
      entries.remove(key);
      return null;
    }
    try {
      return MAPPER.readValue(entry.payload(), type);
    } catch (Exception e) {
      // A payload that cannot be read as the requested type is evicted and treated as a miss.
      entries.remove(key);
      return null;
    }
  }

  public Map<String, Object> getFeatureMap(String key) {
    Entry entry = entries.get(key);
    if (entry == null) {
      return null;
    }
    long now = System.currentTimeMillis();
    if (now - entry.storedAt() >= TTL_MS) {
      entries.remove(key);
      return null;
    }
    try {
      return MAPPER.readValue(entry.payload(), new TypeReference<Map<String, Object>>() {});
    } catch (Exception e) {
      entries.remove(key);
      return null;
    }
  }

  public void set(String key, Object value) {
    try {
      // If serialization fails, any earlier entry for the key is kept unchanged.
      byte[] payload = MAPPER.writeValueAsBytes(value);
      entries.put(key, new Entry(payload, System.currentTimeMillis()));
    } catch (Exception ignored) {
      // Cache write failures are ignored.
    }
  }

  public void clear() {
    entries.clear();
  }
}
