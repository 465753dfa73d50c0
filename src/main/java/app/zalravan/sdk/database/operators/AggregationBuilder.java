/*
 * Turns one options map into either SQL with a list of bound parameters or a MongoDB aggregation
 * pipeline, and uses the same options for plain aggregates and for GROUP BY queries. The
 * DatabaseType given at construction picks the dialect for every call: PostgreSQL, MySQL/MariaDB
 * and Cassandra share the SQL path, MongoDB gets the pipeline path, and DynamoDB gets its options
 * back unchanged. The SQL path passes one parameter list and a one-element index counter through
 * the WHERE, HAVING, LIMIT and OFFSET steps, so placeholders and values stay in the same order.
 * castStringMap, toStringList and normalizeOrderBy first turn loosely typed option values into
 * string-keyed maps and lists, and absent or wrongly typed values become empty collections.
 */
package app.zalravan.sdk.database.operators;

import app.zalravan.sdk.database.types.AggregationTypes;
import app.zalravan.sdk.database.types.DatabaseType;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Aggregation and GROUP BY query builder.
 */
public class AggregationBuilder {

    /**
     * Shared Jackson mapper, used only by toJson to turn $contains values into JSON text for
     * MySQL.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Fixed for the life of the builder; both public map-based entry points switch on it, so a
     * null here fails at the first build call.
     */
    private final DatabaseType databaseType;

