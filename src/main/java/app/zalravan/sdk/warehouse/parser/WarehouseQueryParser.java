/*
 * Validates raw wire-format query maps and turns them into WarehouseQueryAst records. validate
 * gathers every problem as a message rather than stopping at the first, and parse calls it first,
 * throwing QueryValidationError with the whole list. Only then does parse cast and read the map,
 * so a map that passes validation has a Map under from and under each map-shaped join's source.
 * Data sources take env and product from the shared DataSourceRegistry by tag. Sources without an
 * alias get one from a counter that lives as long as the parser instance.
 */
package app.zalravan.sdk.warehouse.parser;

import app.zalravan.sdk.warehouse.executor.joins.WarehouseJoinValidation;
import app.zalravan.sdk.warehouse.registry.DataSourceRegistry;
import app.zalravan.sdk.warehouse.registry.RegisteredDataSource;
import app.zalravan.sdk.warehouse.types.WarehouseQueryTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns raw wire-format query maps into {@link WarehouseQueryAst} and validates them.
 */
public final class WarehouseQueryParser {
    /**
     * May be null: validation then skips the registered-tag and type-match checks, and parsed
     * sources get "" for env and product.
     */
    private final DataSourceRegistry registry;
    /**
     * Never reset. Generated aliases keep counting across parse calls on the same parser, so a
     * second query can get database_3 rather than database_1.
     */
    private int aliasCounter;

    public WarehouseQueryParser(DataSourceRegistry registry) {
        this.registry = registry;
    }

    /**
     * Validation must run first because the unchecked casts below assume the shapes that validate
     * checks.
     */
    @SuppressWarnings("unchecked")
    public WarehouseQueryAst parse(Map<String, Object> query) {
        List<String> errors = validate(query);
        if (!errors.isEmpty()) {
            throw new QueryValidationError("Query validation failed: " + String.join(", ", errors), errors);
        }

        Map<String, Object> fromMap = (Map<String, Object>) query.get("from");
        WarehouseParsedDataSource primary = parseDataSource(fromMap);

        // Stays null when join is missing, not a list, or empty. Entries that are not maps are
        // skipped here, and validate skips them as well.
        List<WarehouseParsedJoin> joins = null;
        Object joinObj = query.get("join");
        if (joinObj instanceof List<?> jl && !jl.isEmpty()) {
            joins = new ArrayList<>();
            for (Object j : jl) {
                if (j instanceof Map<?, ?> jm) {
                    Map<String, Object> jmap = (Map<String, Object>) jm;
                    joins.add(parseJoin(jmap));
                }
            }
        }

        List<String> fields = null;
        if (query.get("fields") instanceof List<?> fl) {
            // String.valueOf turns a null element into the text "null" rather than dropping it.
            fields = fl.stream().map(String::valueOf).toList();
        }

        // A shallow copy, so adding or removing keys in the caller's where map later does not
        // change the AST.
        Map<String, Object> where = query.get("where") instanceof Map<?, ?> wm
                ? new LinkedHashMap<>((Map<String, Object>) wm) : null;
        List<Map<String, Object>> orderBy = parseOrderBy(query.get("orderBy"));
        // Any Number is truncated by intValue, so 10.7 becomes 10. A numeric string such as "10"
        // is not a Number and yields null.
        Integer limit = query.get("limit") instanceof Number n ? n.intValue() : null;
        Integer offset = query.get("offset") instanceof Number n2 ? n2.intValue() : null;
        Object data = query.get("data");
        Object returning = query.get("returning");
        List<String> conflictKeys = query.get("conflictKeys") instanceof List<?> kl
                ? kl.stream().map(String::valueOf).toList() : null;
        // True for any non-null value, including Boolean false.
        boolean hasTx = query.get("transaction") != null;

        return new WarehouseQueryAst(
                String.valueOf(query.get("operation")),
                primary,
                fields,
                joins,
                where,
                orderBy,
                limit,
                offset,
                data,
                returning,
                conflictKeys,
                hasTx);
    }

