package app.zalravan.sdk.core;

import app.zalravan.sdk.core.errors.ZalravanError;

import java.util.Map;

/** A non-2xx answer from the Zalravan API, with its status code and raw body. */
public class ApiException extends RuntimeException implements ZalravanError {

    private final int statusCode;
    private final String body;

    public ApiException(String message, int statusCode, String body) {
        super(message);
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() { return statusCode; }
    public String getBody() { return body; }

    /** For example 404 gives "API_404". */
    @Override public String code() { return "API_" + statusCode; }
    @Override public Map<String, Object> details() { return Map.of("statusCode", statusCode); }
}
