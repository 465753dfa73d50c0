/*
 * In-memory adapter reporting NEO4J; the factory returns it for neo4j unless the options are
 * recognised as Bolt.
 */
package app.zalravan.sdk.graph.adapters;

import app.zalravan.sdk.graph.types.GraphTypes;

/** Neo4j adapter (in-memory scaffold). */
public class Neo4jAdapter extends InMemoryGraphAdapterBase {
  @Override protected GraphTypes.GraphType graphType() { return GraphTypes.GraphType.NEO4J; }
}