    /**
     * Keeps only the field and order keys, both stringified. For example, [{field:age, order:desc,
     * x:1}, "bad"] becomes [{field=age, order=desc}]. A map with neither key still adds an empty
     * row. Null is returned for a non-list, an empty list, or a list with no map entries.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> parseOrderBy(Object orderByObj) {
        if (!(orderByObj instanceof List<?> ol) || ol.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : ol) {
            if (!(o instanceof Map<?, ?> m)) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            Object f = m.get("field");
            if (f != null) {
                row.put("field", String.valueOf(f));
            }
            Object ord = m.get("order");
            if (ord != null) {
                row.put("order", String.valueOf(ord));
            }
            out.add(row);
        }
        return out.isEmpty() ? null : out;
    }

    /**
     * Public so callers can check a query without parsing it. A non-list join value produces no
     * error.
     */
    public List<String> validate(Map<String, Object> query) {
        List<String> errors = new ArrayList<>();
        // A missing operation becomes "", so it is reported as required rather than invalid. The
        // switch below then matches no case.
        String op = query.get("operation") != null ? String.valueOf(query.get("operation")) : "";
        if (op.isEmpty()) {
            errors.add("Operation is required");
        } else {
            try {
                // fromWire is used only as a check: its IllegalArgumentException marks an unknown
                // operation.
                WarehouseQueryTypes.WarehouseOperation.fromWire(op);
            } catch (IllegalArgumentException ex) {
                errors.add("Invalid operation: " + op);
            }
        }

        Object fromObj = query.get("from");
        if (!(fromObj instanceof Map<?, ?>)) {
            errors.add("Data source (from) is required");
        } else {
            errors.addAll(validateDataSource(cast(fromObj), "from"));
        }

        Object joinObj = query.get("join");
        if (joinObj instanceof List<?> jl) {
            for (int i = 0; i < jl.size(); i++) {
                Object o = jl.get(i);
                if (o instanceof Map<?, ?> jm) {
                    Map<String, Object> j = cast(jm);
                    errors.addAll(validateJoinClause(j, i));
                    Object src = j.get("source");
                    if (src instanceof Map<?, ?> sm) {
                        errors.addAll(validateDataSource(cast(sm), "join[" + i + "].source"));
                    } else {
                        errors.add("join[" + i + "]: source is required");
                    }
                }
            }
        }

        // Switches on the raw string, so an invalid operation adds no per-operation errors. A key
        // holding null counts as missing. An empty where map counts as present, as the messages
        // say.
        switch (op) {
            case "insert":
                if (!query.containsKey("data") || query.get("data") == null) {
                    errors.add("Insert operation requires data");
                }
                break;
            case "update":
                if (!query.containsKey("data") || query.get("data") == null) {
                    errors.add("Update operation requires data");
                }
                if (!query.containsKey("where") || query.get("where") == null) {
                    errors.add("Update operation requires where clause (use { } for all rows)");
                }
                break;
            case "delete":
                if (!query.containsKey("where") || query.get("where") == null) {
                    errors.add("Delete operation requires where clause (use { } for all rows)");
                }
                break;
            case "upsert":
                if (!query.containsKey("data") || query.get("data") == null) {
                    errors.add("Upsert operation requires data");
                }
                break;
            default:
                break;
        }
        return errors;
    }

    /**
     * Join type defaults to inner when the key is absent. An explicit null becomes the string
     * "null".
     */
    @SuppressWarnings("unchecked")
    private WarehouseParsedJoin parseJoin(Map<String, Object> join) {
        Map<String, Object> sourceMap = (Map<String, Object>) join.get("source");
        WarehouseParsedDataSource src = parseDataSource(sourceMap);
        String type = String.valueOf(join.getOrDefault("type", "inner"));
        Map<String, Object> orig = new LinkedHashMap<>(join);
        return new WarehouseParsedJoin(orig, src, type);
    }

