/*
 * Translates a dialect-neutral query description (a map with table, select, where, orderBy, limit
 * and offset) into a parameterized SELECT for PostgreSQL, MySQL/MariaDB or Cassandra. MongoDB and
 * DynamoDB options are wrapped and passed through untranslated. buildSqlQuery builds the clauses
 * in SQL order and passes one params list and one placeholder counter through the recursive where
 * builders, so each value appended to params lines up with the next placeholder. PostgreSQL
 * placeholders are numbered $1, $2 and so on; the other dialects use "?", where order alone ties a
 * value to its slot.
 */
package app.zalravan.sdk.database.operators;

import app.zalravan.sdk.database.types.DatabaseType;
import app.zalravan.sdk.database.types.QueryTypes;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class QueryBuilder {

    /**
     * Jackson mapper shared by all instances; only toJson uses it, for the MySQL $contains
     * argument.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Fixed per instance and picks the dialect branch in buildQuery; MYSQL and MARIADB both
     * collapse to the "mysql" dialect string.
     */
    private final DatabaseType databaseType;

    public QueryBuilder(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    /**
     * Fails with a NullPointerException whose message is "options" when options is null, then
     * delegates to the map-based overload.
     */
    public Map<String, Object> buildQuery(QueryTypes.QueryOptions options) {
        return buildQuery(Objects.requireNonNull(options, "options").toMap());
    }

    /**
     * SQL databases get an options/sql/params map. MONGODB and DYNAMODB get a single-entry
     * immutable map holding only the untouched options.
     */
    public Map<String, Object> buildQuery(Map<String, Object> options) {
        return switch (databaseType) {
            case POSTGRESQL -> buildSqlQuery(options, "postgresql");
            case MYSQL, MARIADB -> buildSqlQuery(options, "mysql");
            case CASSANDRA -> buildSqlQuery(options, "cassandra");
            case MONGODB -> Map.of("options", options);
            case DYNAMODB -> Map.of("options", options);
        };
    }

    /**
     * Gives a copy of options["where"] with every key turned into a string. Any other value, or an
     * absent key, yields an immutable empty map, so callers can test isEmpty without null checks.
     */
    public static Map<String, Object> where(Map<String, Object> options) {
        Object where = options.get("where");
        if (where instanceof Map<?, ?> map) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                out.put(String.valueOf(e.getKey()), e.getValue());
            }
            return out;
        }
        return Map.of();
    }

    /**
     * Clause order matters for numbering: WHERE values bind first, then LIMIT, then OFFSET. For
     * example, one where value with a limit and offset on PostgreSQL gives $1, then LIMIT $2, then
     * OFFSET $3, with params in that same order.
     */
    private Map<String, Object> buildSqlQuery(Map<String, Object> options, String dbType) {
        List<Object> params = new ArrayList<>();
        // Shared, mutable 1-based counter for numbered placeholders ($1, $2, ...)
        int[] paramIndex = {1};

        // A missing or non-list "select" gives an empty list, which falls back to "*".
        List<String> select = toStringList(options.get("select"));
        String table = String.valueOf(options.getOrDefault("table", ""));
        String selectClause = select.isEmpty()
                ? "*"
                : String.join(", ", select.stream().map(c -> escapeIdentifier(c, dbType)).toList());

        StringBuilder sql = new StringBuilder("SELECT ")
                .append(selectClause)
                .append(" FROM ")
                .append(String.join(".", Arrays.stream(table.split("\\.", -1)).map(p -> escapeIdentifier(p, dbType)).toList()));

        Map<String, Object> where = where(options);
        if (!where.isEmpty()) {
            // Appends to the shared params and advances paramIndex; only the clause string is read
            // back from the result.
            Map<String, Object> whereResult = buildWhereClause(where, dbType, params, paramIndex);
            sql.append(" WHERE ").append(whereResult.get("clause"));
        }

        Object orderBy = options.get("orderBy");
        // Accepts a single {column, order} map or a list of them; anything else adds no ORDER BY.
        List<String> orderClauses = buildOrderBy(orderBy, dbType);
        if (!orderClauses.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", orderClauses));
        }

        if (options.containsKey("limit")) {
            sql.append(" LIMIT ").append(placeholder(dbType, paramIndex[0]));
            params.add(options.get("limit"));
            paramIndex[0]++;
        }
        // Cassandra gets no OFFSET clause, and its offset value is not bound, which keeps params
        // aligned with the emitted placeholders.
        if (options.containsKey("offset") && !"cassandra".equals(dbType)) {
            sql.append(" OFFSET ").append(placeholder(dbType, paramIndex[0]));
            params.add(options.get("offset"));
            paramIndex[0]++;
        }

        // LinkedHashMap keeps the keys in options, sql, params order for callers that iterate
        // them.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("options", options);
        result.put("sql", sql.toString());
        result.put("params", params);
        return result;
    }

    /**
     * Recursive, and each level joins its own entries with AND. Keys are lowercased only to detect
     * the $and/$or/$nor/$not operators; column names keep their original case. Every bound value
     * is appended to params in the same pass that numbers its placeholder.
     */
    private Map<String, Object> buildWhereClause(Map<String, Object> where, String dbType, List<Object> params, int[] paramIndex) {
        List<String> clauses = new ArrayList<>();
        for (Map.Entry<String, Object> entry : where.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            String normalized = key.toLowerCase(Locale.ROOT);
            // $and, $or and $nor take a list of condition maps, or a map whose entries each become
            // a separate condition. For example, {"$or": [{"a": 1}, {"b": 2}]} on PostgreSQL gives
            // ("a" = $1 OR "b" = $2).
            if (isLogicalKey(normalized, "and", "or", "nor")) {
                List<Map<String, Object>> conditions = normalizeLogicalConditions(value);
                List<String> nested = new ArrayList<>();
                for (Map<String, Object> cond : conditions) {
                    Map<String, Object> r = buildWhereClause(cond, dbType, params, paramIndex);
                    nested.add(String.valueOf(r.get("clause")));
                }
                // $nor reuses the OR join and is then wrapped in NOT below.
                String joiner = isLogicalKey(normalized, "and") ? " AND " : " OR ";
                String clause = "(" + String.join(joiner, nested) + ")";
                if (isLogicalKey(normalized, "nor")) {
                    clause = "NOT " + clause;
                }
                clauses.add(clause);
                continue;
            }

            // $not applies only when its value is a map; that map is built as a nested AND group
            // and negated as a whole.
            if (isLogicalKey(normalized, "not") && value instanceof Map<?, ?> map) {
                Map<String, Object> nested = castStringMap(map);
                Map<String, Object> r = buildWhereClause(nested, dbType, params, paramIndex);
                clauses.add("NOT (" + r.get("clause") + ")");
                continue;
            }

            // A map value is a set of operators on one column, each added as its own AND-ed
            // comparison. For example, {"age": {"$gte": 18, "$lt": 65}} gives "age" >= $1 AND
            // "age" < $2.
            if (value != null && value instanceof Map<?, ?> opsMap) {
                Map<String, Object> ops = castStringMap(opsMap);
                for (Map.Entry<String, Object> opEntry : ops.entrySet()) {
                    clauses.add(buildComparisonClause(key, opEntry.getKey(), opEntry.getValue(), dbType, params, paramIndex));
                }
                continue;
            }

            // A null value matches rows where the column is null, and binds nothing.
            if (value == null) {
                clauses.add(escapeIdentifier(key, dbType) + " IS NULL");
                continue;
            }

            // Any other plain value is an equality test; the counter is read and advanced in one
            // step so the next value gets the following number.
            String ph = placeholder(dbType, paramIndex[0]++);
            clauses.add(escapeIdentifier(key, dbType) + " = " + ph);
            params.add(value);
        }
        // The map holds only the clause; params and paramIndex carry the other results through the
        // caller's shared objects.
        return Map.of("clause", String.join(" AND ", clauses));
    }

    /**
     * The operator name is matched case-insensitively, so $ILike and $ilike are the same.
     */
    private String buildComparisonClause(String field, String operator, Object value, String dbType, List<Object> params, int[] paramIndex) {
        String escapedField = escapeIdentifier(field, dbType);
        String op = operator.toLowerCase(Locale.ROOT);

        // Computed from the current counter for the single-value operators. withParam then binds
        // the value and advances the counter, while the list-based builders compute their own
        // placeholders.
        String ph = placeholder(dbType, paramIndex[0]);

        return switch (op) {
            case "$eq" -> withParam(escapedField + " = " + ph, value, params, paramIndex);
            case "$ne" -> withParam(escapedField + " != " + ph, value, params, paramIndex);
            case "$gt" -> withParam(escapedField + " > " + ph, value, params, paramIndex);
            case "$gte" -> withParam(escapedField + " >= " + ph, value, params, paramIndex);
            case "$lt" -> withParam(escapedField + " < " + ph, value, params, paramIndex);
            case "$lte" -> withParam(escapedField + " <= " + ph, value, params, paramIndex);
            case "$in" -> buildInClause(escapedField, value, dbType, false, params, paramIndex);
            case "$nin", "$not_in" -> buildInClause(escapedField, value, dbType, true, params, paramIndex);
            case "$like" -> withParam(escapedField + " LIKE " + ph, value, params, paramIndex);
            // Other dialects get a case-insensitive match by lowercasing both sides with LOWER.
            case "$ilike" -> withParam("postgresql".equals(dbType)
                    ? escapedField + " ILIKE " + ph
                    : "LOWER(" + escapedField + ") LIKE LOWER(" + ph + ")", value, params, paramIndex);
            // These null tests and $exists bind nothing and leave the counter unchanged. The value
            // only picks the form, and is true for Boolean true or any casing of the string
            // "true".
            case "$isnull", "$is_null" -> escapedField + " IS " + (toBoolean(value) ? "NULL" : "NOT NULL");
            case "$isnotnull", "$is_not_null" -> escapedField + " IS " + (toBoolean(value) ? "NOT NULL" : "NULL");
            case "$between" -> buildBetweenClause(escapedField, value, dbType, params, paramIndex);
            case "$contains" -> buildContainsClause(escapedField, value, dbType, params, paramIndex);
            case "$containedby", "$contained_by" -> {
                if (!"postgresql".equals(dbType)) throw new IllegalArgumentException("$containedBy is not supported for " + dbType);
                yield withParam(escapedField + " <@ " + ph, value, params, paramIndex);
            }
            case "$overlaps" -> {
                if (!"postgresql".equals(dbType)) throw new IllegalArgumentException("$overlaps is not supported for " + dbType);
                yield withParam(escapedField + " && " + ph, value, params, paramIndex);
            }
            case "$regex" -> buildRegexClause(escapedField, value, dbType, params, paramIndex);
            case "$exists" -> escapedField + " IS " + (toBoolean(value) ? "NOT NULL" : "NULL");
            // Unknown operators throw instead of being skipped, so a typo never silently widens
            // the result.
            default -> throw new IllegalArgumentException("Unknown operator: " + operator);
        };
    }

    /**
     * A non-list value is wrapped as a one-element list. PostgreSQL and Cassandra bind the whole
     * list as one parameter; for example, $in [1,2] on PostgreSQL gives "f" = ANY($1) with params
     * [[1,2]]. MySQL gets one placeholder per element.
     */
    private String buildInClause(String field, Object value, String dbType, boolean negated, List<Object> params, int[] paramIndex) {
        List<?> values = value instanceof List<?> l ? l : List.of(value);
        if ("postgresql".equals(dbType)) {
            String ph = placeholder(dbType, paramIndex[0]++);
            params.add(values);
            return field + (negated ? " != ALL(" : " = ANY(") + ph + ")";
        }
        if ("cassandra".equals(dbType)) {
            String ph = placeholder(dbType, paramIndex[0]++);
            // Cassandra binds the whole list, with a single value wrapped, as one parameter.
            params.add(values);
            return field + (negated ? " NOT IN " : " IN ") + ph;
        }
        // An empty list gives a constant clause that binds nothing: IN matches no row and NOT IN
        // matches every row.
        if (values.isEmpty()) return negated ? "1 = 1" : "1 = 0";
        List<String> phs = new ArrayList<>();
        for (Object v : values) {
            phs.add(placeholder(dbType, paramIndex[0]++));
            params.add(v);
        }
        return field + (negated ? " NOT IN (" : " IN (") + String.join(", ", phs) + ")";
    }

    /**
     * Needs a list of at least two elements; extra elements are ignored. For example, [10, 20]
     * gives field BETWEEN $1 AND $2 with params 10, 20. Anything else gives a clause with NULL
     * bounds and binds nothing.
     */
    private String buildBetweenClause(String field, Object value, String dbType, List<Object> params, int[] paramIndex) {
        if (value instanceof List<?> range && range.size() >= 2) {
            String p1 = placeholder(dbType, paramIndex[0]++);
            String p2 = placeholder(dbType, paramIndex[0]++);
            params.add(range.get(0));
            params.add(range.get(1));
            return field + " BETWEEN " + p1 + " AND " + p2;
        }
        return field + " BETWEEN NULL AND NULL";
    }

    /**
     * The placeholder number is taken up front and each branch below binds exactly one value for
     * it.
     */
    private String buildContainsClause(String field, Object value, String dbType, List<Object> params, int[] paramIndex) {
        String p = placeholder(dbType, paramIndex[0]++);
        if ("postgresql".equals(dbType)) {
            // A scalar on PostgreSQL tests array membership, so $contains 5 gives $1 =
            // ANY("tags"); a list uses @> for containment of all its elements.
            if (!(value instanceof List<?>)) {
                params.add(value);
                return p + " = ANY(" + field + ")";
            }
            params.add(value);
            return field + " @> " + p;
        }
        if ("cassandra".equals(dbType)) {
            params.add(value);
            return field + " CONTAINS " + p;
        }
        if ("mysql".equals(dbType)) {
            // MySQL JSON_CONTAINS compares JSON, so the value is bound as its Jackson JSON text.
            params.add(toJson(value));
            return "JSON_CONTAINS(" + field + ", " + p + ")";
        }
        throw new IllegalArgumentException("$contains is not supported for " + dbType);
    }

    /**
     * Like the simple comparisons, this reads the counter here and lets withParam bind the value
     * and advance it.
     */
    private String buildRegexClause(String escapedField, Object value, String dbType, List<Object> params, int[] paramIndex) {
        String ph = placeholder(dbType, paramIndex[0]);
        if ("postgresql".equals(dbType)) {
            return withParam(escapedField + " ~ " + ph, value, params, paramIndex);
        }
        if ("mysql".equals(dbType) || "mariadb".equals(dbType)) {
            return withParam(escapedField + " REGEXP " + ph, value, params, paramIndex);
        }
        throw new IllegalArgumentException("$regex is not supported for " + dbType);
    }

    /**
     * Shared tail of every single-value comparison: binds one value and advances the counter by
     * exactly one.
     */
    private String withParam(String clause, Object value, List<Object> params, int[] paramIndex) {
        params.add(value);
        paramIndex[0]++;
        return clause;
    }

    private List<String> buildOrderBy(Object orderBy, String dbType) {
        List<Map<String, Object>> orders = normalizeOrderBy(orderBy);
        List<String> clauses = new ArrayList<>();
        for (Map<String, Object> order : orders) {
            String col = String.valueOf(order.getOrDefault("column", ""));
            // Only a case-insensitive "DESC" sorts descending; a missing or other value gives ASC.
            // For example, {"column": "created_at", "order": "desc"} gives "created_at" DESC.
            String direction = String.valueOf(order.getOrDefault("order", "ASC")).equalsIgnoreCase("DESC") ? "DESC" : "ASC";
            clauses.add(escapeIdentifier(col, dbType) + " " + direction);
        }
        return clauses;
    }

    /**
     * Null, blank and "*" are returned untouched. Names that start with a double quote or backtick
     * skip JSON-path handling.
     */
    private String escapeIdentifier(String identifier, String dbType) {
        if (identifier == null || identifier.isBlank()) return identifier;
        if ("*".equals(identifier)) return identifier;
        // Unquoted dotted names are treated as JSON paths into a column
        if (identifier.contains(".") && !identifier.startsWith("\"") && !identifier.startsWith("`")) {
            if ("postgresql".equals(dbType)) return formatPostgresJsonPath(identifier);
            if ("mysql".equals(dbType) || "mariadb".equals(dbType)) return formatMySQLJsonPath(identifier);
        }
        if ("cassandra".equals(dbType)) {
            // Cassandra leaves names of only letters, digits and underscores bare and
            // double-quotes the rest, doubling any embedded quote.
            if (identifier.chars().allMatch(c -> Character.isLetterOrDigit(c) || c == '_')) {
                return identifier;
            }
            return "\"" + identifier.replace("\"", "\"\"") + "\"";
        }
        return switch (dbType) {
            case "postgresql" -> "\"" + identifier.replace("\"", "\"\"") + "\"";
            case "mysql", "mariadb" -> "`" + identifier.replace("`", "``") + "`";
            default -> identifier;
        };
    }

    /**
     * The first part is the quoted column, middle parts step in with -> and the last part is read
     * as text with ->>. For example, data.address.city gives "data"->'address'->>'city', and
     * data.name gives "data"->>'name'.
     */
    private static String formatPostgresJsonPath(String field) {
        String[] parts = field.split("\\.", -1);
        if (parts.length < 2) return "\"" + field.replace("\"", "\"\"") + "\"";
        String column = "\"" + parts[0].replace("\"", "\"\"") + "\"";
        if (parts.length == 2) return column + "->>'" + parts[1].replace("'", "''") + "'";
        StringBuilder path = new StringBuilder(column);
        for (int i = 1; i < parts.length - 1; i++) {
            path.append("->'").append(parts[i].replace("'", "''")).append("'");
        }
        path.append("->>'").append(parts[parts.length - 1].replace("'", "''")).append("'");
        return path.toString();
    }

    /**
     * Everything after the first dot becomes one JSON path literal. For example, data.address.city
     * gives JSON_UNQUOTE(JSON_EXTRACT(`data`, '$.address.city')). Backslashes and single quotes
     * are doubled to keep the path inside its string literal.
     */
    private static String formatMySQLJsonPath(String field) {
        String[] parts = field.split("\\.", -1);
        if (parts.length < 2) return "`" + field.replace("`", "``") + "`";
        String column = "`" + parts[0].replace("`", "``") + "`";
        String jsonPath = "$." + String.join(".", Arrays.copyOfRange(parts, 1, parts.length));
        String escapedPath = jsonPath.replace("\\", "\\\\").replace("'", "''");
        return "JSON_UNQUOTE(JSON_EXTRACT(" + column + ", '" + escapedPath + "'))";
    }

    /**
     * Only PostgreSQL uses the index; the counter still advances for "?" dialects, which is
     * harmless there.
     */
    private String placeholder(String dbType, int index) {
        return "postgresql".equals(dbType) ? "$" + index : "?";
    }

    /**
     * Expects n already lowercased, so $AND and $and both match "and".
     */
    private static boolean isLogicalKey(String n, String op) {
        return ("$" + op).equals(n);
    }

    private static boolean isLogicalKey(String n, String a, String b, String c) {
        return isLogicalKey(n, a) || isLogicalKey(n, b) || isLogicalKey(n, c);
    }

    /**
     * Items that are not maps are dropped. A map is split so each entry becomes its own singleton
     * condition; any other value yields no conditions.
     */
    private List<Map<String, Object>> normalizeLogicalConditions(Object value) {
        if (value instanceof List<?> l) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object item : l) {
                if (item instanceof Map<?, ?> m) {
                    out.add(castStringMap(m));
                }
            }
            return out;
        }
        if (value instanceof Map<?, ?> map) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                out.add(Collections.singletonMap(String.valueOf(e.getKey()), e.getValue()));
            }
            return out;
        }
        return List.of();
    }

    /**
     * Non-map items in a list are dropped, and a non-list, non-map value yields no ordering.
     */
    private List<Map<String, Object>> normalizeOrderBy(Object orderBy) {
        if (orderBy instanceof List<?> l) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object item : l) {
                if (item instanceof Map<?, ?> m) {
                    out.add(castStringMap(m));
                }
            }
            return out;
        }
        if (orderBy instanceof Map<?, ?> map) {
            return List.of(castStringMap(map));
        }
        return List.of();
    }

    /**
     * Every element is stringified with String.valueOf, so a null item becomes the text "null".
     */
    private static List<String> toStringList(Object value) {
        if (value instanceof List<?> l) {
            List<String> out = new ArrayList<>();
            for (Object item : l) {
                out.add(String.valueOf(item));
            }
            return out;
        }
        return List.of();
    }

    private static boolean toBoolean(Object value) {
        return Objects.equals(value, true) || "true".equalsIgnoreCase(String.valueOf(value));
    }

    /**
     * The copy preserves the source map's iteration order, so operators and conditions keep that
     * order and their placeholder numbering follows it.
     */
    private static Map<String, Object> castStringMap(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            out.put(String.valueOf(e.getKey()), e.getValue());
        }
        return out;
    }

    /**
     * If Jackson cannot serialize the value, the String.valueOf text is bound instead of failing
     * the query build.
     */
    private static String toJson(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (Exception ignored) {
            return String.valueOf(value);
        }
    }
}
