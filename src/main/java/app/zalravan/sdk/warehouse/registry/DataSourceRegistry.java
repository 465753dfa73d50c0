/*
 * Keeps data sources keyed by tag in a concurrent map, alongside the database, graph and vector
 * services passed to the constructor. The three register methods add or replace an entry, and get,
 * has, getAll and getByType read from it. resolve is the lookup that throws instead of returning
 * null. destroy empties the map but keeps the services.
 */
package app.zalravan.sdk.warehouse.registry;

import app.zalravan.sdk.database.DatabaseService;
import app.zalravan.sdk.graph.GraphService;
import app.zalravan.sdk.vector.VectorDatabaseService;
import app.zalravan.sdk.warehouse.types.WarehouseTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class DataSourceRegistry {
    /**
     * All three services are required at construction. Here they are only stored and returned by
     * the getters.
     */
    private final DatabaseService databaseService;
    private final GraphService graphService;
    private final VectorDatabaseService vectorService;

    /**
     * ConcurrentHashMap rejects null keys, so registering a null tag throws NullPointerException,
     * and so does get(null).
     */
    private final Map<String, RegisteredDataSource> sources = new ConcurrentHashMap<>();

    public DataSourceRegistry(
            DatabaseService databaseService,
            GraphService graphService,
            VectorDatabaseService vectorService) {
        this.databaseService = Objects.requireNonNull(databaseService);
        this.graphService = Objects.requireNonNull(graphService);
        this.vectorService = Objects.requireNonNull(vectorService);
    }

    /**
     * A tag that is already registered is overwritten whatever its earlier type was. Status always
     * starts as connected, with null metadata.
     */
    public RegisteredDataSource registerDatabase(String tag, String env, String product) {
        RegisteredDataSource ds = new RegisteredDataSource(
                tag,
                WarehouseTypes.DataSourceType.database,
                env,
                product,
                "connected",
                null);
        sources.put(tag, ds);
        return ds;
    }

    /**
     * Same as registerDatabase except the type is graph; a reused tag replaces a source of any
     * type.
     */
    public RegisteredDataSource registerGraph(String tag, String env, String product) {
        RegisteredDataSource ds = new RegisteredDataSource(
                tag,
                WarehouseTypes.DataSourceType.graph,
                env,
                product,
                "connected",
                null);
        sources.put(tag, ds);
        return ds;
    }

    /**
     * Same as registerDatabase except the type is vector.
     */
    public RegisteredDataSource registerVector(String tag, String env, String product) {
        RegisteredDataSource ds = new RegisteredDataSource(
                tag,
                WarehouseTypes.DataSourceType.vector,
                env,
                product,
                "connected",
                null);
        sources.put(tag, ds);
        return ds;
    }

    /**
     * Returns true only when the tag was registered at the time of removal.
     */
    public boolean unregister(String tag) {
        return sources.remove(tag) != null;
    }

    public RegisteredDataSource get(String tag) {
        return sources.get(tag);
    }

    public boolean has(String tag) {
        return sources.containsKey(tag);
    }

    /**
     * Returns a new list, so callers may change it without affecting the registry. Its order
     * follows the hash map's iteration and is unspecified.
     */
    public List<RegisteredDataSource> getAll() {
        return new ArrayList<>(sources.values());
    }

    /**
     * A linear scan over all sources; it returns an empty list when none match.
     */
    public List<RegisteredDataSource> getByType(WarehouseTypes.DataSourceType type) {
        List<RegisteredDataSource> out = new ArrayList<>();
        for (RegisteredDataSource s : sources.values()) {
            if (s.type() == type) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * A null map or a missing tag becomes "", which is never registered through the register
     * methods and so fails as not found. An empty type skips the type check. A type of graph
     * against a database entry throws a mismatch.
     */
    public RegisteredDataSource resolve(Map<String, Object> sourceRef) {
        Object tagObj = sourceRef != null ? sourceRef.get("tag") : null;
        Object typeObj = sourceRef != null ? sourceRef.get("type") : null;
        String tag = tagObj != null ? String.valueOf(tagObj) : "";
        String typeStr = typeObj != null ? String.valueOf(typeObj) : "";
        RegisteredDataSource ds = sources.get(tag);
        if (ds == null) {
            throw new IllegalStateException("Data source not found: " + tag);
        }
        if (!typeStr.isEmpty() && !ds.type().name().equals(typeStr)) {
            throw new IllegalStateException(
                    "Data source type mismatch: expected " + typeStr + ", got " + ds.type()
                            + " for " + tag);
        }
        return ds;
    }

    public DatabaseService getDatabaseService() {
        return databaseService;
    }

    public GraphService getGraphService() {
        return graphService;
    }

    public VectorDatabaseService getVectorService() {
        return vectorService;
    }

    /**
     * Only the registrations are cleared; the service references stay in place.
     */
    public void destroy() {
        sources.clear();
    }
}
