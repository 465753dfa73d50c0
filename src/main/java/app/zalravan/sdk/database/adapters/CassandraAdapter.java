/*
 * Keeps Cassandra-typed tables in process memory. Rows live as lists of maps keyed by table name,
 * and column definitions from createTable sit in a separate map that only schema reads. connect
 * and disconnect only record the options and set the connected flag, so stored rows survive a
 * reconnect, and no data operation checks that flag. Queries, updates and deletes all select rows
 * through the same equality filter in matches.
 */
package app.zalravan.sdk.database.adapters;

import app.zalravan.sdk.database.types.DatabaseType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CassandraAdapter extends BaseAdapter {
    /**
     * A table exists once it has an entry here, whether added by createTable or implicitly by the
     * first insert. A table created only by insert has no schema entry.
     */
    private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> schemas = new HashMap<>();

    @Override
    protected app.zalravan.sdk.database.types.DatabaseType databaseType() {
        return app.zalravan.sdk.database.types.DatabaseType.CASSANDRA;
    }

    @Override
    public Map<String, Object> connect(Map<String, Object> options) {
        this.connectionOptions = options;
        this.connected = true;
        return Map.of("connected", true, "databaseType", databaseType().name());
    }

    @Override
    public Map<String, Object> testConnection(Map<String, Object> options) {
        // Reports success without reading the options or the connection state.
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
        return Map.of("table", table, "columns", schemas.getOrDefault(table, List.of()));
    }

    /**
     * putIfAbsent keeps the rows of an existing table, while its column list is replaced by a
     * copy.
     */
    @Override
    public void createTable(String table, List<Map<String, Object>> columns) {
        tables.putIfAbsent(table, new ArrayList<>());
        schemas.put(table, new ArrayList<>(columns));
    }

    @Override
    public void dropTable(String table) {
        tables.remove(table);
        schemas.remove(table);
    }

    private List<Map<String, Object>> queryRows(String table, Map<String, Object> where, int limit, int offset) {
        List<Map<String, Object>> rows = tables.getOrDefault(table, List.of());
        List<Map<String, Object>> filtered = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (matches(row, where)) {
                // Returned rows are shallow copies, so callers can add or remove keys without
                // changing stored rows.
                filtered.add(new HashMap<>(row));
            }
        }
        // Offset and limit are clamped to zero and to the match count. With five matches, offset 3
        // and limit 10 give from 3 and to 3 + min(10, 2) = 5, so two rows. A negative offset acts
        // as 0, and a limit of 0 returns an empty list.
        int from = Math.min(Math.max(offset, 0), filtered.size());
        int to = from + Math.min(Math.max(limit, 0), filtered.size() - from);
        return filtered.subList(from, to);
    }

    private int insertRows(String table, List<Map<String, Object>> rows) {
        List<Map<String, Object>> existing = tables.computeIfAbsent(table, k -> new ArrayList<>());
        for (Map<String, Object> row : rows) {
            // Each row is copied, so later changes to the caller's maps do not reach the store.
            existing.add(new HashMap<>(row));
        }
        return rows.size();
    }

    private int updateRows(String table, Map<String, Object> where, Map<String, Object> setValues) {
        int count = 0;
        for (Map<String, Object> row : tables.getOrDefault(table, List.of())) {
            if (matches(row, where)) {
                // Stored rows are changed in place, so later queries see the new values.
                row.putAll(setValues);
                count++;
            }
        }
        return count;
    }

    private int deleteRows(String table, Map<String, Object> where) {
        // A missing table gets a throwaway list, so no table is created and 0 is returned.
        List<Map<String, Object>> existing = tables.getOrDefault(table, new ArrayList<>());
        int before = existing.size();
        existing.removeIf(row -> matches(row, where));
        return before - existing.size();
    }

    private boolean matches(Map<String, Object> row, Map<String, Object> where) {
        // A null or empty filter matches every row, so a delete with no filter empties the table.
        // Objects.equals lets a null filter value match rows where the key is absent or null.
        if (where == null || where.isEmpty()) {
            return true;
        }
        for (Map.Entry<String, Object> e : where.entrySet()) {
            if (!Objects.equals(row.get(e.getKey()), e.getValue())) {
                return false;
            }
        }
        return true;
    }

}
