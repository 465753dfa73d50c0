package app.zalravan.sdk.http;

import java.time.Duration;

/**
 * Rate limit configuration for outbound HTTP backend calls. The rate limit is
 * keyed by backend host rather than by the caller.
 *
 * <p>The defaults allow 200 requests per second.
 *
 * @param capacity burst capacity
 * @param refillTokens tokens regenerated per {@link #refillPeriod}
 * @param refillPeriod the refill interval
 */
public record HttpRateLimitConfig(long capacity, long refillTokens, Duration refillPeriod) {

    /**
     * perSecond(0) or a negative rate fails here, as does a zero or negative period.
     */
    public HttpRateLimitConfig {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be > 0");
        }
        if (refillTokens <= 0) {
            throw new IllegalArgumentException("refillTokens must be > 0");
        }
        if (refillPeriod == null || refillPeriod.isZero() || refillPeriod.isNegative()) {
            throw new IllegalArgumentException("refillPeriod must be a positive duration");
        }
    }

    /** Effectively unbounded: no throttling. */
    public static HttpRateLimitConfig unbounded() {
        // Any capacity at or above this value counts as unbounded in isUnbounded, including one
        // passed to the constructor directly.
        long unbounded = Long.MAX_VALUE / 2;
        return new HttpRateLimitConfig(unbounded, unbounded, Duration.ofSeconds(1));
    }

    /** {@code requestsPerSecond} per second with burst equal to the rate. */
    public static HttpRateLimitConfig perSecond(long requestsPerSecond) {
        // Example: perSecond(50) allows a burst of 50, then refills 50 tokens at the end of each
        // one-second interval.
        return new HttpRateLimitConfig(requestsPerSecond, requestsPerSecond, Duration.ofSeconds(1));
    }

    /** The default: 200 requests per second. */
    public static HttpRateLimitConfig defaults() {
        return perSecond(200);
    }

    /** True when this config should never throttle (no bucket needed). */
    public boolean isUnbounded() {
        return capacity >= Long.MAX_VALUE / 2;
    }
}
