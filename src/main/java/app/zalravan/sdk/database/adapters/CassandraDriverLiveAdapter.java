/*
 * Maps the adapter's generic operations (query, insert, update, delete, schema lookup and raw
 * statements) onto CQL run through one DataStax driver session. connect finds a connection string
 * in the options or the environment and derives contact points, keyspace, datacenter and
 * credentials from it. It then stores the session and keyspace that the data and schema methods
 * read, and those methods call ensureConnected so they fail until connect has succeeded.
 * Identifiers are checked and double-quoted by quoteIdent, while values travel as positional bind
 * arguments. Driver exceptions are rethrown as DatabaseError, typed as a connection or query
 * error.
 */
package app.zalravan.sdk.database.adapters;

import app.zalravan.sdk.database.types.DatabaseType;
import app.zalravan.sdk.database.types.DatabaseTypes;
import app.zalravan.sdk.database.utils.DatabaseError;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.CqlSessionBuilder;
import com.datastax.oss.driver.api.core.DriverException;
import com.datastax.oss.driver.api.core.config.DriverConfigLoader;
import com.datastax.oss.driver.api.core.config.OptionsMap;
import com.datastax.oss.driver.api.core.config.TypedDriverOption;
import com.datastax.oss.driver.api.core.cql.ColumnDefinition;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Live Cassandra adapter backed by the DataStax Java Driver ({@link CqlSession}).
 */
