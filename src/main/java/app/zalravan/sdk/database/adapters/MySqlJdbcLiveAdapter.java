package app.zalravan.sdk.database.adapters;

import app.zalravan.sdk.database.types.DatabaseType;
import app.zalravan.sdk.database.utils.DatabaseError;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Map;

/**
 * Live MySQL adapter over JDBC. Identifiers are backtick-quoted and every value is a statement
 * parameter.
 *
 * <p>{@link MariaDbJdbcLiveAdapter} reuses it and overrides only {@link #databaseType()}, so
 * nothing here may assume MYSQL.</p>
 */
public class MySqlJdbcLiveAdapter extends JdbcLiveAdapter {
    @Override
    protected DatabaseType databaseType() {
        return DatabaseType.MYSQL;
    }

    /**
     * Whether the live driver adapter should be used.
     */
    public static boolean shouldUse(Map<String, Object> options) {
        // The "live" option bypasses the ZALRAVAN_LIVE flag. Either path still needs a MYSQL
        // connection string.
        if (options != null && isTruthy(options.get("live"))) {
            return resolveConnectionString(options, DatabaseType.MYSQL) != null;
        }
        if (!"true".equalsIgnoreCase(System.getenv("ZALRAVAN_LIVE"))) {
            return false;
        }
        return resolveConnectionString(options, DatabaseType.MYSQL) != null;
    }

    /**
     * "mysql://u:p@h:3306/db" gives "jdbc:mysql://h:3306/db?permitMysqlScheme" and
     * "mariadb://u:p@h/db" gives "jdbc:mariadb://h/db", whatever the adapter's type. MariaDB
     * Connector/J 3.x, the driver shipped with the SDK, refuses jdbc:mysql: without
     * permitMysqlScheme, so a jdbc:mysql: URL gets it too; a jdbc:mariadb: URL is used as is.
     */
    @Override
    String jdbcUrl(String connectionString) {
        if (connectionString.startsWith("jdbc:mariadb:")) {
            return connectionString;
        }
        if (connectionString.startsWith("jdbc:mysql:")) {
            return withParam(connectionString, "permitMysqlScheme");
        }
        int sep = connectionString.indexOf("://");
        String scheme = sep > 0 ? connectionString.substring(0, sep).toLowerCase(Locale.ROOT) : "";
        return switch (scheme) {
            case "mysql" -> withParam("jdbc:mysql://" + stripCredentials(connectionString, label()), "permitMysqlScheme");
            case "mariadb" -> "jdbc:mariadb://" + stripCredentials(connectionString, label());
            default -> throw DatabaseError.configurationError(
                    "Unsupported " + label() + " connection string scheme: '" + scheme + "'");
        };
    }

    @Override
    char quoteChar() {
        return '`';
    }

    @Override
    String currentSchemaSql() {
        return "DATABASE()";
    }

    @Override
    String autoIncrementSql() {
        return "AUTO_INCREMENT";
    }

    /**
     * SET TRANSACTION only shapes the next transaction, and the server does not start one until
     * a statement runs. START TRANSACTION opens it at once, so the isolation level and READ ONLY
     * are consumed here and cannot leak into later auto-commit statements. MariaDB Connector/J
     * does not enforce setReadOnly, hence READ ONLY in SQL.
     */
    @Override
    void startTransaction(Statement statement, String isolation, boolean readOnly, boolean deferrable) throws SQLException {
        if (isolation != null) {
            statement.execute("SET TRANSACTION ISOLATION LEVEL " + isolation);
        }
        statement.execute(readOnly ? "START TRANSACTION READ ONLY" : "START TRANSACTION");
    }

    @Override
    String columnType(String type, Map<String, Object> column) {
        return switch (type) {
            case "datetime", "timestamp" -> "DATETIME(3)";
            case "json", "jsonb", "object" -> "JSON";
            case "uuid" -> "CHAR(36)";
            default -> super.columnType(type, column);
        };
    }
}
