package app.zalravan.sdk.database.adapters;

import app.zalravan.sdk.database.types.DatabaseType;
import app.zalravan.sdk.database.types.DatabaseTypes;
import app.zalravan.sdk.database.utils.DatabaseError;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Shared JDBC plumbing for the live SQL adapters ({@link MySqlJdbcLiveAdapter},
 * {@link MariaDbJdbcLiveAdapter}, {@link PostgresJdbcLiveAdapter}).
 *
 * <p>Holds at most one {@link Connection}, which connect replaces and disconnect closes. Every
 * operation, including an open transaction, runs on that connection. Values always travel as
 * statement parameters; only identifiers are written into the SQL, quoted by the dialect.</p>
 */
abstract class JdbcLiveAdapter extends BaseAdapter {
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Null whenever no connection is open, because closeQuietly always clears it; ensureConnected
     * relies on that.
     */
    private Connection connection;

    /**
     * Turns a resolved connection string into a JDBC URL. Credentials in the string are dropped
     * here; {@link #credentials} passes them as driver properties instead.
     */
    abstract String jdbcUrl(String connectionString);

    /**
     * Backtick for MySQL/MariaDB, double quote for PostgreSQL.
     */
    abstract char quoteChar();

    /**
     * SQL expression for the schema that listTables, tableExists and schema look in.
     */
    abstract String currentSchemaSql();

    /**
     * Added to a column flagged autoIncrement.
     */
    abstract String autoIncrementSql();

    /**
     * Runs the statements that open a transaction once auto-commit is off. isolation is SQL text
     * such as "READ COMMITTED", or null for the server default. deferrable is true only where
     * supportsDeferrableTransactions allows it.
     */
    abstract void startTransaction(Statement statement, String isolation, boolean readOnly, boolean deferrable) throws SQLException;

    @Override
    public Map<String, Object> connect(Map<String, Object> options) {
        this.connectionOptions = options;
        String connectionString = resolveConnectionString(options, databaseType());
        if (connectionString == null) {
            throw DatabaseError.configurationError(label() + " live adapter requires connectionString or "
                    + envName(databaseType()) + "/DATABASE_URL");
        }
        try {
            // Releases any connection from an earlier connect, so reconnecting does not leave a
            // second one open. If opening fails, connection stays null and ensureConnected rejects
            // later calls.
            closeQuietly();
            this.connection = open(connectionString, options);
            this.connected = true;
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("connected", true);
            result.put("databaseType", databaseType().name());
            return result;
        } catch (SQLException e) {
            throw new DatabaseError("Failed to connect to " + label() + ": " + e.getMessage(),
                    DatabaseTypes.DatabaseErrorType.CONNECTION_ERROR, e);
        }
    }

