/*
 * Simulates a database in memory: each table is a list of row maps in a HashMap keyed by table
 * name, with column definitions kept in a separate map, and no remote service is contacted.
 * connect and disconnect only set the connected flag, and the data methods never check it. Queries
 * filter rows by exact equality on every where entry and return copies of the matching rows.
 * Updates, however, change the stored maps in place.
 */
package app.zalravan.sdk.database.adapters;

import app.zalravan.sdk.database.types.DatabaseType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * DynamoDB database adapter implementation.
 *
 * <p>Tables and schemas are kept in memory.
 */
public class DynamoDBAdapter extends BaseAdapter {
	/**
	 * Holds the rows; table existence and listTables are based on this map alone.
	 */
	private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
	/**
	 * Holds each table's column list as copied at creation; insert never adds to it.
	 */
	private final Map<String, List<Map<String, Object>>> schemas = new HashMap<>();

	@Override
	protected DatabaseType databaseType() {
		return DatabaseType.DYNAMODB;
	}

	@Override
	public Map<String, Object> connect(Map<String, Object> options) {
		this.connectionOptions = options;
		this.connected = true;
		return Map.of("connected", true, "databaseType", databaseType().name());
	}

	@Override
	public Map<String, Object> testConnection(Map<String, Object> options) {
		// Always reports success without reading the options.
		return Map.of("success", true, "databaseType", databaseType().name());
	}

	@Override
	public void disconnect() {
		this.connected = false;
	}

	@Override
	public List<Map<String, Object>> query(String table, Map<String, Object> where, int limit, int offset) {
		return queryRows(table, where, limit, offset);
	}

	@Override
	public int insert(String table, List<Map<String, Object>> rows) {
		return insertRows(table, rows);
	}

	@Override
	public int update(String table, Map<String, Object> where, Map<String, Object> setValues) {
		return updateRows(table, where, setValues);
	}

	@Override
	public int delete(String table, Map<String, Object> where) {
		return deleteRows(table, where);
	}

	@Override
	public boolean tableExists(String table) {
		return tables.containsKey(table);
	}

	@Override
	public List<String> listTables() {
		return new ArrayList<>(tables.keySet());
	}

	@Override
	public Map<String, Object> schema(String table) {
		// An unknown table gives an empty column list.
		return Map.of("table", table, "columns", schemas.getOrDefault(table, List.of()));
	}

	@Override
	public void createTable(String table, List<Map<String, Object>> columns) {
		// putIfAbsent keeps the existing rows when a table is created again, while its column list
		// is replaced.
		tables.putIfAbsent(table, new ArrayList<>());
		schemas.put(table, new ArrayList<>(columns));
	}

	@Override
	public void dropTable(String table) {
		tables.remove(table);
		schemas.remove(table);
	}

	private List<Map<String, Object>> queryRows(
			String table, Map<String, Object> where, int limit, int offset) {
		List<Map<String, Object>> rows = tables.getOrDefault(table, List.of());
		List<Map<String, Object>> filtered = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			if (matches(row, where)) {
				filtered.add(new HashMap<>(row));
			}
		}
		// Example: with five matches, offset 2 and limit 10, from is 2 and to is 2 + min(10, 3) =
		// 5. A negative limit gives no rows, and an offset past the end gives an empty list.
		int from = Math.min(Math.max(offset, 0), filtered.size());
		int to = from + Math.min(Math.max(limit, 0), filtered.size() - from);
		return filtered.subList(from, to);
	}

	private int insertRows(String table, List<Map<String, Object>> rows) {
		// Inserting into an unknown table creates it without a schema entry. Each row is copied,
		// and empty maps are still stored and counted.
		List<Map<String, Object>> existing = tables.computeIfAbsent(table, key -> new ArrayList<>());
		for (Map<String, Object> row : rows) {
			existing.add(new HashMap<>(row));
		}
		return rows.size();
	}

	private int updateRows(String table, Map<String, Object> where, Map<String, Object> setValues) {
		int count = 0;
		for (Map<String, Object> row : tables.getOrDefault(table, List.of())) {
			if (matches(row, where)) {
				// Matched rows are changed in place, and keys they lacked are added; an unknown
				// table gives 0.
				row.putAll(setValues);
				count++;
			}
		}
		return count;
	}

	private int deleteRows(String table, Map<String, Object> where) {
		// For an unknown table, the throwaway empty list makes removeIf a no-op, so the result is
		// 0.
		List<Map<String, Object>> existing = tables.getOrDefault(table, new ArrayList<>());
		int before = existing.size();
		existing.removeIf(row -> matches(row, where));
		return before - existing.size();
	}

	private boolean matches(Map<String, Object> row, Map<String, Object> where) {
		// A null or empty filter matches every row, so update and delete without a filter affect
		// the whole table.
		if (where == null || where.isEmpty()) {
			return true;
		}
		for (Map.Entry<String, Object> e : where.entrySet()) {
			// Objects.equals makes a null filter value match rows that hold null as well as rows
			// missing the key.
			if (!Objects.equals(row.get(e.getKey()), e.getValue())) {
				return false;
			}
		}
		return true;
	}
}
