package app.zalravan.sdk.cache;

import app.zalravan.sdk.core.errors.ZalravanError;

/** Unchecked failure of a cache operation, carrying a CACHE_-prefixed error code. */
public class CacheError extends RuntimeException implements ZalravanError {

    private static final String PREFIX = "CACHE_";

    private final String code;

    public CacheError(String message, String code, Throwable cause) {
        super(message, cause);
        // CacheService passes bare codes such as "SET_VALUE_FAILED"; the module prefix from
        // ZalravanErrorCatalog is added once, so "CACHE_X" stays "CACHE_X". A missing code reads
        // as "CACHE_ERROR".
        if (code == null || code.isBlank()) {
            this.code = PREFIX + "ERROR";
        } else {
            this.code = code.startsWith(PREFIX) ? code : PREFIX + code;
        }
    }

    /**
     * For example "GET_VALUE_FAILED" gives "CACHE_GET_VALUE_FAILED".
     */
    @Override
    public String code() {
        return code;
    }
}
