/*
 * Builds graph adapters from a registry of adapter classes keyed by GraphType, instantiating them
 * reflectively through a no-arg constructor. A neo4j request whose options are recognised as Bolt
 * bypasses the registry and yields Neo4jBoltGraphAdapter. String overloads convert through
 * GraphType.fromWire first. registerAdapter and unregisterAdapter mutate the registry that
 * isSupported and getSupportedTypes read.
 */
package app.zalravan.sdk.graph.adapters;

import app.zalravan.sdk.graph.types.GraphTypes;
import app.zalravan.sdk.graph.utils.GraphError;

import java.util.EnumMap;
import java.util.Map;

/**
 * Maps a {@link GraphTypes.GraphType} to a concrete adapter instance. For
 * {@code neo4j} connections recognised by
 * {@link Neo4jBoltGraphAdapter#isBoltConnection(Map)}, a
 * {@link Neo4jBoltGraphAdapter} is returned instead.
 */
public class GraphAdapterFactory {

  /**
   * EnumMap iterates in enum declaration order, which fixes the order of getSupportedTypes and of
   * the list in the unsupported-type message.
   */
  private final Map<GraphTypes.GraphType, Class<? extends BaseGraphAdapter>> adapterConstructors;

  public GraphAdapterFactory() {
    adapterConstructors = new EnumMap<>(GraphTypes.GraphType.class);
    adapterConstructors.put(GraphTypes.GraphType.NEO4J, Neo4jAdapter.class);
    adapterConstructors.put(GraphTypes.GraphType.NEPTUNE, NeptuneAdapter.class);
    adapterConstructors.put(GraphTypes.GraphType.ARANGODB, ArangoDBAdapter.class);
    adapterConstructors.put(GraphTypes.GraphType.MEMGRAPH, MemgraphAdapter.class);
    adapterConstructors.put(GraphTypes.GraphType.COSMOS_GREMLIN, CosmosGremlinAdapter.class);
    adapterConstructors.put(GraphTypes.GraphType.SPANNER_GRAPH, SpannerGraphAdapter.class);
  }

  public BaseGraphAdapter create(GraphTypes.GraphType type, Map<String, Object> connectionOptions) {
    // Checked before the registry lookup, so Bolt options get the Bolt adapter even if NEO4J was
    // unregistered or remapped.
    if (type == GraphTypes.GraphType.NEO4J && Neo4jBoltGraphAdapter.isBoltConnection(connectionOptions)) {
      return new Neo4jBoltGraphAdapter();
    }
    Class<? extends BaseGraphAdapter> ctor = adapterConstructors.get(type);
    if (ctor == null) {
      throw GraphError.configurationError(
        "Unsupported graph database type: " + type + ". Supported types: " + adapterConstructors.keySet(), null);
    }
    try {
      // Options are used only for the Bolt check and are not passed to the new adapter. A missing
      // constructor, an abstract class or a throwing constructor becomes a configuration error
      // carrying only the message.
      return ctor.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw GraphError.configurationError("Failed to instantiate adapter for " + type + ": " + e.getMessage(), null);
    }
  }

  /**
   * Passes an immutable empty map, so the Bolt check sees no options.
   */
  public BaseGraphAdapter create(GraphTypes.GraphType type) { return create(type, Map.of()); }
  public BaseGraphAdapter create(String type) { return create(GraphTypes.GraphType.fromWire(type)); }
  public BaseGraphAdapter create(String type, Map<String, Object> connectionOptions) {
    return create(GraphTypes.GraphType.fromWire(type), connectionOptions);
  }

  /**
   * Reads only the registry, so an unregistered NEO4J reports false even though create can still
   * return the Bolt adapter.
   */
  public boolean isSupported(GraphTypes.GraphType type) { return adapterConstructors.containsKey(type); }
  public boolean isSupported(String type) { return isSupported(GraphTypes.GraphType.fromWire(type)); }

  public GraphTypes.GraphType[] getSupportedTypes() {
    return adapterConstructors.keySet().toArray(new GraphTypes.GraphType[0]);
  }

  /**
   * Replaces any existing mapping for the type; whether the class has a usable no-arg constructor
   * is found out only at create time.
   */
  public void registerAdapter(GraphTypes.GraphType type, Class<? extends BaseGraphAdapter> adapterClass) {
    adapterConstructors.put(type, adapterClass);
  }

  /**
   * True only when a mapping existed and was removed.
   */
  public boolean unregisterAdapter(GraphTypes.GraphType type) {
    return adapterConstructors.remove(type) != null;
  }
}