    public AggregationBuilder(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    /**
     * Typed overload: rejects a null options object, then uses its map form so typed and untyped
     * callers share one code path.
     */
    public Map<String, Object> buildAggregation(AggregationTypes.AggregateOptions options) {
        return buildAggregation(Objects.requireNonNull(options, "options").toMap());
    }

    public Map<String, Object> buildGroupBy(AggregationTypes.GroupByOptions options) {
        return buildGroupBy(Objects.requireNonNull(options, "options").toMap());
    }

    /**
     * Builds aggregates over all matching rows with no grouping; groupBy and having in the options
     * are ignored in this mode. MariaDB shares the "mysql" dialect string, so it gets backtick
     * quoting and "?" placeholders.
     */
    public Map<String, Object> buildAggregation(Map<String, Object> options) {
        return switch (databaseType) {
            case POSTGRESQL -> buildSqlAggregation(options, "postgresql", false);
            case MYSQL, MARIADB -> buildSqlAggregation(options, "mysql", false);
            case CASSANDRA -> buildSqlAggregation(options, "cassandra", false);
            case MONGODB -> buildMongoAggregation(options, false);
            // DynamoDB gets no query text, only the options wrapped under "options".
            case DYNAMODB -> Map.of("options", options);
        };
    }

    /**
     * Same dispatch as buildAggregation, but with group mode on, so groupBy columns are selected
     * and grouped and having is applied.
     */
    public Map<String, Object> buildGroupBy(Map<String, Object> options) {
        return switch (databaseType) {
            case POSTGRESQL -> buildSqlAggregation(options, "postgresql", true);
            case MYSQL, MARIADB -> buildSqlAggregation(options, "mysql", true);
            case CASSANDRA -> buildSqlAggregation(options, "cassandra", true);
            case MONGODB -> buildMongoAggregation(options, true);
            case DYNAMODB -> Map.of("options", options);
        };
    }

    /**
     * Adds up a field across in-memory rows as a double, whatever numeric type each value has.
     * Rows where the field is missing, null or not a Number are skipped, so an empty list or a
     * column of strings gives 0.0. Example: values 2 (Integer), 1.5 (Double) and "x" give 3.5.
     */
    public static Number sum(List<Map<String, Object>> rows, String field) {
        double total = 0;
        for (Map<String, Object> row : rows) {
            Object val = row.get(field);
            if (val instanceof Number n) {
                total += n.doubleValue();
            }
        }
        return total;
    }

    /**
     * Builds clauses in the fixed SQL order SELECT, FROM, WHERE, GROUP BY, HAVING, ORDER BY,
     * LIMIT, OFFSET, and binds values in that same order. Example for PostgreSQL with where
     * {status: "a"}, having {total: {$gt: 5}} and limit 10: WHERE "status" = $1 ... HAVING "total"
     * > $2 LIMIT $3, with params [a, 5, 10].
     */
    private Map<String, Object> buildSqlAggregation(Map<String, Object> options, String dbType, boolean groupByMode) {
        List<Object> params = new ArrayList<>();
        // A one-element array so the WHERE and HAVING helpers can advance the shared counter.
        // PostgreSQL placeholders are numbered from $1 and each bound value must take the next
        // number.
        int[] paramIndex = new int[] { 1 };

        // A missing table gives an empty name, and escapeIdentifier returns blank names unquoted.
        String table = String.valueOf(options.getOrDefault("table", ""));
        Map<String, Object> operations = castStringMap(options.get("operations"));
        List<String> selectClauses = buildAggregationSelectClauses(operations, dbType);

        List<String> groupByCols = toStringList(options.get("groupBy"));
        List<String> select = new ArrayList<>();

        // In group mode the group columns come first in the select list, before the aggregate
        // expressions, matching the GROUP BY list below.
        if (groupByMode) {
            for (String col : groupByCols) {
                select.add(escapeIdentifier(col, dbType));
            }
        }

        select.addAll(selectClauses);

        StringBuilder sql = new StringBuilder("SELECT ")
                .append(String.join(", ", select))
                .append(" FROM ")
                .append(escapeIdentifier(table, dbType));

        // Built before HAVING, so WHERE values always take the lower placeholder numbers.
        Map<String, Object> where = castStringMap(options.get("where"));
        if (!where.isEmpty()) {
            Map<String, Object> whereResult = buildWhereClause(where, dbType, params, paramIndex);
            sql.append(" WHERE ").append(whereResult.get("clause"));
        }

        // GROUP BY needs group mode and at least one column; with none, group mode gives one
        // aggregate row like plain mode.
        if (groupByMode && !groupByCols.isEmpty()) {
            sql.append(" GROUP BY ")
                    .append(String.join(", ", groupByCols.stream().map(c -> escapeIdentifier(c, dbType)).toList()));
        }

        Map<String, Object> having = castStringMap(options.get("having"));
        // Cassandra gets no HAVING clause even in group mode, so having conditions are dropped for
        // it rather than rejected.
        if (groupByMode && !having.isEmpty() && !"cassandra".equals(dbType)) {
            Map<String, Object> havingBuilt = buildHavingClause(having, dbType, params, paramIndex);
            sql.append(" HAVING ").append(havingBuilt.get("clause"));
        }

        List<Map<String, Object>> orderBy = normalizeOrderBy(options.get("orderBy"));
        if (!orderBy.isEmpty()) {
            List<String> orderClauses = new ArrayList<>();
            for (Map<String, Object> order : orderBy) {
                String col = String.valueOf(order.getOrDefault("column", ""));
                String dir = String.valueOf(order.getOrDefault("order", "ASC"));
                // Any direction other than a case-insensitive "DESC" becomes ASC, so only those
                // two keywords ever reach the SQL text.
                dir = dir.equalsIgnoreCase("DESC") ? "DESC" : "ASC";
                orderClauses.add(escapeIdentifier(col, dbType) + " " + dir);
            }
            sql.append(" ORDER BY ").append(String.join(", ", orderClauses));
        }

        // The limit is bound as a parameter, not inlined, and it takes the next number after all
        // WHERE and HAVING values.
        if (options.containsKey("limit")) {
            sql.append(" LIMIT ").append(placeholder(dbType, paramIndex[0]));
            params.add(options.get("limit"));
            paramIndex[0] += 1;
        }

        // Cassandra keeps LIMIT but gets no OFFSET; an offset option is silently left out for it.
        if (options.containsKey("offset") && !"cassandra".equals(dbType)) {
            sql.append(" OFFSET ").append(placeholder(dbType, paramIndex[0]));
            params.add(options.get("offset"));
            paramIndex[0] += 1;
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("options", options);
        result.put("sql", sql.toString());
        result.put("params", params);
        return result;
    }

    /**
     * Plain-mode pipeline: an optional $match, then one $group over the whole collection, then a
     * $project that keeps only the aggregate aliases.
     */
    private Map<String, Object> buildMongoAggregation(Map<String, Object> options, boolean groupByMode) {
        if (groupByMode) {
            return buildMongoGroupByPipeline(options);
        }

        List<Object> pipeline = new ArrayList<>();

        Map<String, Object> where = castStringMap(options.get("where"));
        if (!where.isEmpty()) {
            pipeline.add(Map.of("$match", buildMongoMatch(where)));
        }

        Map<String, Object> groupStage = new LinkedHashMap<>();
        // A null _id puts every matching document in a single group; a LinkedHashMap is needed
        // because Map.of rejects null values.
        groupStage.put("_id", null);

        Map<String, Object> operations = castStringMap(options.get("operations"));
        for (Map.Entry<String, Object> op : operations.entrySet()) {
            groupStage.putAll(buildMongoAggregationField(op.getKey(), castStringMap(op.getValue())));
        }

        pipeline.add(Map.of("$group", groupStage));

        // Hides _id and keeps each alias, so the output document holds only the named aggregates.
        Map<String, Object> projectStage = new LinkedHashMap<>();
        projectStage.put("_id", 0);
        for (String alias : operations.keySet()) {
            projectStage.put(alias, 1);
        }
        pipeline.add(Map.of("$project", projectStage));

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("options", options);
        result.put("pipeline", pipeline);
        return result;
    }

    /**
     * Stage order matters here: $match filters raw documents, $group builds the aliases, the
     * having $match can then test those aliases, and $sort, $skip, $limit and the final $project
     * run on grouped results.
     */
    private Map<String, Object> buildMongoGroupByPipeline(Map<String, Object> options) {
        List<Object> pipeline = new ArrayList<>();

        Map<String, Object> where = castStringMap(options.get("where"));
        if (!where.isEmpty()) {
            pipeline.add(Map.of("$match", buildMongoMatch(where)));
        }

        List<String> groupByCols = toStringList(options.get("groupBy"));
        // Each group column becomes a field of the composite _id. Example: groupBy [region, year]
        // gives _id {region: "$region", year: "$year"}.
        Map<String, Object> groupId = new LinkedHashMap<>();
        for (String col : groupByCols) {
            groupId.put(col, "$" + col);
        }

        Map<String, Object> groupStage = new LinkedHashMap<>();
        groupStage.put("_id", groupId);

        Map<String, Object> operations = castStringMap(options.get("operations"));
        for (Map.Entry<String, Object> op : operations.entrySet()) {
            groupStage.putAll(buildMongoAggregationField(op.getKey(), castStringMap(op.getValue())));
        }

        pipeline.add(Map.of("$group", groupStage));

        // Having runs as a second $match after $group, because aggregate aliases exist only from
        // that stage on.
        Map<String, Object> having = castStringMap(options.get("having"));
        if (!having.isEmpty()) {
            pipeline.add(Map.of("$match", buildMongoHaving(having)));
        }

        List<Map<String, Object>> orderBys = normalizeOrderBy(options.get("orderBy"));
        if (!orderBys.isEmpty()) {
            Map<String, Object> sortStage = new LinkedHashMap<>();
            for (Map<String, Object> order : orderBys) {
                String col = String.valueOf(order.getOrDefault("column", ""));
                int dir = "DESC".equalsIgnoreCase(String.valueOf(order.getOrDefault("order", "ASC"))) ? -1 : 1;
                // Until the final $project, group columns live only inside _id, so sorting by them
                // needs the "_id." prefix. Example: orderBy {column: region, order: desc} gives
                // $sort {"_id.region": -1}, while an aggregate alias is used as is.
                String sortKey = groupByCols.contains(col) ? "_id." + col : col;
                sortStage.put(sortKey, dir);
            }
            pipeline.add(Map.of("$sort", sortStage));
        }

        // $skip comes before $limit, so offset 20 and limit 10 return the 21st to 30th groups.
        if (options.containsKey("offset")) {
            pipeline.add(Map.of("$skip", options.get("offset")));
        }
        if (options.containsKey("limit")) {
            pipeline.add(Map.of("$limit", options.get("limit")));
        }

        // Lifts each group column out of _id to the top level (region: "$_id.region") and keeps
        // the aggregate aliases, so rows look like the SQL GROUP BY output.
        Map<String, Object> projectStage = new LinkedHashMap<>();
        projectStage.put("_id", 0);
        for (String col : groupByCols) {
            projectStage.put(col, "$_id." + col);
        }
        for (String alias : operations.keySet()) {
            projectStage.put(alias, 1);
        }
        pipeline.add(Map.of("$project", projectStage));

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("options", options);
        result.put("pipeline", pipeline);
        return result;
    }

    /**
     * One SELECT expression per operations entry, in the map's iteration order, with the entry key
     * as the column alias.
     */
    private List<String> buildAggregationSelectClauses(Map<String, Object> operations, String dbType) {
        List<String> clauses = new ArrayList<>();
        for (Map.Entry<String, Object> entry : operations.entrySet()) {
            clauses.add(buildSingleAggregation(entry.getKey(), castStringMap(entry.getValue()), dbType));
        }
        return clauses;
    }

    /**
     * The operation keys are tested in a fixed order and the first match wins, so a map holding
     * both $count and $sum yields COUNT only. An operation map with none of these keys throws.
     */
    private String buildSingleAggregation(String alias, Map<String, Object> operation, String dbType) {
        String escapedAlias = escapeIdentifier(alias, dbType);

        if (operation.containsKey("$count")) {
            Object col = operation.get("$count");
            // Only the literal "*" stays bare; any other value is stringified and quoted as a
            // column name.
            String target = Objects.equals(col, "*") ? "*" : escapeIdentifier(String.valueOf(col), dbType);
            return "COUNT(" + target + ") AS " + escapedAlias;
        }
        if (operation.containsKey("$sum")) {
            return "SUM(" + escapeIdentifier(String.valueOf(operation.get("$sum")), dbType) + ") AS " + escapedAlias;
        }
        if (operation.containsKey("$avg")) {
            return "AVG(" + escapeIdentifier(String.valueOf(operation.get("$avg")), dbType) + ") AS " + escapedAlias;
        }
        if (operation.containsKey("$min")) {
            return "MIN(" + escapeIdentifier(String.valueOf(operation.get("$min")), dbType) + ") AS " + escapedAlias;
        }
        if (operation.containsKey("$max")) {
            return "MAX(" + escapeIdentifier(String.valueOf(operation.get("$max")), dbType) + ") AS " + escapedAlias;
        }
        if (operation.containsKey("$arrayAgg")) {
            // Throws for MySQL and Cassandra instead of emitting an ARRAY_AGG call.
            if (!"postgresql".equals(dbType)) {
                throw new IllegalArgumentException("$arrayAgg is only supported in PostgreSQL");
            }
            return "ARRAY_AGG(" + escapeIdentifier(String.valueOf(operation.get("$arrayAgg")), dbType) + ") AS " + escapedAlias;
        }
        // $stringAgg and $groupConcat are handled the same way; the dialect, not the key, decides
        // whether STRING_AGG or GROUP_CONCAT is emitted.
        if (operation.containsKey("$stringAgg")) {
            return buildStringAggregation(alias, castStringMap(operation.get("$stringAgg")), dbType);
        }
        if (operation.containsKey("$groupConcat")) {
            return buildStringAggregation(alias, castStringMap(operation.get("$groupConcat")), dbType);
        }

        throw new IllegalArgumentException("Unsupported aggregation operation for alias: " + alias);
    }

    /**
     * The column comes from "column", and the separator is read from "separator", then
     * "delimiter", then defaults to a comma.
     */
    private String buildStringAggregation(String alias, Map<String, Object> opts, String dbType) {
        String col = escapeIdentifier(String.valueOf(opts.getOrDefault("column", "")), dbType);
        // The delimiter is inlined as a string literal, so quotes are escaped
        String delimiter = String.valueOf(opts.getOrDefault("separator", opts.getOrDefault("delimiter", ",")))
                .replace("'", "''");
        String escapedAlias = escapeIdentifier(alias, dbType);

        return switch (dbType) {
            case "postgresql" -> "STRING_AGG(" + col + ", '" + delimiter + "') AS " + escapedAlias;
            // MySQL string literals also treat backslash as an escape character, so backslashes
            // are doubled here on top of the quote doubling. Example: separator a'b\ becomes
            // 'a''b\\'.
            case "mysql", "mariadb" -> "GROUP_CONCAT(" + col + " SEPARATOR '" + delimiter.replace("\\", "\\\\")
                    + "') AS " + escapedAlias;
            case "cassandra" -> throw new IllegalArgumentException("String aggregation is not supported for cassandra");
            default -> "GROUP_CONCAT(" + col + ") AS " + escapedAlias;
        };
    }

    /**
     * Each having entry maps an aggregate alias to either a scalar, which means equality, or an
     * operator map, where each operator adds its own clause. All clauses are joined with AND.
     * Example for PostgreSQL with the counter at 2: {total: {$gte: 10, $lt: 100}} gives "total" >=
     * $2 AND "total" < $3.
     */
    private Map<String, Object> buildHavingClause(Map<String, Object> having, String dbType, List<Object> params,
            int[] paramIndex) {
        List<String> clauses = new ArrayList<>();
        for (Map.Entry<String, Object> entry : having.entrySet()) {
            String alias = escapeIdentifier(entry.getKey(), dbType);
            Object cond = entry.getValue();

            if (cond instanceof Map<?, ?> map) {
                Map<String, Object> condition = castStringMap(map);
                for (Map.Entry<String, Object> c : condition.entrySet()) {
                    String op = c.getKey();
                    Object value = c.getValue();
                    // The placeholder is taken and the value bound before the switch, so every
                    // operator, including unknown ones that fall back to "=", binds exactly one
                    // value.
                    String ph = placeholder(dbType, paramIndex[0]++);
                    params.add(value);
                    String clause = switch (op.toLowerCase()) {
                        case "$gt" -> alias + " > " + ph;
                        case "$gte" -> alias + " >= " + ph;
                        case "$lt" -> alias + " < " + ph;
                        case "$lte" -> alias + " <= " + ph;
                        case "$ne" -> alias + " != " + ph;
                        default -> alias + " = " + ph;
                    };
                    clauses.add(clause);
                }
                continue;
            }

            // A scalar condition is plain equality and still takes one placeholder.
            String ph = placeholder(dbType, paramIndex[0]++);
            params.add(cond);
            clauses.add(alias + " = " + ph);
        }

        return Map.of("clause", String.join(" AND ", clauses));
    }

    /**
     * Returns a single-entry map alias to accumulator, ready to merge into the $group stage. Field
     * names get a "$" prefix to become field paths. An unsupported operation returns an empty map
     * and adds nothing to the group.
     */
    private Map<String, Object> buildMongoAggregationField(String alias, Map<String, Object> operation) {
        if (operation.containsKey("$count")) {
            Object count = operation.get("$count");
            // Counting "*" adds 1 per document in the group.
            if (Objects.equals(count, "*")) {
                return Map.of(alias, Map.of("$sum", 1));
            }
            List<Object> cond = new ArrayList<>();
            // Counting a column adds 1 only when the field is not equal to null, using $cond
            // [test, 1, 0]. Arrays.asList is used because List.of rejects the null element.
            cond.add(Map.of("$ne", Arrays.asList("$" + count, null)));
            cond.add(1);
            cond.add(0);
            return Map.of(alias, Map.of("$sum", Map.of("$cond", cond)));
        }
        if (operation.containsKey("$sum")) {
            return Map.of(alias, Map.of("$sum", "$" + operation.get("$sum")));
        }
        if (operation.containsKey("$avg")) {
            return Map.of(alias, Map.of("$avg", "$" + operation.get("$avg")));
        }
        if (operation.containsKey("$min")) {
            return Map.of(alias, Map.of("$min", "$" + operation.get("$min")));
        }
        if (operation.containsKey("$max")) {
            return Map.of(alias, Map.of("$max", "$" + operation.get("$max")));
        }
        if (operation.containsKey("$arrayAgg")) {
            return Map.of(alias, Map.of("$push", "$" + operation.get("$arrayAgg")));
        }
        // String aggregation only gathers the column's values into an array with $push; no
        // separator is applied on this path.
        if (operation.containsKey("$stringAgg")) {
            return Map.of(alias, Map.of("$push", "$" + castStringMap(operation.get("$stringAgg")).get("column")));
        }
        if (operation.containsKey("$groupConcat")) {
            return Map.of(alias, Map.of("$push", "$" + castStringMap(operation.get("$groupConcat")).get("column")));
        }
        // Unknown operations give an empty map, so the putAll in the callers adds nothing for that
        // alias.
        return Map.of();
    }

    /**
     * Turns a where map into a MongoDB query document. Logical keys are matched case-insensitively
     * and built recursively, field maps go through translateMongoOperators, and any other value is
     * kept as plain equality. Output keys follow input order, and a later entry with the same key
     * replaces an earlier one.
     */
    private Map<String, Object> buildMongoMatch(Map<String, Object> where) {
        Map<String, Object> match = new LinkedHashMap<>();

        for (Map.Entry<String, Object> entry : where.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            String nk = key.toLowerCase();

            // $and takes either a list of condition maps, where non-map items are skipped, or one
            // map, where each entry becomes its own sub-condition. Example: {$and: {a: 1, b: 2}}
            // gives $and [{a: 1}, {b: 2}].
            if ("$and".equals(nk)) {
                List<Map<String, Object>> andConditions = new ArrayList<>();
                if (value instanceof List<?> list) {
                    for (Object item : list) {
                        if (item instanceof Map<?, ?> m) {
                            andConditions.add(buildMongoMatch(castStringMap(m)));
                        }
                    }
                } else if (value instanceof Map<?, ?> map) {
                    // Each map entry is split into a one-field map so it becomes a separate clause
                    // of the $and.
                    for (Map.Entry<?, ?> e : map.entrySet()) {
                        andConditions.add(buildMongoMatch(Collections.singletonMap(String.valueOf(e.getKey()), e.getValue())));
                    }
                }
                match.put("$and", andConditions);
                continue;
            }

            if ("$or".equals(nk)) {
                List<Map<String, Object>> orConditions = new ArrayList<>();
                if (value instanceof List<?> list) {
                    for (Object item : list) {
                        if (item instanceof Map<?, ?> m) {
                            orConditions.add(buildMongoMatch(castStringMap(m)));
                        }
                    }
                } else if (value instanceof Map<?, ?> map) {
                    for (Map.Entry<?, ?> e : map.entrySet()) {
                        orConditions.add(buildMongoMatch(Collections.singletonMap(String.valueOf(e.getKey()), e.getValue())));
                    }
                }
                match.put("$or", orConditions);
                continue;
            }

            // MongoDB has no top-level $not, so the negation is pushed onto each field. Example:
            // {$not: {age: {$gt: 5}}} becomes {age: {$not: {$gt: 5}}}. A $not whose value is not a
            // map falls through and is treated as an ordinary field.
            if ("$not".equals(nk) && value instanceof Map<?, ?> sub) {
                Map<String, Object> notCondition = buildMongoMatch(castStringMap(sub));
                for (Map.Entry<String, Object> e : notCondition.entrySet()) {
                    match.put(e.getKey(), Map.of("$not", e.getValue()));
                }
                continue;
            }

            // Unlike $and and $or, a single map under $nor stays as one sub-condition instead of
            // being split per entry.
            if ("$nor".equals(nk)) {
                List<Map<String, Object>> nor = new ArrayList<>();
                if (value instanceof List<?> list) {
                    for (Object item : list) {
                        if (item instanceof Map<?, ?> m) {
                            nor.add(buildMongoMatch(castStringMap(m)));
                        }
                    }
                } else if (value instanceof Map<?, ?> m) {
                    nor.add(buildMongoMatch(castStringMap(m)));
                } else {
                    nor.add(buildMongoMatch(Map.of("_v", value)));
                }
                match.put("$nor", nor);
                continue;
            }

            // A map value is read as an operator map for that field. Example: {age: {$between: [1,
            // 9]}} becomes {age: {$gte: 1, $lte: 9}}.
            if (value instanceof Map<?, ?> m && !(value instanceof Date)) {
                match.put(key, translateMongoOperators(castStringMap(m)));
                continue;
            }

            match.put(key, value);
        }

        return match;
    }

    /**
     * Maps SQL-style operator names to MongoDB query operators. Names are matched
     * case-insensitively, but unrecognized operators are copied under their original spelling.
     * Several inputs can write the same output key, for example $like and $ilike both set $regex,
     * and then the later one in iteration order wins.
     */
    private Map<String, Object> translateMongoOperators(Map<String, Object> conditions) {
        Map<String, Object> result = new LinkedHashMap<>();

        for (Map.Entry<String, Object> e : conditions.entrySet()) {
            String op = e.getKey();
            Object val = e.getValue();
            String no = op.toLowerCase();

            switch (no) {
                case "$eq" -> result.put("$eq", val);
                case "$ne" -> result.put("$ne", val);
                // A nested operator map is negated as a whole; a scalar $not becomes inequality.
                case "$not" -> {
                    if (val instanceof Map<?, ?> m) {
                        result.put("$not", translateMongoOperators(castStringMap(m)));
                    } else {
                        result.put("$ne", val);
                    }
                }
                case "$gt" -> result.put("$gt", val);
                case "$gte" -> result.put("$gte", val);
                case "$lt" -> result.put("$lt", val);
                case "$lte" -> result.put("$lte", val);
                case "$in" -> result.put("$in", val);
                case "$nin", "$not_in" -> result.put("$nin", val);
                // LIKE patterns become anchored regexes, so "a%" matches only values that start
                // with "a", not any value that contains it.
                case "$like" -> {
                    String pat = likeToRegexPattern(String.valueOf(val));
                    result.put("$regex", pat);
                }
                case "$ilike" -> {
                    String pat = likeToRegexPattern(String.valueOf(val));
                    result.put("$regex", pat);
                    result.put("$options", "i");
                }
                // Only Boolean.TRUE selects $eq null; false, null or any other value selects $ne
                // null.
                case "$is_null", "$isnull" -> {
                    if (Boolean.TRUE.equals(val)) {
                        result.put("$eq", null);
                    } else {
                        result.put("$ne", null);
                    }
                }
                case "$is_not_null", "$isnotnull" -> {
                    if (Boolean.TRUE.equals(val)) {
                        result.put("$ne", null);
                    } else {
                        result.put("$eq", null);
                    }
                }
                // Expands to an inclusive $gte/$lte pair from the first two list elements and
                // ignores any extras. A non-list or shorter list adds nothing, which drops the
                // range condition for that field.
                case "$between" -> {
                    if (val instanceof List<?> range && range.size() >= 2) {
                        result.put("$gte", range.get(0));
                        result.put("$lte", range.get(1));
                    }
                }
                // Matches array fields that hold at least one element equal to the value.
                case "$contains" -> result.put("$elemMatch", Map.of("$eq", val));
                case "$regex" -> result.put("$regex", val);
                case "$exists" -> result.put("$exists", val);
                // Unknown operators pass through untouched, including their original letter case.
                default -> result.put(op, val);
            }
        }

        return result;
    }

    /**
     * Converts a SQL LIKE pattern to a full-match regex: % becomes .*, _ becomes one
     * any-character, regex metacharacters are backslash-escaped, and ^ and $ anchor both ends.
     * Example: "5.0_%" gives "^5\.0..*$".
     */
    private static String likeToRegexPattern(String like) {
        StringBuilder sb = new StringBuilder("^");
        for (char c : like.toCharArray()) {
            if (c == '%') {
                sb.append(".*");
            } else if (c == '_') {
                sb.append('.');
            } else if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) {
                // Escaping keeps characters such as "." or "(" literal in the regex, as they are
                // in LIKE.
                sb.append('\\').append(c);
            } else {
                sb.append(c);
            }
        }
        return sb.append('$').toString();
    }

    /**
     * Having conditions for MongoDB: each alias gets an operator map or direct equality. Unlike
     * buildMongoMatch, $and, $or, $not and $nor get no special handling here.
     */
    private Map<String, Object> buildMongoHaving(Map<String, Object> having) {
        Map<String, Object> match = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : having.entrySet()) {
            String alias = e.getKey();
            if (e.getValue() instanceof Map<?, ?> m) {
                match.put(alias, translateMongoOperators(castStringMap(m)));
            } else {
                match.put(alias, e.getValue());
            }
        }
        return match;
    }

