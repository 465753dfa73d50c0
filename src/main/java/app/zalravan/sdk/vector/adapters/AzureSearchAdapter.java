/*
 * Sends upserts and k-NN queries to an Azure AI Search index over HTTP. connect must run first,
 * because it sets the endpoint, index and key that upsert and query use to build request paths and
 * the api-key header. Vectors go in the contentVector field, and metadata keys become top-level
 * document fields. Operations not overridden here, such as fetch and delete, come from
 * AbstractInMemoryVectorAdapter and act on that class's local list, which this upsert does not
 * fill.
 */
package app.zalravan.sdk.vector.adapters;

import app.zalravan.sdk.vector.types.VectorTypes;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Azure AI Search vector indexing adapter.
 * Supported subset: connect (validate), upsert (mergeOrUpload), query (k-NN).
 */
public class AzureSearchAdapter extends AbstractInMemoryVectorAdapter {

  /**
   * Added as the api-version query parameter on every request.
   */
  private static final String API_VERSION = "2024-07-01";
  /**
   * Used both as the document field on upsert and as the searched field on query, so the index
   * needs a vector field with this name.
   */
  private static final String VECTOR_FIELD = "contentVector";

  private final HttpClient http = HttpClient.newHttpClient();
  private String baseUrl = "";
  private String indexName = "";
  private String apiKey = "";

  @Override
  public VectorTypes.VectorDBType type() {
    return VectorTypes.VectorDBType.AZURE_SEARCH;
  }

  /**
   * Null options become empty. A blank endpoint or key returns connected false with an error
   * instead of throwing. The index name is not checked.
   */
  @Override
  public Map<String, Object> connect(Map<String, Object> options) {
    this.connectionOptions = options == null ? Map.of() : options;
    this.baseUrl = HttpVectorAdapterSupport.normalizeBaseUrl(stringValue(connectionOptions.get("endpoint")));
    this.indexName = stringValue(connectionOptions.get("index"));
    this.apiKey = stringValue(connectionOptions.get("apiKey"));
    if (baseUrl.isBlank() || apiKey.isBlank()) {
      this.connected = false;
      return Map.of("connected", false, "error", "Azure Search endpoint and apiKey are required");
    }
    this.connected = true;
    return Map.of("connected", true, "index", indexName);
  }

  /**
   * Each vector becomes a mergeOrUpload action. Metadata entries are written after id and
   * contentVector, so a metadata key named "id" overwrites the id. The return value is the input
   * count, and the response is not read.
   */
  @Override
  public int upsert(List<Map<String, Object>> vectors) {
    List<Map<String, Object>> value = new ArrayList<>();
    for (Map<String, Object> v : vectors) {
      LinkedHashMap<String, Object> row = new LinkedHashMap<>();
      row.put("@search.action", "mergeOrUpload");
      row.put("id", v.get("id"));
      row.put(VECTOR_FIELD, v.get("values"));
      if (v.get("metadata") instanceof Map<?, ?> meta) {
        meta.forEach((k, val) -> row.put(String.valueOf(k), val));
      }
      value.add(row);
    }
    request("POST", "/indexes/" + indexName + "/docs/index?api-version=" + API_VERSION,
      Map.of("value", value));
    return vectors.size();
  }

  /**
   * topK is passed unchanged as both k and top, and any filter or minScore is ignored. Map.of
   * rejects nulls, so a missing vector or topK, or a hit without id or score, throws
   * NullPointerException. Each hit's whole document is returned as its metadata.
   */
  @Override
  public List<Map<String, Object>> query(Map<String, Object> options) {
    LinkedHashMap<String, Object> body = new LinkedHashMap<>();
    body.put("vectorQueries", List.of(Map.of(
      "kind", "vector",
      "vector", options.get("vector"),
      // Using topK as k-NN k value
      "k", options.get("topK"),
      "fields", VECTOR_FIELD)));
    body.put("top", options.get("topK"));
    Map<String, Object> response = request("POST",
      "/indexes/" + indexName + "/docs/search?api-version=" + API_VERSION,
      body);
    Object value = response.get("value");
    if (value instanceof List<?> list) {
      List<Map<String, Object>> out = new ArrayList<>();
      for (Object item : list) {
        if (item instanceof Map<?, ?> hit) {
          out.add(Map.of(
            "id", hit.get("id"),
            "score", hit.get("@search.score"),
            "metadata", hit));
        }
      }
      return out;
    }
    return List.of();
  }

  /**
   * Every request carries the api-key header built from the key stored by connect.
   */
  private Map<String, Object> request(String method, String path, Object body) {
    Map<String, String> headers = Map.of("api-key", apiKey);
    return HttpVectorAdapterSupport.request(http, method, baseUrl, path, headers, body, 30_000);
  }

  /**
   * Null becomes "" so that connect's isBlank checks cannot throw.
   */
  private static String stringValue(Object raw) {
    return raw == null ? "" : String.valueOf(raw);
  }
}