public class CassandraDriverLiveAdapter extends BaseAdapter {
	/**
	 * Accepts a letter or underscore followed by letters, digits or underscores. Dotted names such
	 * as "ks.tbl", names with spaces and empty strings are all rejected.
	 */
	private static final Pattern SAFE_IDENT = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_]*$");
	/**
	 * Used when neither the keyspace option nor a URL path supplies a keyspace.
	 */
	private static final String DEFAULT_KEYSPACE = "zalravan";

	/**
	 * Replaced by connect and closed and nulled by closeQuietly. A null session makes
	 * ensureConnected fail even if the connected flag is still set.
	 */
	private CqlSession session;
	/**
	 * Set on each connect; tableExists, listTables and schema filter system_schema by this value.
	 */
	private String keyspace = DEFAULT_KEYSPACE;

	@Override
	protected DatabaseType databaseType() {
		return DatabaseType.CASSANDRA;
	}

	/**
	 * An explicit live option wins. Otherwise the ZALRAVAN_LIVE environment variable must equal
	 * "true", ignoring case. Both routes still need a resolvable connection string.
	 */
	public static boolean shouldUse(Map<String, Object> options) {
		// A live option of Boolean true or the string "true" (any case) skips the environment
		// check entirely.
		if (options != null && isTruthy(options.get("live"))) {
			return resolveConnectionString(options) != null;
		}
		// An unset variable gives null here, so the method returns false.
		if (!"true".equalsIgnoreCase(System.getenv("ZALRAVAN_LIVE"))) {
			return false;
		}
		return resolveConnectionString(options) != null;
	}

	@Override
	public Map<String, Object> connect(Map<String, Object> options) {
		// The options are stored before the connection string is checked, so they are kept even
		// when connect throws.
		this.connectionOptions = options;
		String connectionString = resolveConnectionString(options);
		if (connectionString == null) {
			throw DatabaseError.configurationError(
					"Cassandra live adapter requires connectionString or ZALRAVAN_CASSANDRA_URL/DATABASE_URL");
		}
		try {
			// Any earlier session is closed first so reconnecting does not keep two open. If the
			// build then fails, session stays null and later calls fail in ensureConnected.
			closeQuietly();
			this.keyspace = resolveKeyspace(options, connectionString);
			this.session = buildSession(connectionString, keyspace, options);
			this.connected = true;
			Map<String, Object> result = new LinkedHashMap<>();
			result.put("connected", true);
			result.put("databaseType", databaseType().name());
			return result;
		} catch (DriverException e) {
			// Only driver failures are rewrapped here; a NumberFormatException from a non-numeric
			// port in the URL propagates as is, whereas testConnection catches it.
			throw new DatabaseError("Failed to connect to Cassandra: " + e.getMessage(),
					DatabaseTypes.DatabaseErrorType.CONNECTION_ERROR, e);
		}
	}

	@Override
	public Map<String, Object> testConnection(Map<String, Object> options) {
		// Works independently of connect: it neither reads nor changes the stored session or the
		// connected flag.
		String connectionString = resolveConnectionString(options);
		if (connectionString == null) {
			return Map.of("success", false, "error", "Missing connection string");
		}
		long start = System.currentTimeMillis();
		// The keyspace is resolved the same way as in connect, so the test opens the keyspace a
		// real connection would use.
		String ks = resolveKeyspace(options, connectionString);
		// The throwaway session is closed by try-with-resources on both success and failure.
		try (CqlSession testSession = buildSession(connectionString, ks, options)) {
			// A one-row read from system_schema proves the node answers a query.
			testSession.execute("SELECT keyspace_name FROM system_schema.keyspaces LIMIT 1");
			Map<String, Object> result = new LinkedHashMap<>();
			result.put("success", true);
			result.put("connected", true);
			// Latency is in milliseconds and covers building the session as well as running the
			// query.
			result.put("latency", System.currentTimeMillis() - start);
			result.put("databaseType", databaseType().name());
			return result;
		} catch (DriverException | NumberFormatException e) {
			return Map.of("success", false, "error", e.getMessage());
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
		StringBuilder cql = new StringBuilder("SELECT * FROM ").append(quoteIdent(table));
		List<Object> args = new ArrayList<>();
		appendWhere(cql, where, args);
		// A limit of zero or less still returns at most one row, and a negative offset counts as
		// zero.
		int pageSize = Math.max(limit, 1);
		int skip = Math.max(offset, 0);
		// Offset is applied client-side, so fetch enough rows to cover it
		cql.append(" LIMIT ").append(Math.min((long) pageSize + skip, Integer.MAX_VALUE));
		// ALLOW FILTERING is added whenever any filter is given, so Cassandra accepts filters on
		// columns that are not part of the key.
		if (where != null && !where.isEmpty()) {
			cql.append(" ALLOW FILTERING");
		}
		try {
			ResultSet rs = session.execute(SimpleStatement.newInstance(cql.toString(), args.toArray()));
			List<Map<String, Object>> rows = readRows(rs);
			// Example: limit 10, offset 20 fetches with LIMIT 30. If 25 rows come back, from is 20
			// and to is 25, giving five rows; if only 15 come back, from and to are both 15 and
			// the list is empty.
			int from = Math.min(skip, rows.size());
			// The long arithmetic keeps from + pageSize from overflowing when limit is
			// Integer.MAX_VALUE.
			int to = (int) Math.min((long) from + pageSize, rows.size());
			return rows.subList(from, to);
		} catch (DriverException e) {
			throw queryError(e);
		}
	}

	@Override
	public int insert(String table, List<Map<String, Object>> rows) {
		// Returns before ensureConnected, so an empty insert succeeds even without a connection.
		if (rows == null || rows.isEmpty()) {
			return 0;
		}
		ensureConnected();
		int count = 0;
		for (Map<String, Object> row : rows) {
			// Empty maps are skipped and not counted. Each remaining row is a separate INSERT, so
			// a failure part-way leaves the earlier rows written and throws without returning a
			// count.
			if (row.isEmpty()) {
				continue;
			}
			// The same key order builds both the column list and the argument list, so each
			// placeholder lines up with its value.
			List<String> cols = new ArrayList<>(row.keySet());
			StringBuilder cql = new StringBuilder("INSERT INTO ").append(quoteIdent(table)).append(" (");
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < cols.size(); i++) {
				if (i > 0) {
					cql.append(", ");
					placeholders.append(", ");
				}
				cql.append(quoteIdent(cols.get(i)));
				placeholders.append('?');
			}
			cql.append(") VALUES (").append(placeholders).append(')');
			List<Object> args = new ArrayList<>();
			for (String col : cols) {
				args.add(row.get(col));
			}
			try {
				session.execute(SimpleStatement.newInstance(cql.toString(), args.toArray()));
				count++;
			} catch (DriverException e) {
				throw queryError(e);
			}
		}
		return count;
	}

	@Override
	public int update(String table, Map<String, Object> where, Map<String, Object> setValues) {
		ensureConnected();
		// Unlike insert, this checks the connection before the empty-input shortcut.
		if (setValues == null || setValues.isEmpty()) {
			return 0;
		}
		StringBuilder cql = new StringBuilder("UPDATE ").append(quoteIdent(table)).append(" SET ");
		List<Object> args = new ArrayList<>();
		int i = 0;
		for (Map.Entry<String, Object> e : setValues.entrySet()) {
			if (i++ > 0) {
				cql.append(", ");
			}
			cql.append(quoteIdent(e.getKey())).append(" = ?");
			args.add(e.getValue());
		}
		// The WHERE values are appended after the SET values, matching the placeholder order in
		// the statement.
		appendWhere(cql, where, args);
		try {
			session.execute(SimpleStatement.newInstance(cql.toString(), args.toArray()));
			// Returns 1 on any success; the number of matched rows is not read from the result.
			return 1;
		} catch (DriverException e) {
			throw queryError(e);
		}
	}

	@Override
	public int delete(String table, Map<String, Object> where) {
		ensureConnected();
		StringBuilder cql = new StringBuilder("DELETE FROM ").append(quoteIdent(table));
		List<Object> args = new ArrayList<>();
		appendWhere(cql, where, args);
		try {
			session.execute(SimpleStatement.newInstance(cql.toString(), args.toArray()));
			return 1;
		} catch (DriverException e) {
			throw queryError(e);
		}
	}

	@Override
	public boolean tableExists(String table) {
		ensureConnected();
		String cql =
				"SELECT table_name FROM system_schema.tables WHERE keyspace_name = ? AND table_name = ?";
		try {
			// The table name is a bind value compared with system_schema data, not an identifier,
			// so it does not go through quoteIdent.
			ResultSet rs = session.execute(SimpleStatement.newInstance(cql, keyspace, table));
			return rs.one() != null;
		} catch (DriverException e) {
			throw queryError(e);
		}
	}

	@Override
	public List<String> listTables() {
		ensureConnected();
		String cql = "SELECT table_name FROM system_schema.tables WHERE keyspace_name = ?";
		List<String> tables = new ArrayList<>();
		try {
			ResultSet rs = session.execute(SimpleStatement.newInstance(cql, keyspace));
			for (Row row : rs) {
				tables.add(row.getString("table_name"));
			}
			return tables;
		} catch (DriverException e) {
			throw queryError(e);
		}
	}

	@Override
	public Map<String, Object> schema(String table) {
		ensureConnected();
		String cql =
				"SELECT column_name, type FROM system_schema.columns WHERE keyspace_name = ? AND table_name = ?";
		List<Map<String, Object>> columns = new ArrayList<>();
		try {
			ResultSet rs = session.execute(SimpleStatement.newInstance(cql, keyspace, table));
			for (Row row : rs) {
				// One name/type map is built per column, using the type text as system_schema
				// stores it.
				columns.add(Map.of("name", row.getString("column_name"), "type", row.getString("type")));
			}
		} catch (DriverException e) {
			throw queryError(e);
		}
		// An unknown table gives an empty column list rather than an error; the "schema" entry
		// carries the keyspace name.
		return Map.of("table", table, "columns", columns, "schema", keyspace);
	}

	@Override
	public void createTable(String table, List<Map<String, Object>> columns) {
		ensureConnected();
		StringBuilder defs = new StringBuilder();
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0) {
				defs.append(", ");
			}
			Map<String, Object> col = columns.get(i);
			// A column without a name becomes "col", and one without a type becomes text.
			String name = String.valueOf(col.getOrDefault("name", "col"));
			String cqlType = mapColumnType(String.valueOf(col.getOrDefault("type", "text")));
			defs.append(quoteIdent(name)).append(' ').append(cqlType);
		}
		// Only a Boolean TRUE counts. Example: [{name: id, type: uuid}, {name: title}] with no
		// flag gives "id" uuid, "title" text, PRIMARY KEY ("id").
		boolean hasPrimaryKey = columns.stream().anyMatch(c -> Boolean.TRUE.equals(c.get("primaryKey")));
		if (!hasPrimaryKey && !columns.isEmpty()) {
			String firstCol = String.valueOf(columns.get(0).getOrDefault("name", "col"));
			defs.append(", PRIMARY KEY (").append(quoteIdent(firstCol)).append(')');
		}
		// IF NOT EXISTS leaves an existing table unchanged even if its columns differ.
		String cql = "CREATE TABLE IF NOT EXISTS " + quoteIdent(table) + " (" + defs + ")";
		try {
			session.execute(cql);
		} catch (DriverException e) {
			throw queryError(e);
		}
	}

	@Override
	public void dropTable(String table) {
		ensureConnected();
		try {
			session.execute("DROP TABLE IF EXISTS " + quoteIdent(table));
		} catch (DriverException e) {
			throw queryError(e);
		}
	}

	@Override
	public Map<String, Object> rawQuery(Map<String, Object> options) {
		ensureConnected();
		// The keys cql, sql and query are tried in that order, and the first non-blank string
		// wins.
		String cql = extractRawCql(options);
		if (cql == null || cql.isBlank()) {
			// When there is nothing to run, the call reports ok without executing anything.
			return Map.of("ok", true);
		}
		try {
			// The raw text is executed exactly as given, with no bind values and no identifier
			// checks.
			ResultSet rs = session.execute(cql);
			// Only a leading SELECT keyword, after trimming and ignoring case, selects the
			// row-reading branch.
			boolean isSelect = cql.trim().toUpperCase().startsWith("SELECT");
			if (isSelect) {
				List<Map<String, Object>> rows = readRows(rs);
				return Map.of("ok", true, "rows", rows, "data", rows, "count", rows.size());
			}
			// rowsAffected is the number of rows already fetched in the result's current page, not
			// a count of changed rows.
			return Map.of("ok", true, "rowsAffected", rs.getAvailableWithoutFetching());
		} catch (DriverException e) {
			throw queryError(e);
		}
	}

	@Override
	public boolean supportsDeferrableTransactions() {
		return false;
	}

	private void ensureConnected() {
		if (!connected || session == null) {
			throw DatabaseError.configurationError("Cassandra driver adapter is not connected");
		}
	}

	/**
	 * Builds equality conditions joined by AND, in the map's iteration order. Example: {a: 1, b:
	 * "x"} appends WHERE "a" = ? AND "b" = ? and adds 1 and "x" to args.
	 */
	private static void appendWhere(StringBuilder cql, Map<String, Object> where, List<Object> args) {
		if (where == null || where.isEmpty()) {
			return;
		}
		cql.append(" WHERE ");
		int i = 0;
		for (Map.Entry<String, Object> e : where.entrySet()) {
			if (i++ > 0) {
				cql.append(" AND ");
			}
			cql.append(quoteIdent(e.getKey())).append(" = ?");
			args.add(e.getValue());
		}
	}

	private static List<Map<String, Object>> readRows(ResultSet rs) {
		List<Map<String, Object>> rows = new ArrayList<>();
		// Iterating the whole ResultSet lets the driver fetch further pages as needed, so every
		// matching row is read into memory.
		for (Row row : rs) {
			Map<String, Object> out = new LinkedHashMap<>();
			for (ColumnDefinition def : row.getColumnDefinitions()) {
				// asInternal gives the unquoted column name, which is used for the map key; the
				// lookup uses the identifier itself. LinkedHashMap keeps the result's column order.
				String name = def.getName().asInternal();
				out.put(name, row.getObject(def.getName()));
			}
			rows.add(out);
		}
		return rows;
	}

	/**
	 * Close failures are swallowed so that connect and disconnect can continue, and the field is
	 * nulled either way.
	 */
	private void closeQuietly() {
		if (session != null) {
			try {
				session.close();
			} catch (RuntimeException ignored) {
				// ignore
			}
			session = null;
		}
	}

	private static DatabaseError queryError(DriverException e) {
		return new DatabaseError(
				"Cassandra query failed: " + e.getMessage(), DatabaseTypes.DatabaseErrorType.QUERY_ERROR, e);
	}

	private static String extractRawCql(Map<String, Object> options) {
		// The first non-blank string value among the keys is returned; non-string values are
		// skipped.
		for (String key : new String[] {"cql", "sql", "query"}) {
			Object value = options.get(key);
			if (value instanceof String text && !text.isBlank()) {
				return text;
			}
		}
		return null;
	}

	private static String mapColumnType(String type) {
		// Unrecognised type names, including "string" and "varchar", fall through to text.
		return switch (type.toLowerCase()) {
			case "uuid" -> "uuid";
			case "int", "integer" -> "int";
			case "bigint" -> "bigint";
			case "bool", "boolean" -> "boolean";
			case "float" -> "float";
			case "double" -> "double";
			case "timestamp" -> "timestamp";
			default -> "text";
		};
	}

	private static String quoteIdent(String ident) {
		// Rejecting the name throws a validation error before any CQL is built or sent.
		if (!SAFE_IDENT.matcher(ident).matches()) {
			throw DatabaseError.validationError("Invalid CQL identifier: " + ident);
		}
		// The double quotes make CQL treat the name as case-sensitive, so "Users" and "users" are
		// different tables.
		return "\"" + ident + "\"";
	}

	private static CqlSession buildSession(
			String connectionString, String keyspace, Map<String, Object> options) {
		List<InetSocketAddress> contactPoints = parseContactPoints(connectionString);
		String localDatacenter = resolveLocalDatacenter(options);
		// Starts from the driver defaults and limits the pool to one connection per local and per
		// remote node.
		OptionsMap config = OptionsMap.driverDefaults();
		config.put(TypedDriverOption.CONNECTION_POOL_LOCAL_SIZE, 1);
		config.put(TypedDriverOption.CONNECTION_POOL_REMOTE_SIZE, 1);
		CqlSessionBuilder builder =
				CqlSession.builder()
						.withConfigLoader(DriverConfigLoader.fromMap(config))
						.addContactPoints(contactPoints)
						.withLocalDatacenter(localDatacenter)
						.withKeyspace(keyspace);
		String username = stringOption(options, "username");
		String password = stringOption(options, "password");
		// Options win; otherwise credentials in the URL are used.
		String[] fromUrl = username == null && password == null ? urlCredentials(connectionString) : null;
		if (fromUrl != null) {
			username = fromUrl[0];
			password = fromUrl[1];
		}
		if (username != null && password != null) {
			builder.withAuthCredentials(username, password);
		}
		return builder.build();
	}

	private static String[] urlCredentials(String connectionString) {
		if (!connectionString.contains("://")) {
			return null;
		}
		try {
			String info = URI.create(connectionString).getUserInfo();
			int sep = info == null ? -1 : info.indexOf(':');
			if (sep <= 0 || info.substring(sep + 1).isBlank()) {
				return null;
			}
			return new String[] {info.substring(0, sep), info.substring(sep + 1)};
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	private static List<InetSocketAddress> parseContactPoints(String connectionString) {
		List<InetSocketAddress> addresses = new ArrayList<>();
		String hostsPart = connectionString;
		if (connectionString.contains("://")) {
			try {
				URI uri = URI.create(connectionString);
				// The authority holds the user info and every host:port pair, and the string is
				// cut down to the hosts below.
				hostsPart = uri.getAuthority() != null ? uri.getAuthority() : connectionString;
			} catch (IllegalArgumentException ignored) {
				// When URI rejects the string, everything after the scheme separator is used
				// instead.
				hostsPart = connectionString.substring(connectionString.indexOf("://") + 3);
			}
			// Cutting at the first slash drops the keyspace path.
			int slash = hostsPart.indexOf('/');
			if (slash >= 0) {
				hostsPart = hostsPart.substring(0, slash);
			}
			int at = hostsPart.lastIndexOf('@');
			if (at >= 0) {
				hostsPart = hostsPart.substring(at + 1);
			}
		}
		for (String hostPort : hostsPart.split(",")) {
			String trimmed = hostPort.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			int colon = trimmed.lastIndexOf(':');
			if (colon > 0) {
				String host = trimmed.substring(0, colon);
				// A non-numeric port throws NumberFormatException.
				int port = Integer.parseInt(trimmed.substring(colon + 1));
				// InetSocketAddress resolves the host name immediately, and a port outside 0 to
				// 65535 throws IllegalArgumentException.
				addresses.add(new InetSocketAddress(host, port));
			} else {
				addresses.add(new InetSocketAddress(trimmed, 9042));
			}
		}
		if (addresses.isEmpty()) {
			// When no host can be parsed, a single local node on the default port is used.
			addresses.add(new InetSocketAddress("127.0.0.1", 9042));
		}
		return addresses;
	}

	private static String resolveLocalDatacenter(Map<String, Object> options) {
		// "datacenter" takes precedence over "localDataCenter", and "datacenter1" is used when
		// neither is set.
		String dc = stringOption(options, "datacenter");
		if (dc != null) {
			return dc;
		}
		dc = stringOption(options, "localDataCenter");
		return dc != null ? dc : "datacenter1";
	}

	private static String resolveKeyspace(Map<String, Object> options, String connectionString) {
		String ks = stringOption(options, "keyspace");
		if (ks != null) {
			return ks;
		}
		if (connectionString.contains("://")) {
			try {
				URI uri = URI.create(connectionString);
				String path = uri.getPath();
				if (path != null && path.length() > 1) {
					return path.substring(1);
				}
			} catch (IllegalArgumentException ignored) {
				// fall through
			}
		}
		return DEFAULT_KEYSPACE;
	}

	private static String stringOption(Map<String, Object> options, String key) {
		if (options == null) {
			return null;
		}
		Object value = options.get(key);
		// Non-string or blank values count as absent.
		return value instanceof String text && !text.isBlank() ? text : null;
	}

	/**
	 * Order: connectionString, connectionUrl, connection_url, contactPoints, then
	 * ZALRAVAN_CASSANDRA_URL and DATABASE_URL. Blank or non-string values are skipped, and null
	 * means none found.
	 */
	private static String resolveConnectionString(Map<String, Object> options) {
		if (options != null) {
			Object cs = options.get("connectionString");
			if (cs instanceof String connectionValue && !connectionValue.isBlank()) {
				return connectionValue;
			}
			Object cu = options.get("connectionUrl");
			if (cu instanceof String connectionUrlValue && !connectionUrlValue.isBlank()) {
				return connectionUrlValue;
			}
			Object url = options.get("connection_url");
			if (url instanceof String snakeUrlValue && !snakeUrlValue.isBlank()) {
				return snakeUrlValue;
			}
			Object contactPoints = options.get("contactPoints");
			// A bare contact-point list such as "h1,h2:9043" is accepted as the connection string
			// and parsed by parseContactPoints.
			if (contactPoints instanceof String contactPointsValue && !contactPointsValue.isBlank()) {
				return contactPointsValue;
			}
		}
		// The environment fallback also runs when options is null.
		String envUrl = System.getenv("ZALRAVAN_CASSANDRA_URL");
		if (envUrl != null && !envUrl.isBlank()) {
			return envUrl;
		}
		String dbUrl = System.getenv("DATABASE_URL");
		return dbUrl != null && !dbUrl.isBlank() ? dbUrl : null;
	}

	private static boolean isTruthy(Object value) {
		// Any other value is false, including the strings "1" and "yes".
		if (value instanceof Boolean b) {
			return b;
		}
		if (value instanceof String text) {
			return "true".equalsIgnoreCase(text);
		}
		return false;
	}
}
