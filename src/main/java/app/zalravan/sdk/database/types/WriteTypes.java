/*
 * Holds the request and result records for insert, update, delete and upsert. Each request
 * record's toMap builds an ordered LinkedHashMap as a request body. Required keys are always
 * written, optional scalars only when non-null, and list options only when non-null and non-empty.
 * InsertOptions nests the map from OnConflictOptions.toMap under onConflict. Result records carry
 * the returned rows and counts.
 */
package app.zalravan.sdk.database.types;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Database write operations.
 */
public final class WriteTypes {
    private WriteTypes() {}

    /**
     * columns and action are required. update may be null.
     */
    public record OnConflictOptions(List<String> columns, String action, List<String> update) {
        public OnConflictOptions {
            Objects.requireNonNull(columns, "columns");
            Objects.requireNonNull(action, "action");
        }

        /**
         * For example, columns [email], action "update" and an empty update list give
         * {columns=[email], action=update}, with no update key.
         */
        public Map<String, Object> toMap() {
            var m = new LinkedHashMap<String, Object>();
            m.put("columns", columns);
            m.put("action", action);
            if (update != null && !update.isEmpty()) m.put("update", update);
            return m;
        }
    }

    /** {@code .insert()} input. */
    public record InsertOptions(
            String table,
            Object data,
            Boolean returning,
            List<String> returningColumns,
            OnConflictOptions onConflict,
            String env,
            String product,
            String database,
            Object transaction,
            List<Map<String, Object>> preSave,
            Object preSaveConfig,
            String session,
            String cache
    ) {
        public InsertOptions {
            Objects.requireNonNull(table, "table");
            // data is typed Object, so this check accepts a single row or any other shape.
            Objects.requireNonNull(data, "data");
        }

        /**
         * Key order follows the put order. A returning of false is still written because only null
         * is skipped.
         */
        public Map<String, Object> toMap() {
            var m = new LinkedHashMap<String, Object>();
            m.put("table", table);
            m.put("data", data);
            if (returning != null) m.put("returning", returning);
            if (returningColumns != null && !returningColumns.isEmpty()) m.put("returningColumns", returningColumns);
            // The conflict options go in as a nested map, not the record itself.
            if (onConflict != null) m.put("onConflict", onConflict.toMap());
            if (env != null) m.put("env", env);
            if (product != null) m.put("product", product);
            if (database != null) m.put("database", database);
            if (transaction != null) m.put("transaction", transaction);
            // An empty preSave list is dropped, the same as a null one.
            if (preSave != null && !preSave.isEmpty()) m.put("preSave", preSave);
            if (preSaveConfig != null) m.put("preSaveConfig", preSaveConfig);
            if (session != null) m.put("session", session);
            if (cache != null) m.put("cache", cache);
            return m;
        }
    }

    /**
     * insertedIds is a list of plain Objects, so the id type is not fixed here.
     */
    public record InsertResult<T>(
            List<T> data,
            int count,
            List<Object> insertedIds
    ) {}

    /** {@code .update()} input. {@code data} is the SET clause; serializer writes it as both {@code data} + {@code set}. */
    public record UpdateOptions(
            String table,
            Map<String, Object> data,
            Map<String, Object> where,
            Boolean returning,
            List<String> returningColumns,
            String env,
            String product,
            String database,
            Object transaction,
            List<Map<String, Object>> preSave,
            Object preSaveConfig,
            String session,
            String cache
    ) {
        public UpdateOptions {
            Objects.requireNonNull(table, "table");
            Objects.requireNonNull(data, "data");
            // Only null is rejected, so an empty where map passes construction and is written by
            // toMap.
            Objects.requireNonNull(where, "where");
        }

        public Map<String, Object> toMap() {
            var m = new LinkedHashMap<String, Object>();
            m.put("table", table);
            // The same data map instance goes under both "data" and "set". A change made through
            // either key affects the other.
            m.put("data", data);
            m.put("set", data);
            m.put("where", where);
            if (returning != null) m.put("returning", returning);
            if (returningColumns != null && !returningColumns.isEmpty()) m.put("returningColumns", returningColumns);
            if (env != null) m.put("env", env);
            if (product != null) m.put("product", product);
            if (database != null) m.put("database", database);
            if (transaction != null) m.put("transaction", transaction);
            if (preSave != null && !preSave.isEmpty()) m.put("preSave", preSave);
            if (preSaveConfig != null) m.put("preSaveConfig", preSaveConfig);
            if (session != null) m.put("session", session);
            if (cache != null) m.put("cache", cache);
            return m;
        }
    }

    /**
     * Has only data and count, with no id list like InsertResult.
     */
    public record UpdateResult<T>(
            List<T> data,
            int count
    ) {}

    public record DeleteOptions(
            String table,
            Map<String, Object> where,
            Boolean returning,
            List<String> returningColumns,
            String env,
            String product,
            String database,
            Object transaction,
            String session,
            String cache
    ) {
        /**
         * table and where are required. All other components may be null.
         */
        public DeleteOptions { Objects.requireNonNull(table, "table"); Objects.requireNonNull(where, "where"); }

        /**
         * Writes no data key. Only table and where are required keys, and the rest follow the skip
         * rules.
         */
        public Map<String, Object> toMap() {
            var m = new LinkedHashMap<String, Object>();
            m.put("table", table);
            m.put("where", where);
            if (returning != null) m.put("returning", returning);
            if (returningColumns != null && !returningColumns.isEmpty()) m.put("returningColumns", returningColumns);
            if (env != null) m.put("env", env);
            if (product != null) m.put("product", product);
            if (database != null) m.put("database", database);
            if (transaction != null) m.put("transaction", transaction);
            if (session != null) m.put("session", session);
            if (cache != null) m.put("cache", cache);
            return m;
        }
    }

    /**
     * Unlike the other results, this record has no type parameter and holds a list of Objects.
     */
    public record DeleteResult(int count, List<Object> data) {}

    /** {@code .upsert()} input. */
    public record UpsertOptions(
            String table,
            Map<String, Object> data,
            List<String> conflictKeys,
            List<String> updateColumns,
            Boolean returning,
            String env,
            String product,
            String database,
            Object transaction,
            String session,
            String cache
    ) {
        public UpsertOptions {
            Objects.requireNonNull(table, "table");
            Objects.requireNonNull(data, "data");
            // conflictKeys is required, while updateColumns and the remaining options may be null.
            Objects.requireNonNull(conflictKeys, "conflictKeys");
        }

        public Map<String, Object> toMap() {
            var m = new LinkedHashMap<String, Object>();
            m.put("table", table);
            m.put("data", data);
            // conflictKeys is always written, even when empty, whereas an empty updateColumns list
            // is dropped on the next line.
            m.put("conflictKeys", conflictKeys);
            if (updateColumns != null && !updateColumns.isEmpty()) m.put("updateColumns", updateColumns);
            if (returning != null) m.put("returning", returning);
            if (env != null) m.put("env", env);
            if (product != null) m.put("product", product);
            if (database != null) m.put("database", database);
            if (transaction != null) m.put("transaction", transaction);
            if (session != null) m.put("session", session);
            if (cache != null) m.put("cache", cache);
            return m;
        }
    }

    /**
     * operation is a plain String, and nothing here restricts its values.
     */
    public record UpsertResult<T>(List<T> data, int count, String operation) {}
}
