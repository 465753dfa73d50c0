package app.zalravan.sdk.features;

import java.util.Map;

/**
 * Inputs handed to a {@link FeatureLocalExecutor} for a single local feature run.
 */
public final class FeatureExecutionContext {

    private final String product;
    private final String env;
    private final String featureTag;
    private final Map<String, Object> input;
    private final Map<String, Object> session;
    private final String featureId;
    private final Map<String, Object> productRow;
    private final Map<String, Object> featureDefinition;
    private final Map<String, Object> extras;

    /**
     * Every null argument is replaced by an empty string or an empty map, so accessors never
     * return null. Non-null maps are stored as given, without copying. A blank featureId means the
     * caller did not name the execution.
     */
    public FeatureExecutionContext(
            String product,
            String env,
            String featureTag,
            Map<String, Object> input,
            Map<String, Object> session,
            String featureId,
            Map<String, Object> productRow,
            Map<String, Object> featureDefinition,
            Map<String, Object> extras
    ) {
        this.product = product == null ? "" : product;
        this.env = env == null ? "" : env;
        this.featureTag = featureTag == null ? "" : featureTag;
        this.input = input == null ? Map.of() : input;
        this.session = session == null ? Map.of() : session;
        this.featureId = featureId == null ? "" : featureId;
        this.productRow = productRow == null ? Map.of() : productRow;
        this.featureDefinition = featureDefinition == null ? Map.of() : featureDefinition;
        this.extras = extras == null ? Map.of() : extras;
    }

    public String product() { return product; }
    public String env() { return env; }
    public String featureTag() { return featureTag; }
    public Map<String, Object> input() { return input; }
    public Map<String, Object> session() { return session; }
    public String featureId() { return featureId; }
    public Map<String, Object> productRow() { return productRow; }
    public Map<String, Object> featureDefinition() { return featureDefinition; }
    /**
     * Empty for a plain execute. Replay and resume carry "operation", and "from_step" /
     * "from_checkpoint" when given.
     */
    public Map<String, Object> extras() { return extras; }
}
