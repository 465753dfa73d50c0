/*
 * Converts metadata filter trees, vector rows and sparse vectors between wire maps and the
 * interface records. A filter map becomes a group node when it holds any of the $and, $or or $not
 * keys, and otherwise a leaf with field, operator and value; both directions recurse through
 * nested nodes. Vector rows and sparse vectors coerce list elements to numbers, parsing text where
 * an element is not a Number. The query and delete helpers are thin wrappers over the same filter
 * conversion, and fetchVectorsFromWire applies the row parser to each entry of an id-keyed map.
 */
package app.zalravan.sdk.vector.types;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class VectorInterfaceMaps {

    private VectorInterfaceMaps() {}

    @SuppressWarnings("unchecked")
    public static VectorInterfaceTypes.MetadataFilterNode filterNodeFromMap(Map<String, Object> map) {
        // An empty map yields null, the same as a missing filter.
        if (map == null || map.isEmpty()) {
            return null;
        }
        // Any one logical key makes the map a group; field or operator keys beside it are then
        // ignored.
        if (map.containsKey("$and") || map.containsKey("$or") || map.containsKey("$not")) {
            List<VectorInterfaceTypes.MetadataFilterNode> andNodes = null;
            Object andObj = map.get("$and");
            // andNodes stays null when $and is absent or not a list, but becomes an empty list
            // when every child is dropped, either because it is not a map or because it parsed to
            // null.
            if (andObj instanceof List<?> al) {
                andNodes = new ArrayList<>();
                for (Object o : al) {
                    if (o instanceof Map<?, ?> m) {
                        VectorInterfaceTypes.MetadataFilterNode n = filterNodeFromMap((Map<String, Object>) m);
                        if (n != null) {
                            andNodes.add(n);
                        }
                    }
                }
            }
            List<VectorInterfaceTypes.MetadataFilterNode> orNodes = null;
            Object orObj = map.get("$or");
            if (orObj instanceof List<?> ol) {
                orNodes = new ArrayList<>();
                for (Object o : ol) {
                    if (o instanceof Map<?, ?> m) {
                        VectorInterfaceTypes.MetadataFilterNode n = filterNodeFromMap((Map<String, Object>) m);
                        if (n != null) {
                            orNodes.add(n);
                        }
                    }
                }
            }
            VectorInterfaceTypes.MetadataFilterNode notNode = null;
            Object notObj = map.get("$not");
            // $not must itself be a map; a list or any other value leaves notNode null.
            if (notObj instanceof Map<?, ?> nm) {
                notNode = filterNodeFromMap((Map<String, Object>) nm);
            }
            return new VectorInterfaceTypes.MetadataFilterGroup(andNodes, orNodes, notNode);
        }
        Object field = map.get("field");
        Object op = map.get("operator");
        // A leaf needs both field and operator; value may be absent and is stored as null.
        // Non-String field and operator values are stringified first.
        if (field == null || op == null) {
            return null;
        }
        return new VectorInterfaceTypes.MetadataFilter(
                String.valueOf(field),
                VectorInterfaceTypes.MetadataFilterOperator.fromWire(String.valueOf(op)),
                map.get("value"));
    }

    /**
     * Null becomes an immutable empty map rather than null.
     */
    public static Map<String, Object> filterNodeToMap(VectorInterfaceTypes.MetadataFilterNode node) {
        if (node == null) {
            return Map.of();
        }
        if (node instanceof VectorInterfaceTypes.MetadataFilter f) {
            // LinkedHashMap keeps the field, operator, value order in the output.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("field", f.field());
            m.put("operator", f.operator().wire());
            m.put("value", f.value());
            return m;
        }
        if (node instanceof VectorInterfaceTypes.MetadataFilterGroup g) {
            Map<String, Object> m = new LinkedHashMap<>();
            // Null and empty child lists are both omitted, so a group with no children serialises
            // to an empty map, which filterNodeFromMap reads back as null.
            if (g.andNodes() != null && !g.andNodes().isEmpty()) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (var n : g.andNodes()) {
                    list.add(filterNodeToMap(n));
                }
                m.put("$and", list);
            }
            if (g.orNodes() != null && !g.orNodes().isEmpty()) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (var n : g.orNodes()) {
                    list.add(filterNodeToMap(n));
                }
                m.put("$or", list);
            }
            if (g.notNode() != null) {
                m.put("$not", filterNodeToMap(g.notNode()));
            }
            return m;
        }
        // Reached only by a node that is neither a leaf nor a group.
        throw new IllegalStateException("unknown filter node");
    }

    @SuppressWarnings("unchecked")
    public static VectorInterfaceTypes.VectorRow vectorRowFromMap(Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        // The id is stringified, so a numeric id 7 becomes "7".
        String id = String.valueOf(map.get("id"));
        List<Double> values = doublesFromUnknown(map.get("values"));
        VectorInterfaceTypes.SparseVector sparse = null;
        // Sparse values are parsed only when the key holds a map; metadata is passed through
        // untyped.
        if (map.get("sparseValues") instanceof Map<?, ?> sm) {
            sparse = sparseVectorFromMap((Map<String, Object>) sm);
        }
        return new VectorInterfaceTypes.VectorRow(id, values, sparse, map.get("metadata"));
    }

    public static Map<String, Object> vectorRowToMap(VectorInterfaceTypes.VectorRow row) {
        if (row == null) {
            return Map.of();
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", row.id());
        // values is written even when empty, while sparseValues and metadata are omitted when
        // null.
        m.put("values", row.values());
        if (row.sparseValues() != null) {
            m.put("sparseValues", sparseVectorToMap(row.sparseValues()));
        }
        if (row.metadata() != null) {
            m.put("metadata", row.metadata());
        }
        return m;
    }

    public static Map<String, Object> sparseVectorToMap(VectorInterfaceTypes.SparseVector s) {
        if (s == null) {
            return Map.of();
        }
        // Map.of rejects null values, so both indices and values must be non-null here.
        return Map.of("indices", s.indices(), "values", s.values());
    }

    public static VectorInterfaceTypes.SparseVector sparseVectorFromMap(Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        List<Integer> idx = new ArrayList<>();
        if (map.get("indices") instanceof List<?> l) {
            for (Object o : l) {
                // Numeric indices are truncated to int and other elements are parsed as text, so
                // "12" gives 12 and "a" throws NumberFormatException.
                idx.add(o instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(o)));
            }
        }
        List<Double> vals = doublesFromUnknown(map.get("values"));
        return new VectorInterfaceTypes.SparseVector(idx, vals);
    }

    /**
     * A non-list gives an immutable empty list; each element must be a Number or text accepted by
     * Double.parseDouble, so ["0.5", 2] gives [0.5, 2.0].
     */
    private static List<Double> doublesFromUnknown(Object ob) {
        if (ob instanceof List<?> l) {
            List<Double> out = new ArrayList<>(l.size());
            for (Object o : l) {
                out.add(o instanceof Number n ? n.doubleValue() : Double.parseDouble(String.valueOf(o)));
            }
            return out;
        }
        return List.of();
    }

    /** Query filter is expected as a Map; anything else yields null. */
    @SuppressWarnings("unchecked")
    public static VectorInterfaceTypes.MetadataFilterNode parseQueryFilter(Object filterObj) {
        if (filterObj instanceof Map<?, ?> m) {
            return filterNodeFromMap((Map<String, Object>) m);
        }
        return null;
    }

    /**
     * Unlike filterNodeToMap, a null node stays null here, so callers can leave the filter out.
     */
    public static Object queryFilterToWire(VectorInterfaceTypes.MetadataFilterNode node) {
        if (node == null) {
            return null;
        }
        return filterNodeToMap(node);
    }

    /**
     * Delete filters share the query filter wire format and parsing rules.
     */
    public static VectorInterfaceTypes.MetadataFilterNode parseDeleteFilter(Object filterObj) {
        return parseQueryFilter(filterObj);
    }

    public static Object deleteFilterToWire(VectorInterfaceTypes.MetadataFilterNode node) {
        return queryFilterToWire(node);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, VectorInterfaceTypes.VectorRow> fetchVectorsFromWire(Map<String, Object> wire) {
        if (wire == null) {
            return Map.of();
        }
        Map<String, VectorInterfaceTypes.VectorRow> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : wire.entrySet()) {
            // Non-map values are kept as null entries, so the result has the same ids in the same
            // order as the input.
            if (e.getValue() instanceof Map<?, ?> m) {
                out.put(e.getKey(), vectorRowFromMap((Map<String, Object>) m));
            } else {
                out.put(e.getKey(), null);
            }
        }
        return out;
    }

    public static boolean vectorMapsEqual(
            Map<String, VectorInterfaceTypes.VectorRow> a,
            Map<String, VectorInterfaceTypes.VectorRow> b) {
        // Objects.equals treats two null maps as equal and otherwise uses Map.equals, which
        // compares entries regardless of map type or iteration order.
        return Objects.equals(a, b);
    }
}
