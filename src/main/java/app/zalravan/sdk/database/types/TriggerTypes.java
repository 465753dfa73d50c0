/*
 * Models a trigger system. Enums give each event, timing, action type and condition operator a
 * wire string. Records describe a trigger's definition, the context it runs with, per-action and
 * per-trigger results, retry settings and global config. Separate records and the TriggerManager
 * interface cover persisted triggers, which are created, listed, fetched, updated and deleted by
 * tag. The simpleCondition helper turns a ConditionClause into the field, operator and value map
 * that the condition components hold. Persisted shapes list events as plain strings, while
 * TriggerDefinition and TriggerContext use the TriggerEvent enum.
 */
package app.zalravan.sdk.database.types;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Database trigger system.
 */
public final class TriggerTypes {
    private TriggerTypes() {}

    /**
     * Each constant carries a camelCase wire string returned by wire(), for example BEFORE_INSERT
     * gives "beforeInsert". name() returns the Java constant name instead.
     */
    public enum TriggerEvent {
        BEFORE_INSERT("beforeInsert"),
        AFTER_INSERT("afterInsert"),
        BEFORE_UPDATE("beforeUpdate"),
        AFTER_UPDATE("afterUpdate"),
        BEFORE_DELETE("beforeDelete"),
        AFTER_DELETE("afterDelete"),
        BEFORE_WRITE("beforeWrite"),
        AFTER_WRITE("afterWrite");

        private final String wire;
        TriggerEvent(String wire) { this.wire = wire; }
        public String wire() { return wire; }
    }

    /**
     * Wire strings are lowercase, for example QUEUED gives "queued".
     */
    public enum TriggerTiming {
        SYNC("sync"), ASYNC("async"), QUEUED("queued");

        private final String wire;
        TriggerTiming(String wire) { this.wire = wire; }
        public String wire() { return wire; }
    }

    /**
     * Wire strings follow a dotted category.verb pattern, for example CACHE_INVALIDATE gives
     * "cache.invalidate".
     */
    public enum TriggerActionType {
        DATABASE_INSERT("database.insert"),
        DATABASE_UPDATE("database.update"),
        DATABASE_DELETE("database.delete"),
        DATABASE_QUERY("database.query"),
        STORAGE_UPLOAD("storage.upload"),
        STORAGE_DELETE("storage.delete"),
        STORAGE_COPY("storage.copy"),
        NOTIFICATION_EMAIL("notification.email"),
        NOTIFICATION_SMS("notification.sms"),
        NOTIFICATION_PUSH("notification.push"),
        NOTIFICATION_CALLBACK("notification.callback"),
        BROKER_PUBLISH("broker.publish"),
        CACHE_SET("cache.set"),
        CACHE_INVALIDATE("cache.invalidate"),
        CACHE_DELETE("cache.delete"),
        WORKFLOW_EXECUTE("workflow.execute"),
        WORKFLOW_DISPATCH("workflow.dispatch"),
        FEATURE_EXECUTE("feature.execute"),
        FEATURE_DISPATCH("feature.dispatch"),
        ACTION_EXECUTE("action.execute"),
        AGENT_RUN("agent.run"),
        QUOTA_RUN("quota.run"),
        FALLBACK_RUN("fallback.run"),
        HEALTHCHECK_RUN("healthcheck.run"),
        LOG_CREATE("log.create"),
        SESSION_REVOKE("session.revoke"),
        VECTOR_UPSERT("vector.upsert"),
        VECTOR_DELETE("vector.delete"),
        CUSTOM_FUNCTION("custom.function"),
        CUSTOM_HTTP("custom.http");

        private final String wire;
        TriggerActionType(String wire) { this.wire = wire; }
        public String wire() { return wire; }
    }

