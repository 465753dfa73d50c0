package app.zalravan.sdk.warehouse.parser;

import app.zalravan.sdk.core.errors.ZalravanError;

import java.util.List;
import java.util.Map;

/**
 * Thrown by {@link WarehouseQueryParser#parse(Map)} when a query map fails validation. Carries
 * every validation message, not only the first.
 */
public class QueryValidationError extends RuntimeException implements ZalravanError {

    private final List<String> errors;

    /**
     * A null list becomes empty; a given list is copied, so later changes to it are not seen.
     */
    public QueryValidationError(String message, List<String> errors) {
        super(message);
        this.errors = errors == null ? List.of() : List.copyOf(errors);
    }

    public List<String> errors() { return errors; }

    @Override
    public String code() { return "WAREHOUSE_QUERY_VALIDATION_ERROR"; }

    @Override
    public Map<String, Object> details() { return Map.of("errors", errors); }
}
