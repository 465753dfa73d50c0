/*
 * Turns failures from Zalravan API calls into an IntegrationApiError that holds a readable
 * message, an optional HTTP status and the cause. The message is taken first from the JSON error
 * body (errors, then message). Next comes the exception's own message, and last a fixed fallback
 * text. Equality with that fallback string is how messageFromApiException tells an unhelpful body
 * apart.
 */
package app.zalravan.sdk.api.util;

import app.zalravan.sdk.core.ApiException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Normalize HTTP / Zalravan API failures for integration-level handling.
 */
public final class IntegrationApiErrors {
    /**
     * One shared mapper is used only to read error bodies into trees.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Returned whenever no better text is found, and compared against by messageFromApiException.
     */
    private static final String FALLBACK = "Zalravan API request failed";

    private IntegrationApiErrors() {
    }

    /**
     * Extract a human-readable message from a JSON API error body.
     * Prefers {@code errors}, then {@code message}.
     */
    public static String messageFromBody(String body) {
        if (body == null || body.isBlank()) {
            return FALLBACK;
        }
        try {
            JsonNode parsed = MAPPER.readTree(body);
            // errors is chosen whenever the key exists, even if null. For example, a body with
            // errors null and message x yields the fallback, not x.
            JsonNode raw = parsed.has("errors") ? parsed.get("errors") : parsed.get("message");
            return formatRaw(raw);
        } catch (Exception ignored) {
            return FALLBACK;
        }
    }

    /**
     * Normalize any failure into an {@link IntegrationApiError}.
     */
    public static IntegrationApiError toIntegrationApiError(Throwable error) {
        // Errors that are already normalized pass through unchanged, so they are not wrapped
        // twice.
        if (error instanceof IntegrationApiError integrationApiError) {
            return integrationApiError;
        }

        if (error instanceof ApiException apiException) {
            String message = messageFromApiException(apiException);
            // Only this branch carries a status code; the other branches pass null.
            return new IntegrationApiError(message, apiException.getStatusCode(), apiException);
        }

        // A runtime exception with a null or blank message falls through to the fallback below,
        // with itself as the cause.
        if (error instanceof RuntimeException runtimeException) {
            String message = runtimeException.getMessage();
            if (message != null && !message.isBlank()) {
                return new IntegrationApiError(message, null, runtimeException);
            }
        }

        return new IntegrationApiError(FALLBACK, null, error);
    }

    public static String messageFromApiException(ApiException apiException) {
        String fromBody = messageFromBody(apiException.getBody());
        // A body that yields exactly the fallback text counts as having no message, so the
        // exception message is tried next.
        if (!FALLBACK.equals(fromBody)) {
            return fromBody;
        }
        String msg = apiException.getMessage();
        return msg != null && !msg.isBlank() ? msg : FALLBACK;
    }

    private static String formatRaw(JsonNode raw) {
        if (raw == null || raw.isNull()) {
            return FALLBACK;
        }
        // Text is trimmed, so a whitespace-only value counts as empty.
        if (raw.isTextual()) {
            String text = raw.asText().trim();
            return text.isEmpty() ? FALLBACK : text;
        }
        if (raw.isObject() && raw.has("message") && raw.get("message").isTextual()) {
            String text = raw.get("message").asText().trim();
            return text.isEmpty() ? FALLBACK : text;
        }
        // Arrays, numbers and objects without a text message come back as compact JSON. For
        // example, an errors array of a and b becomes ["a","b"].
        return raw.toString();
    }
}
