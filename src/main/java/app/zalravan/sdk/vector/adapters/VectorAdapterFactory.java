/*
 * Builds adapter instances from a vector database type, using a registry of adapter classes filled
 * in the constructor. create rejects three types outright, looks the type up and calls the class's
 * no-argument constructor reflectively, giving a new instance on each call. isSupported answers
 * the same question without building anything, and registerAdapter adds or replaces an entry.
 */
package app.zalravan.sdk.vector.adapters;

import app.zalravan.sdk.vector.types.VectorTypes;
import app.zalravan.sdk.vector.utils.VectorError;

import java.util.EnumMap;
import java.util.Map;

/**
 * Factory that maps a vector database type to a {@link BaseVectorAdapter} implementation.
 * CHROMA, MILVUS and PGVECTOR have no adapter and are always rejected.
 */
public class VectorAdapterFactory {
    /**
     * EnumMap keeps the keys in enum order, which is the order the Supported list shows in error
     * messages.
     */
    private final Map<VectorTypes.VectorDBType, Class<? extends BaseVectorAdapter>> constructors =
            new EnumMap<>(VectorTypes.VectorDBType.class);

    public VectorAdapterFactory() {
        constructors.put(VectorTypes.VectorDBType.PINECONE, PineconeAdapter.class);
        constructors.put(VectorTypes.VectorDBType.QDRANT, QdrantAdapter.class);
        constructors.put(VectorTypes.VectorDBType.WEAVIATE, WeaviateAdapter.class);
        constructors.put(VectorTypes.VectorDBType.OPENSEARCH, OpenSearchAdapter.class);
        constructors.put(VectorTypes.VectorDBType.AZURE_SEARCH, AzureSearchAdapter.class);
        constructors.put(VectorTypes.VectorDBType.VERTEX_VECTOR_SEARCH, VertexVectorSearchAdapter.class);
        constructors.put(VectorTypes.VectorDBType.MEMORY, MemoryAdapter.class);
    }

    public BaseVectorAdapter create(VectorTypes.VectorDBType t) {
        // Checked before the registry, so even an adapter registered for one of these three types
        // is never built.
        if (t == VectorTypes.VectorDBType.CHROMA || t == VectorTypes.VectorDBType.MILVUS
                || t == VectorTypes.VectorDBType.PGVECTOR) {
            throw new VectorError("No first-party adapter in sdk/ts/vector/adapters/ for " + t
                    + " — use MEMORY for local dev or add a client-backed adapter.");
        }
        Class<? extends BaseVectorAdapter> ctor = constructors.get(t);
        // Also reached for a null type, since EnumMap.get(null) returns null.
        if (ctor == null) {
            throw new VectorError("Unsupported vector database type: " + t
                    + ". Supported: " + constructors.keySet());
        }
        try {
            return ctor.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            // Any reflective failure, such as a class without a no-argument constructor, becomes a
            // VectorError.
            throw new VectorError("Failed to create adapter for " + t + ": " + e.getMessage());
        }
    }

    public boolean isSupported(VectorTypes.VectorDBType t) {
        if (t == VectorTypes.VectorDBType.CHROMA || t == VectorTypes.VectorDBType.MILVUS
                || t == VectorTypes.VectorDBType.PGVECTOR) {
            return false;
        }
        return constructors.containsKey(t);
    }

    public void registerAdapter(VectorTypes.VectorDBType t, Class<? extends BaseVectorAdapter> adapterClass) {
        // Replaces any class already mapped to the type; registering one of the three rejected
        // types has no effect on create or isSupported.
        constructors.put(t, adapterClass);
    }
}
