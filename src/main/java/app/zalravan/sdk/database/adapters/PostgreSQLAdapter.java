package app.zalravan.sdk.database.adapters;

import app.zalravan.sdk.database.types.DatabaseType;

/**
 * In-memory PostgreSQL adapter held per instance: the same in-memory store as MariaDBAdapter,
 * reporting PostgreSQL. connect opens nothing, and data is lost when the instance is.
 */
public class PostgreSQLAdapter extends MariaDBAdapter {

    @Override
    protected DatabaseType databaseType() {
        return DatabaseType.POSTGRESQL;
    }

    /**
     * PostgreSQL is the engine with DEFERRABLE transactions, so the transaction manager's checks
     * accept the flag here. Transactions themselves stay the base no-ops.
     */
    @Override
    public boolean supportsDeferrableTransactions() {
        return true;
    }
}
