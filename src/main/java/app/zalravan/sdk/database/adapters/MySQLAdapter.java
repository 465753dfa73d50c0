/*
 * Reports MYSQL as its type but keeps all data in process memory: tables maps each name to a list
 * of row maps and schemas maps it to the column definitions given at creation, and no server is
 * contacted. connect and disconnect only flip the connected flag, which no data method here
 * checks, so operations work whether or not connect was called. query, update and delete share
 * matches, which keeps a row only when every where entry equals the row's value.
 */
package app.zalravan.sdk.database.adapters;

import app.zalravan.sdk.database.types.DatabaseType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MySQLAdapter extends BaseAdapter {
    /**
     * Plain unsynchronized HashMap; stored rows are copies made at insert time.
     */
    private final Map<String, List<Map<String, Object>>> tables = new java.util.HashMap<>();
    private final Map<String, List<Map<String, Object>>> schemas = new java.util.HashMap<>();

    @Override
    protected DatabaseType databaseType() {
        return DatabaseType.MYSQL;
    }

    @Override
    public Map<String, Object> connect(Map<String, Object> options) {
        this.connectionOptions = options;
        this.connected = true;
        return Map.of("connected", true, "databaseType", databaseType().name());
    }

    @Override
    public Map<String, Object> testConnection(Map<String, Object> options) {
        // Succeeds for any options, including null.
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
        // Order follows HashMap iteration, not creation order.
        return new ArrayList<>(tables.keySet());
    }

    @Override
    public Map<String, Object> schema(String table) {
        return Map.of("table", table, "columns", schemas.getOrDefault(table, List.of()));
    }

    @Override
    public void createTable(String table, List<Map<String, Object>> columns) {
        tables.putIfAbsent(table, new ArrayList<>());
        // putIfAbsent keeps existing rows when a table is created again, while its column list is
        // replaced by a copy of the new one.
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
                // Copies each match so callers cannot change stored rows through the result; the
                // copy does not keep key order.
                filtered.add(new java.util.HashMap<>(row));
            }
        }
        // With 5 matches, offset 3 and limit 10 gives from 3 and to 3 + min(10, 2) = 5, two rows;
        // offset 8 gives from 5 and no rows. Unlike the MongoDB adapter, a limit of 0 returns
        // nothing.
        int from = Math.min(Math.max(offset, 0), filtered.size());
        int to = from + Math.min(Math.max(limit, 0), filtered.size() - from);
        return filtered.subList(from, to);
    }

    private int insertRows(String table, List<Map<String, Object>> rows) {
        // Inserting into an unknown table creates it implicitly, without a schemas entry.
        List<Map<String, Object>> existing = tables.computeIfAbsent(table, k -> new ArrayList<>());
        for (Map<String, Object> row : rows) {
            existing.add(new java.util.HashMap<>(row));
        }
        return rows.size();
    }

    private int updateRows(String table, Map<String, Object> where, Map<String, Object> setValues) {
        int count = 0;
        // Mutates stored rows in place, and counts every match even when the values were already
        // equal; a missing table gives 0.
        for (Map<String, Object> row : tables.getOrDefault(table, List.of())) {
            if (matches(row, where)) {
                row.putAll(setValues);
                count++;
            }
        }
        return count;
    }

    private int deleteRows(String table, Map<String, Object> where) {
        // The default list is not stored, so a missing table deletes 0 rows.
        List<Map<String, Object>> existing = tables.getOrDefault(table, new ArrayList<>());
        int before = existing.size();
        existing.removeIf(row -> matches(row, where));
        return before - existing.size();
    }

    private boolean matches(Map<String, Object> row, Map<String, Object> where) {
        if (where == null || where.isEmpty()) {
            return true;
        }
        for (Map.Entry<String, Object> e : where.entrySet()) {
            // Objects.equals means a null where value matches rows lacking the key, and types must
            // agree: Integer 1 does not equal Long 1.
            if (!Objects.equals(row.get(e.getKey()), e.getValue())) {
                return false;
            }
        }
        return true;
    }
}