    /**
     * Wire strings are short or camelCase codes, for example GREATER_THAN_OR_EQUALS gives "gte"
     * and NOT_IN gives "notIn".
     */
    public enum ConditionOperator {
        EQUALS("eq"), NOT_EQUALS("neq"),
        GREATER_THAN("gt"), GREATER_THAN_OR_EQUALS("gte"),
        LESS_THAN("lt"), LESS_THAN_OR_EQUALS("lte"),
        IN("in"), NOT_IN("notIn"),
        CONTAINS("contains"), STARTS_WITH("startsWith"), ENDS_WITH("endsWith"), MATCHES("matches"),
        IS_NULL("isNull"), IS_NOT_NULL("isNotNull"),
        IS_EMPTY("isEmpty"), IS_NOT_EMPTY("isNotEmpty"),
        CHANGED("changed"), NOT_CHANGED("notChanged"),
        CHANGED_TO("changedTo"), CHANGED_FROM("changedFrom");

        private final String wire;
        ConditionOperator(String wire) { this.wire = wire; }
        public String wire() { return wire; }
    }

    // ==========================================================================
    // Trigger context + action + result
    // ==========================================================================

    public record ConditionClause(
            String field,
            ConditionOperator operator,
            Object value
    ) {
        /**
         * field and operator are required, but value may be null, as with IS_NULL. simpleCondition
         * then drops the value key.
         */
        public ConditionClause { Objects.requireNonNull(field, "field"); Objects.requireNonNull(operator, "operator"); }
    }

    /**
     * maxAttempts is a primitive int and always set. The delays, multiplier and retryOn list may
     * be null.
     */
    public record TriggerRetry(
            int maxAttempts,
            Long initialDelay,
            Long maxDelay,
            Double backoffMultiplier,
            List<String> retryOn
    ) {}

    public record TriggerContext(
            TriggerEvent event,
            String table,
            String database,
            String env,
            String product,
            Map<String, Object> record,
            Map<String, Object> previousRecord,
            List<String> changedFields,
            String operation,
            Instant timestamp,
            Map<String, Object> user,
            Object transaction,
            Map<String, Object> metadata
    ) {
        /**
         * Eight components are required. previousRecord, changedFields, user, transaction and
         * metadata may be null, for example on an insert with no earlier record.
         */
        public TriggerContext {
            Objects.requireNonNull(event, "event");
            Objects.requireNonNull(table, "table");
            Objects.requireNonNull(database, "database");
            Objects.requireNonNull(env, "env");
            Objects.requireNonNull(product, "product");
            Objects.requireNonNull(record, "record");
            Objects.requireNonNull(operation, "operation");
            Objects.requireNonNull(timestamp, "timestamp");
        }
    }

    public record TriggerDefinition(
            String name,
            String description,
            List<TriggerEvent> events,
            List<String> tables,
            Map<String, Object> condition,
            List<Map<String, Object>> actions,
            Boolean enabled,
            Integer priority,
            List<String> tags
    ) {
        /**
         * condition and actions are untyped maps. Only name, events and actions are checked, and
         * enabled and priority may be null.
         */
        public TriggerDefinition {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(events, "events");
            Objects.requireNonNull(actions, "actions");
        }
    }

    /**
     * success and duration are primitive. error, result and retries may be null.
     */
    public record TriggerActionResult(
            String action,
            boolean success,
            Object result,
            String error,
            long duration,
            Integer retries
    ) {}

    /**
     * skipped and skipReason are nullable. success, duration and event are always present as
     * constructed values, though event itself may be null.
     */
    public record TriggerResult(
            String trigger,
            TriggerEvent event,
            boolean success,
            List<TriggerActionResult> actions,
            long duration,
            Boolean skipped,
            String skipReason
    ) {}

    /**
     * All settings are nullable, and there is no constructor check.
     */
    public record TriggerConfig(
            Long defaultTimeout,
            TriggerRetry defaultRetry,
            Boolean parallelExecution,
            Integer maxConcurrency
    ) {}

