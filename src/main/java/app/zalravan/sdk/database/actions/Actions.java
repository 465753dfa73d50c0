package app.zalravan.sdk.database.actions;

/**
 * Factory for Action builders
 */
class Actions {
    private Actions() {
        // Utility class - prevent instantiation
    }

    /**
     * Create a new action builder
     */
    public static ActionBuilder createAction() {
        return new ActionBuilder();
    }
}
