package app.zalravan.sdk.vector.adapters;

import app.zalravan.sdk.vector.types.VectorTypes;
import app.zalravan.sdk.vector.utils.VectorError;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Shared HTTP plumbing for the REST vector adapters (Pinecone, Qdrant, Weaviate, OpenSearch,
 * Azure AI Search, Vertex AI Vector Search): JSON in and out, and failures as VectorError.
 */
final class HttpVectorAdapterSupport {

    private static final ObjectMapper JSON = new ObjectMapper().registerModule(new JavaTimeModule());
    private static final Set<String> METHODS = Set.of("GET", "POST", "PUT", "PATCH", "DELETE");

    private HttpVectorAdapterSupport() {}

    /**
     * Null or blank gives "". Otherwise the value is trimmed and every trailing "/" removed, so
     * "https://host/ " gives "https://host" and paths can be appended as they are.
     */
    static String normalizeBaseUrl(String raw) {
        if (raw == null || raw.isBlank()) return "";
        String out = raw.trim();
        while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
        return out;
    }

    /**
     * Numbers are truncated to int and numeric strings such as "30000" or " 1.5e3 " are parsed;
     * anything else, including null, gives def.
     */
    static int intOrDefault(Object v, int def) {
        if (v instanceof Number n) return n.intValue();
        if (v instanceof String s && !s.isBlank()) {
            try {
                return new BigDecimal(s.trim()).intValue();
            } catch (NumberFormatException ignored) {
                return def;
            }
        }
        return def;
    }

    static boolean nonBlank(String s) {
        return s != null && !s.isBlank();
    }

    /**
     * UTF-8 percent-encoding for a single path segment or query value. Spaces become "%20", not
     * "+", so the result is valid in paths as well as queries. Null gives "".
     */
    static String encode(String s) {
        if (s == null) return "";
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Sends one JSON request to baseUrl + path and returns the parsed object.
     *
     * <p>The path is appended without re-encoding, so it may carry its own "?query" or ":verb"
     * suffix; callers encode the parts that need it. A null body sends no body; otherwise the body
     * is written as JSON with Content-Type application/json. A null or non-positive timeoutMs sets
     * no request timeout.
     *
     * <p>An empty answer (for example 204) gives an empty map. A JSON answer that is not an object,
     * such as an array, is returned under "result". A non-2xx status throws a VectorError whose
     * message holds the status and the response body, with the type chosen from the status.
     * Transport failures throw a connection error; an unusable URL or body a configuration error.
     */
    static Map<String, Object> request(
            HttpClient http,
            String method,
            String baseUrl,
            String path,
            Map<String, String> headers,
            Object body,
            Integer timeoutMs
    ) {
        String verb = method == null ? "" : method.trim().toUpperCase(Locale.ROOT);
        if (!METHODS.contains(verb)) {
            throw new VectorError("Unsupported HTTP method: " + method, VectorTypes.VectorErrorType.INVALID_OPERATION);
        }
        String url = (baseUrl == null ? "" : baseUrl) + (path == null ? "" : path);
        HttpRequest.Builder builder;
        try {
            builder = HttpRequest.newBuilder().uri(URI.create(url));
        } catch (IllegalArgumentException e) {
            // Covers a blank base URL (no scheme) as well as characters a URI cannot hold.
            throw new VectorError("Invalid vector endpoint URL '" + url + "': " + e.getMessage(),
                    VectorTypes.VectorErrorType.CONFIGURATION_ERROR, null, e);
        }
        builder.header("Accept", "application/json");
        if (body == null) {
            builder.method(verb, HttpRequest.BodyPublishers.noBody());
        } else {
            String json;
            try {
                json = JSON.writeValueAsString(body);
            } catch (IOException e) {
                throw new VectorError("Failed to serialize request body: " + e.getMessage(),
                        VectorTypes.VectorErrorType.INVALID_OPERATION, null, e);
            }
            builder.header("Content-Type", "application/json");
            builder.method(verb, HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
        }
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                if (h.getKey() != null && h.getValue() != null) builder.header(h.getKey(), h.getValue());
            }
        }
        if (timeoutMs != null && timeoutMs > 0) builder.timeout(Duration.ofMillis(timeoutMs));

        HttpResponse<String> response;
        try {
            response = http.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Timeouts, refused connections and unknown hosts all surface here.
            throw new VectorError(verb + " " + url + " failed: " + describe(e),
                    VectorTypes.VectorErrorType.CONNECTION_ERROR, null, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new VectorError(verb + " " + url + " was interrupted",
                    VectorTypes.VectorErrorType.CONNECTION_ERROR, null, e);
        }

        int status = response.statusCode();
        String text = response.body() == null ? "" : response.body();
        if (status < 200 || status >= 300) {
            throw new VectorError("HTTP " + status + " from " + verb + " " + url + ": " + text, errorTypeFor(status));
        }
        if (text.isBlank()) return new LinkedHashMap<>();
        Object parsed;
        try {
            parsed = JSON.readValue(text, Object.class);
        } catch (IOException e) {
            throw new VectorError("Invalid JSON response from " + verb + " " + url + ": " + text,
                    VectorTypes.VectorErrorType.UNKNOWN_ERROR, null, e);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        if (parsed instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), e.getValue());
        } else if (parsed != null) {
            out.put("result", parsed);
        }
        return out;
    }

    /**
     * 401/403 authentication, 404 collection not found, 408/504 timeout, 429 rate limit, any
     * other 4xx invalid operation, everything else unknown.
     */
    private static VectorTypes.VectorErrorType errorTypeFor(int status) {
        if (status == 401 || status == 403) return VectorTypes.VectorErrorType.AUTHENTICATION_ERROR;
        if (status == 404) return VectorTypes.VectorErrorType.COLLECTION_NOT_FOUND;
        if (status == 408 || status == 504) return VectorTypes.VectorErrorType.TIMEOUT_ERROR;
        if (status == 429) return VectorTypes.VectorErrorType.RATE_LIMIT_ERROR;
        if (status >= 400 && status < 500) return VectorTypes.VectorErrorType.INVALID_OPERATION;
        return VectorTypes.VectorErrorType.UNKNOWN_ERROR;
    }

    private static String describe(Throwable e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
}
