/*
 * Keeps MariaDB-typed tables in memory: one map from table name to a list of mutable row maps, and
 * a second map from table name to the column list given at creation. connect and disconnect only
 * record options and set or clear the connected flag, testConnection always reports success, and
 * the data methods run whether or not connect was called. query, update and delete pick rows
 * through matches, which needs every where entry to equal the row's value, while insert copies
 * rows into the table's list, creating it when the table is new.
 */
package app.zalravan.sdk.database.adapters;

import app.zalravan.sdk.database.types.DatabaseType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MariaDBAdapter extends BaseAdapter {
    /**
     * Row lists per table; a table created by insert alone appears here but has no schema entry.
     */
    private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    /**
     * Column lists as passed to createTable; schema reports an empty list for tables without one.
     */
    private final Map<String, List<Map<String, Object>>> schemas = new HashMap<>();

    @Override
    protected DatabaseType databaseType() {
        return DatabaseType.MARIADB;
    }

    @Override
    public Map<String, Object> connect(Map<String, Object> options) {
        this.connectionOptions = options;
        this.connected = true;
        return Map.of("connected", true, "databaseType", databaseType().name());
    }

    @Override
    public Map<String, Object> testConnection(Map<String, Object> options) {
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
        // True for tables made by createTable or implicitly by insert.
        return tables.containsKey(table);
    }

    @Override
    public List<String> listTables() {
        // Order follows HashMap iteration and is not fixed.
        return new ArrayList<>(tables.keySet());
    }

    @Override
    public Map<String, Object> schema(String table) {
        return Map.of("table", table, "columns", schemas.getOrDefault(table, List.of()));
    }

    @Override
    public void createTable(String table, List<Map<String, Object>> columns) {
        // putIfAbsent keeps existing rows when a table is created again, while its column list is
        // replaced each time.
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
                // Shallow copies, so changing a returned row leaves the stored one alone; nested
                // values stay shared.
                filtered.add(new HashMap<>(row));
            }
        }
        // For 5 matches, offset 2 and limit 10, from is 2 and to is 2 + min(10, 3) = 5, giving 3
        // rows; a limit of 0 or less gives none, and an offset past the end gives an empty list.
        int from = Math.min(Math.max(offset, 0), filtered.size());
        int to = from + Math.min(Math.max(limit, 0), filtered.size() - from);
        return filtered.subList(from, to);
    }

    private int insertRows(String table, List<Map<String, Object>> rows) {
        // Creates the table on first insert; each row is copied so later changes by the caller do
        // not reach the store.
        List<Map<String, Object>> existing = tables.computeIfAbsent(table, k -> new ArrayList<>());
        for (Map<String, Object> row : rows) {
            existing.add(new HashMap<>(row));
        }
        return rows.size();
    }

    private int updateRows(String table, Map<String, Object> where, Map<String, Object> setValues) {
        int count = 0;
        for (Map<String, Object> row : tables.getOrDefault(table, List.of())) {
            if (matches(row, where)) {
                // Changes the stored row in place; keys in setValues that the row lacks are added.
                row.putAll(setValues);
                count++;
            }
        }
        return count;
    }

    private int deleteRows(String table, Map<String, Object> where) {
        // A missing table gives a temporary list, so the count is 0 and nothing is stored.
        List<Map<String, Object>> existing = tables.getOrDefault(table, new ArrayList<>());
        int before = existing.size();
        existing.removeIf(row -> matches(row, where));
        return before - existing.size();
    }

    private boolean matches(Map<String, Object> row, Map<String, Object> where) {
        // Null or empty where selects all rows; a where value of null also matches rows lacking
        // that key, since Objects.equals(null, null) is true.
        if (where == null || where.isEmpty()) {
            return true;
        }
        for (Map.Entry<String, Object> entry : where.entrySet()) {
            if (!Objects.equals(row.get(entry.getKey()), entry.getValue())) {
                return false;
            }
        }
        return true;
    }
}
