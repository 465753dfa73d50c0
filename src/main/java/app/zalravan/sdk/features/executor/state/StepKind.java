/*
 * Kinds of step; each kind serializes as its lowercase enum name.
 */
package app.zalravan.sdk.features.executor.state;

public enum StepKind {
    ACTION,
    DATABASE,
    GRAPH,
    VECTOR,
    BROKER,
    STORAGE,
    NOTIFICATION,
    QUOTA,
    FALLBACK,
    HEALTHCHECK,
    SEQUENCE,
    PARALLEL,
    CONDITIONAL,
    LOOP,
    WAIT,
    SIGNAL,
    CHECKPOINT,
    CUSTOM;

    public String wireValue() {
        return name().toLowerCase();
    }

    /**
     * Input is trimmed and uppercased, so " graph " gives GRAPH. Null or unknown text becomes
     * CUSTOM.
     */
    public static StepKind fromWire(String value) {
        if (value == null) return CUSTOM;
        try {
            return StepKind.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return CUSTOM;
        }
    }
}
