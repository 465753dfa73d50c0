/*
 * Engine kinds named by DatabaseConfig and RichConnectionContext.
 */
package app.zalravan.sdk.database.types;

/** Supported database engines. */
public enum DatabaseType {
  POSTGRESQL,
  MYSQL,
  MONGODB,
  DYNAMODB,
  MARIADB,
  CASSANDRA;
}
