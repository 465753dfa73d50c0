/*
 * Sends JSON, DELETE, GET and multipart requests to paths under one base URL and turns 2xx bodies
 * into Jackson trees. Each public verb builds an HttpRequest.Builder, adds auth headers, then
 * hands it to executeWithSpan, which opens a client span and calls execute; execute runs the send
 * inside rate limiting, circuit breaking and retry. A non-2xx status becomes an ApiException that
 * reaches the caller unchanged, while every other failure is wrapped in a RuntimeException. The
 * bucket map and both registries are static, so every client whose base URL resolves to the same
 * backend name shares one breaker and one retry, and shares a bucket when the limit config also
 * matches.
 */
package app.zalravan.sdk.http;

import app.zalravan.sdk.api.util.IntegrationApiErrors;
import app.zalravan.sdk.core.ApiException;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.core.observability.SdkTelemetry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.Bucket;
import io.github.bucket4j.Refill;
import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.core.functions.CheckedSupplier;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;
import io.github.resilience4j.retry.RetryRegistry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTTP client shared by the Zalravan SDK, backed by Java 11+ {@link HttpClient}.
 * Supports {@code application/json} request bodies and {@code multipart/form-data}
 * uploads. Responses are parsed with Jackson's {@link ObjectMapper}.
 *
 * <p>Every request is decorated, innermost to outermost, with a Bucket4j rate
 * limiter (backend call rate), a Resilience4j circuit breaker (fail-fast once
 * the backend is unhealthy), and a Resilience4j retry (transient failures).
 * Registry instances are shared across clients keyed by the backend host, so
 * the circuit breaker and buckets hold process-wide state per backend.
 */
public class ZalravanHttpClient {

    /** Shared per-backend rate limiters, keyed by backend host plus limit config. */
    private static final Map<String, Bucket> RATE_LIMITERS = new ConcurrentHashMap<>();

    /** Default rate limit applied to every backend unless overridden. */
    private static volatile HttpRateLimitConfig defaultRateLimitConfig =
            HttpRateLimitConfig.defaults();

    /**
     * The breaker opens once at least 10 calls are recorded and half or more of the last 20
     * failed, for example 5 failures out of 10; it then rejects calls for 30 seconds. Only
     * exceptions accepted by isRetryableOrHttpException count as failures.
     */
    private static final CircuitBreakerRegistry CIRCUIT_BREAKERS = CircuitBreakerRegistry.of(
            CircuitBreakerConfig.custom()
                    .failureRateThreshold(50)
                    .minimumNumberOfCalls(10)
                    .slidingWindowSize(20)
                    .waitDurationInOpenState(Duration.ofSeconds(30))
                    .recordException(ZalravanHttpClient::isRetryableOrHttpException)
                    .build());

    /**
     * maxAttempts counts the first call, so a request is sent at most 3 times, with 250 ms between
     * attempts, which adds up to 500 ms of waiting in the worst case.
     */
    private static final RetryRegistry RETRIES = RetryRegistry.of(
            RetryConfig.custom()
                    .maxAttempts(3)
                    .waitDuration(Duration.ofMillis(250))
                    .retryOnException(ZalravanHttpClient::isRetryableOrHttpException)
                    .build());

    /**
     * Each instance builds its own HttpClient and ObjectMapper; only the resilience objects and
     * buckets are shared.
     */
    private final HttpClient client;
    private final ObjectMapper mapper;
    private final String baseUrl;
    private final String backend;
    private final CircuitBreaker circuitBreaker;
    private final Retry retry;
    private final HttpRateLimitConfig rateLimitConfig;
    private final Bucket rateLimitBucket;

    /**
     * Reads the static default at construction time, so a later setDefaultRateLimitConfig does not
     * change this client.
     */
    public ZalravanHttpClient(String baseUrl) {
        this(baseUrl, defaultRateLimitConfig);
    }

