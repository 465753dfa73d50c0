package app.zalravan.sdk.database.adapters;

import app.zalravan.sdk.database.types.DatabaseType;

import java.util.Map;

/**
 * Live MariaDB adapter.
 *
 * <p>Reuses {@link MySqlJdbcLiveAdapter} and overrides only {@link #databaseType()}.</p>
 */
public class MariaDbJdbcLiveAdapter extends MySqlJdbcLiveAdapter {
    @Override
    protected DatabaseType databaseType() {
        return DatabaseType.MARIADB;
    }

    /**
     * Whether the live driver adapter should be used.
     */
    public static boolean shouldUse(Map<String, Object> options) {
        // The "live" option bypasses the ZALRAVAN_LIVE flag. Either path still needs a MARIADB
        // connection string.
        if (options != null && isTruthy(options.get("live"))) {
            return resolveConnectionString(options, DatabaseType.MARIADB) != null;
        }
        if (!"true".equalsIgnoreCase(System.getenv("ZALRAVAN_LIVE"))) {
            return false;
        }
        return resolveConnectionString(options, DatabaseType.MARIADB) != null;
    }
}
