/*
 * Plain records and an enum describing a pre-save pipeline: the operation kinds, validation rules,
 * configuration, and a result listing applied operations and validation errors. None of these
 * types run any step; only SchemaPreSaveConfig checks its inputs.
 */
package app.zalravan.sdk.database.types;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Pre-save pipeline DTOs.
 */
public final class PreSaveTypes {

    private PreSaveTypes() {
    }

    /**
     * Each constant pairs with a camelCase wire string, e.g. NORMALIZE_EMAIL maps to
     * "normalizeEmail" and PARSE_JSON to "parseJson".
     */
    public enum PreSaveOperationType {
        ENCRYPT("encrypt"),
        HASH("hash"),
        MASK("mask"),
        TRIM("trim"),
        LOWERCASE("lowercase"),
        UPPERCASE("uppercase"),
        SANITIZE("sanitize"),
        VALIDATE("validate"),
        TRANSFORM("transform"),
        UUID("uuid"),
        SLUG("slug"),
        TIMESTAMP("timestamp"),
        ROUND("round"),
        CLAMP("clamp"),
        TRUNCATE("truncate"),
        DEFAULT("default"),
        NORMALIZE_PHONE("normalizePhone"),
        NORMALIZE_EMAIL("normalizeEmail"),
        PARSE_JSON("parseJson"),
        STRINGIFY_JSON("stringifyJson"),
        COMPUTE("compute");

        private final String wire;

        PreSaveOperationType(final String wire) {
            this.wire = wire;
        }

        public String wire() {
            return wire;
        }
    }

    public record ValidationRule(String type, Object value, String message) {
    }

    public record PreSaveConfig(
            String encryptionKey,
            String defaultHashAlgorithm,
            Integer defaultSaltRounds,
            Boolean throwOnValidationError
    ) {
    }

    public record PreSaveResult(
            Object data,
            List<AppliedOperation> appliedOperations,
            List<ValidationError> validationErrors,
            boolean success
    ) {
    }

    /**
     * applied is primitive and always set; skippedReason is a nullable string.
     */
    public record AppliedOperation(
            String field,
            PreSaveOperationType operation,
            boolean applied,
            String skippedReason
    ) {
    }

    public record ValidationError(String field, String message, String rule, Object value) {
    }

    public record SchemaPreSaveConfig(
            String collection,
            List<Map<String, Object>> operations,
            boolean enabled,
            Integer order
    ) {
        /**
         * collection and operations must be non-null at construction; the primitive enabled flag
         * is always present, while order may be null.
         */
        public SchemaPreSaveConfig {
            Objects.requireNonNull(collection, "collection");
            Objects.requireNonNull(operations, "operations");
        }
    }
}
