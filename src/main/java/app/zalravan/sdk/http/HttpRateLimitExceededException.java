package app.zalravan.sdk.http;

import app.zalravan.sdk.core.errors.ZalravanError;

import java.util.Map;

/**
 * Thrown (fail-fast) when the per-backend rate limit is exceeded.
 */
public final class HttpRateLimitExceededException extends RuntimeException implements ZalravanError {

    /**
     * Holds the backend key from ZalravanHttpClient: host, host:port, or the fallback name. It does
     * not hold a full URL.
     */
    private final String host;

    public HttpRateLimitExceededException(String host) {
        super("Zalravan HTTP rate limit exceeded for host " + host);
        this.host = host;
    }

    public String host() {
        return host;
    }

    @Override
    public String code() {
        // A fixed code so callers can tell a local rate-limit rejection apart from an HTTP 429
        // returned by the server.
        return "HTTP_RATE_LIMIT_EXCEEDED";
    }

    @Override
    public Map<String, Object> details() {
        return java.util.Map.of("host", host);
    }
}