    @Override
    public Map<String, Object> testConnection(Map<String, Object> options) {
        String connectionString = resolveConnectionString(options, databaseType());
        if (connectionString == null) {
            return Map.of("success", false, "error", "Missing connection string");
        }
        // Latency covers opening the connection as well as the probe query.
        long start = System.currentTimeMillis();
        // A throwaway connection, so a test never touches or replaces the connected one.
        try (Connection testConnection = open(connectionString, options);
             Statement statement = testConnection.createStatement()) {
            statement.execute("SELECT 1");
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            result.put("connected", true);
            result.put("latency", System.currentTimeMillis() - start);
            result.put("databaseType", databaseType().name());
            return result;
        } catch (SQLException | DatabaseError e) {
            return Map.of("success", false, "error", e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void disconnect() {
        closeQuietly();
        this.connected = false;
    }

    @Override
    public List<Map<String, Object>> query(String table, Map<String, Object> where, int limit, int offset) {
        ensureConnected();
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quoteIdent(table));
        List<Object> args = new ArrayList<>();
        appendWhere(sql, where, args);
        // Negative values count as 0, and a limit of 0 returns no rows, as in the in-memory
        // adapters. Both are ints, so they go into the text directly.
        sql.append(" LIMIT ").append(Math.max(limit, 0)).append(" OFFSET ").append(Math.max(offset, 0));
        try (PreparedStatement statement = prepare(sql.toString(), args);
             ResultSet rs = statement.executeQuery()) {
            return readRows(rs);
        } catch (SQLException e) {
            throw queryError(e);
        }
    }

    @Override
    public int insert(String table, List<Map<String, Object>> rows) {
        // Empty input returns before the connection check, so it succeeds even when disconnected.
        if (rows == null || rows.isEmpty()) {
            return 0;
        }
        ensureConnected();
        int count = 0;
        for (Map<String, Object> row : rows) {
            // Empty rows are skipped and not counted.
            if (row.isEmpty()) {
                continue;
            }
            // Each row is its own INSERT, so rows may carry different columns. Outside a
            // transaction a failure stops the loop and earlier rows stay written.
            List<String> cols = new ArrayList<>(row.keySet());
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(quoteIdent(table)).append(" (");
            StringBuilder placeholders = new StringBuilder();
            List<Object> args = new ArrayList<>();
            for (int i = 0; i < cols.size(); i++) {
                if (i > 0) {
                    sql.append(", ");
                    placeholders.append(", ");
                }
                sql.append(quoteIdent(cols.get(i)));
                placeholders.append('?');
                args.add(row.get(cols.get(i)));
            }
            sql.append(") VALUES (").append(placeholders).append(')');
            try (PreparedStatement statement = prepare(sql.toString(), args)) {
                count += statement.executeUpdate();
            } catch (SQLException e) {
                throw queryError(e);
            }
        }
        return count;
    }

    @Override
    public int update(String table, Map<String, Object> where, Map<String, Object> setValues) {
        ensureConnected();
        // Returns before building any SQL, so an empty SET never reaches the server.
        if (setValues == null || setValues.isEmpty()) {
            return 0;
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(quoteIdent(table)).append(" SET ");
        List<Object> args = new ArrayList<>();
        int i = 0;
        for (Map.Entry<String, Object> e : setValues.entrySet()) {
            if (i++ > 0) {
                sql.append(", ");
            }
            sql.append(quoteIdent(e.getKey())).append(" = ?");
            args.add(e.getValue());
        }
        // SET values were added to args first, so WHERE values follow to line up with their
        // placeholders. A null or empty where updates every row.
        appendWhere(sql, where, args);
        try (PreparedStatement statement = prepare(sql.toString(), args)) {
            // Matched rows: pgjdbc reports them, and MariaDB Connector/J reports found rows by
            // default, so rows already holding the values still count.
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw queryError(e);
        }
    }

    @Override
    public int delete(String table, Map<String, Object> where) {
        ensureConnected();
        // A null or empty where adds no clause, which deletes every row in the table.
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(quoteIdent(table));
        List<Object> args = new ArrayList<>();
        appendWhere(sql, where, args);
        try (PreparedStatement statement = prepare(sql.toString(), args)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw queryError(e);
        }
    }

    @Override
    public boolean tableExists(String table) {
        ensureConnected();
        // The name is bound as a value and compared exactly, within the current schema only.
        String sql = "SELECT 1 FROM information_schema.tables WHERE table_schema = " + currentSchemaSql()
                + " AND table_name = ?";
        try (PreparedStatement statement = prepare(sql, List.of(table));
             ResultSet rs = statement.executeQuery()) {
            return rs.next();
        } catch (SQLException e) {
            throw queryError(e);
        }
    }

    @Override
    public List<String> listTables() {
        ensureConnected();
        // Views are left out; only base tables of the current schema are listed.
        String sql = "SELECT table_name FROM information_schema.tables WHERE table_schema = " + currentSchemaSql()
                + " AND table_type = 'BASE TABLE' ORDER BY table_name";
        List<String> tables = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, List.of());
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                // Read by position: MySQL labels information_schema columns in upper case.
                tables.add(rs.getString(1));
            }
            return tables;
        } catch (SQLException e) {
            throw queryError(e);
        }
    }

