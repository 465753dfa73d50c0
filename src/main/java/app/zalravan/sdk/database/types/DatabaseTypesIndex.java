/*
 * Holds no members, and its private constructor blocks instantiation.
 */
package app.zalravan.sdk.database.types;

public final class DatabaseTypesIndex {
  private DatabaseTypesIndex() {}
}