    public ZalravanHttpClient(String baseUrl, HttpRateLimitConfig rateLimitConfig) {
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();
        this.mapper = new ObjectMapper().registerModule(new JavaTimeModule());
        this.baseUrl = baseUrl;
        // Computed before the breaker, retry and bucket lookups, which all use it as their key.
        this.backend = resilienceName(baseUrl);
        this.circuitBreaker = CIRCUIT_BREAKERS.circuitBreaker(backend);
        this.retry = RETRIES.retry(backend);
        this.rateLimitConfig = rateLimitConfig == null
                ? HttpRateLimitConfig.defaults() : rateLimitConfig;
        // Null when the config is unbounded, which acquireRateLimit treats as no limit.
        this.rateLimitBucket = bucketFor(this.backend, this.rateLimitConfig);
    }

    /**
     * Overrides the default per-backend rate limit used by clients created
     * after this call. Existing buckets are dropped from the shared cache;
     * per-client overrides via the constructor take precedence.
     */
    public static void setDefaultRateLimitConfig(HttpRateLimitConfig config) {
        // Clearing the cache only affects buckets looked up later; clients already built keep the
        // Bucket object they hold, so they still share it with each other but not with newer
        // clients.
        defaultRateLimitConfig = config == null ? HttpRateLimitConfig.defaults() : config;
        RATE_LIMITERS.clear();
    }

    public JsonNode get(String path, RequestContext auth) {
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .GET();

        applyAuthHeaders(builder, auth);
        return executeWithSpan("GET", path, builder);
    }

    public JsonNode post(String path, Object body, RequestContext auth) {
        return sendWithBody("POST", path, body, auth);
    }

    public JsonNode put(String path, Object body, RequestContext auth) {
        return sendWithBody("PUT", path, body, auth);
    }

    public JsonNode patch(String path, Object body, RequestContext auth) {
        return sendWithBody("PATCH", path, body, auth);
    }

    public JsonNode delete(String path, RequestContext auth) {
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .DELETE();

        applyAuthHeaders(builder, auth);
        return executeWithSpan("DELETE", path, builder);
    }

