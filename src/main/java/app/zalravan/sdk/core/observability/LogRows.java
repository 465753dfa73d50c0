package app.zalravan.sdk.core.observability;

import app.zalravan.sdk.core.RequestContext;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Locale;
import java.util.Map;

/**
 * Shared helpers for building log rows.
 */
public final class LogRows {

  /**
   * One mapper is shared by all calls and threads.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private LogRows() {}

  /** Normalizes a status to its lowercase log form; null or blank becomes "processing". */
  public static String normalizeStatus(String status) {
    if (status == null || status.isBlank()) return "processing";
    // Locale.ROOT keeps case folding independent of the JVM default locale; for example, Turkish
    // rules would change "i".
    return switch (status.toUpperCase(Locale.ROOT)) {
      case "SUCCESS" -> "success";
      // "FAIL" and "FAILED" both become "fail". Unknown statuses pass through lowercased.
      case "FAIL", "FAILED" -> "fail";
      case "PROCESSING" -> "processing";
      default -> status.toLowerCase(Locale.ROOT);
    };
  }

  /** Normalizes a component type to its lowercase log form; BROKER maps to message_broker. */
  public static String normalizeType(String type) {
    // Unlike normalizeStatus, null or blank is returned as given, with no default.
    if (type == null || type.isBlank()) return type;
    return switch (type.toUpperCase(Locale.ROOT)) {
      case "DATABASE" -> "database";
      case "GRAPH"    -> "graph";
      case "VECTOR"   -> "vector";
      case "BROKER", "MESSAGE_BROKER" -> "message_broker";
      default -> type.toLowerCase(Locale.ROOT);
    };
  }

  /** Serialize a map / object to JSON for the `data` field; returns "{}" on failure. */
  public static String stringifyData(Object data) {
    if (data == null) return "{}";
    // A String is returned unchanged as already-serialized data, not encoded as a JSON string
    // literal.
    if (data instanceof String s) return s;
    try {
      return MAPPER.writeValueAsString(data);
    } catch (Exception e) {
      // A serialization failure yields the same "{}" as null input.
      return "{}";
    }
  }

  /** Sets start, end and (if absent) latency on a row from positive timings. */
  public static void applyTiming(Map<String, Object> row, Long startMs, Long endMs) {
    if (startMs != null && startMs > 0) row.put("start", startMs);
    if (endMs != null && endMs > 0) row.put("end", endMs);
    // Latency is derived only when both times are positive, and a latency already on the row is
    // kept. For example, start 1000 and end 1250 give 250.
    if (startMs != null && endMs != null && startMs > 0 && endMs > 0 && !row.containsKey("latency")) {
      row.put("latency", endMs - startMs);
    }
  }

  /**
   * Fills in the client IP address and language when the row does not already carry them.
   * Language defaults to "java".
   */
  public static void applyClientContext(Map<String, Object> row, RequestContext auth) {
    // Use the caller's language unless it is missing or blank.
    String language = auth != null && auth.language() != null && !auth.language().isBlank()
        ? auth.language()
        : "java";
    if (auth != null && auth.ipAddress() != null && !auth.ipAddress().isBlank()) {
      Object existing = row.get("ip_address");
      // Only a missing, non-String or blank value is replaced; a non-blank value already on the
      // row wins.
      if (!(existing instanceof String s) || s.isBlank()) {
        row.put("ip_address", auth.ipAddress());
      }
    }
    Object existingLanguage = row.get("language");
    if (!(existingLanguage instanceof String s) || s.isBlank()) {
      row.put("language", language);
    }
  }
}
