package app.zalravan.sdk.graph.adapters;

import app.zalravan.sdk.graph.types.GraphTypes;

/** Google Cloud Spanner Graph adapter (in-memory compat semantics). */
public class SpannerGraphAdapter extends InMemoryGraphAdapterBase {
    /**
     * Sets only the reported graph type; everything else is inherited.
     */
    @Override
    protected GraphTypes.GraphType graphType() {
        return GraphTypes.GraphType.SPANNER_GRAPH;
    }
}
