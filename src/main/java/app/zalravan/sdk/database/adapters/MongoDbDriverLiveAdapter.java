/*
 * Maps the base adapter's table-style operations onto a live MongoDB database through the
 * synchronous driver, treating collections as tables and documents as rows held in ordered
 * string-keyed maps. connect resolves a connection string from options or environment, builds a
 * one-connection client, pings the database and keeps client and database in fields; the data
 * methods check these through ensureConnected, so a successful connect must come first.
 * testConnection uses its own short-lived client and leaves that state alone. Where maps become
 * equality filters via toFilter, documents come back as maps via toRow, and driver failures are
 * rethrown as DatabaseError with a connection or query error type.
 */
package app.zalravan.sdk.database.adapters;

import app.zalravan.sdk.database.types.DatabaseType;
import app.zalravan.sdk.database.types.DatabaseTypes;
import app.zalravan.sdk.database.utils.DatabaseError;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;

public class MongoDbDriverLiveAdapter extends BaseAdapter {
    /**
     * Owned by this adapter: connect closes any previous client before making a new one, and
     * closeQuietly nulls it together with database.
     */
    private MongoClient client;
    private MongoDatabase database;

    @Override
    protected DatabaseType databaseType() {
        return DatabaseType.MONGODB;
    }

    /**
     * An explicit live option wins; a false or missing one falls through to the ZALRAVAN_LIVE
     * switch. Either way a connection string must resolve, or this returns false.
     */
    public static boolean shouldUse(Map<String, Object> options) {
        if (options != null && isTruthy(options.get("live"))) {
            return resolveConnectionString(options) != null;
        }
        // Reached when options are null or live is absent or not truthy; the variable must equal
        // "true" ignoring case, so "TRUE" enables it but "1" or "yes" does not.
        if (!"true".equalsIgnoreCase(System.getenv("ZALRAVAN_LIVE"))) {
            return false;
        }
        return resolveConnectionString(options) != null;
    }

    @Override
    public Map<String, Object> connect(Map<String, Object> options) {
        // Stored before validation, so the options are recorded even when the missing-string error
        // is thrown below.
        this.connectionOptions = options;
        String connectionString = resolveConnectionString(options);
        if (connectionString == null) {
            throw DatabaseError.configurationError(
                    "MongoDB live adapter requires connectionString or ZALRAVAN_MONGODB_URL/DATABASE_URL");
        }
        try {
            // Releases an earlier client so a repeated connect does not leave its pool open; it
            // also clears database, so a failure further down leaves no usable database.
            closeQuietly();
            ConnectionString cs = new ConnectionString(connectionString);
            // The pool is capped at one connection, so this adapter holds at most one pooled
            // connection to the server.
            MongoClientSettings settings = MongoClientSettings.builder()
                    .applyConnectionString(cs)
                    .applyToConnectionPoolSettings(b -> b.maxSize(1))
                    .build();
            this.client = MongoClients.create(settings);
            String dbName = resolveDatabaseName(cs);
            this.database = client.getDatabase(dbName);
            // Verify connectivity
            database.runCommand(new Document("ping", 1));
            // Set only after the ping returns; a failed ping throws MongoException and goes to the
            // catch instead.
            this.connected = true;
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("connected", true);
            result.put("databaseType", databaseType().name());
            return result;
        } catch (MongoException e) {
            // Closes the half-built client so a failed connect leaves client and database null.
            closeQuietly();
            throw new DatabaseError(
                    "Failed to connect to MongoDB: " + e.getMessage(),
                    DatabaseTypes.DatabaseErrorType.CONNECTION_ERROR,
                    e);
        }
    }

    @Override
    public Map<String, Object> testConnection(Map<String, Object> options) {
        // Works from the options passed in, not the stored ones, and never touches client,
        // database or connected.
        String connectionString = resolveConnectionString(options);
        if (connectionString == null) {
            return Map.of("success", false, "error", "Missing connection string");
        }
        // Taken before parsing and client creation, so the reported latency includes client setup
        // as well as the ping round trip.
        long start = System.currentTimeMillis();
        ConnectionString cs;
        try {
            cs = new ConnectionString(connectionString);
        } catch (IllegalArgumentException | MongoException e) {
            // String.valueOf turns a null message into the text "null", since Map.of rejects null
            // values.
            return Map.of("success", false, "error", String.valueOf(e.getMessage()));
        }
        MongoClientSettings settings = MongoClientSettings.builder()
                .applyConnectionString(cs)
                .applyToConnectionPoolSettings(b -> b.maxSize(1))
                .build();
        // Try-with-resources closes the test client whether the ping succeeds or throws.
        try (MongoClient testClient = MongoClients.create(settings)) {
            MongoDatabase db = testClient.getDatabase(resolveDatabaseName(cs));
            db.runCommand(new Document("ping", 1));
            long latency = System.currentTimeMillis() - start;
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            result.put("connected", true);
            result.put("latency", latency);
            result.put("databaseType", databaseType().name());
            return result;
        } catch (MongoException e) {
            return Map.of("success", false, "error", e.getMessage());
        }
    }

