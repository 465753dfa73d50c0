/*
 * Lifecycle states of a single step.
 */
package app.zalravan.sdk.features.executor.state;

public enum StepStatus {
    PENDING, RUNNING, COMPLETED, FAILED, SKIPPED
}
