/*
 * Lifecycle states of a feature run, each paired with the lowercase string used in serialized
 * maps.
 */
package app.zalravan.sdk.features.executor.state;

public enum FeatureStatus {
    PENDING("pending"),
    RUNNING("running"),
    COMPLETED("completed"),
    FAILED("failed"),
    ROLLED_BACK("rolled_back"),
    ROLLING_BACK("rolling_back"),
    PAUSED("paused");

    private final String wireValue;

    FeatureStatus(String wireValue) {
        this.wireValue = wireValue;
    }

    public String wireValue() {
        return wireValue;
    }

    /**
     * Matching ignores case, so "Running" maps to RUNNING. Null or unknown text falls back to
     * PENDING rather than throwing.
     */
    public static FeatureStatus fromWire(String s) {
        if (s == null) return PENDING;
        for (FeatureStatus v : values()) {
            if (v.wireValue.equalsIgnoreCase(s)) return v;
        }
        return PENDING;
    }
}