    /**
     * Every top-level entry is ANDed. A map value adds one comparison per operator, in iteration
     * order, and values are bound as they are met, so params order matches placeholder order.
     * Example for MySQL: {age: {$gte: 18, $lt: 65}, city: "Oslo"} gives `age` >= ? AND `age` < ?
     * AND `city` = ?, with params [18, 65, Oslo].
     */
    private Map<String, Object> buildWhereClause(Map<String, Object> where, String dbType, List<Object> params,
            int[] paramIndex) {
        List<String> clauses = new ArrayList<>();

        for (Map.Entry<String, Object> entry : where.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (value instanceof Map<?, ?> opMap) {
                for (Map.Entry<String, Object> op : castStringMap(opMap).entrySet()) {
                    String clause = buildWhereComparison(key, op.getKey(), op.getValue(), dbType, params, paramIndex);
                    clauses.add(clause);
                }
                continue;
            }

            // A null value matches rows where the column is null, and binds nothing.
            if (value == null) {
                // No placeholder is used, so the counter is not advanced.
                clauses.add(escapeIdentifier(key, dbType) + " IS NULL");
                continue;
            }

            // Post-increment: the current number is used for this value and the counter moves to
            // the next one.
            String ph = placeholder(dbType, paramIndex[0]++);
            params.add(value);
            clauses.add(escapeIdentifier(key, dbType) + " = " + ph);
        }

        return Map.of("clause", String.join(" AND ", clauses));
    }

