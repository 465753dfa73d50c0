/*
 * Builds a BaseAdapter for a DatabaseType in two stages. create first asks the live adapter for
 * that type, through its static shouldUse check on the connect options, and returns a fresh
 * instance of it if the check passes. Otherwise it falls back to a registry that maps types to
 * adapter classes and builds the registered class by reflection. registerAdapter and
 * unregisterAdapter change only that registry, and isSupported and getSupportedTypes report only
 * that registry.
 */
package app.zalravan.sdk.database.adapters;

import app.zalravan.sdk.database.types.DatabaseType;
import app.zalravan.sdk.database.types.DatabaseTypes;
import app.zalravan.sdk.database.utils.DatabaseError;

import java.util.EnumMap;
import java.util.Map;

/**
 * Factory to create database adapters based on type.
 */
public class AdapterFactory {

    /**
     * EnumMap iterates in enum declaration order, so getSupportedTypes lists types in that order
     * whatever the registration order.
     */
    private final Map<DatabaseType, Class<? extends BaseAdapter>> adapterConstructors = new EnumMap<>(DatabaseType.class);

    public AdapterFactory() {
        adapterConstructors.put(DatabaseType.POSTGRESQL, PostgreSQLAdapter.class);
        adapterConstructors.put(DatabaseType.MYSQL, MySQLAdapter.class);
        adapterConstructors.put(DatabaseType.MONGODB, MongoDBAdapter.class);
        adapterConstructors.put(DatabaseType.DYNAMODB, DynamoDBAdapter.class);
        adapterConstructors.put(DatabaseType.MARIADB, MariaDBAdapter.class);
        adapterConstructors.put(DatabaseType.CASSANDRA, CassandraAdapter.class);
    }

    public BaseAdapter create(DatabaseType type) {
        return create(type, null);
    }

    /**
     * The type is compared before shouldUse runs, so only the matching type's check is called. A
     * live adapter is returned even when its type has been unregistered. A null type skips every
     * live check and fails the registry lookup below.
     */
    public BaseAdapter create(DatabaseType type, Map<String, Object> connectOptions) {
        if (type == DatabaseType.POSTGRESQL
                && PostgresJdbcLiveAdapter.shouldUse(connectOptions)) {
            return new PostgresJdbcLiveAdapter();
        }
        if (type == DatabaseType.MYSQL
                && MySqlJdbcLiveAdapter.shouldUse(connectOptions)) {
            return new MySqlJdbcLiveAdapter();
        }
        if (type == DatabaseType.MARIADB
                && MariaDbJdbcLiveAdapter.shouldUse(connectOptions)) {
            return new MariaDbJdbcLiveAdapter();
        }
        if (type == DatabaseType.MONGODB
                && MongoDbDriverLiveAdapter.shouldUse(connectOptions)) {
            return new MongoDbDriverLiveAdapter();
        }
        if (type == DatabaseType.CASSANDRA
                && CassandraDriverLiveAdapter.shouldUse(connectOptions)) {
            return new CassandraDriverLiveAdapter();
        }
        if (type == DatabaseType.DYNAMODB
                && DynamoDbDriverLiveAdapter.shouldUse(connectOptions)) {
            return new DynamoDbDriverLiveAdapter();
        }

        Class<? extends BaseAdapter> ctor = adapterConstructors.get(type);
        if (ctor == null) {
            throw DatabaseError.notSupportedError(
                    "Unsupported database type: " + type + ". Supported types: " + adapterConstructors.keySet());
        }
        // Any reflective failure, such as a missing no-argument constructor, an abstract class or
        // an exception from the constructor, is wrapped as a configuration error that keeps the
        // cause.
        try {
            return ctor.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new DatabaseError(
                    "Failed to instantiate adapter for " + type + ": " + e.getMessage(),
                    DatabaseTypes.DatabaseErrorType.CONFIGURATION_ERROR,
                    e);
        }
    }

    public boolean isSupported(DatabaseType type) {
        return adapterConstructors.containsKey(type);
    }

    public DatabaseType[] getSupportedTypes() {
        return adapterConstructors.keySet().toArray(new DatabaseType[0]);
    }

    public void registerAdapter(DatabaseType type, Class<? extends BaseAdapter> adapterClass) {
        adapterConstructors.put(type, adapterClass);
    }

    /**
     * Returns true only when a class was registered for the type.
     */
    public boolean unregisterAdapter(DatabaseType type) {
        return adapterConstructors.remove(type) != null;
    }
}
