package app.zalravan.sdk.vector.adapters;

import app.zalravan.sdk.vector.types.VectorTypes;

/** In-memory vector DB adapter for local development. */
public class MemoryAdapter extends AbstractInMemoryVectorAdapter {
    /**
     * Only the type is set here; everything else is inherited from AbstractInMemoryVectorAdapter.
     */
    @Override
    public VectorTypes.VectorDBType type() {
        return VectorTypes.VectorDBType.MEMORY;
    }
}