    /**
     * Alias comes from the map unless it is null or blank. Otherwise it is generated: with the
     * counter at 1, type graph yields graph_2.
     */
    private WarehouseParsedDataSource parseDataSource(Map<String, Object> source) {
        String type = String.valueOf(source.getOrDefault("type", ""));
        String tag = String.valueOf(source.getOrDefault("tag", ""));
        String entity = String.valueOf(source.getOrDefault("entity", ""));
        Object aliasObj = source.get("alias");
        String alias = aliasObj != null && !String.valueOf(aliasObj).isBlank()
                ? String.valueOf(aliasObj)
                : nextAlias(type);

        // An unregistered tag is not an error here and leaves env and product as "".
        RegisteredDataSource reg = registry != null ? registry.get(tag) : null;
        String env = reg != null ? reg.env() : "";
        String product = reg != null ? reg.product() : "";

        // putIfAbsent also replaces keys mapped to null. An explicit alias of null therefore ends
        // up as the generated alias in the copy.
        Map<String, Object> orig = new LinkedHashMap<>(source);
        orig.putIfAbsent("type", type);
        orig.putIfAbsent("tag", tag);
        orig.putIfAbsent("entity", entity);
        orig.putIfAbsent("alias", alias);

        return new WarehouseParsedDataSource(orig, alias, env, product);
    }

    /**
     * Pre-increment makes the first alias end in _1.
     */
    private String nextAlias(String type) {
        return type + "_" + (++aliasCounter);
    }

    /**
     * context prefixes every message, as in join[0].source: tag is required.
     */
    private List<String> validateDataSource(Map<String, Object> source, String context) {
        List<String> errors = new ArrayList<>();
        String type = String.valueOf(source.getOrDefault("type", ""));
        if (type.isEmpty()) {
            errors.add(context + ": type is required");
        } else if (!List.of("database", "graph", "vector").contains(type)) {
            errors.add(context + ": invalid type '" + type + "'");
        }

        String tag = String.valueOf(source.getOrDefault("tag", ""));
        if (tag.isEmpty()) {
            errors.add(context + ": tag is required");
        }
        String entity = String.valueOf(source.getOrDefault("entity", ""));
        if (entity.isEmpty()) {
            errors.add(context + ": entity is required");
        }
        // Registry checks run only when a registry exists and a tag was given. The type is
        // compared against the enum constant's name, so it must match exactly, for example
        // database.
        if (registry != null && !tag.isEmpty()) {
            RegisteredDataSource reg = registry.get(tag);
            if (reg == null) {
                errors.add(context + ": data source '" + tag + "' is not registered");
            } else if (!type.isEmpty() && !reg.type().name().equals(type)) {
                errors.add(
                        context + ": type mismatch - expected '" + reg.type() + "', got '" + type + "'");
            }
        }
        return errors;
    }

    /**
     * Messages from WarehouseJoinValidation and the join-type check share the prefix Join[index].
     * A missing type defaults to inner, which passes the allowed-type check.
     */
    private List<String> validateJoinClause(Map<String, Object> join, int index) {
        String prefix = "Join[" + index + "]";
        List<String> errors = new ArrayList<>();
        for (String e : WarehouseJoinValidation.validateJoinClause(join)) {
            errors.add(prefix + ": " + e);
        }
        String type = String.valueOf(join.getOrDefault("type", "inner"));
        if (!List.of("inner", "left", "right", "full", "cross", "semantic", "graph").contains(type)) {
            errors.add(prefix + ": unknown join type " + type);
        }
        return errors;
    }

    /**
     * Copies into a new LinkedHashMap, so the validators work on copies, and the key type is cast
     * without a check.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return new LinkedHashMap<>((Map<String, Object>) o);
    }
}