    /**
     * Sends a {@code multipart/form-data} POST. Each {@link MultipartPart} is
     * either a text field or a binary file part.
     */
    public JsonNode postMultipart(String path, List<MultipartPart> parts, RequestContext auth) {
        try {
            // A fresh random boundary is generated for each request, and the same string goes into
            // both the body and the Content-Type header.
            String boundary = "zalravan-" + UUID.randomUUID();
            byte[] body = buildMultipartBody(parts, boundary);

            HttpRequest.Builder builder = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + path))
                    .method("POST", HttpRequest.BodyPublishers.ofByteArray(body))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary);

            applyAuthHeaders(builder, auth);
            return executeWithSpan("POST", path, builder);
        } catch (IOException e) {
            // Writes to a ByteArrayOutputStream, so this path is reached only through the declared
            // IOException of write.
            throw new RuntimeException("Failed to encode multipart body", e);
        }
    }

    /** One part of a multipart/form-data body. */
    public record MultipartPart(String name, String filename, String contentType, byte[] data) {
        /**
         * A null value becomes an empty part rather than being left out; no filename is set, so
         * the part is sent as a plain form field.
         */
        public static MultipartPart text(String name, String value) {
            return new MultipartPart(name, null, "text/plain; charset=UTF-8",
                    value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * A null filename falls back to upload.bin, so file parts always carry a filename
         * attribute.
         */
        public static MultipartPart file(String name, String filename, byte[] data) {
            return new MultipartPart(name, filename == null ? "upload.bin" : filename,
                    "application/octet-stream",
                    data == null ? new byte[0] : data);
        }
    }

    /**
     * Layout per part: "--boundary" CRLF, the headers, an empty line, the data, then CRLF. The
     * body ends with "--boundary--" CRLF. An empty list yields only the closing line. Name and
     * filename go between quotes, with double quotes and line breaks percent-encoded.
     */
    private static byte[] buildMultipartBody(List<MultipartPart> parts, String boundary)
            throws IOException {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        for (MultipartPart part : parts) {
            buf.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            StringBuilder header = new StringBuilder();
            header.append("Content-Disposition: form-data; name=\"")
                    .append(quoteSafe(part.name())).append("\"");
            if (part.filename() != null) {
                header.append("; filename=\"").append(quoteSafe(part.filename())).append("\"");
            }
            header.append("\r\n");
            if (part.contentType() != null) {
                header.append("Content-Type: ").append(part.contentType()).append("\r\n");
            }
            header.append("\r\n");
            buf.write(header.toString().getBytes(StandardCharsets.UTF_8));
            if (part.data() != null) {
                buf.write(part.data());
            }
            buf.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        buf.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return buf.toByteArray();
    }

    private static String quoteSafe(String value) {
        return value == null ? null
                : value.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
    }

    private JsonNode sendWithBody(String method, String path, Object body, RequestContext auth) {
        try {
            // Jackson writes a null body as the JSON literal null; serialization errors are
            // JsonProcessingException, a subclass of IOException, and so land in the catch below.
            String json = mapper.writeValueAsString(body);
            HttpRequest.BodyPublisher publisher = HttpRequest.BodyPublishers.ofString(json);

            HttpRequest.Builder builder = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + path))
                    .method(method, publisher)
                    .header("Content-Type", "application/json");

            applyAuthHeaders(builder, auth);
            return executeWithSpan(method, path, builder);
        } catch (IOException e) {
            throw new RuntimeException("Failed to serialize request body", e);
        }
    }

    /**
     * Both headers are sent when both values are present; a null context, or null or empty values,
     * add nothing.
     */
    private void applyAuthHeaders(HttpRequest.Builder builder, RequestContext auth) {
        if (auth != null && auth.token() != null && !auth.token().isEmpty()) {
            builder.header("Authorization", "Bearer " + auth.token());
        }
        if (auth != null && auth.accessKey() != null && !auth.accessKey().isEmpty()) {
            builder.header("x-access-key", auth.accessKey());
        }
    }

    private JsonNode executeWithSpan(String method, String path, HttpRequest.Builder builder) {
        try (SdkTelemetry.Scope scope = SdkTelemetry.startSpan(
                "ZalravanHttpClient." + method,
                SpanKind.CLIENT,
                Map.of(
                        "http.request.method", method,
                        "url.full", baseUrl + path,
                        "url.path", path))) {
            // Runs before build() so that anything it sets on the builder is part of the request
            // that is sent.
            SdkTelemetry.applyTraceContext(builder);
            try {
                // The try-with-resources closes the span scope after the call returns or throws;
                // runtime failures are recorded on the scope first and then rethrown unchanged.
                return execute(builder.build());
            } catch (RuntimeException e) {
                scope.recordException(e);
                throw e;
            }
        }
    }

    private JsonNode execute(HttpRequest request) {
        try {
            // The token is taken inside the supplier, so each retry attempt uses its own token,
            // and a rejection is seen by the breaker like any other exception.
            CheckedSupplier<JsonNode> send = () -> {
                acquireRateLimit();
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                int status = response.statusCode();
                Span.current().setAttribute("http.response.status_code", status);
                String body = response.body();
                // Only 2xx bodies are parsed; anything else, including a 3xx the client does not
                // follow, becomes an ApiException built from the status and raw body.
                if (status >= 200 && status < 300) {
                    return mapper.readTree(body);
                }

                Span.current().setStatus(StatusCode.ERROR, "HTTP " + status);
                throw new ApiException(IntegrationApiErrors.messageFromBody(body), status, body);
            };
            // Retry wraps the circuit breaker so each retry attempt is gated by
            // the breaker: once it opens, calls fail fast until it half-opens.
            return Retry.decorateCheckedSupplier(retry,
                    CircuitBreaker.decorateCheckedSupplier(circuitBreaker, send)).get();
        } catch (Throwable e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that client.send cleared when it threw, so callers
                // up the stack can still see the interruption.
                Thread.currentThread().interrupt();
            }
            Span.current().recordException(e);
            Span.current().setStatus(StatusCode.ERROR,
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            // An ApiException reaches callers as it is, so they can read its status; every other
            // failure, including rate-limit rejection, is wrapped here with the original as cause.
            if (e instanceof ApiException apiException) {
                throw apiException;
            }
            // This also covers the breaker's rejection while it is open, since that exception is
            // not accepted by the retry predicate and so fails on the first attempt.
            throw new RuntimeException("Zalravan HTTP request failed", e);
        }
    }

    public ObjectMapper mapper() {
        return mapper;
    }

    public <T> T convert(Object value, Class<T> targetType) {
        return mapper.convertValue(value, targetType);
    }

    /**
     * A TypeFactory map type is needed because a Class literal cannot carry the String and Object
     * type arguments.
     */
    public Map<String, Object> convertToMap(Object value) {
        return mapper.convertValue(
                value,
                mapper.getTypeFactory().constructMapType(Map.class, String.class, Object.class));
    }

    /** Only transient failures are retried or counted against the breaker. */
    private static boolean isRetryableOrHttpException(Throwable error) {
        // Drives both retry and breaker counting. For example, a 503 or an IOException is retried
        // and counted as a failure; a 404, or an HttpRateLimitExceededException from
        // acquireRateLimit, is neither retried nor counted as a failure.
        if (error instanceof IOException || error instanceof InterruptedException) {
            return true;
        }
        if (error instanceof ApiException apiException) {
            return apiException.getStatusCode() == 408
                    || apiException.getStatusCode() == 425
                    || apiException.getStatusCode() == 429
                    || apiException.getStatusCode() >= 500;
        }
        return false;
    }

    /** Resilience registry key, one resilience context per backend host. */
    private static String resilienceName(String baseUrl) {
        // A base URL with host h and port 8443 gives h:8443; with no explicit port getPort returns
        // -1, so the name is just h. An unparseable URL makes URI.create throw, and a URL without
        // a host has no host component, so both fall back to the fixed name.
        try {
            URI uri = URI.create(baseUrl);
            String host = uri.getHost();
            int port = uri.getPort();
            if (host == null || host.isBlank()) {
                return "zalravan-api";
            }
            return port > 0 ? host + ":" + port : host;
        } catch (RuntimeException e) {
            return "zalravan-api";
        }
    }

    private static Bucket bucketFor(String backend, HttpRateLimitConfig config) {
        if (config.isUnbounded()) {
            return null;
        }
        // The key joins the backend with the config values, for example h:8443:200:200:PT1S for
        // perSecond(200), so clients of one backend with different limits get separate buckets.
        String key = backend + ":" + config.capacity()
                + ":" + config.refillTokens() + ":" + config.refillPeriod();
        // Refill.intervally adds all refill tokens at once at the end of each period rather than
        // spreading them out, so with perSecond(200) up to 200 calls pass at once, then none until
        // the second has passed.
        return RATE_LIMITERS.computeIfAbsent(key, ignored -> Bucket.builder()
                .addLimit(Bandwidth.classic(
                        config.capacity(),
                        Refill.intervally(config.refillTokens(), config.refillPeriod())))
                .build());
    }

    private void acquireRateLimit() {
        if (rateLimitBucket == null || rateLimitConfig.isUnbounded()) {
            return;
        }
        // tryConsume does not wait: when no token is left the call fails at once instead of
        // blocking.
        if (!rateLimitBucket.tryConsume(1)) {
            throw new HttpRateLimitExceededException(backend);
        }
    }
}