    public record SchemaTriggerConfig(
            String collection,
            List<TriggerDefinition> triggers,
            boolean enabled
    ) {
        /**
         * collection and triggers are required. enabled is primitive.
         */
        public SchemaTriggerConfig { Objects.requireNonNull(collection, "collection"); Objects.requireNonNull(triggers, "triggers"); }
    }

    // ==========================================================================
    // SDK-managed CRUD
    // ==========================================================================

    public record PersistedTriggerAction(
            String type,
            String name,
            Map<String, Object> config,
            Map<String, Object> condition,
            TriggerTiming timing,
            TriggerRetry retry,
            Long timeout,
            Boolean continueOnError
    ) {
        /**
         * type and config are required. timing, retry, timeout and continueOnError may be null.
         */
        public PersistedTriggerAction { Objects.requireNonNull(type, "type"); Objects.requireNonNull(config, "config"); }
    }

    public record CreateTriggerInput(
            String tag,
            String name,
            String description,
            List<String> events,
            List<String> tables,
            Map<String, Object> condition,
            List<PersistedTriggerAction> actions,
            Boolean enabled,
            Integer priority
    ) {
        /**
         * Events are plain strings here, unlike TriggerDefinition's enum list. Five components are
         * required, while description, condition, enabled and priority may be null.
         */
        public CreateTriggerInput {
            Objects.requireNonNull(tag, "tag");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(events, "events");
            Objects.requireNonNull(tables, "tables");
            Objects.requireNonNull(actions, "actions");
        }
    }

    /**
     * Has no constructor checks, so every component may be null.
     */
    public record UpdateTriggerInput(
            String name,
            String description,
            List<String> events,
            List<String> tables,
            Map<String, Object> condition,
            List<PersistedTriggerAction> actions,
            Boolean enabled,
            Integer priority
    ) {}

    /**
     * enabled and priority are primitive here, although they are nullable in the input records.
     * database and product are required alongside the trigger fields.
     */
    public record PersistedTrigger(
            String tag,
            String name,
            String description,
            List<String> events,
            List<String> tables,
            Map<String, Object> condition,
            List<PersistedTriggerAction> actions,
            boolean enabled,
            int priority,
            String database,
            String product,
            String createdAt,
            String updatedAt
    ) {
        public PersistedTrigger { Objects.requireNonNull(tag, "tag"); Objects.requireNonNull(name, "name");
            Objects.requireNonNull(events, "events"); Objects.requireNonNull(tables, "tables");
            Objects.requireNonNull(actions, "actions"); Objects.requireNonNull(database, "database");
            Objects.requireNonNull(product, "product"); }
    }

    public record ListTriggersOptions(String table, String event, Boolean enabled) {}

    /**
     * Every lookup after creation is keyed by tag. delete reports its outcome as a boolean, and
     * each method may throw checked exceptions.
     */
    public interface TriggerManager {
        PersistedTrigger create(CreateTriggerInput input) throws Exception;
        List<PersistedTrigger> list(ListTriggersOptions options) throws Exception;
        PersistedTrigger fetch(String tag) throws Exception;
        PersistedTrigger update(String tag, UpdateTriggerInput input) throws Exception;
        boolean delete(String tag) throws Exception;
    }

    // ==========================================================================
    // Condition builder helper — produces a {field, operator, value} condition map.
    // ==========================================================================

    public static Map<String, Object> simpleCondition(ConditionClause c) {
        // LinkedHashMap keeps keys in insertion order: field, operator, then value. A null clause
        // throws NullPointerException on the first accessor call.
        var m = new LinkedHashMap<String, Object>();
        m.put("field", c.field());
        // The operator is stored as its wire string, not the enum, for example GREATER_THAN
        // becomes "gt".
        m.put("operator", c.operator().wire());
        // A null value leaves only two keys, so an IS_NULL clause on "email" yields {field=email,
        // operator=isNull}.
        if (c.value() != null) m.put("value", c.value());
        return m;
    }
}
