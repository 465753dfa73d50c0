/*
 * Records describe a connection's scope, a database's per-environment configuration, a connection
 * handle, pool and SSL options, and connection results. Required components are checked in compact
 * constructors, which throw NullPointerException. Optional pool and timeout settings are nullable
 * boxed Integers. The ssl component is typed Object in both option records, so it can hold an
 * SslConfig or any other value.
 */
package app.zalravan.sdk.database.types;

import java.util.List;
import java.util.Objects;

/** Connection types. */
public final class ConnectionTypes {

  private ConnectionTypes() {}

  /** Connection scope. */
  public record ConnectionScope(String product, String database, String env) {}

  /** Per-environment connection configuration of a database. */
  public record DatabaseEnvConfig(String slug, String connectionUrl, String description) {
    public DatabaseEnvConfig {
      Objects.requireNonNull(slug, "slug");
      Objects.requireNonNull(connectionUrl, "connectionUrl");
    }
  }

  /** Database configuration. */
  public record DatabaseConfig(
      String product, String name, String tag, DatabaseType type,
      String description, List<DatabaseEnvConfig> envs) {
    /**
     * The product and description components may be null; envs must be a list but may be empty.
     */
    public DatabaseConfig {
      Objects.requireNonNull(name, "name");
      Objects.requireNonNull(tag, "tag");
      Objects.requireNonNull(type, "type");
      Objects.requireNonNull(envs, "envs");
    }
  }

  /** Connection handle config. */
  public record ConnectionConfig(String env, String product, String database, ConnectionOptions options) {
    /**
     * The options component is unchecked, so a handle may carry no ConnectionOptions at all.
     */
    public ConnectionConfig {
      Objects.requireNonNull(env, "env");
      Objects.requireNonNull(product, "product");
      Objects.requireNonNull(database, "database");
    }
  }

  /** Connection options. */
  public record ConnectionOptions(
      Integer poolSize, Integer connectionTimeout, Integer idleTimeout,
      Object ssl, String applicationName) {}

  /** SSL config. */
  public record SslConfig(Boolean rejectUnauthorized, String ca, String cert, String key) {}

  /** Connection result. */
  public record ConnectionResult(boolean connected, String version, Double latency, String error) {}

  /** Rich connection context. */
  public record RichConnectionContext(
      String database, String env, DatabaseType type, String connectionUrl,
      boolean connected, String product, String name, String description) {
    /**
     * The product, name and description components may be null; connected is a primitive, so it is
     * always true or false.
     */
    public RichConnectionContext {
      Objects.requireNonNull(database, "database");
      Objects.requireNonNull(env, "env");
      Objects.requireNonNull(type, "type");
      Objects.requireNonNull(connectionUrl, "connectionUrl");
    }
  }

  /** Adapter connection options. */
  public record AdapterConnectionOptions(
      String connectionUrl, Integer poolSize, Integer connectionTimeout,
      Integer idleTimeout, Object ssl, String applicationName) {
    /**
     * Only connectionUrl is required; poolSize, the timeouts, ssl and applicationName stay null
     * when unset.
     */
    public AdapterConnectionOptions {
      Objects.requireNonNull(connectionUrl, "connectionUrl");
    }
  }

  /** Adapter connection result. */
  public record AdapterConnectionResult(boolean connected, String version, Object client, String error) {}
}