    @Override
    public Map<String, Object> schema(String table) {
        ensureConnected();
        String sql = "SELECT column_name, data_type, is_nullable FROM information_schema.columns WHERE table_schema = "
                + currentSchemaSql() + " AND table_name = ? ORDER BY ordinal_position";
        List<Map<String, Object>> columns = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, List.of(table));
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                Map<String, Object> col = new LinkedHashMap<>();
                col.put("name", rs.getString(1));
                col.put("type", rs.getString(2));
                col.put("nullable", "YES".equalsIgnoreCase(rs.getString(3)));
                columns.add(col);
            }
        } catch (SQLException e) {
            throw queryError(e);
        }
        // An unknown table gives an empty column list rather than an error.
        return Map.of("table", table, "columns", columns);
    }

    /**
     * Each column map reads name, type (with maxLength or length, precision and scale), nullable,
     * unique, primaryKey and autoIncrement. Columns flagged primaryKey form one PRIMARY KEY
     * clause, so several flags give a composite key; none gives a table without one.
     */
    @Override
    public void createTable(String table, List<Map<String, Object>> columns) {
        ensureConnected();
        StringBuilder defs = new StringBuilder();
        List<String> primaryKey = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                defs.append(", ");
            }
            Map<String, Object> col = columns.get(i);
            String name = String.valueOf(col.get("name"));
            defs.append(quoteIdent(name)).append(' ').append(columnType(
                    String.valueOf(col.getOrDefault("type", "string")).toLowerCase(Locale.ROOT), col));
            if (Boolean.TRUE.equals(col.get("autoIncrement"))) {
                defs.append(' ').append(autoIncrementSql());
            }
            // NOT NULL only for an explicit false.
            if (Boolean.FALSE.equals(col.get("nullable"))) {
                defs.append(" NOT NULL");
            }
            if (Boolean.TRUE.equals(col.get("unique"))) {
                defs.append(" UNIQUE");
            }
            if (Boolean.TRUE.equals(col.get("primaryKey"))) {
                primaryKey.add(quoteIdent(name));
            }
        }
        // Every insert stamps created_at and updated_at, so the table gets them as string columns
        // when the caller's list does not name them.
        for (String stamp : List.of("created_at", "updated_at")) {
            if (columns.stream().noneMatch(c -> stamp.equals(String.valueOf(c.get("name"))))) {
                defs.append(defs.length() > 0 ? ", " : "").append(quoteIdent(stamp)).append(' ')
                        .append(columnType("string", Map.of()));
            }
        }
        if (!primaryKey.isEmpty()) {
            defs.append(", PRIMARY KEY (").append(String.join(", ", primaryKey)).append(')');
        }
        // IF NOT EXISTS makes a repeat create a no-op; an existing table keeps its columns.
        execute("CREATE TABLE IF NOT EXISTS " + quoteIdent(table) + " (" + defs + ")");
    }

    @Override
    public void dropTable(String table) {
        ensureConnected();
        execute("DROP TABLE IF EXISTS " + quoteIdent(table));
    }

    /**
     * The SQL comes from "query", else "sql"; "params" binds positionally to its ? placeholders.
     * A statement that yields rows gives ok, rows, data, count and fields; any other gives ok and
     * rowsAffected. A map query keeps the base behaviour, an equality filter on "table".
     */
    @Override
    public Map<String, Object> rawQuery(Map<String, Object> options) {
        ensureConnected();
        String sql = extractRawSql(options);
        if (sql == null) {
            return options.get("query") instanceof Map ? super.rawQuery(options) : Map.of("ok", true);
        }
        List<Object> params = options.get("params") instanceof List<?> list ? new ArrayList<>(list) : List.of();
        try (PreparedStatement statement = prepare(sql, params)) {
            // Decided by what the driver returns, not the leading keyword, so WITH, SHOW and
            // RETURNING statements also come back as rows.
            if (statement.execute()) {
                try (ResultSet rs = statement.getResultSet()) {
                    List<Map<String, Object>> rows = readRows(rs);
                    return Map.of("ok", true, "rows", rows, "data", rows, "count", rows.size(),
                            "fields", columnLabels(rs.getMetaData()));
                }
            }
            return Map.of("ok", true, "rowsAffected", statement.getUpdateCount());
        } catch (SQLException e) {
            throw queryError(e);
        }
    }

    /**
     * Turns auto-commit off on the adapter's connection, so every operation until commit or
     * rollback joins the transaction. Only one transaction can be open at a time. timeout is not
     * applied here; the transaction manager enforces it by rolling back.
     */
    @Override
    public Map<String, Object> beginTransaction(String isolationLevel, Boolean readOnly, Long timeout) {
        return beginTransaction(isolationLevel, readOnly, timeout, null);
    }

    @Override
    public Map<String, Object> beginTransaction(String isolationLevel, Boolean readOnly, Long timeout, Boolean deferrable) {
        ensureConnected();
        String isolation = isolationSql(isolationLevel);
        try {
            if (!connection.getAutoCommit()) {
                throw DatabaseError.transactionError(
                        label() + " connection already has an open transaction");
            }
            connection.setAutoCommit(false);
            try (Statement statement = connection.createStatement()) {
                startTransaction(statement, isolation, Boolean.TRUE.equals(readOnly), Boolean.TRUE.equals(deferrable));
            } catch (SQLException e) {
                restoreAutoCommit(connection);
                throw e;
            }
            // The context carries the connection, so commit and rollback reach the one that began
            // even if connect has since replaced it.
            return Map.of("client", connection);
        } catch (SQLException e) {
            throw transactionError("begin", e);
        }
    }

    @Override
    public void commitTransaction(Map<String, Object> context) {
        Connection conn = transactionConnection(context);
        try {
            conn.commit();
        } catch (SQLException e) {
            // Rolled back before auto-commit is restored, so the switch cannot commit leftovers.
            rollbackQuietly(conn);
            throw transactionError("commit", e);
        } finally {
            restoreAutoCommit(conn);
        }
    }

    @Override
    public void rollbackTransaction(Map<String, Object> context) {
        Connection conn = transactionConnection(context);
        try {
            conn.rollback();
        } catch (SQLException e) {
            throw transactionError("rollback", e);
        } finally {
            restoreAutoCommit(conn);
        }
    }

    @Override
    public Map<String, Object> createSavepoint(Map<String, Object> context, String name) {
        savepointStatement(context, "SAVEPOINT ", name);
        return Map.of("name", name);
    }

    @Override
    public void releaseSavepoint(Map<String, Object> context, String savepointName) {
        savepointStatement(context, "RELEASE SAVEPOINT ", savepointName);
    }

    @Override
    public void rollbackToSavepoint(Map<String, Object> context, String savepointName) {
        savepointStatement(context, "ROLLBACK TO SAVEPOINT ", savepointName);
    }

    /**
     * Common type names, matched in lower case. A null type is string, and an unknown one gives
     * VARCHAR(255). Dialects override for the types they spell differently.
     */
    String columnType(String type, Map<String, Object> column) {
        return switch (type) {
            case "string" -> "VARCHAR(" + intOption(column, "maxLength", intOption(column, "length", 255)) + ")";
            case "text" -> "TEXT";
            case "number", "float", "double" -> "DOUBLE PRECISION";
            case "decimal" -> column.get("precision") instanceof Number p
                    ? "DECIMAL(" + p.intValue() + ", " + intOption(column, "scale", 0) + ")"
                    : "DECIMAL";
            case "integer", "int" -> "INTEGER";
            case "bigint" -> "BIGINT";
            case "boolean", "bool" -> "BOOLEAN";
            case "date" -> "DATE";
            default -> "VARCHAR(255)";
        };
    }

    /**
     * Doubles any embedded quote character, so a`b becomes `a``b` on MySQL and a"b becomes
     * "a""b" on PostgreSQL. A null or empty name is rejected.
     */
    String quoteIdent(String ident) {
        if (ident == null || ident.isEmpty()) {
            throw DatabaseError.validationError("Invalid " + label() + " identifier: " + ident);
        }
        String q = String.valueOf(quoteChar());
        return q + ident.replace(q, q + q) + q;
    }

    /**
     * Human-readable engine name for messages.
     */
    String label() {
        return switch (databaseType()) {
            case POSTGRESQL -> "PostgreSQL";
            case MARIADB -> "MariaDB";
            default -> "MySQL";
        };
    }

    /**
     * Keeps the query string of a "scheme://user:pass@host:port/db?query" URL and drops the user
     * info, giving "host:port/db?query". A string without "://" is rejected.
     */
    static String stripCredentials(String connectionString, String label) {
        URI uri = parseUri(connectionString, label);
        String authority = uri.getRawAuthority() == null ? "" : uri.getRawAuthority();
        String hosts = authority.substring(authority.lastIndexOf('@') + 1);
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        return hosts + path + query;
    }

    /**
     * Adds a parameter to a URL unless one with that name is already present. For example
     * ("jdbc:x://h/db", "a=1") gives "jdbc:x://h/db?a=1", and "jdbc:x://h/db?b=2" gives
     * "jdbc:x://h/db?b=2&a=1".
     */
    static String withParam(String url, String param) {
        String name = param.contains("=") ? param.substring(0, param.indexOf('=')) : param;
        int q = url.indexOf('?');
        if (q >= 0) {
            for (String existing : url.substring(q + 1).split("&")) {
                if (existing.equals(name) || existing.startsWith(name + "=")) {
                    return url;
                }
            }
            return url + (url.endsWith("?") || url.endsWith("&") ? "" : "&") + param;
        }
        return url + "?" + param;
    }

    /**
     * The first non-blank string wins, in the order connectionString, connectionUrl,
     * connection_url, then ZALRAVAN_&lt;TYPE&gt;_URL (for example ZALRAVAN_POSTGRESQL_URL), then
     * DATABASE_URL. Null means none found.
     */
    protected static String resolveConnectionString(Map<String, Object> options, DatabaseType type) {
        if (options != null) {
            for (String key : new String[] {"connectionString", "connectionUrl", "connection_url"}) {
                Object value = options.get(key);
                if (value instanceof String text && !text.isBlank()) {
                    return text;
                }
            }
        }
        String envUrl = System.getenv(envName(type));
        if (envUrl != null && !envUrl.isBlank()) {
            return envUrl;
        }
        String dbUrl = System.getenv("DATABASE_URL");
        return dbUrl != null && !dbUrl.isBlank() ? dbUrl : null;
    }

    protected static boolean isTruthy(Object value) {
        if (value instanceof Boolean b) {
            return b;
        }
        // Only a Boolean or a case-insensitive "true" counts. Values like "1" or "yes" are false.
        if (value instanceof String text) {
            return "true".equalsIgnoreCase(text);
        }
        return false;
    }

    private static String envName(DatabaseType type) {
        return "ZALRAVAN_" + type.name() + "_URL";
    }

    private Connection open(String connectionString, Map<String, Object> options) throws SQLException {
        return DriverManager.getConnection(jdbcUrl(connectionString), credentials(connectionString, options));
    }

    /**
     * User and password come from the URL's user info ("u:p@", percent-decoded), else from the
     * username and password options. A jdbc: URL keeps any credentials it carries itself.
     */
    private Properties credentials(String connectionString, Map<String, Object> options) {
        Properties props = new Properties();
        if (!connectionString.startsWith("jdbc:")) {
            String userInfo = parseUri(connectionString, label()).getUserInfo();
            if (userInfo != null && !userInfo.isEmpty()) {
                int colon = userInfo.indexOf(':');
                props.setProperty("user", colon >= 0 ? userInfo.substring(0, colon) : userInfo);
                if (colon >= 0) {
                    props.setProperty("password", userInfo.substring(colon + 1));
                }
            }
        }
        if (options != null) {
            if (!props.containsKey("user") && options.get("username") instanceof String user && !user.isBlank()) {
                props.setProperty("user", user);
            }
            if (!props.containsKey("password") && options.get("password") instanceof String password) {
                props.setProperty("password", password);
            }
        }
        return props;
    }

    private static URI parseUri(String connectionString, String label) {
        try {
            URI uri = new URI(connectionString);
            if (uri.getRawAuthority() == null) {
                throw new URISyntaxException(connectionString, "missing host");
            }
            return uri;
        } catch (URISyntaxException e) {
            // The string itself is left out of the message, as it may hold a password.
            throw DatabaseError.configurationError("Invalid " + label + " connection string: " + e.getReason());
        }
    }

    private void ensureConnected() {
        if (!connected || connection == null) {
            throw DatabaseError.configurationError(label() + " driver adapter is not connected");
        }
    }

    private PreparedStatement prepare(String sql, List<Object> args) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            for (int i = 0; i < args.size(); i++) {
                statement.setObject(i + 1, toParam(args.get(i)));
            }
            return statement;
        } catch (SQLException | RuntimeException e) {
            statement.close();
            throw e;
        }
    }

    /**
     * Maps and lists go as JSON text, for JSON columns. An Instant goes as a UTC OffsetDateTime,
     * which pgjdbc accepts and it does not. Everything else is passed to the driver unchanged.
     */
    private static Object toParam(Object value) {
        if (value instanceof Map || value instanceof List) {
            try {
                return JSON.writeValueAsString(value);
            } catch (JsonProcessingException e) {
                throw DatabaseError.validationError("Value is not JSON-serializable: " + e.getOriginalMessage());
            }
        }
        if (value instanceof Instant instant) {
            return OffsetDateTime.ofInstant(instant, ZoneOffset.UTC);
        }
        return value;
    }

    private void execute(String sql) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw queryError(e);
        }
    }

    /**
     * Keys are quoted, and values are appended to args in the same order as their placeholders. A
     * null value becomes IS NULL, so it matches rows where the column is null, as a missing key
     * does in the in-memory adapters.
     */
    private void appendWhere(StringBuilder sql, Map<String, Object> where, List<Object> args) {
        if (where == null || where.isEmpty()) {
            return;
        }
        sql.append(" WHERE ");
        int i = 0;
        for (Map.Entry<String, Object> e : where.entrySet()) {
            if (i++ > 0) {
                sql.append(" AND ");
            }
            sql.append(quoteIdent(e.getKey()));
            if (e.getValue() == null) {
                sql.append(" IS NULL");
            } else {
                sql.append(" = ?");
                args.add(e.getValue());
            }
        }
    }

    private static List<Map<String, Object>> readRows(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        List<String> labels = columnLabels(meta);
        List<Map<String, Object>> rows = new ArrayList<>();
        while (rs.next()) {
            // LinkedHashMap keeps the result's column order. Values are the driver's own objects.
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < labels.size(); i++) {
                row.put(labels.get(i), rs.getObject(i + 1));
            }
            rows.add(row);
        }
        return rows;
    }

    private static List<String> columnLabels(ResultSetMetaData meta) throws SQLException {
        List<String> labels = new ArrayList<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            labels.add(meta.getColumnLabel(i));
        }
        return labels;
    }

    private static String extractRawSql(Map<String, Object> options) {
        // Keys are tried in this order. The first non-blank string wins, and non-string values are
        // ignored.
        for (String key : new String[] {"query", "sql"}) {
            Object value = options.get(key);
            if (value instanceof String text && !text.isBlank()) {
                return text;
            }
        }
        return null;
    }

    /**
     * "read committed" and "READ_COMMITTED" both give "READ COMMITTED". Only the four standard
     * levels pass, so nothing else reaches the SQL text. Null or blank gives null.
     */
    private String isolationSql(String isolationLevel) {
        if (isolationLevel == null || isolationLevel.isBlank()) {
            return null;
        }
        String normalized = isolationLevel.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        for (DatabaseTypes.IsolationLevel level : DatabaseTypes.IsolationLevel.values()) {
            if (level.name().equals(normalized)) {
                return level.name().replace('_', ' ');
            }
        }
        throw DatabaseError.validationError("Invalid isolation level: " + isolationLevel);
    }

    private Connection transactionConnection(Map<String, Object> context) {
        if (context != null && context.get("client") instanceof Connection conn) {
            return conn;
        }
        ensureConnected();
        return connection;
    }

    private void savepointStatement(Map<String, Object> context, String prefix, String name) {
        Connection conn = transactionConnection(context);
        try (Statement statement = conn.createStatement()) {
            statement.execute(prefix + quoteIdent(name));
        } catch (SQLException e) {
            throw transactionError("savepoint", e);
        }
    }

    private static void restoreAutoCommit(Connection conn) {
        try {
            conn.setAutoCommit(true);
        } catch (SQLException ignored) {
            // A broken connection fails here too; the next operation reports it.
        }
    }

    private static void rollbackQuietly(Connection conn) {
        try {
            conn.rollback();
        } catch (SQLException ignored) {
            // Best-effort cleanup after a failed commit
        }
    }

    /**
     * Errors from close are swallowed so disconnect and reconnect always go on, and connection is
     * cleared either way. Closing rolls back any open transaction.
     */
    private void closeQuietly() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // ignore
            }
            connection = null;
        }
    }

    private DatabaseError queryError(SQLException e) {
        markLostConnection();
        return new DatabaseError(label() + " query failed: " + e.getMessage(), errorType(e), e);
    }

    private DatabaseError transactionError(String operation, SQLException e) {
        markLostConnection();
        return DatabaseError.transactionError(label() + " " + operation + " failed: " + e.getMessage(), e);
    }

    /**
     * Drivers close the connection after a fatal error. Clearing connected then lets the
     * service's connect-on-error path open a new one instead of reusing the dead one.
     */
    private void markLostConnection() {
        try {
            if (connection != null && connection.isClosed()) {
                connected = false;
            }
        } catch (SQLException ignored) {
            connected = false;
        }
    }

    /**
     * By SQLState, with MySQL/MariaDB vendor codes where they share the generic 23000: class 08 and
     * 57P01 (server shutdown) are connection errors, 28 authentication, 42501 permission, 40001/40P01 (serialization failure,
     * deadlock) transaction, 57014 timeout. Anything else is a query error.
     */
    private static DatabaseTypes.DatabaseErrorType errorType(SQLException e) {
        String state = e.getSQLState() == null ? "" : e.getSQLState();
        int code = e.getErrorCode();
        if (state.startsWith("08") || state.equals("57P01")) return DatabaseTypes.DatabaseErrorType.CONNECTION_ERROR;
        if (state.startsWith("28")) return DatabaseTypes.DatabaseErrorType.AUTHENTICATION_ERROR;
        if (state.equals("23505") || code == 1062) return DatabaseTypes.DatabaseErrorType.UNIQUE_VIOLATION;
        if (state.equals("23503") || code == 1451 || code == 1452) return DatabaseTypes.DatabaseErrorType.FOREIGN_KEY_VIOLATION;
        if (state.equals("23502") || code == 1048) return DatabaseTypes.DatabaseErrorType.NOT_NULL_VIOLATION;
        if (state.equals("23514") || code == 3819 || code == 4025) return DatabaseTypes.DatabaseErrorType.CHECK_VIOLATION;
        if (state.equals("42501")) return DatabaseTypes.DatabaseErrorType.PERMISSION_ERROR;
        if (state.equals("40001") || state.equals("40P01")) return DatabaseTypes.DatabaseErrorType.TRANSACTION_ERROR;
        if (state.equals("57014")) return DatabaseTypes.DatabaseErrorType.TIMEOUT_ERROR;
        return DatabaseTypes.DatabaseErrorType.QUERY_ERROR;
    }

    private static int intOption(Map<String, Object> column, String key, int fallback) {
        return column.get(key) instanceof Number n ? n.intValue() : fallback;
    }
}
