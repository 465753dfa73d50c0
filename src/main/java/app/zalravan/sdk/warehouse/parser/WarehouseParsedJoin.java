/*
 * Pairs a copy of one join map with its parsed source and its join type.
 */
package app.zalravan.sdk.warehouse.parser;

import java.util.Map;

public record WarehouseParsedJoin(Map<String, Object> original, WarehouseParsedDataSource source, String type) {}