    /**
     * Builds one SQL comparison for a field and operator, matched case-insensitively, and binds
     * its value. Every branch that adds a parameter also advances the shared counter by one, so
     * PostgreSQL numbering stays in step with the params list.
     */
    private String buildWhereComparison(String field, String operator, Object value, String dbType, List<Object> params,
            int[] paramIndex) {
        String escapedField = escapeIdentifier(field, dbType);
        String op = operator.toLowerCase();

        // Computed once from the current counter. Branches that bind nothing, such as the null
        // checks and $exists, leave it unused and the counter unchanged.
        String ph = placeholder(dbType, paramIndex[0]);
        switch (op) {
            case "$eq" -> {
                params.add(value);
                paramIndex[0] += 1;
                return escapedField + " = " + ph;
            }
            case "$ne" -> {
                params.add(value);
                paramIndex[0] += 1;
                return escapedField + " != " + ph;
            }
            case "$gt" -> {
                params.add(value);
                paramIndex[0] += 1;
                return escapedField + " > " + ph;
            }
            case "$gte" -> {
                params.add(value);
                paramIndex[0] += 1;
                return escapedField + " >= " + ph;
            }
            case "$lt" -> {
                params.add(value);
                paramIndex[0] += 1;
                return escapedField + " < " + ph;
            }
            case "$lte" -> {
                params.add(value);
                paramIndex[0] += 1;
                return escapedField + " <= " + ph;
            }
            case "$like" -> {
                params.add(value);
                paramIndex[0] += 1;
                return escapedField + " LIKE " + ph;
            }
            case "$ilike" -> {
                params.add(value);
                paramIndex[0] += 1;
                if ("postgresql".equals(dbType)) {
                    return escapedField + " ILIKE " + ph;
                }
                return "LOWER(" + escapedField + ") LIKE LOWER(" + ph + ")";
            }
            // The whole value is bound as a single parameter: PostgreSQL compares with = ANY
            // against one array, MySQL wraps the one placeholder in parentheses, and Cassandra
            // uses IN followed by a bare placeholder.
            case "$in" -> {
                params.add(value);
                paramIndex[0] += 1;
                if ("cassandra".equals(dbType)) {
                    return escapedField + " IN " + ph;
                }
                return "postgresql".equals(dbType) ? escapedField + " = ANY(" + ph + ")" : escapedField + " IN (" + ph + ")";
            }
            case "$nin", "$not_in" -> {
                params.add(value);
                paramIndex[0] += 1;
                return "postgresql".equals(dbType)
                        ? escapedField + " != ALL(" + ph + ")"
                        : escapedField + " NOT IN (" + ph + ")";
            }
            // Only Boolean.TRUE gives IS NULL; false, null or any other value gives IS NOT NULL.
            // Nothing is bound.
            case "$is_null", "$isnull" -> {
                return escapedField + " IS " + (Boolean.TRUE.equals(value) ? "NULL" : "NOT NULL");
            }
            case "$is_not_null", "$isnotnull" -> {
                return escapedField + " IS " + (Boolean.TRUE.equals(value) ? "NOT NULL" : "NULL");
            }
            // Takes its own two placeholders instead of the shared one, binding the first two list
            // elements. Example for PostgreSQL with the counter at 3: [10, 20] gives BETWEEN $3
            // AND $4, and the counter ends at 5.
            case "$between" -> {
                if (value instanceof List<?> range && range.size() >= 2) {
                    String p1 = placeholder(dbType, paramIndex[0]++);
                    String p2 = placeholder(dbType, paramIndex[0]++);
                    params.add(range.get(0));
                    params.add(range.get(1));
                    return escapedField + " BETWEEN " + p1 + " AND " + p2;
                }
                // A malformed range binds nothing. Comparing with NULL is never true in SQL, so
                // this clause matches no rows.
                return escapedField + " BETWEEN NULL AND NULL";
            }
            // Containment depends on the dialect: PostgreSQL uses @>, Cassandra uses CONTAINS on
            // collections, and MySQL uses JSON_CONTAINS.
            case "$contains" -> {
                if ("postgresql".equals(dbType)) {
                    params.add(value);
                    paramIndex[0] += 1;
                    return escapedField + " @> " + ph;
                }
                if ("cassandra".equals(dbType)) {
                    params.add(value);
                    paramIndex[0] += 1;
                    return escapedField + " CONTAINS " + ph;
                }
                // JSON_CONTAINS needs a JSON document as its candidate, so the value is bound as
                // JSON text made by toJson.
                params.add(toJson(value));
                paramIndex[0] += 1;
                return "JSON_CONTAINS(" + escapedField + ", " + ph + ")";
            }
            case "$containedby", "$contained_by" -> {
                if (!"postgresql".equals(dbType)) {
                    throw new IllegalArgumentException("$containedBy is not supported for " + dbType);
                }
                params.add(value);
                paramIndex[0] += 1;
                return escapedField + " <@ " + ph;
            }
            case "$overlaps" -> {
                if (!"postgresql".equals(dbType)) {
                    throw new IllegalArgumentException("$overlaps is not supported for " + dbType);
                }
                params.add(value);
                paramIndex[0] += 1;
                return escapedField + " && " + ph;
            }
            case "$regex" -> {
                params.add(value);
                paramIndex[0] += 1;
                if ("postgresql".equals(dbType)) {
                    return escapedField + " ~ " + ph;
                }
                if ("mysql".equals(dbType) || "mariadb".equals(dbType)) {
                    return escapedField + " REGEXP " + ph;
                }
                throw new IllegalArgumentException("$regex is not supported for " + dbType);
            }
            case "$exists" -> {
                return escapedField + " IS " + (Boolean.TRUE.equals(value) ? "NOT NULL" : "NULL");
            }
            default -> {
                params.add(value);
                paramIndex[0] += 1;
                return escapedField + " = " + ph;
            }
        }
    }

