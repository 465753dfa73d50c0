/*
 * Stores and queries vectors in a Weaviate class over its REST and GraphQL endpoints. connect and
 * testConnection set the base URL, bearer key and timeout that every call uses through request,
 * and connect also derives the class name that all object paths and queries use. Caller ids are
 * mapped to deterministic UUIDs by toWeaviateId, and upsert saves the original id as the
 * _originalId property so query can return it. fetch, delete and updateVector reapply the same
 * mapping to reach the same objects.
 */
package app.zalravan.sdk.vector.adapters;

import app.zalravan.sdk.vector.types.VectorTypes;

import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class WeaviateAdapter extends AbstractInMemoryVectorAdapter {

    /**
     * Matches the 8-4-4-4-12 hex UUID form in either case; matching ids are kept as they are apart
     * from lowercasing.
     */
    private static final Pattern UUID_RE = Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$", Pattern.CASE_INSENSITIVE);
    private final HttpClient http = HttpClient.newHttpClient();
    private String apiKey = "";
    private String baseUrl = "";
    private String className = "";
    private Integer timeoutMs;

    @Override
    public VectorTypes.VectorDBType type() {
        return VectorTypes.VectorDBType.WEAVIATE;
    }

    @Override
    public Map<String, Object> connect(Map<String, Object> options) {
        connectionOptions = options == null ? Map.of() : options;
        apiKey = stringValue(connectionOptions.get("apiKey"));
        baseUrl = HttpVectorAdapterSupport.normalizeBaseUrl(stringValue(connectionOptions.get("endpoint")));
        className = toWeaviateClassName(stringValue(connectionOptions.get("index")));
        // Makes no network call and always reports connected; the timeout defaults to 30000 ms and
        // the reported dimensions to 0 when absent.
        timeoutMs = HttpVectorAdapterSupport.intOrDefault(connectionOptions.get("timeout"), 30000);
        connected = true;
        return Map.of("connected", true, "index", className, "dimensions", HttpVectorAdapterSupport.intOrDefault(connectionOptions.get("dimensions"), 0));
    }

    @Override
    public Map<String, Object> testConnection(Map<String, Object> options) {
        // Refreshes the key, URL and timeout but not the class name, then probes the readiness
        // endpoint and reports success once that request returns.
        connectionOptions = options == null ? Map.of() : options;
        apiKey = stringValue(connectionOptions.get("apiKey"));
        baseUrl = HttpVectorAdapterSupport.normalizeBaseUrl(stringValue(connectionOptions.get("endpoint")));
        timeoutMs = HttpVectorAdapterSupport.intOrDefault(connectionOptions.get("timeout"), 30000);
        request("GET", "/v1/.well-known/ready", null);
        return Map.of("success", true, "type", type().name());
    }

    @Override
    public int upsert(List<Map<String, Object>> vectors) {
        List<Map<String, Object>> objects = new ArrayList<>();
        for (Map<String, Object> v : vectors) {
            LinkedHashMap<String, Object> props = new LinkedHashMap<>();
            if (v.get("metadata") instanceof Map<?, ?> meta) {
                for (Map.Entry<?, ?> e : meta.entrySet()) {
                    props.put(String.valueOf(e.getKey()), e.getValue());
                }
            }
            // Stored alongside the metadata so query can return the caller's id instead of the
            // derived uuid; it overwrites any metadata key of the same name.
            props.put("_originalId", v.get("id"));
            LinkedHashMap<String, Object> obj = new LinkedHashMap<>();
            obj.put("class", className);
            obj.put("id", toWeaviateId(stringValue(v.get("id"))));
            obj.put("vector", v.get("values"));
            obj.put("properties", props);
            objects.add(obj);
        }
        // All objects go in one batch POST, even when vectors is empty, and the count returned is
        // the number of objects built, not anything read from the response.
        request("POST", "/v1/batch/objects", Map.of("objects", objects));
        return objects.size();
    }

    @Override
    public List<Map<String, Object>> query(Map<String, Object> options) {
        LinkedHashMap<String, Object> nearVector = new LinkedHashMap<>();
        nearVector.put("vector", options.get("vector"));
        if (options.get("minScore") != null) {
            nearVector.put("certainty", options.get("minScore"));
        }
        // Only the _additional fields named here come back; vector is prepended when includeValues
        // is exactly TRUE.
        StringBuilder additional = new StringBuilder("certainty id");
        if (Boolean.TRUE.equals(options.get("includeValues"))) {
            additional.insert(0, "vector ");
        }
        // With class Docs, topK 5 and vector [0.1, 0.2] this builds { Get { Docs( nearVector:
        // {vector: [0.1, 0.2]} limit: 5 ) { _additional { certainty id } ... on Docs { _originalId
        // } } } }; minScore adds a certainty entry, and the _originalId fragment is left out only
        // when includeMetadata is exactly FALSE.
        String query = "{ Get { " + className + "( nearVector: " + toGraphQlObject(nearVector) + " limit: " + options.get("topK")
                + " ) { _additional { " + additional + " }" + (!Boolean.FALSE.equals(options.get("includeMetadata"))
                ? " ... on " + className + " { _originalId }"
                : "") + " } } }";
        Map<String, Object> response = request("POST", "/v1/graphql", Map.of("query", query));
        Object data = response.get("data");
        // Hits are read from data.Get.<className>; any other response shape gives an empty list.
        if (data instanceof Map<?, ?> dm && dm.get("Get") instanceof Map<?, ?> get && get.get(className) instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof Map<?, ?> m) {
                    // A hit becomes a match: the caller's id (the stored uuid when _originalId was
                    // not requested), the certainty as score and, when requested, the vector as
                    // values.
                    Map<?, ?> hitAdditional = m.get("_additional") instanceof Map<?, ?> a ? a : Map.of();
                    LinkedHashMap<String, Object> match = new LinkedHashMap<>();
                    match.put("id", m.get("_originalId") != null ? m.get("_originalId") : hitAdditional.get("id"));
                    match.put("score", hitAdditional.get("certainty"));
                    if (hitAdditional.get("vector") != null) {
                        match.put("values", hitAdditional.get("vector"));
                    }
                    out.add(match);
                }
            }
            return out;
        }
        return List.of();
    }

    @Override
    public List<Map<String, Object>> fetch(List<String> ids) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> response = request("GET", "/v1/objects/" + className + "/" + toWeaviateId(id), null);
            // Only non-empty responses are kept, so the result can be shorter than ids. The object
            // is returned under the caller's id, with its properties as metadata.
            if (!response.isEmpty()) {
                Map<String, Object> metadata = response.get("properties") instanceof Map<?, ?> p ? copyMap(p) : new LinkedHashMap<>();
                // The bookkeeping property written by upsert is stripped so the metadata matches
                // what the caller stored.
                metadata.remove("_originalId");
                LinkedHashMap<String, Object> row = new LinkedHashMap<>();
                row.put("id", id);
                row.put("values", response.get("vector"));
                row.put("metadata", metadata);
                out.add(row);
            }
        }
        return out;
    }

    @Override
    public int delete(List<String> ids) {
        for (String id : ids) {
            request("DELETE", "/v1/objects/" + className + "/" + toWeaviateId(id), null);
        }
        // One DELETE per id; the count returned is ids.size() and does not depend on the
        // responses.
        return ids.size();
    }

    @Override
    public Map<String, Object> updateVector(Map<String, Object> options) {
        LinkedHashMap<String, Object> body = new LinkedHashMap<>();
        if (options.get("values") != null) {
            body.put("vector", options.get("values"));
        }
        // setMetadata takes precedence over mergeMetadata; whichever is present is sent unchanged
        // as properties, and with neither the PATCH carries only the vector or an empty body.
        if (options.get("setMetadata") != null) {
            body.put("properties", options.get("setMetadata"));
        } else if (options.get("mergeMetadata") != null) {
            body.put("properties", options.get("mergeMetadata"));
        }
        request("PATCH", "/v1/objects/" + className + "/" + toWeaviateId(stringValue(options.get("id"))), body);
        return Map.of("success", true, "id", String.valueOf(options.get("id")));
    }

    private Map<String, Object> request(String method, String path, Object body) {
        // The bearer header is added only for a non-blank key; every call shares the base URL and
        // timeout last set by connect or testConnection.
        Map<String, String> headers = HttpVectorAdapterSupport.nonBlank(apiKey) ? Map.of("Authorization", "Bearer " + apiKey) : Map.of();
        return HttpVectorAdapterSupport.request(http, method, baseUrl, path, headers, body, timeoutMs);
    }

    static String toWeaviateClassName(String name) {
        // Splits on runs of non-alphanumerics and capitalises each piece with the rest lowercased,
        // so "my-docs_v2" becomes "MyDocsV2"; empty pieces from a leading separator are skipped.
        String[] parts = (name == null ? "" : name).split("[^a-zA-Z0-9]+");
        StringBuilder out = new StringBuilder();
        for (String p : parts) {
            if (!p.isBlank()) {
                out.append(Character.toUpperCase(p.charAt(0)));
                if (p.length() > 1) {
                    out.append(p.substring(1).toLowerCase());
                }
            }
        }
        // With no alphanumerics the fixed name DefaultClass is used, and a leading digit gets a
        // Class prefix, so "2024 logs" becomes "Class2024Logs".
        if (out.length() == 0) {
            return "DefaultClass";
        }
        if (Character.isDigit(out.charAt(0))) {
            out.insert(0, "Class");
        }
        return out.toString();
    }

    static String toWeaviateId(String id) {
        String raw = id == null ? "" : id;
        if (UUID_RE.matcher(raw).matches()) {
            return raw.toLowerCase();
        }
        try {
            // Other ids, including an empty one, are hashed with SHA-256 and the first 32 hex
            // digits are laid out 8-4-4-4-12, so the same input always yields the same id and that
            // id itself matches UUID_RE.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(raw.getBytes(StandardCharsets.UTF_8));
            String hex = HexFormat.of().formatHex(hash);
            return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20, 32);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to derive Weaviate id", e);
        }
    }

    private static Map<String, Object> copyMap(Map<?, ?> raw) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : raw.entrySet()) {
            out.put(String.valueOf(e.getKey()), e.getValue());
        }
        return out;
    }

    private static String stringValue(Object raw) {
        return raw == null ? "" : String.valueOf(raw);
    }

    private static String toGraphQlObject(Map<String, Object> map) {
        StringBuilder out = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (!first) {
                out.append(", ");
            }
            first = false;
            out.append(e.getKey()).append(": ");
            Object v = e.getValue();
            // Lists are written through their toString, so a list of numbers appears as [0.1,
            // 0.2]; numbers and booleans are written bare, and everything else is quoted.
            if (v instanceof List<?> list) {
                out.append(list);
            } else if (v instanceof Number || v instanceof Boolean) {
                out.append(v);
            } else {
                // escape so a string value cannot break out of the GraphQL literal
                String escaped = String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"");
                out.append('"').append(escaped).append('"');
            }
        }
        return out.append("}").toString();
    }
}
