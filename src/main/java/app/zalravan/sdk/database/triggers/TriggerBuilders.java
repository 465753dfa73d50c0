/*
 * Builds the plain Map payloads that describe trigger actions and trigger conditions, with no
 * validation and no side effects. Callers go through the single INSTANCE, whose fields each hold
 * one stateless group of factory methods. Every action map carries a "type" entry from
 * TriggerActionType.wire(), while condition maps use ConditionOperator.wire() or the "$and", "$or"
 * and "$not" keys. Methods built with Map.of return immutable maps and throw NullPointerException
 * on any null argument. Methods built on LinkedHashMap accept nulls, keep insertion order and let
 * a caller-supplied options map override earlier keys.
 */
package app.zalravan.sdk.database.triggers;

import app.zalravan.sdk.database.types.TriggerTypes.ConditionOperator;
import app.zalravan.sdk.database.types.TriggerTypes.TriggerActionType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Action and condition builder helpers for triggers.
 *
 * <p>Each builder group is exposed as a field on {@link #INSTANCE}:
 *
 * <pre>
 * TriggerBuilders b = TriggerBuilders.INSTANCE;
 * List&lt;Map&lt;String, Object&gt;&gt; actions = List.of(
 *   b.database.insert("orders", payload),
 *   b.broker.publish("order.created", msg, null),
 *   b.log.info("audit", data)
 * );
 * </pre>
 */
public final class TriggerBuilders {

    /**
     * Only shared instance; because the constructor is private, TriggerBuilders itself cannot be
     * created anywhere else.
     */
    public static final TriggerBuilders INSTANCE = new TriggerBuilders();

    /**
     * None of the groups holds any state, so every caller shares one instance of each group
     * through these fields.
     */
    public final Database database = new Database();
    public final Storage storage = new Storage();
    public final Notification notification = new Notification();
    public final Broker broker = new Broker();
    public final Cache cache = new Cache();
    public final Feature feature = new Feature();
    public final Action action = new Action();
    public final Agent agent = new Agent();
    public final Log log = new Log();
    public final Http http = new Http();
    public final When when = new When();

    private TriggerBuilders() {}

    /** Custom user-provided action handler. */
    public Map<String, Object> custom(Object handler) {
        // Built on LinkedHashMap rather than Map.of, so a null handler is stored as a null value
        // instead of throwing.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", TriggerActionType.CUSTOM_FUNCTION.wire());
        m.put("handler", handler);
        return m;
    }

    /** Database operations. */
    public static final class Database {
        /**
         * Map.of requires table and data to be non-null and returns an immutable map, so a caller
         * that needs to add keys must copy it first.
         */
        public Map<String, Object> insert(String table, Object data) {
            return Map.of(
                "type", TriggerActionType.DATABASE_INSERT.wire(),
                "table", table,
                "data", data);
        }
        /**
         * where is stored exactly as given, with no check of its shape, and like data it must be
         * non-null.
         */
        public Map<String, Object> update(String table, Object data, Object where) {
            return Map.of(
                "type", TriggerActionType.DATABASE_UPDATE.wire(),
                "table", table,
                "data", data,
                "where", where);
        }
        public Map<String, Object> delete(String table, Object where) {
            return Map.of(
                "type", TriggerActionType.DATABASE_DELETE.wire(),
                "table", table,
                "where", where);
        }
        /**
         * Produces the same keys as delete, so the two actions are told apart only by their type
         * entry.
         */
        public Map<String, Object> query(String table, Object where) {
            return Map.of(
                "type", TriggerActionType.DATABASE_QUERY.wire(),
                "table", table,
                "where", where);
        }
    }

    /** Storage operations. */
    public static final class Storage {
        /**
         * options are merged last, so an options key such as "path" or "type" replaces the value
         * set above; a null options map adds nothing.
         */
        public Map<String, Object> upload(String storage, String path, Map<String, Object> options) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", TriggerActionType.STORAGE_UPLOAD.wire());
            m.put("storage", storage);
            m.put("path", path);
            if (options != null) m.putAll(options);
            return m;
        }
        public Map<String, Object> delete(String storage, String path) {
            return Map.of(
                "type", TriggerActionType.STORAGE_DELETE.wire(),
                "storage", storage,
                "path", path);
        }
        /**
         * The destination goes under "path", the same key that upload and delete use for the file
         * they act on, while the source gets its own "sourcePath" key.
         */
        public Map<String, Object> copy(String storage, String sourcePath, String destinationPath) {
            return Map.of(
                "type", TriggerActionType.STORAGE_COPY.wire(),
                "storage", storage,
                "path", destinationPath,
                "sourcePath", sourcePath);
        }
    }

    /** Notification operations. */
    public static final class Notification {
        /**
         * with() copies the immutable Map.of base into a LinkedHashMap and then applies options.
         * notification and recipients must therefore be non-null, but options may be null and may
         * override the base keys.
         */
        public Map<String, Object> email(String notification, Object recipients, Map<String, Object> options) {
            return with(Map.of(
                "type", TriggerActionType.NOTIFICATION_EMAIL.wire(),
                "notification", notification,
                "recipients", recipients), options);
        }
        public Map<String, Object> sms(String notification, Object recipients, Map<String, Object> options) {
            return with(Map.of(
                "type", TriggerActionType.NOTIFICATION_SMS.wire(),
                "notification", notification,
                "recipients", recipients), options);
        }
        public Map<String, Object> push(String notification, Object recipients, Map<String, Object> options) {
            return with(Map.of(
                "type", TriggerActionType.NOTIFICATION_PUSH.wire(),
                "notification", notification,
                "recipients", recipients), options);
        }
        /**
         * There is no recipients entry; anything beyond the notification name has to come through
         * options.
         */
        public Map<String, Object> callback(String notification, Map<String, Object> options) {
            return with(Map.of(
                "type", TriggerActionType.NOTIFICATION_CALLBACK.wire(),
                "notification", notification), options);
        }
    }

    /** Broker operations. */
    public static final class Broker {
        /**
         * event and message must be non-null because they go through Map.of; options may be null
         * and are merged over them.
         */
        public Map<String, Object> publish(String event, Object message, Map<String, Object> options) {
            return with(Map.of(
                "type", TriggerActionType.BROKER_PUBLISH.wire(),
                "event", event,
                "message", message), options);
        }
    }

    /** Cache operations. */
    public static final class Cache {
        /**
         * ttl is boxed so that null means the key is left out entirely rather than stored as null.
         * Example: set("c", "k", v, 60) yields type, cache, key, value and ttl=60, in that order.
         */
        public Map<String, Object> set(String cache, String key, Object value, Integer ttl) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", TriggerActionType.CACHE_SET.wire());
            m.put("cache", cache);
            m.put("key", key);
            m.put("value", value);
            if (ttl != null) m.put("ttl", ttl);
            return m;
        }
        /**
         * The pattern is written under both "key" and "pattern", so a reader of either key sees
         * the same value; pattern must be non-null.
         */
        public Map<String, Object> invalidate(String cache, String pattern) {
            return Map.of(
                "type", TriggerActionType.CACHE_INVALIDATE.wire(),
                "cache", cache,
                "key", pattern,
                "pattern", pattern);
        }
        public Map<String, Object> delete(String cache, String key) {
            return Map.of(
                "type", TriggerActionType.CACHE_DELETE.wire(),
                "cache", cache,
                "key", key);
        }
    }

    /** Feature operations. */
    public static final class Feature {
        /**
         * Has the same shape as dispatch except for waitForCompletion, which is true here and
         * false there. input may be null because a LinkedHashMap is used.
         */
        public Map<String, Object> execute(String feature, Object input) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", TriggerActionType.FEATURE_EXECUTE.wire());
            m.put("feature", feature);
            m.put("input", input);
            m.put("waitForCompletion", true);
            return m;
        }
        public Map<String, Object> dispatch(String feature, Object input) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", TriggerActionType.FEATURE_DISPATCH.wire());
            m.put("feature", feature);
            m.put("input", input);
            m.put("waitForCompletion", false);
            return m;
        }
    }

    /** Cross-app action operations. */
    public static final class Action {
        /**
         * All four values must be non-null (Map.of), so an action without input needs an explicit
         * empty value rather than null.
         */
        public Map<String, Object> execute(String app, String action, Object input) {
            return Map.of(
                "type", TriggerActionType.ACTION_EXECUTE.wire(),
                "app", app,
                "action", action,
                "input", input);
        }
    }

    /** Agent operations. */
    public static final class Agent {
        /**
         * prompt and input are optional and their keys are omitted when null, so run("a", null,
         * null) yields only type and agent.
         */
        public Map<String, Object> run(String agent, String prompt, Object input) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", TriggerActionType.AGENT_RUN.wire());
            m.put("agent", agent);
            if (prompt != null) m.put("prompt", prompt);
            if (input != null) m.put("input", input);
            return m;
        }
    }

    /** Log operations. */
    public static final class Log {
        /**
         * The four level methods differ only in the lowercase level string they pass to mk; all of
         * them produce the LOG_CREATE type.
         */
        public Map<String, Object> debug(String message, Object data) { return mk("debug", message, data); }
        public Map<String, Object> info (String message, Object data) { return mk("info",  message, data); }
        public Map<String, Object> warn (String message, Object data) { return mk("warn",  message, data); }
        public Map<String, Object> error(String message, Object data) { return mk("error", message, data); }
        /**
         * data is dropped when null, but message is stored even when it is null.
         */
        private static Map<String, Object> mk(String level, String message, Object data) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", TriggerActionType.LOG_CREATE.wire());
            m.put("level", level);
            m.put("message", message);
            if (data != null) m.put("data", data);
            return m;
        }
    }

    /** HTTP requests. */
    public static final class Http {
        /**
         * GET and DELETE take no body and are built through with(), so url must be non-null.
         * options are merged last and can replace url or method.
         */
        public Map<String, Object> get(String url, Map<String, Object> options) {
            return with(Map.of(
                "type", TriggerActionType.CUSTOM_HTTP.wire(),
                "url", url,
                "method", "GET"), options);
        }
        /**
         * POST, PUT and PATCH use a LinkedHashMap, so a null body is simply omitted and a null url
         * is stored as null. options are merged after body and win on any shared key.
         */
        public Map<String, Object> post(String url, Object body, Map<String, Object> options) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", TriggerActionType.CUSTOM_HTTP.wire());
            m.put("url", url);
            m.put("method", "POST");
            if (body != null) m.put("body", body);
            if (options != null) m.putAll(options);
            return m;
        }
        /**
         * Identical to post apart from the method string.
         */
        public Map<String, Object> put(String url, Object body, Map<String, Object> options) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", TriggerActionType.CUSTOM_HTTP.wire());
            m.put("url", url);
            m.put("method", "PUT");
            if (body != null) m.put("body", body);
            if (options != null) m.putAll(options);
            return m;
        }
        /**
         * Identical to post apart from the method string.
         */
        public Map<String, Object> patch(String url, Object body, Map<String, Object> options) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", TriggerActionType.CUSTOM_HTTP.wire());
            m.put("url", url);
            m.put("method", "PATCH");
            if (body != null) m.put("body", body);
            if (options != null) m.putAll(options);
            return m;
        }
        public Map<String, Object> delete(String url, Map<String, Object> options) {
            return with(Map.of(
                "type", TriggerActionType.CUSTOM_HTTP.wire(),
                "url", url,
                "method", "DELETE"), options);
        }
    }

    /** Condition builders; each emits a condition Map. */
    public static final class When {
        /**
         * Returns a fresh builder on each call; the builder remembers only the field name, and
         * each of its operator methods returns an independent map.
         */
        public FieldConditionBuilder field(String field) { return new FieldConditionBuilder(field); }

        @SafeVarargs
        public final Map<String, Object> and(Map<String, Object>... conditions) {
            // List.of copies the varargs array into an immutable list and throws
            // NullPointerException if any condition is null. Calling and() with no arguments
            // yields {"$and": []}.
            return Map.of("$and", List.of(conditions));
        }
        @SafeVarargs
        public final Map<String, Object> or(Map<String, Object>... conditions) {
            return Map.of("$or", List.of(conditions));
        }
        /**
         * The condition is wrapped as is under "$not" and must be non-null.
         */
        public Map<String, Object> not(Map<String, Object> condition) {
            return Map.of("$not", condition);
        }
    }

    /**
     * Holds only the field name, so one instance can be reused for several conditions, e.g.
     * field("total") for both greaterThan(10) and lessThan(100) inside and().
     */
    public static final class FieldConditionBuilder {
        private final String field;
        public FieldConditionBuilder(String field) { this.field = field; }
        public Map<String, Object> eq(Object v) { return clause(ConditionOperator.EQUALS, v); }
        public Map<String, Object> notEquals(Object v) { return clause(ConditionOperator.NOT_EQUALS, v); }
        public Map<String, Object> greaterThan(Object v) { return clause(ConditionOperator.GREATER_THAN, v); }
        public Map<String, Object> lessThan(Object v) { return clause(ConditionOperator.LESS_THAN, v); }
        public Map<String, Object> in(List<?> values) { return clause(ConditionOperator.IN, values); }
        public Map<String, Object> contains(String v) { return clause(ConditionOperator.CONTAINS, v); }
        /**
         * Operators that take no operand pass null, so clause() leaves out the value key.
         */
        public Map<String, Object> isNull() { return clause(ConditionOperator.IS_NULL, null); }
        public Map<String, Object> isNotNull() { return clause(ConditionOperator.IS_NOT_NULL, null); }
        public Map<String, Object> changed() { return clause(ConditionOperator.CHANGED, null); }
        public Map<String, Object> changedTo(Object v) { return clause(ConditionOperator.CHANGED_TO, v); }
        public Map<String, Object> changedFrom(Object v) { return clause(ConditionOperator.CHANGED_FROM, v); }

        /**
         * Because a null value is dropped, eq(null) gives the same {field, operator} map as an
         * operator without an operand. Example: field("status").eq("paid") gives field=status,
         * operator=EQUALS.wire(), value=paid.
         */
        private Map<String, Object> clause(ConditionOperator op, Object value) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("field", field);
            m.put("operator", op.wire());
            if (value != null) m.put("value", value);
            return m;
        }
    }

    /**
     * Copying base makes Map.of results mutable and ordered; extra's entries are put afterwards
     * and override any base key of the same name.
     */
    private static Map<String, Object> with(Map<String, Object> base, Map<String, Object> extra) {
        Map<String, Object> m = new LinkedHashMap<>(base);
        if (extra != null) m.putAll(extra);
        return m;
    }
}