    @Override
    public void disconnect() {
        // A second call is a no-op for the client because closeQuietly only acts when client is
        // non-null.
        closeQuietly();
        this.connected = false;
    }

    @Override
    public List<Map<String, Object>> query(String table, Map<String, Object> where, int limit, int offset) {
        ensureConnected();
        MongoCollection<Document> collection = database.getCollection(table);
        Bson filter = toFilter(where);
        List<Map<String, Object>> rows = new ArrayList<>();
        try {
            // Negative offset and limit are clamped to zero; the driver treats a limit of 0 as no
            // limit, so limit -5 or 0 returns every matching document after the skip.
            collection.find(filter)
                    .skip(Math.max(offset, 0))
                    .limit(Math.max(limit, 0))
                    .forEach(doc -> rows.add(toRow(doc)));
        } catch (MongoException e) {
            throw queryError(e);
        }
        return rows;
    }

    @Override
    public int insert(String table, List<Map<String, Object>> rows) {
        // Returns before ensureConnected, so an empty insert succeeds even while disconnected.
        if (rows == null || rows.isEmpty()) return 0;
        ensureConnected();
        MongoCollection<Document> collection = database.getCollection(table);
        List<Document> docs = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            docs.add(new Document(row));
        }
        try {
            // The reported count is the number of documents sent, because a failed insert surfaces
            // as a MongoException rather than a partial count.
            collection.insertMany(docs);
            return docs.size();
        } catch (MongoException e) {
            throw queryError(e);
        }
    }

    @Override
    public int update(String table, Map<String, Object> where, Map<String, Object> setValues) {
        ensureConnected();
        // Checked after ensureConnected, so an empty set still throws when disconnected, unlike an
        // empty insert.
        if (setValues == null || setValues.isEmpty()) return 0;
        MongoCollection<Document> collection = database.getCollection(table);
        Bson filter = toFilter(where);
        // $set changes only the named fields and keeps the rest of each matched document.
        Bson update = new Document("$set", new Document(setValues));
        try {
            var result = collection.updateMany(filter, update);
            // Counts only documents whose values actually changed, so a match already holding the
            // new values adds nothing; the long count is narrowed to int.
            return (int) result.getModifiedCount();
        } catch (MongoException e) {
            throw queryError(e);
        }
    }

    @Override
    public int delete(String table, Map<String, Object> where) {
        ensureConnected();
        MongoCollection<Document> collection = database.getCollection(table);
        // A null or empty where gives an empty filter, which deletes every document in the
        // collection.
        Bson filter = toFilter(where);
        try {
            var result = collection.deleteMany(filter);
            return (int) result.getDeletedCount();
        } catch (MongoException e) {
            throw queryError(e);
        }
    }

    @Override
    public boolean tableExists(String table) {
        ensureConnected();
        try {
            // Scans all collection names linearly and compares exactly, including case.
            for (String name : database.listCollectionNames()) {
                if (name.equals(table)) return true;
            }
        } catch (MongoException e) {
            throw queryError(e);
        }
        return false;
    }

    @Override
    public List<String> listTables() {
        ensureConnected();
        List<String> tables = new ArrayList<>();
        try {
            database.listCollectionNames().into(tables);
        } catch (MongoException e) {
            throw queryError(e);
        }
        return tables;
    }

    @Override
    public Map<String, Object> schema(String table) {
        ensureConnected();
        List<Map<String, Object>> columns = new ArrayList<>();
        try {
            // MongoDB doesn't have a strict schema; return sampled field structure
            Document sample = database.getCollection(table).find().first();
            // Only the first document in natural order is sampled, so fields absent from it are
            // not reported and an empty collection yields no columns; the type is the decoded
            // value's Java class name, such as String, Integer or ObjectId.
            if (sample != null) {
                for (var e : sample.entrySet()) {
                    Map<String, Object> col = new LinkedHashMap<>();
                    col.put("name", e.getKey());
                    col.put("type", e.getValue() != null ? e.getValue().getClass().getSimpleName() : "null");
                    columns.add(col);
                }
            }
        } catch (MongoException e) {
            throw queryError(e);
        }
        return Map.of("table", table, "columns", columns);
    }

    @Override
    public void createTable(String table, List<Map<String, Object>> columns) {
        ensureConnected();
        try {
            // Check if collection already exists
            for (String name : database.listCollectionNames()) {
                if (name.equals(table)) return;
            }
            database.createCollection(table);
        } catch (MongoException e) {
            throw queryError(e);
        }
    }

    @Override
    public void dropTable(String table) {
        ensureConnected();
        try {
            MongoCollection<Document> collection = database.getCollection(table);
            collection.drop();
        } catch (MongoException e) {
            throw queryError(e);
        }
    }

    @Override
    public Map<String, Object> rawQuery(Map<String, Object> options) {
        ensureConnected();
        // "command" wins over "query"; only a Map value is run as a database command, and anything
        // else, including null or a string, returns ok true without contacting the server.
        Object commandObj = options.get("command");
        if (commandObj == null) {
            commandObj = options.get("query");
        }
        if (commandObj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> command = (Map<String, Object>) commandObj;
            try {
                Document result = database.runCommand(new Document(command));
                return Map.of("ok", true, "result", toRow(result));
            } catch (MongoException e) {
                throw queryError(e);
            }
        }
        return Map.of("ok", true);
    }

    @Override
    public boolean supportsDeferrableTransactions() {
        return false;
    }

    private void ensureConnected() {
        // Both are checked because a failed reconnect clears database while connected can stay
        // true from the earlier connect.
        if (!connected || database == null) {
            throw DatabaseError.configurationError("MongoDB driver adapter is not connected");
        }
    }

    private static Bson toFilter(Map<String, Object> where) {
        if (where == null || where.isEmpty()) {
            // An empty document matches every document.
            return new Document();
        }
        List<Bson> filters = new ArrayList<>();
        for (Map.Entry<String, Object> e : where.entrySet()) {
            filters.add(Filters.eq(e.getKey(), e.getValue()));
        }
        // One condition is returned as is, several are joined with $and; for where {status:"a",
        // n:2} the filter is and(eq status "a", eq n 2). A null value matches documents where the
        // field is null or missing.
        return filters.size() == 1 ? filters.get(0) : Filters.and(filters);
    }

    private static Map<String, Object> toRow(Document doc) {
        Map<String, Object> row = new LinkedHashMap<>();
        // A null reply yields an empty map rather than null.
        if (doc == null) return row;
        for (Map.Entry<String, Object> e : doc.entrySet()) {
            row.put(e.getKey(), e.getValue());
        }
        return row;
    }

    private void closeQuietly() {
        if (client != null) {
            try {
                client.close();
            } catch (RuntimeException ignored) {
                // Best-effort cleanup
            }
            this.client = null;
            this.database = null;
        }
    }

    private static DatabaseError queryError(MongoException error) {
        return new DatabaseError(
                "MongoDB query failed: " + error.getMessage(),
                DatabaseTypes.DatabaseErrorType.QUERY_ERROR,
                error);
    }

    private static String resolveDatabaseName(ConnectionString cs) {
        // Options' "database" is the component tag, not a MongoDB database: the URL names it.
        String dbFromUri = cs.getDatabase();
        return (dbFromUri != null && !dbFromUri.isBlank()) ? dbFromUri : "zalravan";
    }

    /**
     * The first non-blank value wins, in the order connectionString, connectionUrl,
     * connection_url, then ZALRAVAN_MONGODB_URL, then DATABASE_URL.
     */
    private static String resolveConnectionString(Map<String, Object> options) {
        if (options != null) {
            Object cs = options.get("connectionString");
            // Non-string values are skipped, so a non-string connectionString falls through to the
            // next key.
            if (cs instanceof String && !((String) cs).isBlank()) return (String) cs;
            Object cu = options.get("connectionUrl");
            if (cu instanceof String && !((String) cu).isBlank()) return (String) cu;
            Object url = options.get("connection_url");
            if (url instanceof String && !((String) url).isBlank()) return (String) url;
        }
        // The environment is consulted only when no option key holds a non-blank string, including
        // when options are null.
        String envUrl = System.getenv("ZALRAVAN_MONGODB_URL");
        if (envUrl != null && !envUrl.isBlank()) return envUrl;
        String dbUrl = System.getenv("DATABASE_URL");
        if (dbUrl != null && !dbUrl.isBlank()) return dbUrl;
        return null;
    }

    private static boolean isTruthy(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof String) return "true".equalsIgnoreCase((String) value);
        return false;
    }
}
