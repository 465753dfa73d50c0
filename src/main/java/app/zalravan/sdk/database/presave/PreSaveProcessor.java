/*
 * Applies an ordered list of pre-save operations to one record map or a list of them, and offers
 * static helpers to decrypt and verify what those operations wrote. Each operation is a map with a
 * "type", a "field" and options. process sorts the operations by a fixed priority, then runs every
 * operation on a copy of each record. applyOperation checks the skip options and executeOperation
 * dispatches on the type, returning a delta map that is merged into the copy, so later operations
 * see earlier results. Validation errors from all records gather in one list, and the config
 * decides whether they throw. Encrypted values are hex strings that decrypt reads back, and
 * prefixed hash strings are what verifyHash parses.
 */
package app.zalravan.sdk.database.presave;

import app.zalravan.sdk.database.types.PreSaveTypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PreSaveProcessor {

    /**
     * One shared Jackson mapper, used by parseJson, stringifyJson and decryptFields to turn values
     * to and from JSON text.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Supplies the 16 random bytes used as each encryption IV and each pbkdf2Compat salt.
     */
    private static final SecureRandom RNG = new SecureRandom();

    /**
     * Always non-null after construction; only encryptionKey may still be null.
     */
    private final PreSaveTypes.PreSaveConfig config;

    /**
     * Defaults are no encryption key, SHA-256 hashing, 10 salt rounds and throwing on validation
     * errors.
     */
    public PreSaveProcessor() {
        this(new PreSaveTypes.PreSaveConfig(null, "sha256", 10, true));
    }

    /**
     * Rebuilds the config so each null setting falls back to the same defaults as the no-argument
     * constructor, while a null key is kept as null.
     */
    public PreSaveProcessor(PreSaveTypes.PreSaveConfig config) {
        this.config = config != null ? new PreSaveTypes.PreSaveConfig(
                config.encryptionKey(),
                config.defaultHashAlgorithm() != null ? config.defaultHashAlgorithm() : "sha256",
                config.defaultSaltRounds() != null ? config.defaultSaltRounds() : 10,
                config.throwOnValidationError() != null ? config.throwOnValidationError() : true
        ) : new PreSaveTypes.PreSaveConfig(null, "sha256", 10, true);
    }

    /**
     * Timestamps a row without running any operations. updated_at is overwritten on every call,
     * but created_at is set only when the key is absent or mapped to null, so re-saving a row
     * keeps its first value. Both values are ISO-8601 instant strings.
     */
    public Map<String, Object> process(Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>(row);
        out.put("updated_at", Instant.now().toString());
        out.putIfAbsent("created_at", Instant.now().toString());
        return out;
    }

    /**
     * A List input yields a List of processed maps and any other input yields one map. Elements
     * that are not maps, and a null or non-map single input, become empty records.
     * appliedOperations gets one entry per record per operation, so 3 records and 4 operations
     * give 12 entries.
     */
    public PreSaveTypes.PreSaveResult process(Object data, List<Map<String, Object>> operations) {
        boolean isArray = data instanceof List;
        List<Map<String, Object>> records = isArray ? castRows((List<?>) data) : List.of(castRow(data));
        List<PreSaveTypes.AppliedOperation> appliedOperations = new ArrayList<>();
        List<PreSaveTypes.ValidationError> validationErrors = new ArrayList<>();
        // Sorting happens once here and is reused for every record, so all records see the same
        // operation order.
        List<Map<String, Object>> sortedOps = sortOperations(operations != null ? operations : List.of());

        List<Map<String, Object>> processedRecords = new ArrayList<>();
        for (Map<String, Object> record : records) {
            // Works on a mutable copy, which leaves the caller's map untouched and lets deltas be
            // merged into the copy.
            LinkedHashMap<String, Object> processed = new LinkedHashMap<>(record);
            for (Map<String, Object> op : sortedOps) {
                ApplyResult r = applyOperation(processed, op, validationErrors);
                appliedOperations.add(r.applied());
                // A null delta means the operation was skipped, and an empty delta means nothing
                // changed, so neither touches the record.
                if (r.data() != null && !r.data().isEmpty()) {
                    processed.putAll(r.data());
                }
            }
            processedRecords.add(processed);
        }

        // This aggregate throw is reached only for errors that validate recorded without throwing,
        // for example operations with throwOnFail false while the config says to throw. It fires
        // after all records are processed.
        if (!validationErrors.isEmpty() && Boolean.TRUE.equals(config.throwOnValidationError())) {
            String msg = validationErrors.stream().map(e -> e.field() + ": " + e.message()).reduce((a, b) -> a + ", " + b).orElse("Validation failed");
            throw new IllegalArgumentException("Validation failed: " + msg);
        }

        Object outData = isArray ? processedRecords : processedRecords.get(0);
        // The error list is reported as null when empty, and the final flag is true only when no
        // rule failed.
        return new PreSaveTypes.PreSaveResult(outData, appliedOperations, validationErrors.isEmpty() ? null : validationErrors, validationErrors.isEmpty());
    }

    /**
     * Orders operations by type priority, so defaults fill before computes and validation, cleanup
     * runs before slug and rounding, and mask, hash and encrypt run last. Unknown or missing types
     * get 99 and run after everything. The stream sort is stable, so operations of equal priority
     * keep their input order. For example, hash, trim, default becomes default (1), trim (4), hash
     * (14).
     */
    private List<Map<String, Object>> sortOperations(List<Map<String, Object>> operations) {
        Map<String, Integer> order = Map.ofEntries(
                Map.entry("default", 1), Map.entry("compute", 2), Map.entry("validate", 3), Map.entry("trim", 4), Map.entry("lowercase", 5),
                Map.entry("uppercase", 5), Map.entry("normalizePhone", 5), Map.entry("normalizeEmail", 5), Map.entry("sanitize", 6),
                Map.entry("truncate", 7), Map.entry("slug", 8), Map.entry("round", 9), Map.entry("clamp", 9), Map.entry("parseJson", 10),
                Map.entry("stringifyJson", 10), Map.entry("uuid", 11), Map.entry("timestamp", 11), Map.entry("transform", 12),
                Map.entry("mask", 13), Map.entry("hash", 14), Map.entry("encrypt", 15));
        return operations.stream().sorted(Comparator.comparingInt(o -> order.getOrDefault(String.valueOf(o.getOrDefault("type", "")), 99))).toList();
    }

    /**
     * Skip checks run in this order: condition, then skipIfNull, then skipIfEmpty. The first one
     * that matches returns a null delta with the reason recorded.
     */
    private ApplyResult applyOperation(Map<String, Object> record, Map<String, Object> op, List<PreSaveTypes.ValidationError> validationErrors) {
        String field = String.valueOf(op.getOrDefault("field", ""));
        String type = String.valueOf(op.getOrDefault("type", ""));
        PreSaveTypes.PreSaveOperationType opType = parseOperationType(type);
        PreSaveTypes.AppliedOperation applied = new PreSaveTypes.AppliedOperation(field, opType, false, null);
        Object value = record.get(field);

        // A condition only counts when it is a RecordCondition instance. It is tested against the
        // working copy, so it sees changes from earlier operations.
        if (op.get("condition") instanceof RecordCondition condition && !condition.test(record)) {
            return new ApplyResult(null, new PreSaveTypes.AppliedOperation(field, opType, false, "Condition not met"));
        }
        if (Boolean.TRUE.equals(op.get("skipIfNull")) && value == null) {
            return new ApplyResult(null, new PreSaveTypes.AppliedOperation(field, opType, false, "Value is null/undefined"));
        }
        // Only the exact empty string skips here; whitespace-only strings still run.
        if (Boolean.TRUE.equals(op.get("skipIfEmpty")) && "".equals(value)) {
            return new ApplyResult(null, new PreSaveTypes.AppliedOperation(field, opType, false, "Value is empty"));
        }

        Map<String, Object> delta = executeOperation(record, op, validationErrors);
        return new ApplyResult(delta, new PreSaveTypes.AppliedOperation(field, opType, true, null));
    }

    /**
     * Every branch returns the fields to overwrite. An empty map means no change, and this is also
     * the result for unrecognised types.
     */
    private Map<String, Object> executeOperation(Map<String, Object> record, Map<String, Object> op, List<PreSaveTypes.ValidationError> validationErrors) {
        String field = String.valueOf(op.getOrDefault("field", ""));
        String type = String.valueOf(op.getOrDefault("type", ""));

        return switch (type) {
            case "encrypt" -> encrypt(record, op, field);
            case "hash" -> hash(record, op, field);
            case "mask" -> mask(record, op, field);
            case "validate" -> validate(record, op, field, validationErrors);
            case "transform" -> transform(record, op, field);
            case "slug" -> slug(record, op, field);
            case "truncate" -> truncate(record, op, field);
            case "round" -> round(record, op, field);
            case "clamp" -> clamp(record, op, field);
            case "default" -> applyDefault(record, op, field);
            case "compute" -> compute(record, op, field);
            // Non-string values are passed through unchanged, and a missing value gives an empty
            // delta via fieldDelta.
            case "trim" -> fieldDelta(field, record.get(field) instanceof String s ? s.trim() : record.get(field));
            case "lowercase" -> fieldDelta(field, record.get(field) instanceof String s ? s.toLowerCase() : record.get(field));
            case "uppercase" -> fieldDelta(field, record.get(field) instanceof String s ? s.toUpperCase() : record.get(field));
            // A Sanitizer hook is used only when the value is a String. Otherwise the built-in
            // sanitizer runs, and it leaves non-strings as they are.
            case "sanitize" -> fieldDelta(field, op.get("sanitizer") instanceof Sanitizer s && record.get(field) instanceof String raw
                    ? sanitizeHtmlWithHook(raw, s) : sanitizeHtml(record.get(field)));
            // uuid and timestamp ignore the current value and always overwrite the field.
            case "uuid" -> Map.of(field, UUID.randomUUID().toString());
            case "timestamp" -> Map.of(field, Instant.now().toString());
            case "normalizePhone" -> fieldDelta(field, normalizePhone(record.get(field)));
            case "normalizeEmail" -> fieldDelta(field, normalizeEmail(record.get(field)));
            case "parseJson" -> parseJson(record.get(field), field);
            case "stringifyJson" -> stringifyJson(record.get(field), field);
            default -> Map.of();
        };
    }

    /**
     * Returns an empty delta for null, so a null result never adds a key to the record.
     */
    private static Map<String, Object> fieldDelta(String field, Object value) {
        return value != null ? Map.of(field, value) : Map.of();
    }

    /**
     * The key comes from the operation first, then the config. The text key is hashed with SHA-256
     * to get 32 key bytes. Non-string values are first serialised to JSON, which is why
     * decryptFields tries to parse decrypted text that looks like JSON.
     */
    private Map<String, Object> encrypt(Map<String, Object> record, Map<String, Object> op, String field) {
        Object value = record.get(field);
        if (value == null) return Map.of();
        String key = strOr(op.get("key"), config.encryptionKey());
        if (key == null || key.isBlank()) {
            throw new IllegalArgumentException("Encryption key required for field '" + field + "'. Set via config or operation options.");
        }
        String algorithm = strOr(op.get("algorithm"), "aes-256-gcm");
        String plaintext = value instanceof String s ? s : safeStringify(value);
        byte[] keyBytes = sha256(key.getBytes(StandardCharsets.UTF_8));
        byte[] iv = randomBytes(16);
        try {
            // Only these two GCM names pick GCM mode, and the check ignores case. aes-128-gcm uses
            // the first 16 of the 32 derived bytes. Any other algorithm string falls through to
            // CBC with the full 32 bytes.
            if ("aes-256-gcm".equalsIgnoreCase(algorithm) || "aes-128-gcm".equalsIgnoreCase(algorithm)) {
                int keyLen = "aes-128-gcm".equalsIgnoreCase(algorithm) ? 16 : 32;
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(keyBytes, keyLen), "AES"), new GCMParameterSpec(128, iv));
                byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
                // The JCE appends the 16-byte auth tag; stored as iv:tag:ciphertext
                byte[] body = Arrays.copyOf(encrypted, encrypted.length - 16);
                byte[] tag = Arrays.copyOfRange(encrypted, encrypted.length - 16, encrypted.length);
                // For a 3-byte plaintext the cipher returns 19 bytes, giving hex parts of 32, 32
                // and 6 characters: iv, then tag, then body.
                String out = toHex(iv) + ":" + toHex(tag) + ":" + toHex(body);
                LinkedHashMap<String, Object> m = new LinkedHashMap<>();
                m.put(field, out);
                // When storeIV is true, the IV is also written to ivField, or to field + "_iv" by
                // default, even though it is already embedded in the value.
                if (Boolean.TRUE.equals(op.get("storeIV"))) m.put(strOr(op.get("ivField"), field + "_iv"), toHex(iv));
                return m;
            }
            // CBC output has two parts, iv:ciphertext, with PKCS5 padding, so decrypt must be
            // given the same algorithm string to pick the matching format.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(keyBytes, 32), "AES"), new IvParameterSpec(iv));
            String out = toHex(iv) + ":" + toHex(cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8)));
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put(field, out);
            if (Boolean.TRUE.equals(op.get("storeIV"))) m.put(strOr(op.get("ivField"), field + "_iv"), toHex(iv));
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to encrypt field '" + field + "': " + e.getMessage(), e);
        }
    }

    /**
     * Hashes String.valueOf the value, so the number 42 is hashed as the text "42". The algorithm
     * comes from the operation or the config default, and unrecognised names use SHA-256.
     */
    private Map<String, Object> hash(Map<String, Object> record, Map<String, Object> op, String field) {
        Object value = record.get(field);
        if (value == null) return Map.of();
        String input = String.valueOf(value);
        String algorithm = strOr(op.get("algorithm"), config.defaultHashAlgorithm());
        return switch (algorithm) {
            // bcrypt produces a "$pbkdf2$rounds$salt$hash" string with 2^saltRounds iterations;
            // the default of 10 rounds gives 1024 iterations. argon2 uses a fixed 17 rounds, which
            // is 131072 iterations, under its own prefix. Only these prefixed forms can be checked
            // with verifyHash.
            case "bcrypt" -> Map.of(field, pbkdf2Compat(input, intOr(op.get("saltRounds"), config.defaultSaltRounds()), "pbkdf2"));
            case "argon2" -> Map.of(field, pbkdf2Compat(input, 17, "argon2-compat"));
            // The digest algorithms use no salt unless the operation gives one, and the salt is
            // prepended to the input. verifyShaHash must be given the same salt.
            case "sha512" -> Map.of(field, digestHex("SHA-512", strOr(op.get("salt"), "") + input));
            case "md5" -> Map.of(field, digestHex("MD5", strOr(op.get("salt"), "") + input));
            default -> Map.of(field, digestHex("SHA-256", strOr(op.get("salt"), "") + input));
        };
    }

    /**
     * maskChar may be several characters; it is repeated once per masked position.
     */
    private Map<String, Object> mask(Map<String, Object> record, Map<String, Object> op, String field) {
        Object value = record.get(field);
        if (value == null) return Map.of();
        String s = String.valueOf(value);
        String pattern = strOr(op.get("pattern"), "custom");
        String maskChar = strOr(op.get("maskChar"), "*");
        String masked = switch (pattern) {
            // Masks every digit that has four more digits directly after it, so "4111111111111111"
            // becomes "************1111".
            case "credit-card" -> s.replaceAll("\\d(?=\\d{4})", maskChar);
            // Masks every digit that has at least four characters of any kind after it, so
            // "123-45-6789" becomes "***-**-6789".
            case "ssn" -> s.replaceAll("\\d(?=.{4})", maskChar);
            case "phone" -> {
                // Keeps only digits, so formatting is lost: "555-123-4567" becomes "******4567".
                // With fewer than 4 digits, the whole original string length is masked.
                String digits = s.replaceAll("\\D", "");
                yield digits.length() >= 4
                        ? (maskChar.repeat(Math.max(0, digits.length() - 4)) + digits.substring(digits.length() - 4))
                        : maskChar.repeat(s.length());
            }
            case "email" -> {
                int at = s.indexOf('@');
                yield at > 1 ? s.charAt(0) + maskChar.repeat(at - 1) + s.substring(at) : s;
            }
            default -> {
                int showFirst = intOr(op.get("showFirst"), 0);
                int showLast = intOr(op.get("showLast"), 0);
                // With "abcdef", showFirst 1 and showLast 2, maskLen is 3 and the result is
                // "a***ef". When nothing would be masked, the value is returned unmasked.
                int maskLen = s.length() - showFirst - showLast;
                yield maskLen > 0
                        ? (s.substring(0, Math.min(showFirst, s.length())) + maskChar.repeat(maskLen) + s.substring(Math.max(0, s.length() - showLast)))
                        : s;
            }
        };
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        // The unmasked value can be copied into another field first; the masked value always
        // replaces the original field.
        if (op.get("storeOriginalIn") != null) out.put(String.valueOf(op.get("storeOriginalIn")), value);
        out.put(field, masked);
        return out;
    }

    /**
     * Rules are checked in list order. The message is the rule's own message, then the operation's
     * errorMessage, then a default for the rule type.
     */
    private Map<String, Object> validate(Map<String, Object> record, Map<String, Object> op, String field, List<PreSaveTypes.ValidationError> validationErrors) {
        Object value = record.get(field);
        // Entries of the rules list that are not maps are dropped without notice.
        List<Map<String, Object>> rules = op.get("rules") instanceof List<?> l
                ? l.stream().filter(Map.class::isInstance).map(v -> castMap((Map<?, ?>) v)).toList() : List.of();
        for (Map<String, Object> rule : rules) {
            if (!checkValidationRule(value, rule)) {
                String ruleType = String.valueOf(rule.getOrDefault("type", "custom"));
                String message = strOr(rule.get("message"), strOr(op.get("errorMessage"), defaultValidationMessage(ruleType, rule.get("value"))));
                PreSaveTypes.ValidationError ve = new PreSaveTypes.ValidationError(field, message, ruleType, value);
                // throwOnFail counts as true when absent. It throws at once only if the config
                // also throws, which stops the remaining records and operations.
                boolean throwOnFail = op.get("throwOnFail") == null || Boolean.TRUE.equals(op.get("throwOnFail"));
                if (throwOnFail && Boolean.TRUE.equals(config.throwOnValidationError())) {
                    throw new IllegalArgumentException("Validation failed for '" + field + "': " + message);
                }
                validationErrors.add(ve);
                // With a resultField, checking stops at the first failed rule and false is written
                // to that field; without one, every failing rule is recorded.
                if (op.get("resultField") != null) return Map.of(String.valueOf(op.get("resultField")), false);
            }
        }
        if (op.get("resultField") != null) return Map.of(String.valueOf(op.get("resultField")), true);
        return Map.of();
    }

    /**
     * Returns true when the value passes the rule. Rules that check strings or numbers fail for
     * any other value type. pattern uses find, so an unanchored pattern passes if it matches any
     * substring. Unknown rule types always pass.
     */
    private boolean checkValidationRule(Object value, Map<String, Object> rule) {
        String type = String.valueOf(rule.getOrDefault("type", ""));
        Object ruleValue = rule.get("value");
        return switch (type) {
            case "required" -> value != null && !Objects.equals(value, "");
            case "email" -> value instanceof String s && Pattern.compile("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matcher(s).find();
            case "url" -> value instanceof String s && (s.startsWith("http://") || s.startsWith("https://"));
            case "minLength" -> value instanceof String s && s.length() >= intOr(ruleValue, 0);
            case "maxLength" -> value instanceof String s && s.length() <= intOr(ruleValue, Integer.MAX_VALUE);
            case "min" -> value instanceof Number n && n.doubleValue() >= doubleOr(ruleValue, 0);
            case "max" -> value instanceof Number n && n.doubleValue() <= doubleOr(ruleValue, Double.MAX_VALUE);
            case "pattern" -> value instanceof String s && Pattern.compile(String.valueOf(ruleValue)).matcher(s).find();
            case "enum" -> ruleValue instanceof List<?> l && l.contains(value);
            // Compares the runtime simple class name ignoring case, so "string" matches a String
            // and "integer" matches an Integer but not a Long.
            case "type" -> value != null && value.getClass().getSimpleName().equalsIgnoreCase(String.valueOf(ruleValue));
            // Accepts any whole-valued number, so 5.0 passes as well as 5.
            case "integer" -> value instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue());
            case "positive" -> value instanceof Number n && n.doubleValue() > 0;
            case "negative" -> value instanceof Number n && n.doubleValue() < 0;
            default -> true;
        };
    }

    private String defaultValidationMessage(String type, Object value) {
        return switch (type) {
            case "required" -> "This field is required";
            case "email" -> "Invalid email address";
            case "url" -> "Invalid URL";
            case "minLength" -> "Minimum length is " + value;
            case "maxLength" -> "Maximum length is " + value;
            case "min" -> "Minimum value is " + value;
            case "max" -> "Maximum value is " + value;
            case "pattern" -> "Value does not match required pattern";
            case "enum" -> "Value must be one of: " + value;
            case "type" -> "Value must be of type " + value;
            case "integer" -> "Value must be an integer";
            case "positive" -> "Value must be positive";
            case "negative" -> "Value must be negative";
            default -> "Validation failed";
        };
    }

    /**
     * Reads from sourceField, or from the field itself by default, and writes to field. For
     * example, "Hello, World!  Again" becomes "hello-world-again". Removing special characters
     * also drops non-ASCII letters, since only ASCII letters, digits, whitespace and hyphens
     * survive.
     */
    private Map<String, Object> slug(Map<String, Object> record, Map<String, Object> op, String field) {
        String sourceField = strOr(op.get("sourceField"), field);
        Object source = record.get(sourceField);
        if (source == null) return Map.of();
        String s = String.valueOf(source);
        if (!Boolean.FALSE.equals(op.get("lowercase"))) s = s.toLowerCase();
        if (!Boolean.FALSE.equals(op.get("removeSpecialChars"))) s = s.replaceAll("[^a-zA-Z0-9\\s-]", "");
        String sep = strOr(op.get("separator"), "-");
        // Whitespace runs become one separator, repeated separators collapse, and a separator at
        // either end is removed.
        s = s.trim()
                .replaceAll("\\s+", sep)
                .replaceAll(Pattern.quote(sep) + "+", sep)
                .replaceAll("^" + Pattern.quote(sep) + "|" + Pattern.quote(sep) + "$", "");
        if (op.get("maxLength") instanceof Number n && s.length() > n.intValue()) {
            // After cutting to maxLength, one trailing separator is removed, so the slug never
            // ends with a separator.
            s = s.substring(0, n.intValue()).replaceAll(Pattern.quote(sep) + "$", "");
        }
        return Map.of(field, s);
    }

    /**
     * Only strings longer than maxLength change. With length 20, maxLength 10 and suffix "...", 7
     * characters are kept, so the result is exactly 10 characters long.
     */
    private Map<String, Object> truncate(Map<String, Object> record, Map<String, Object> op, String field) {
        Object v = record.get(field);
        if (v instanceof String s && op.get("maxLength") instanceof Number n && s.length() > n.intValue()) {
            String suffix = strOr(op.get("suffix"), "...");
            int maxLen = Math.max(0, n.intValue() - suffix.length());
            String cut = s.substring(0, Math.min(maxLen, s.length()));
            if (Boolean.TRUE.equals(op.get("wordBoundary"))) {
                int idx = cut.lastIndexOf(' ');
                // A space at index 0 is ignored, so the cut is kept as it is rather than emptied.
                if (idx > 0) cut = cut.substring(0, idx);
            }
            return Map.of(field, cut + suffix);
        }
        return Map.of();
    }

    /**
     * The result is always a Double, so an Integer input comes back as a Double. For 3.14159 with
     * 2 decimals: 314.159 rounds to 314, and 314 / 100 = 3.14.
     */
    private Map<String, Object> round(Map<String, Object> record, Map<String, Object> op, String field) {
        Object v = record.get(field);
        if (v instanceof Number n) {
            int decimals = intOr(op.get("decimals"), 2);
            double multiplier = Math.pow(10, decimals);
            String mode = strOr(op.get("mode"), "round");
            double result = switch (mode) {
                case "floor" -> Math.floor(n.doubleValue() * multiplier) / multiplier;
                case "ceil" -> Math.ceil(n.doubleValue() * multiplier) / multiplier;
                default -> Math.round(n.doubleValue() * multiplier) / multiplier;
            };
            return Map.of(field, result);
        }
        return Map.of();
    }

    private Map<String, Object> clamp(Map<String, Object> record, Map<String, Object> op, String field) {
        Object v = record.get(field);
        if (v instanceof Number n) {
            double x = n.doubleValue();
            // min is applied before max, so when min is greater than max the result equals max.
            // The result is always a Double.
            if (op.get("min") instanceof Number min) x = Math.max(x, min.doubleValue());
            if (op.get("max") instanceof Number max) x = Math.min(x, max.doubleValue());
            return Map.of(field, x);
        }
        return Map.of();
    }

    /**
     * Fills only fields that are absent or null. A DefaultGenerator takes precedence over a static
     * "value".
     */
    private Map<String, Object> applyDefault(Map<String, Object> record, Map<String, Object> op, String field) {
        if (record.get(field) != null) return Map.of();
        if (op.get("generator") instanceof DefaultGenerator gen) return Map.of(field, gen.apply(record));
        return op.containsKey("value") ? Map.of(field, op.get("value")) : Map.of();
    }

    /**
     * Without a FieldTransformer the field is left as is. The transformer receives the current
     * value and the whole working record.
     */
    private Map<String, Object> transform(Map<String, Object> record, Map<String, Object> op, String field) {
        if (op.get("transformer") instanceof FieldTransformer tf) {
            return Map.of(field, tf.apply(record.get(field), record));
        }
        return Map.of();
    }

    private Map<String, Object> compute(Map<String, Object> record, Map<String, Object> op, String field) {
        if (op.get("compute") instanceof RecordComputer c) return Map.of(field, c.apply(record));
        return Map.of();
    }

    /**
     * Jackson turns JSON text into maps, lists, strings, numbers, booleans or null. Non-string
     * values are kept, and invalid JSON throws with the field name.
     */
    private Map<String, Object> parseJson(Object value, String field) {
        if (value instanceof String s) {
            try {
                return Map.of(field, JSON.readValue(s, Object.class));
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException("Failed to parse JSON for field '" + field + "'");
            }
        }
        return fieldDelta(field, value);
    }

    private Map<String, Object> stringifyJson(Object value, String field) {
        // Strings, numbers and booleans are kept as they are; other values are serialised to JSON,
        // or to their toString text if serialisation fails.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) return fieldDelta(field, value);
        return Map.of(field, safeStringify(value));
    }

    private Object sanitizeHtml(Object value) {
        if (value instanceof String s) return sanitizeHtmlWithHook(s, null);
        return value;
    }

    /**
     * A Sanitizer hook replaces the built-in steps entirely. The built-in steps run in order: they
     * remove script blocks, "javascript:" text, on...= attribute prefixes, iframe and object
     * blocks and embed tags, then strip any remaining tag. For example, "<b onclick=x>hi</b>"
     * becomes "hi".
     */
    private Object sanitizeHtmlWithHook(String value, Sanitizer sanitizer) {
        if (sanitizer != null) return sanitizer.apply(value);
        return value
                .replaceAll("(?i)<script\\b[^<]*(?:(?!</script>)<[^<]*)*</script>", "")
                .replaceAll("(?i)javascript:", "")
                .replaceAll("(?i)on\\w+\\s*=", "")
                .replaceAll("(?i)<iframe\\b[^<]*(?:(?!</iframe>)<[^<]*)*</iframe>", "")
                .replaceAll("(?i)<object\\b[^<]*(?:(?!</object>)<[^<]*)*</object>", "")
                .replaceAll("(?i)<embed\\b[^>]*>", "")
                .replaceAll("<[^>]+>", "");
    }

    /**
     * Reverses encrypt by deriving the same key from the text key via SHA-256. A null algorithm
     * means aes-256-gcm, and any name other than the two GCM names reads the two-part CBC format.
     */
    public static String decrypt(String encryptedValue, String key, String algorithm) {
        String algo = algorithm != null ? algorithm : "aes-256-gcm";
        byte[] derivedKey = sha256(key.getBytes(StandardCharsets.UTF_8));
        try {
            if ("aes-256-gcm".equalsIgnoreCase(algo) || "aes-128-gcm".equalsIgnoreCase(algo)) {
                String[] parts = encryptedValue.split(":");
                if (parts.length != 3) throw new IllegalArgumentException("Invalid encrypted value format for GCM mode");
                byte[] iv = fromHex(parts[0]);
                byte[] tag = fromHex(parts[1]);
                byte[] enc = fromHex(parts[2]);
                int keyLen = "aes-128-gcm".equalsIgnoreCase(algo) ? 16 : 32;
                Cipher decipher = Cipher.getInstance("AES/GCM/NoPadding");
                decipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(derivedKey, keyLen), "AES"), new GCMParameterSpec(128, iv));
                // The GCM cipher expects the tag after the ciphertext, so the stored tag is
                // appended back to the body before decryption checks it.
                byte[] merged = new byte[enc.length + tag.length];
                System.arraycopy(enc, 0, merged, 0, enc.length);
                System.arraycopy(tag, 0, merged, enc.length, tag.length);
                return new String(decipher.doFinal(merged), StandardCharsets.UTF_8);
            }
            String[] parts = encryptedValue.split(":");
            if (parts.length != 2) throw new IllegalArgumentException("Invalid encrypted value format for CBC mode");
            byte[] iv = fromHex(parts[0]);
            byte[] enc = fromHex(parts[1]);
            Cipher decipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(derivedKey, 32), "AES"), new IvParameterSpec(iv));
            return new String(decipher.doFinal(enc), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to decrypt value: " + e.getMessage(), e);
        }
    }

    /**
     * Decrypts each listed field on a copy of the record. Decrypted text starting with { or [ is
     * parsed back into JSON structures when possible. Non-string fields, and fields that fail to
     * decrypt, keep their original value without any error.
     */
    public static Map<String, Object> decryptFields(Map<String, Object> record, List<String> fields, String key, String algorithm) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>(record);
        for (String field : fields) {
            Object v = out.get(field);
            if (v instanceof String s) {
                try {
                    String dec = decrypt(s, key, algorithm);
                    if (dec.startsWith("{") || dec.startsWith("[")) {
                        try {
                            out.put(field, JSON.readValue(dec, Object.class));
                            continue;
                        } catch (Exception ignored) {
                        }
                    }
                    out.put(field, dec);
                } catch (Exception ignored) {
                }
            }
        }
        return out;
    }

    /**
     * Returns true only when the value rehashes to the stored one. Any other prefix, a wrong part
     * count or a parse failure gives false.
     */
    public static boolean verifyHash(String plainValue, String hashedValue) {
        try {
            if (hashedValue.startsWith("$pbkdf2$")) {
                // Splitting "$pbkdf2$10$salt$hash" on $ gives an empty first part, so valid
                // strings have 5 parts, and rounds become 2^rounds iterations, as in pbkdf2Compat.
                String[] parts = hashedValue.split("\\$");
                if (parts.length != 5) return false;
                int rounds = Integer.parseInt(parts[2]);
                String salt = parts[3];
                String stored = parts[4];
                String computed = pbkdf2Hex(plainValue, salt, (int) Math.pow(2, rounds));
                return MessageDigest.isEqual(fromHex(stored), fromHex(computed));
            }
            if (hashedValue.startsWith("$argon2-compat$")) {
                String[] parts = hashedValue.split("\\$");
                if (parts.length == 5) {
                    String computed = pbkdf2Hex(plainValue, parts[3], (int) Math.pow(2, Integer.parseInt(parts[2])));
                    return MessageDigest.isEqual(fromHex(parts[4]), fromHex(computed));
                }
                // Also accepts a 4-part form, "$argon2-compat$salt$hash", which uses a fixed
                // 100000 iterations.
                if (parts.length != 4) return false;
                String salt = parts[2];
                String stored = parts[3];
                String computed = pbkdf2Hex(plainValue, salt, 100000);
                return MessageDigest.isEqual(fromHex(stored), fromHex(computed));
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Recomputes the salted digest with the same algorithm mapping as hash, and compares the bytes
     * with MessageDigest.isEqual.
     */
    public static boolean verifyShaHash(String plainValue, String hashedValue, String algorithm, String salt) {
        String alg = algorithm != null ? algorithm : "sha256";
        String s = salt != null ? salt : "";
        String digestAlgorithm = switch (alg) {
            case "sha512" -> "SHA-512";
            case "md5" -> "MD5";
            default -> "SHA-256";
        };
        String computed = digestHex(digestAlgorithm, s + plainValue);
        return MessageDigest.isEqual(fromHex(hashedValue), fromHex(computed));
    }

    /**
     * Uses the salt's text bytes, not hex-decoded bytes, matching how pbkdf2Compat feeds its hex
     * salt. A 512-bit key gives 128 hex characters.
     */
    private static String pbkdf2Hex(String value, String salt, int iterations) throws Exception {
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
        PBEKeySpec spec = new PBEKeySpec(value.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), iterations, 512);
        return toHex(skf.generateSecret(spec).getEncoded());
    }

    /**
     * Expects an even-length hex string with two characters per byte, such as "ff01" giving two
     * bytes.
     */
    private static byte[] fromHex(String hex) {
        int len = hex.length();
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            out[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return out;
    }

    /**
     * Keeps only digits and a leading plus, so "+1 (555) 010-2000" becomes "+15550102000".
     */
    private Object normalizePhone(Object value) {
        if (value instanceof String s) {
            boolean plus = s.startsWith("+");
            String digits = s.replaceAll("\\D", "");
            return plus ? "+" + digits : digits;
        }
        return value;
    }

    private Object normalizeEmail(Object value) {
        if (value instanceof String s) return s.trim().toLowerCase();
        return value;
    }

    /**
     * The salt is 16 random bytes stored as 32 hex characters. The stored round count is the input
     * saltRounds, while iterations use at least 2^1.
     */
    private static String pbkdf2Compat(String input, int saltRounds, String prefix) {
        try {
            String saltHex = toHex(randomBytes(16));
            int iterations = (int) Math.pow(2, Math.max(1, saltRounds));
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
            PBEKeySpec spec = new PBEKeySpec(input.toCharArray(), saltHex.getBytes(StandardCharsets.UTF_8), iterations, 512);
            byte[] hash = skf.generateSecret(spec).getEncoded();
            return "$" + prefix + "$" + saltRounds + "$" + saltHex + "$" + toHex(hash);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to hash value: " + e.getMessage(), e);
        }
    }

    private static String digestHex(String algorithm, String input) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            return toHex(md.digest(input.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("Failed to digest value: " + e.getMessage(), e);
        }
    }

    private static byte[] sha256(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] randomBytes(int len) {
        byte[] b = new byte[len];
        RNG.nextBytes(b);
        return b;
    }

    /**
     * Writes two lowercase hex digits per byte, so a byte of -1 becomes "ff".
     */
    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String safeStringify(Object v) {
        try {
            return JSON.writeValueAsString(v);
        } catch (JsonProcessingException e) {
            return String.valueOf(v);
        }
    }

    /**
     * Any non-null option is turned into text, so a numeric option value becomes its decimal
     * string.
     */
    private static String strOr(Object v, String fallback) {
        return v != null ? String.valueOf(v) : fallback;
    }

    /**
     * Only Number values count; a numeric string such as "5" falls back, and doubles are truncated
     * toward zero.
     */
    private static int intOr(Object v, int fallback) {
        return v instanceof Number n ? n.intValue() : fallback;
    }

    private static double doubleOr(Object v, double fallback) {
        return v instanceof Number n ? n.doubleValue() : fallback;
    }

    /**
     * Unchecked cast with no key check; callers rely on string keys.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Map<?, ?> m) {
        return (Map<String, Object>) m;
    }

    /**
     * Non-map rows become an empty immutable map, which process then copies into a mutable map.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> castRow(Object row) {
        return row instanceof Map<?, ?> m ? castMap(m) : Map.of();
    }

    private static List<Map<String, Object>> castRows(List<?> rows) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object r : rows) out.add(castRow(r));
        return out;
    }

    private static PreSaveTypes.PreSaveOperationType parseOperationType(String wire) {
        for (PreSaveTypes.PreSaveOperationType t : PreSaveTypes.PreSaveOperationType.values()) {
            if (t.wire().equals(wire)) return t;
        }
        return PreSaveTypes.PreSaveOperationType.TRANSFORM;
    }

    /**
     * data is null when the operation was skipped, or the delta to merge when it ran.
     */
    private record ApplyResult(Map<String, Object> data, PreSaveTypes.AppliedOperation applied) {}

    /**
     * Set under an operation's "condition" key; returning false skips that operation for the
     * record.
     */
    @FunctionalInterface
    public interface RecordCondition {
        boolean test(Map<String, Object> record);
    }

    /**
     * Set under "transformer" for transform operations, and called with the field value and the
     * working record.
     */
    @FunctionalInterface
    public interface FieldTransformer {
        Object apply(Object value, Map<String, Object> record);
    }

    /**
     * Set under "compute" for compute operations; its result becomes the field value.
     */
    @FunctionalInterface
    public interface RecordComputer {
        Object apply(Map<String, Object> record);
    }

    /**
     * Set under "generator" for default operations; it is called only when the field is null or
     * absent.
     */
    @FunctionalInterface
    public interface DefaultGenerator {
        Object apply(Map<String, Object> record);
    }

    /**
     * Set under "sanitizer" to replace the built-in HTML stripping for string values.
     */
    @FunctionalInterface
    public interface Sanitizer {
        String apply(String value);
    }
}
