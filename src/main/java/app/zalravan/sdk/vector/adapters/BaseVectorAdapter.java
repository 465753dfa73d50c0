/*
 * Defines the contract every vector store adapter implements: connect stores the options and sets
 * the connected flag, and upsert, query, fetch and delete then act on the store. Namespaced
 * overloads fall back to the plain calls. Optional index, namespace and update operations throw
 * UnsupportedOperationException until a subclass overrides them, so callers should check
 * supportsFeature, which answers false here, before using them.
 */
package app.zalravan.sdk.vector.adapters;

import app.zalravan.sdk.vector.types.VectorTypes;

import java.util.List;
import java.util.Map;

/**
 * Base abstract class for vector database adapters.
 */
public abstract class BaseVectorAdapter {
    /**
     * Set by subclasses in connect; isConnected only reports it, and nothing here checks it before
     * the data calls.
     */
    protected boolean connected = false;
    /**
     * Options from the last connect call; null until then, which getNamespace treats as having no
     * namespace.
     */
    protected Map<String, Object> connectionOptions;

    public abstract VectorTypes.VectorDBType type();
    public boolean isConnected() { return connected; }

    public String getNamespace() {
        if (connectionOptions == null) return null;
        // Any non-null value is turned into text, so a numeric namespace 5 comes back as "5".
        Object n = connectionOptions.get("namespace");
        return n == null ? null : String.valueOf(n);
    }

    public abstract Map<String, Object> connect(Map<String, Object> options);
    public abstract Map<String, Object> testConnection(Map<String, Object> options);
    public abstract void disconnect();
    public abstract int upsert(List<Map<String, Object>> vectors);
    public abstract List<Map<String, Object>> query(Map<String, Object> options);
    public abstract List<Map<String, Object>> fetch(List<String> ids);
    public abstract int delete(List<String> ids);

    /**
     * The same calls in a given namespace. Adapters without namespaces ignore it; the ones with
     * namespaces override these.
     */
    public int upsert(List<Map<String, Object>> vectors, String namespace) {
        // The namespace argument is dropped, so a subclass that overrides only the one-argument
        // form writes without any namespace.
        return upsert(vectors);
    }

    public List<Map<String, Object>> fetch(List<String> ids, String namespace) {
        // Same fallback as upsert: the ids are looked up without the namespace.
        return fetch(ids);
    }

    public int delete(List<String> ids, String namespace) {
        return delete(ids);
    }

    public int deleteAll() {
        // The message names type(), for example "deleteAll not implemented for QDRANT" for an
        // adapter of that type that keeps this default.
        throw new UnsupportedOperationException("deleteAll not implemented for " + type());
    }

    public Map<String, Object> updateVector(Map<String, Object> options) {
        throw new UnsupportedOperationException("update not implemented for " + type());
    }

    public Map<String, Object> listVectorIds(Map<String, Object> options) {
        throw new UnsupportedOperationException("list not implemented for " + type());
    }

    public Map<String, Object> listNamespacesResult() {
        throw new UnsupportedOperationException("listNamespaces not implemented for " + type());
    }

    public void deleteNamespace(String namespace) {
        throw new UnsupportedOperationException("deleteNamespace not implemented for " + type());
    }

    public Map<String, Object> describeIndexResult() {
        throw new UnsupportedOperationException("describeIndex not implemented for " + type());
    }

    public Map<String, Object> getIndexStatsResult() {
        throw new UnsupportedOperationException("getIndexStats not implemented for " + type());
    }

    public Map<String, Object> createIndexResult(Map<String, Object> options) {
        throw new UnsupportedOperationException("createIndex not implemented for " + type());
    }

    public Map<String, Object> deleteIndexResult(Map<String, Object> options) {
        throw new UnsupportedOperationException("deleteIndex not implemented for " + type());
    }

    public List<Map<String, Object>> listIndexesResult() {
        throw new UnsupportedOperationException("listIndexes not implemented for " + type());
    }

    public boolean supportsFeature(VectorTypes.VectorFeature feature) {
        // Default answer for every feature, matching the throwing defaults above.
        return false;
    }
}
