/*
 * Static entry point that returns a new VectorActionBuilder on each call. The class itself cannot
 * be instantiated.
 */
package app.zalravan.sdk.vector.actions;

/**
 * Vector actions factory.
 */
class VectorActions {

  private VectorActions() {}

  public static VectorActionBuilder createVectorAction() {
    return new VectorActionBuilder();
  }
}
