/*
 * Builds a new map from module names to error-code prefixes on every call, so a caller can change
 * its copy without affecting other callers.
 */
package app.zalravan.sdk.core.errors;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ZalravanErrorCatalog {
  private ZalravanErrorCatalog() {}

  public static Map<String, String> modulePrefixes() {
    // A LinkedHashMap keeps insertion order, so iteration follows the order of the puts below.
    Map<String, String> out = new LinkedHashMap<String, String>();
    out.put("api", "API_");
    out.put("http", "HTTP_");
    out.put("database", "DATABASE_");
    out.put("graph", "GRAPH_");
    out.put("vector", "VECTOR_");
    out.put("cache", "CACHE_");
    out.put("agents", "AGENT_");
    out.put("secrets", "SECRET_");
    out.put("resilience", "RESILIENCE_");
    out.put("warehouse", "WAREHOUSE_");
    return out;
  }
}
