package app.zalravan.sdk.api.util;

import app.zalravan.sdk.core.errors.ZalravanError;

import java.util.Map;

/** Integration-level failure of a Zalravan API call; the status is null when no HTTP answer came. */
public class IntegrationApiError extends RuntimeException implements ZalravanError {

    private final Integer status;

    public IntegrationApiError(String message, Integer status, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public Integer getStatus() { return status; }

    @Override public String code() { return status == null ? "API_ERROR" : "API_" + status; }
}
