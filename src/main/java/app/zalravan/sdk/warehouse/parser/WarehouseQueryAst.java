/*
 * Carries one validated query in typed form. Each nullable component is null when the wire map
 * lacked that key or held the wrong shape. hasTransaction only records whether a transaction key
 * was present.
 */
package app.zalravan.sdk.warehouse.parser;

import java.util.List;
import java.util.Map;

public record WarehouseQueryAst(
        String operation,
        WarehouseParsedDataSource primarySource,
        List<String> fields,
        List<WarehouseParsedJoin> joins,
        Map<String, Object> where,
        List<Map<String, Object>> orderBy,
        Integer limit,
        Integer offset,
        Object data,
        Object returning,
        List<String> conflictKeys,
        boolean hasTransaction
) {}
