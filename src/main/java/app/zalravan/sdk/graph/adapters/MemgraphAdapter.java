/*
 * Inherits every operation from the in-memory adapter base and only reports MEMGRAPH as its graph
 * type.
 */
package app.zalravan.sdk.graph.adapters;

import app.zalravan.sdk.graph.types.GraphTypes;

/** Memgraph adapter (in-memory scaffold). */
public class MemgraphAdapter extends InMemoryGraphAdapterBase {
  @Override protected GraphTypes.GraphType graphType() { return GraphTypes.GraphType.MEMGRAPH; }
}