    /**
     * Quotes one identifier for the dialect. PostgreSQL uses double quotes and MySQL uses
     * backticks, doubling any embedded quote character, while Cassandra names go through
     * unchanged. Example: my"col becomes "my""col" in PostgreSQL. A dotted name such as t.col is
     * quoted as one identifier.
     */
    private String escapeIdentifier(String identifier, String dbType) {
        if (identifier == null || identifier.isBlank()) {
            return identifier;
        }
        if ("*".equals(identifier)) {
            return identifier;
        }

        // Null and blank names come back as they are, and "*" stays bare so COUNT(*) keeps
        // working.
        return switch (dbType) {
            case "postgresql" -> "\"" + identifier.replace("\"", "\"\"") + "\"";
            case "mysql" -> "`" + identifier.replace("`", "``") + "`";
            default -> identifier;
        };
    }

    /**
     * PostgreSQL uses numbered $n placeholders; the other dialects use positional "?" and ignore
     * the index.
     */
    private String placeholder(String dbType, int index) {
        return "postgresql".equals(dbType) ? "$" + index : "?";
    }

    /**
     * A non-list, including null, gives an empty list. Items are stringified, so a null item
     * becomes "null".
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

    /**
     * Accepts a list of order maps, dropping non-map items, or a single map as a one-element list;
     * anything else means no ordering.
     */
    private static List<Map<String, Object>> normalizeOrderBy(Object orderBy) {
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
     * Copies any map into a new insertion-ordered map with stringified keys, so callers can read
     * and iterate it without changing the caller's options. A non-map, including null, gives an
     * empty immutable map.
     */
    private static Map<String, Object> castStringMap(Object maybeMap) {
        if (maybeMap instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                out.put(String.valueOf(e.getKey()), e.getValue());
            }
            return out;
        }
        return Map.of();
    }

    /**
     * Serializes with Jackson; if serialization throws, it falls back to the value's toString
     * text.
     */
    private static String toJson(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (Exception ignored) {
            return String.valueOf(value);
        }
    }
}
