/*
 * Holds one parsed data source: its completed wire map, chosen alias, and registry env and
 * product.
 */
package app.zalravan.sdk.warehouse.parser;

import java.util.Map;

public record WarehouseParsedDataSource(Map<String, Object> original, String alias, String env, String product) {}
