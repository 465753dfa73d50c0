/*
 * Checks a join clause map and returns its error messages, an empty list when every check passes.
 * A null clause or a missing source ends the check with one message. Otherwise the checks cover
 * the alias, the "on" condition that standard joins other than cross need, and the configuration
 * and source type of semantic and graph joins, so several errors can come back together.
 */
package app.zalravan.sdk.warehouse.executor.joins;

import app.zalravan.sdk.warehouse.types.WarehouseJoinTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Validates a join clause (source plus on/semantic/graph configuration).
 */
public final class WarehouseJoinValidation {

    private WarehouseJoinValidation() {
    }

    @SuppressWarnings("unchecked")
    public static List<String> validateJoinClause(Map<String, Object> join) {
        List<String> errors = new ArrayList<>();
        if (join == null) {
            return List.of("Join clause is null");
        }
        Map<String, Object> source = join.get("source") instanceof Map<?, ?> m
                ? (Map<String, Object>) m
                : null;
        if (source == null) {
            errors.add("Join source is required");
            return errors;
        }
        Object aliasObj = source.get("alias");
        if (aliasObj == null || String.valueOf(aliasObj).isBlank()) {
            errors.add("Join source must have an alias: " + source.get("tag") + "/" + source.get("entity"));
        }

        String type = String.valueOf(join.getOrDefault("type", "inner"));
        boolean standard = WarehouseJoinTypes.isStandardJoin(type);

        if (standard && !"cross".equals(type) && join.get("on") == null) {
            errors.add(type + " join requires an 'on' condition");
        }
        if ("semantic".equals(type) && join.get("semantic") == null) {
            errors.add("Semantic join requires 'semantic' configuration");
        }
        if ("graph".equals(type) && join.get("graph") == null) {
            errors.add("Graph join requires 'graph' configuration");
        }

        if ("semantic".equals(type) && !"vector".equals(String.valueOf(source.get("type")))) {
            errors.add("Semantic join must target a vector data source");
        }
        if ("graph".equals(type) && !"graph".equals(String.valueOf(source.get("type")))) {
            errors.add("Graph join must target a graph data source");
        }

        return errors;
    }
}
