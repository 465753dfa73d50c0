/*
 * Reports the Neptune graph type and inherits everything else unchanged from the in-memory adapter
 * base.
 */
package app.zalravan.sdk.graph.adapters;

import app.zalravan.sdk.graph.types.GraphTypes;

/**
 * Amazon Neptune adapter (in-memory compatibility semantics).
 */
public class NeptuneAdapter extends InMemoryGraphAdapterBase {
    @Override
    protected GraphTypes.GraphType graphType() {
        return GraphTypes.GraphType.NEPTUNE;
    }
}
