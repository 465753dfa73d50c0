/*
 * Holds query request and result records and turns query options into ordered maps.
 * QueryOptions.toMap writes table first, then each other option only when non-null (select and
 * where only when non-empty). orderBy and include, typed as Object, pass through the private
 * helpers orderByToMapPayload and includeToMapPayload. These convert OrderBy and Include records,
 * alone or inside lists, into maps and leave anything else unchanged. Include.toMap calls back
 * into the same helpers, so nested includes are converted at every level.
 */
package app.zalravan.sdk.database.types;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Query DTOs.
 */
public final class QueryTypes {

    private QueryTypes() {}

    /**
     * table is the only required component. orderBy and include are typed Object so callers can
     * pass a record, a list of records, a map, or any other value the helpers leave as is.
     */
    public record QueryOptions(
            String table,
            List<String> select,
            Map<String, Object> where,
            Object orderBy,
            Integer limit,
            Integer offset,
            Object include,
            String env,
            String product,
            String database,
            Object transaction,
            String session,
            String cache
    ) {
        public QueryOptions {
            Objects.requireNonNull(table, "table");
        }

        /**
         * Example: table "users", limit 10 and orderBy OrderBy.desc("id") give {table=users,
         * orderBy={column=id, order=DESC}, limit=10}.
         */
        public Map<String, Object> toMap() {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("table", table);
            if (select != null && !select.isEmpty()) {
                m.put("select", select);
            }
            // An empty where map is omitted, the same as null.
            if (where != null && !where.isEmpty()) {
                m.put("where", where);
            }
            if (orderBy != null) {
                m.put("orderBy", orderByToMapPayload(orderBy));
            }
            if (limit != null) {
                m.put("limit", limit);
            }
            if (offset != null) {
                m.put("offset", offset);
            }
            if (include != null) {
                m.put("include", includeToMapPayload(include));
            }
            if (env != null) {
                m.put("env", env);
            }
            if (product != null) {
                m.put("product", product);
            }
            if (database != null) {
                m.put("database", database);
            }
            // transaction is stored as given, without conversion.
            if (transaction != null) {
                m.put("transaction", transaction);
            }
            if (session != null) {
                m.put("session", session);
            }
            if (cache != null) {
                m.put("cache", cache);
            }
            return m;
        }
    }

    /**
     * column is written even if null; order and nulls only when set. asc and desc fill order with
     * uppercase "ASC" or "DESC" and leave nulls unset.
     */
    public record OrderBy(String column, String order, String nulls) {
        public Map<String, Object> toMap() {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("column", column);
            if (order != null) m.put("order", order);
            if (nulls != null) m.put("nulls", nulls);
            return m;
        }

        public static OrderBy asc(String column) {
            return new OrderBy(column, "ASC", null);
        }

        public static OrderBy desc(String column) {
            return new OrderBy(column, "DESC", null);
        }
    }

    public record Include(
            String relation,
            String type,
            String table,
            String foreignKey,
            String primaryKey,
            String through,
            String throughForeignKey,
            String throughRelatedKey,
            List<String> select,
            Map<String, Object> where,
            Object orderBy,
            Integer limit,
            Object include
    ) {
        public Include {
            // relation is the only required component; include can nest further relations and is
            // converted recursively by includeToMapPayload.
            Objects.requireNonNull(relation, "relation");
        }

        public Map<String, Object> toMap() {
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("relation", relation);
            if (type != null) m.put("type", type);
            if (table != null) m.put("table", table);
            if (foreignKey != null) m.put("foreignKey", foreignKey);
            if (primaryKey != null) m.put("primaryKey", primaryKey);
            if (through != null) m.put("through", through);
            if (throughForeignKey != null) m.put("throughForeignKey", throughForeignKey);
            if (throughRelatedKey != null) m.put("throughRelatedKey", throughRelatedKey);
            if (select != null && !select.isEmpty()) m.put("select", select);
            if (where != null && !where.isEmpty()) m.put("where", where);
            if (orderBy != null) m.put("orderBy", orderByToMapPayload(orderBy));
            if (limit != null) m.put("limit", limit);
            if (include != null) m.put("include", includeToMapPayload(include));
            return m;
        }
    }

    public record QueryResult<T>(List<T> data, int count, List<String> fields) {
    }

    /**
     * No component is checked for null here, unlike QueryOptions.
     */
    public record RawQueryOptions(
            String table,
            Object query,
            List<Object> params,
            String collection,
            String env,
            String product,
            String database,
            Object transaction,
            String cache
    ) {
    }

    /**
     * rowsAffected is a nullable Integer, unlike the primitive count.
     */
    public record RawQueryResult<T>(List<T> data, int count, List<String> fields, Integer rowsAffected) {
    }

    /**
     * Carries the options alongside SQL text with params and the Mongo query, projection and sort
     * objects; nothing here requires any of them to be set.
     */
    public record BuiltQuery(
            QueryOptions options,
            String sql,
            List<Object> params,
            Object mongoQuery,
            Object mongoProjection,
            Object mongoSort
    ) {
    }

    /**
     * A list is rebuilt into a new list in which each OrderBy becomes its map and every other
     * element is kept. A single OrderBy becomes one map, and maps or any other value are returned
     * unchanged. Example: [OrderBy.asc("name"), "created_at"] becomes [{column=name, order=ASC},
     * "created_at"].
     */
    private static Object orderByToMapPayload(final Object orderBy) {
        if (orderBy instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            for (Object item : l) {
                if (item instanceof OrderBy o) {
                    out.add(o.toMap());
                } else if (item instanceof Map) {
                    out.add(item);
                } else {
                    out.add(item);
                }
            }
            return out;
        }
        if (orderBy instanceof OrderBy o) {
            return o.toMap();
        }
        if (orderBy instanceof Map) {
            return orderBy;
        }
        return orderBy;
    }

    /**
     * Applies the same rules as orderByToMapPayload to Include records. Because Include.toMap
     * calls this helper for its own include, a list of includes that each hold a further include
     * is converted down to the deepest level.
     */
    private static Object includeToMapPayload(final Object include) {
        if (include instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            for (Object item : l) {
                if (item instanceof Include i) {
                    out.add(i.toMap());
                } else {
                    out.add(item);
                }
            }
            return out;
        }
        if (include instanceof Include i) {
            return i.toMap();
        }
        return include;
    }
}
