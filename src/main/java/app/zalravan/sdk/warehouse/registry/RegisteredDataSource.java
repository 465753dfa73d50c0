/*
 * Describes one registered source by tag and type. The registry's register methods always set
 * status to connected and metadata to null.
 */
package app.zalravan.sdk.warehouse.registry;

import app.zalravan.sdk.warehouse.types.WarehouseTypes;

import java.util.Map;

public record RegisteredDataSource(
        String tag,
        WarehouseTypes.DataSourceType type,
        String env,
        String product,
        String status,
        Map<String, Object> metadata) {
}
