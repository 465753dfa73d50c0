/*
 * Keeps a whole graph in process memory as two lists of mutable string-keyed maps, one for nodes
 * and one for relationships, and answers every adapter call by scanning those lists in insertion
 * order. Nodes are matched by their "id" entry with Objects.equals. Relationships name their ends
 * under startNodeId/endNodeId, from/to or source/target, and relStart and relEnd resolve these in
 * that order. Read-side calls (traversal, paths, components, search, statistics) turn stored maps
 * into result maps through toINode and toIRelationship, while create, update, delete and label
 * calls change the stored maps in place. Index and constraint definitions are only recorded in two
 * private lists for the list calls and never affect matching.
 */
package app.zalravan.sdk.graph.adapters;

import app.zalravan.sdk.graph.types.GraphTypes;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Shared in-memory graph store backing adapter implementations. */
abstract class InMemoryGraphAdapterBase extends BaseGraphAdapter {

  /**
   * Each stored node is a flat map: "id" identifies it, a "labels" list and/or a single "label"
   * entry hold its labels, and every other entry counts as a property. Insertion order decides
   * scan order, and so result order, in every query.
   */
  protected final List<Map<String, Object>> nodes = new ArrayList<>();
  /**
   * Scanned in insertion order by traverse, shortestPath and allPaths, so when two edges reach the
   * same node at the same depth the earlier one in this list is the one used.
   */
  protected final List<Map<String, Object>> relationships = new ArrayList<>();

  /** Simulated DDL registry surfaced by listIndexes / listConstraints */
  private final List<Map<String, Object>> trackedIndexes = new ArrayList<>();
  /**
   * Rows are keyed by their "name" entry; creating a row with a name already present removes the
   * earlier row first.
   */
  private final List<Map<String, Object>> trackedConstraints = new ArrayList<>();

  @Override
  public Map<String, Object> connect(Map<String, Object> options) {
    // Kept so that query can later report the "database" entry of these options.
    connectionOptions = options;
    connected = true;
    return Map.of("connected", true, "graphType", graphType().name());
  }

  @Override
  public Map<String, Object> testConnection(Map<String, Object> options) {
    // Reports success without reading the options or the connected flag.
    return Map.of("success", true, "graphType", graphType().name());
  }

  @Override
  public void disconnect() {
    // Stored nodes, relationships, indexes and constraints are kept; only the flag changes.
    connected = false;
  }

  @Override
  public Map<String, Object> createNode(Map<String, Object> node) {
    // The copy stops later edits to the caller's map from reaching the store, but the returned map
    // is the stored one, so edits to it do. No id is assigned and a duplicate id is not rejected.
    Map<String, Object> n = new HashMap<>(node);
    nodes.add(n);
    return n;
  }

  @Override
  public List<Map<String, Object>> findNodes(Map<String, Object> where) {
    // With no filter the stored list itself is returned, not a copy.
    if (where == null || where.isEmpty()) return nodes;
    // A "limit" caps the result instead of being compared.
    long limit = where.get("limit") instanceof Number n ? Math.max(0, n.longValue()) : Long.MAX_VALUE;
    // Matches keep insertion order, e.g. limit 2 over 5 matches gives the first 2. A negative
    // limit is raised to 0 and gives an empty list; a non-numeric limit leaves the result
    // uncapped. The list from toList cannot be modified, though its elements are the stored maps.
    return nodes.stream().filter(n -> matchesNodeWhereClause(n, where)).limit(limit).toList();
  }

  @Override
  public Map<String, Object> createRelationship(Map<String, Object> relationship) {
    // Same copy rule as createNode; the ends are not checked against stored nodes.
    Map<String, Object> r = new HashMap<>(relationship);
    relationships.add(r);
    return r;
  }

  @Override
  public List<Map<String, Object>> findRelationships(Map<String, Object> where) {
    // As in findNodes, an empty or null filter returns the stored list itself.
    if (where == null || where.isEmpty()) return relationships;
    long limit = where.get("limit") instanceof Number n ? Math.max(0, n.longValue()) : Long.MAX_VALUE;
    // Same limit rule as findNodes: negative becomes 0, non-numeric means no cap.
    return relationships.stream().filter(r -> matchesRelationshipWhereClause(r, where)).limit(limit).toList();
  }

  @Override
  public Map<String, Object> updateNode(Object id, Map<String, Object> set) {
    // Entries of set are merged with putAll, so keys absent from set keep their values and an "id"
    // entry in set changes the node's id.
    return update(nodes, id, set);
  }

  @Override
  public Map<String, Object> deleteNode(Object id) {
    // Only node maps are removed; relationships naming the id stay, and the graph searches then
    // treat that id as an end with no stored node.
    return delete(nodes, id);
  }

  @Override
  public Map<String, Object> updateRelationship(Object id, Map<String, Object> set) {
    return update(relationships, id, set);
  }

  @Override
  public Map<String, Object> deleteRelationship(Object id) {
    return delete(relationships, id);
  }

  /**
   * Matching uses Objects.equals, so Integer 1 and Long 1 never match. Every element carrying the
   * id is counted, so duplicates give counts above 1.
   */
  private static Map<String, Object> update(List<Map<String, Object>> items, Object id, Map<String, Object> set) {
    int updated = 0;
    for (Map<String, Object> item : items) {
      if (Objects.equals(item.get("id"), id)) {
        // The stored map is changed in place, so maps handed out earlier by createNode or
        // findNodes show the new values.
        item.putAll(set);
        updated++;
      }
    }
    return Map.of("updated", updated);
  }

  /** The count is the size difference, e.g. 5 before and 3 after gives 2. */
  private static Map<String, Object> delete(List<Map<String, Object>> items, Object id) {
    int before = items.size();
    // Every element with a matching id is removed in one pass, so duplicates all go.
    items.removeIf(i -> Objects.equals(i.get("id"), id));
    return Map.of("deleted", before - items.size());
  }

  @Override
  public Map<String, Object> beginTransaction(Map<String, Object> options) {
    // Transactions are not tracked: the id is a prefixed random UUID, commit and rollback do
    // nothing, and changes made in between take effect at once.
    return Map.of("id", "gtx_" + UUID.randomUUID(), "status", "active");
  }

  @Override
  public void commitTransaction(Map<String, Object> transaction) {}

  @Override
  public void rollbackTransaction(Map<String, Object> transaction) {}

  @Override
  public Map<String, Object> query(Map<String, Object> options) {
    ensureConnected();
    // All stored nodes are returned as raw maps whatever the query options say; the list is a
    // fresh copy but its elements are the stored maps.
    List<Object> records = new ArrayList<>(nodes);
    Map<String, Object> summary = new LinkedHashMap<>();
    // When connect got null options or no "database" entry the value is the empty string; any
    // other object is turned into text by String.valueOf.
    summary.put("database", String.valueOf(connectionOptions != null ? connectionOptions.getOrDefault("database", "") : ""));
    return Map.of("records", records, "summary", summary);
  }

  @Override
  public Map<String, Object> traverse(Map<String, Object> options) {
    ensureConnected();
    // Breadth-first walk from startNodeId along relationships in the chosen direction, returning
    // reached nodes whose depth lies between minDepth and maxDepth, plus the relationships used to
    // reach new nodes.
    Object startId = options.get("startNodeId");
    if (startId == null) {
      return Map.of("nodes", List.of(), "relationships", List.of(), "paths", List.of(), "count", 0);
    }
    // The direction is upper-cased, so "incoming" works too; any value other than INCOMING or BOTH
    // acts as OUTGOING in neighbors.
    String dir = String.valueOf(options.getOrDefault("direction", "OUTGOING")).toUpperCase();
    List<String> relTypes =
        options.get("relationshipTypes") instanceof List<?> lt ? (List<String>) lt : null;
    int maxDepth = 64;
    // Default depth limit is 64; a negative maxDepth becomes 0, which returns only the start node.
    if (options.get("maxDepth") instanceof Number n) maxDepth = Math.max(0, n.intValue());
    // Nodes nearer than minDepth are walked through but not returned.
    int minDepth = options.get("minDepth") instanceof Number n ? n.intValue() : 0;
    Integer limit = null;
    // Null means uncapped; a negative limit becomes 0, which returns no nodes.
    if (options.get("limit") instanceof Number n) limit = Math.max(0, n.intValue());

    List<Map<String, Object>> outNodes = new ArrayList<>();
    List<Map<String, Object>> outRels = new ArrayList<>();
    // Smallest depth at which each id was queued. An id is queued again only when reached at a
    // strictly smaller depth, which a first-in first-out walk with one-step edges never produces,
    // so each id is expanded once.
    Map<Object, Integer> bestDepth = new HashMap<>();
    Deque<Object> queue = new ArrayDeque<>();
    bestDepth.put(startId, 0);
    queue.add(startId);

    while (!queue.isEmpty()) {
      Object id = queue.removeFirst();
      // Every dequeued id was given a depth before being queued; the default is only a guard.
      int d = bestDepth.getOrDefault(id, Integer.MAX_VALUE);
      if (d > maxDepth) {
        continue;
      }
      // An id with no stored node, such as a relationship end that was never created, adds no node
      // but is still expanded.
      Map<String, Object> node = findNodeMap(id);
      if (node != null && d >= minDepth) {
        // With limit 0 this stops before anything is added, so the result is empty.
        if (limit != null && outNodes.size() >= limit) {
          break;
        }
        outNodes.add(toINode(node));
        // Stops as soon as the cap is hit, e.g. limit 2 with minDepth 0 returns the start node and
        // the first neighbour dequeued.
        if (limit != null && outNodes.size() >= limit) {
          break;
        }
      }
      // Nodes at maxDepth are returned but not expanded, so maxDepth 1 yields the start and its
      // direct neighbours.
      if (d >= maxDepth) {
        continue;
      }
      // Each expansion scans every relationship, so the walk costs roughly reached nodes times
      // relationships.
      for (Map<String, Object> rel : relationships) {
        if (!matchesRelType(rel, relTypes)) {
          continue;
        }
        for (Object next : neighbors(id, rel, dir)) {
          int nd = d + 1;
          if (nd > maxDepth) {
            continue;
          }
          Integer prev = bestDepth.get(next);
          if (prev != null && prev <= nd) {
            continue;
          }
          bestDepth.put(next, nd);
          queue.add(next);
          // A relationship is recorded only when it leads to a newly queued node; an edge between
          // two nodes already reached is not returned. Edges to nodes hidden by minDepth are still
          // returned.
          maybeAddRel(outRels, rel);
        }
        if (limit != null && outNodes.size() >= limit) {
          break;
        }
      }
    }

    // "paths" is always empty here and "count" is the number of nodes returned.
    return Map.of(
        "nodes", outNodes, "relationships", outRels, "paths", List.of(), "count", outNodes.size());
  }

  @Override
  public Map<String, Object> shortestPath(Map<String, Object> options) {
    ensureConnected();
    // Breadth-first search where the first discovery of each id fixes its parent and entering
    // edge, so the path found has the fewest edges, with ties going to the earliest relationship
    // in list order.
    Object start = options.get("startNodeId");
    Object end = options.get("endNodeId");
    if (start == null || end == null) {
      return pathNotFound();
    }
    // A start equal to the end is a zero-length path; found is true even when no stored node has
    // that id, in which case the path holds no nodes.
    if (Objects.equals(start, end)) {
      Map<String, Object> nm = findNodeMap(start);
      Map<String, Object> single =
          nm != null
              ? pathFromINodeMaps(List.of(toINode(nm)), List.of())
              : pathFromINodeMaps(List.of(), List.of());
      return Map.of("path", single, "found", true, "length", 0);
    }
    List<String> relTypes =
        options.get("relationshipTypes") instanceof List<?> lt ? (List<String>) lt : null;
    // Directed defaults to true; only a Boolean false makes stepTargets follow edges both ways.
    boolean directed = !(options.get("directed") instanceof Boolean b) || b;
    // Without maxDepth the search is bounded at 64,000 edges; a negative value becomes 0, which
    // stops the start from being expanded, so any end other than the start is reported not found.
    int maxD =
        options.get("maxDepth") instanceof Number n
            ? Math.max(0, n.intValue())
            : 64_000;

    Map<Object, Object> parent = new HashMap<>();
    Map<Object, Map<String, Object>> edgeTo = new HashMap<>();
    Deque<Object> q = new ArrayDeque<>();
    Map<Object, Integer> dist = new HashMap<>();
    // The keys of parent are the visited set, and the start's null parent marks where the walk
    // back stops.
    parent.put(start, null);
    dist.put(start, 0);
    q.add(start);

    while (!q.isEmpty()) {
      Object cur = q.removeFirst();
      // The end's parent and entering edge were set when it was queued, so the search can stop
      // here.
      if (Objects.equals(cur, end)) {
        break;
      }
      // Every queued id got a distance when queued; the default is only a guard.
      int d = dist.getOrDefault(cur, 0);
      if (d >= maxD) {
        continue;
      }
      for (Map<String, Object> rel : relationships) {
        if (!matchesRelType(rel, relTypes)) {
          continue;
        }
        for (Object nxt : stepTargets(cur, rel, directed)) {
          if (!parent.containsKey(nxt)) {
            parent.put(nxt, cur);
            edgeTo.put(nxt, rel);
            dist.put(nxt, d + 1);
            q.add(nxt);
          }
        }
      }
    }

    // The end is a key only if it was reached within maxD edges.
    if (!parent.containsKey(end)) {
      return pathNotFound();
    }
    List<Object> idPath = new ArrayList<>();
    // Walks back from the end through parent until the start's null parent, e.g. A->B->C gives [C,
    // B, A], reversed below to [A, B, C].
    for (Object x = end; x != null; x = parent.get(x)) {
      idPath.add(x);
    }
    Collections.reverse(idPath);

    List<Map<String, Object>> pathNodes = new ArrayList<>();
    List<Map<String, Object>> pathRels = new ArrayList<>();
    for (Object nid : idPath) {
      // Ids with no stored node are left out, so the node list can be shorter than the
      // relationship list plus one.
      Map<String, Object> nm = findNodeMap(nid);
      if (nm != null) {
        pathNodes.add(toINode(nm));
      }
    }
    for (int i = 1; i < idPath.size(); i++) {
      // The edge stored for idPath[i] is the one entered from idPath[i-1]; the start has none,
      // hence the loop starts at 1. These are the raw stored maps, not converted by
      // toIRelationship.
      Map<String, Object> er = edgeTo.get(idPath.get(i));
      if (er != null) {
        pathRels.add(er);
      }
    }
    Map<String, Object> path = pathFromINodeMaps(pathNodes, pathRels);
    // Length is the edge count, e.g. A->B->C gives 2.
    int len = pathRels.size();
    return Map.of("path", path, "found", true, "length", len);
  }

  /** Result for a missing path; built by hand because the path value is null. */
  private static Map<String, Object> pathNotFound() {
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("path", null);
    out.put("found", false);
    out.put("length", 0);
    return out;
  }

  @Override
  public Map<String, Object> allPaths(Map<String, Object> options) {
    // Depth-first enumeration of simple paths, where no node appears twice, from start to end
    // whose edge count lies within minDepth and maxDepth, stopping once the path cap is reached.
    ensureConnected();
    Object start = options.get("startNodeId");
    Object end = options.get("endNodeId");
    if (start == null || end == null) {
      return Map.of("paths", List.of(), "count", 0, "total", 0);
    }
    // When start equals end only the zero-edge path is considered, and cycles back to the start
    // are not searched.
    if (Objects.equals(start, end)) {
      int minDepth =
          options.get("minDepth") instanceof Number n ? Math.max(0, n.intValue()) : 0;
      int maxDepth =
          options.get("maxDepth") instanceof Number n ? Math.max(0, n.intValue()) : 64;
      List<Map<String, Object>> paths = new ArrayList<>();
      int edges = 0;
      // Edges is 0 here and maxDepth is never negative after clamping, so this reduces to minDepth
      // being 0; the path is added only if a stored node has the id.
      if (edges >= minDepth && edges <= maxDepth) {
        Map<String, Object> nm = findNodeMap(start);
        if (nm != null) {
          paths.add(pathFromINodeMaps(List.of(toINode(nm)), List.of()));
        }
      }
      // Count and total are the same value.
      return Map.of("paths", paths, "count", paths.size(), "total", paths.size());
    }
    List<String> relTypes =
        options.get("relationshipTypes") instanceof List<?> lt ? (List<String>) lt : null;
    boolean directed = !(options.get("directed") instanceof Boolean b) || b;
    int minDepth =
        options.get("minDepth") instanceof Number n ? Math.max(0, n.intValue()) : 0;
    int maxDepth =
        options.get("maxDepth") instanceof Number n ? Math.max(0, n.intValue()) : 64;
    // Both "limit" and "maxPaths" cap the result and the smaller wins, e.g. limit 5 with maxPaths
    // 3 gives at most 3; either being 0 returns no paths.
    int pathLimit = Integer.MAX_VALUE;
    if (options.get("limit") instanceof Number n) {
      pathLimit = Math.min(pathLimit, Math.max(0, n.intValue()));
    }
    if (options.get("maxPaths") instanceof Number n) {
      pathLimit = Math.min(pathLimit, Math.max(0, n.intValue()));
    }

    List<Map<String, Object>> found = new ArrayList<>();
    List<Object> nodeStack = new ArrayList<>();
    List<Map<String, Object>> relStack = new ArrayList<>();
    // Holds the ids on the current path so that no path revisits a node.
    Set<Object> visiting = new LinkedHashSet<>();

    // The start is pushed and marked before the first call so the recursion never steps back into
    // it.
    nodeStack.add(start);
    visiting.add(start);
    dfsAllPaths(
        end,
        minDepth,
        maxDepth,
        pathLimit,
        directed,
        relTypes,
        start,
        nodeStack,
        relStack,
        visiting,
        found);
    // Undoes the setup above, leaving both local structures empty.
    visiting.remove(start);
    nodeStack.remove(nodeStack.size() - 1);

    Map<String, Object> out = new LinkedHashMap<>();
    out.put("paths", found);
    out.put("count", found.size());
    // No count of paths beyond the cap is kept, so total equals count.
    out.put("total", found.size());
    return out;
  }

  /**
   * Recursive step of allPaths: nodeStack and relStack hold the current path, with one more node
   * than relationships, visiting mirrors nodeStack for lookups, and acc collects finished paths
   * across all calls. Recursion depth grows with the path length, up to maxDepth.
   */
  private void dfsAllPaths(
      Object target,
      int minDepth,
      int maxDepth,
      int pathLimit,
      boolean directed,
      List<String> relTypes,
      Object cur,
      List<Object> nodeStack,
      List<Map<String, Object>> relStack,
      Set<Object> visiting,
      List<Map<String, Object>> acc) {
    // Checked on entry so that no call adds a path beyond the cap.
    if (acc.size() >= pathLimit) {
      return;
    }
    int edges = relStack.size();
    // A path is recorded only when its edge count is in range, e.g. minDepth 2 skips the direct
    // edge A->B but records A->C->B.
    if (Objects.equals(cur, target) && edges >= minDepth && edges <= maxDepth) {
      List<Map<String, Object>> pnodes = new ArrayList<>();
      for (Object nid : nodeStack) {
        Map<String, Object> nm = findNodeMap(nid);
        if (nm != null) {
          pnodes.add(toINode(nm));
        }
      }
      // relStack is copied because it keeps changing as the search backtracks; node maps are
      // converted now through toINode.
      acc.add(pathFromINodeMaps(pnodes, new ArrayList<>(relStack)));
      if (acc.size() >= pathLimit) {
        return;
      }
    }
    // A longer path would exceed maxDepth, so the search does not extend this one.
    if (edges >= maxDepth) {
      return;
    }
    for (Map<String, Object> rel : relationships) {
      if (!matchesRelType(rel, relTypes)) {
        continue;
      }
      // In undirected mode a self loop yields the current id, which visiting then skips.
      for (Object nxt : stepTargets(cur, rel, directed)) {
        if (visiting.contains(nxt)) {
          continue;
        }
        // Pushes the step; the three removals after the recursive call undo it in reverse so the
        // stacks and visiting match again for the next candidate.
        visiting.add(nxt);
        nodeStack.add(nxt);
        relStack.add(rel);
        dfsAllPaths(
            target,
            minDepth,
            maxDepth,
            pathLimit,
            directed,
            relTypes,
            nxt,
            nodeStack,
            relStack,
            visiting,
            acc);
        relStack.remove(relStack.size() - 1);
        nodeStack.remove(nodeStack.size() - 1);
        visiting.remove(nxt);
        // Once the cap is reached each level returns at once, unwinding the whole search.
        if (acc.size() >= pathLimit) {
          return;
        }
      }
    }
  }

  @Override
  public Map<String, Object> getNeighborhood(Map<String, Object> options) {
    ensureConnected();
    // Delegates to traverse with maxDepth set to depth and no minDepth, so the result includes the
    // start node itself and every node within depth hops.
    Object nodeId = options.get("nodeId");
    if (nodeId == null) {
      return Map.of("nodes", List.of(), "relationships", List.of(), "depth", 0);
    }
    String dir = String.valueOf(options.getOrDefault("direction", "OUTGOING")).toUpperCase();
    // Depth defaults to 1; a negative value becomes 0, which returns only the start node.
    int depth =
        options.get("depth") instanceof Number n ? Math.max(0, n.intValue()) : 1;

    Map<String, Object> trav = new LinkedHashMap<>();
    trav.put("startNodeId", nodeId);
    trav.put("direction", dir);
    trav.put("maxDepth", depth);
    // Only a list of types and a numeric limit are forwarded; other values are dropped so traverse
    // uses its defaults.
    if (options.get("relationshipTypes") instanceof List) {
      trav.put("relationshipTypes", options.get("relationshipTypes"));
    }
    if (options.get("limit") instanceof Number) {
      trav.put("limit", options.get("limit"));
    }
    Map<String, Object> tr = traverse(trav);
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("nodes", tr.get("nodes"));
    out.put("relationships", tr.get("relationships"));
    // Reports the requested depth, not the farthest depth reached.
    out.put("depth", depth);
    return out;
  }

  @Override
  public Map<String, Object> findConnectedComponents(Map<String, Object> options) {
    ensureConnected();
    // Groups nodes into components by joining the two ends of every relationship of the chosen
    // types, ignoring direction.
    List<String> relTypes =
        options.get("relationshipTypes") instanceof List<?> lt ? (List<String>) lt : null;
    List<String> labelFilter =
        options.get("labels") instanceof List<?> lb ? (List<String>) lb : null;

    UnionFind uf = new UnionFind();
    for (Map<String, Object> node : nodes) {
      Object nid = node.get("id");
      if (nid != null) {
        // Each node id starts as its own set, so a node with no matching edges forms a component
        // of one.
        uf.add(nid);
      }
    }
    for (Map<String, Object> rel : relationships) {
      if (!matchesRelType(rel, relTypes)) {
        continue;
      }
      // Ends are joined even when they have no stored node, so two nodes linked only through such
      // an id end up in one component.
      Object a = relStart(rel);
      Object b = relEnd(rel);
      if (a != null && b != null) {
        uf.union(a, b);
      }
    }

    // Keyed by root id; the LinkedHashMap keeps components in the order of their first node in the
    // node list. Nodes sharing an id fall into the same group.
    Map<Object, List<Map<String, Object>>> groups = new LinkedHashMap<>();
    for (Map<String, Object> node : nodes) {
      Object id = node.get("id");
      if (id == null) {
        continue;
      }
      Object root = uf.find(id);
      groups.computeIfAbsent(root, k -> new ArrayList<>()).add(node);
    }

    List<Map<String, Object>> components = new ArrayList<>();
    for (List<Map<String, Object>> group : groups.values()) {
      List<Map<String, Object>> inodes = new ArrayList<>();
      for (Map<String, Object> node : group) {
        // The label filter is applied after grouping, so unmatched nodes still link the others;
        // "size" counts only matching nodes and a component with none is dropped.
        if (labelFilter != null && !labelFilter.isEmpty() && !nodeMatchesLabels(node, labelFilter)) {
          continue;
        }
        inodes.add(toINode(node));
      }
      if (inodes.isEmpty()) {
        continue;
      }
      Map<String, Object> comp = new LinkedHashMap<>();
      comp.put("nodes", inodes);
      comp.put("size", inodes.size());
      components.add(comp);
    }
    return Map.of("components", components, "count", components.size());
  }

  @Override
  public Map<String, Object> fullTextSearch(Map<String, Object> options) {
    ensureConnected();
    // The query is lower-cased and trimmed; a blank query gives no hits rather than matching every
    // node.
    String needle = String.valueOf(options.getOrDefault("query", "")).toLowerCase().trim();
    // Limit is at least 1 and defaults to 100.
    int limit = options.get("limit") instanceof Number n ? Math.max(1, n.intValue()) : 100;

    List<Map<String, Object>> hitNodes = new ArrayList<>();
    List<Double> scores = new ArrayList<>();
    if (!needle.isEmpty()) {
      for (Map<String, Object> node : nodes) {
        // A hit is a substring match on the text of any entry value, including id and the labels
        // list, e.g. "ali" matches a name "Alice".
        if (nodeMatchesFullText(node, needle)) {
          hitNodes.add(toINode(node));
          // Every score is 1.0, so results are not ranked and keep node insertion order.
          scores.add(1.0d);
          if (hitNodes.size() >= limit) {
            break;
          }
        }
      }
    }
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("nodes", hitNodes);
    out.put("scores", scores);
    return out;
  }

  @Override
  public Map<String, Object> vectorSearch(Map<String, Object> options) {
    ensureConnected();
    List<Number> queryVec =
        options.get("vector") instanceof List<?> lv ? (List<Number>) lv : List.of();
    int topK =
        options.get("topK") instanceof Number n ? Math.max(1, n.intValue()) : 10;
    // The default minScore of -1 is the lowest cosine value, so every comparable node passes.
    double minScore =
        options.get("minScore") instanceof Number n ? n.doubleValue() : -1d;

    List<Double> qd = toDoubles(queryVec);
    List<Map.Entry<Map<String, Object>, Double>> pairs = new ArrayList<>();

    for (Map<String, Object> node : nodes) {
      List<Double> emb = extractEmbeddingVector(node);
      // Nodes whose vector length differs from the query are skipped, and all are skipped when the
      // query is empty. Non-numeric entries are dropped before this check, so ["a", 1, 2] counts
      // as length 2.
      if (emb.isEmpty() || qd.isEmpty() || qd.size() != emb.size()) {
        continue;
      }
      double sim = cosineSimilarity(qd, emb);
      if (sim >= minScore) {
        pairs.add(Map.entry(node, sim));
      }
    }
    // Highest score first; List.sort is stable, so equal scores keep node insertion order.
    pairs.sort(Comparator.comparingDouble(Map.Entry<Map<String, Object>, Double>::getValue).reversed());

    List<Map<String, Object>> outNodes = new ArrayList<>();
    List<Double> scores = new ArrayList<>();
    // Fewer matches than topK simply give fewer results, e.g. topK 10 with 3 matches returns 3.
    for (int i = 0; i < Math.min(topK, pairs.size()); i++) {
      outNodes.add(toINode(pairs.get(i).getKey()));
      scores.add(pairs.get(i).getValue());
    }
    return Map.of("nodes", outNodes, "scores", scores);
  }

  private static boolean nodeMatchesFullText(Map<String, Object> node, String needle) {
    for (Map.Entry<String, Object> e : node.entrySet()) {
      Object v = e.getValue();
      if (v == null) {
        continue;
      }
      // Both sides are lower-cased, so matching ignores case.
      if (String.valueOf(v).toLowerCase().contains(needle)) {
        return true;
      }
    }
    return false;
  }

  private static List<Double> extractEmbeddingVector(Map<String, Object> node) {
    // "embedding" wins; "vector" is read only when "embedding" is absent or null.
    Object raw = node.get("embedding");
    if (raw == null) {
      raw = node.get("vector");
    }
    if (raw instanceof List<?> ls) {
      List<Double> out = new ArrayList<>();
      for (Object o : ls) {
        if (o instanceof Number n) {
          out.add(n.doubleValue());
        }
      }
      return out;
    }
    return List.of();
  }

  private static List<Double> toDoubles(List<Number> nums) {
    List<Double> out = new ArrayList<>();
    for (Number n : nums) {
      if (n != null) {
        out.add(n.doubleValue());
      }
    }
    return out;
  }

  /**
   * Returns dot/(|a|*|b|), which lies between -1 and 1, e.g. [1, 0] and [1, 1] give 1/(1*sqrt 2) ≈
   * 0.707. A zero vector gives 0 instead of dividing by zero.
   */
  private static double cosineSimilarity(List<Double> a, List<Double> b) {
    if (a.size() != b.size() || a.isEmpty()) {
      return 0d;
    }
    double dot = 0;
    double na = 0;
    double nb = 0;
    for (int i = 0; i < a.size(); i++) {
      double x = a.get(i);
      double y = b.get(i);
      dot += x * y;
      na += x * x;
      nb += y * y;
    }
    if (na == 0 || nb == 0) {
      return 0d;
    }
    return dot / (Math.sqrt(na) * Math.sqrt(nb));
  }

  /**
   * True when the node carries at least one of the labels, not all of them; an empty list gives
   * false.
   */
  private static boolean nodeMatchesLabels(Map<String, Object> node, List<String> labels) {
    LinkedHashSet<String> nodeLabs = new LinkedHashSet<>(labelsOf(node));
    for (String l : labels) {
      if (nodeLabs.contains(l)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Length is the relationship count, so a single-node path has length 0.
   */
  private static Map<String, Object> pathFromINodeMaps(
      List<Map<String, Object>> inodes, List<Map<String, Object>> rels) {
    Map<String, Object> path = new LinkedHashMap<>();
    path.put("nodes", inodes);
    path.put("relationships", rels);
    path.put("length", rels.size());
    return path;
  }

  /**
   * Used by shortestPath and allPaths: directed mode follows an edge only from its start to its
   * end, undirected mode both ways. A relationship missing either end is never followed.
   */
  private List<Object> stepTargets(Object cur, Map<String, Object> rel, boolean directed) {
    Object from = relStart(rel);
    Object to = relEnd(rel);
    List<Object> out = new ArrayList<>();
    if (from == null || to == null) {
      return out;
    }
    if (directed) {
      if (Objects.equals(from, cur)) {
        out.add(to);
      }
      return out;
    }
    if (Objects.equals(from, cur)) {
      out.add(to);
    }
    if (Objects.equals(to, cur)) {
      out.add(from);
    }
    return out;
  }

  /**
   * Used by traverse: INCOMING steps from an edge's end to its start, BOTH steps either way, and
   * any other value steps from start to end. A self loop under BOTH returns the id twice.
   */
  private List<Object> neighbors(Object id, Map<String, Object> rel, String dir) {
    Object from = relStart(rel);
    Object to = relEnd(rel);
    List<Object> out = new ArrayList<>();

    if ("INCOMING".equals(dir)) {
      if (Objects.equals(to, id) && from != null) {
        out.add(from);
      }
      return out;
    }
    if ("BOTH".equals(dir)) {
      if (Objects.equals(from, id) && to != null) {
        out.add(to);
      }
      if (Objects.equals(to, id) && from != null) {
        out.add(from);
      }
      return out;
    }
    if (Objects.equals(from, id) && to != null) {
      out.add(to);
    }
    return out;
  }

  @Override
  public Map<String, Object> getStatistics() {
    ensureConnected();
    // A node with no labels counts under "_"; a node with several counts under each, so these
    // counts can sum to more than nodeCount. The set counts a label in both "labels" and "label"
    // once.
    Map<String, Integer> nodesByLabel = new LinkedHashMap<>();
    for (Map<String, Object> node : nodes) {
      LinkedHashSet<String> labs = new LinkedHashSet<>(labelsOf(node));
      if (labs.isEmpty()) {
        nodesByLabel.merge("_", 1, Integer::sum);
        continue;
      }
      for (String label : labs) {
        nodesByLabel.merge(label, 1, Integer::sum);
      }
    }

    Map<String, Integer> relsByType = new LinkedHashMap<>();
    for (Map<String, Object> rel : relationships) {
      // A missing or empty type counts under "_"; a present null type becomes the text "null"
      // through String.valueOf.
      String t = String.valueOf(rel.getOrDefault("type", ""));
      if (t.isEmpty()) {
        t = "_";
      }
      relsByType.merge(t, 1, Integer::sum);
    }

    Map<String, Object> out = new LinkedHashMap<>();
    out.put("nodeCount", nodes.size());
    out.put("relationshipCount", relationships.size());
    out.put("nodesByLabel", nodesByLabel);
    out.put("relationshipsByType", relsByType);
    return out;
  }

  @Override
  public Map<String, Object> listLabels() {
    ensureConnected();
    Map<String, Integer> counts = new LinkedHashMap<>();
    for (Map<String, Object> node : nodes) {
      LinkedHashSet<String> labs = new LinkedHashSet<>(labelsOf(node));
      if (labs.isEmpty()) {
        counts.merge("_", 1, Integer::sum);
        continue;
      }
      for (String l : labs) {
        counts.merge(l, 1, Integer::sum);
      }
    }
    List<Map<String, Object>> labels = new ArrayList<>();
    for (Map.Entry<String, Integer> e : counts.entrySet()) {
      // Property lists are always empty; only label names and counts are known.
      labels.add(Map.of("name", e.getKey(), "count", e.getValue(), "properties", List.of()));
    }
    return Map.of("labels", labels);
  }

  @Override
  public Map<String, Object> listRelationshipTypes() {
    ensureConnected();
    Map<String, Integer> counts = new LinkedHashMap<>();
    for (Map<String, Object> rel : relationships) {
      String t = String.valueOf(rel.getOrDefault("type", ""));
      if (t.isEmpty()) {
        t = "_";
      }
      counts.merge(t, 1, Integer::sum);
    }
    List<Map<String, Object>> types = new ArrayList<>();
    for (Map.Entry<String, Integer> e : counts.entrySet()) {
      types.add(Map.of("type", e.getKey(), "count", e.getValue()));
    }
    return Map.of("types", types);
  }

  @Override
  public Map<String, Object> listIndexes() {
    ensureConnected();
    // The list is copied, but its rows are the stored maps.
    return Map.of("indexes", new ArrayList<>(trackedIndexes));
  }

  @Override
  public Map<String, Object> listConstraints() {
    ensureConnected();
    return Map.of("constraints", new ArrayList<>(trackedConstraints));
  }

  @Override
  public Map<String, Object> findNodeById(Object id) {
    ensureConnected();
    Map<String, Object> nm = findNodeMap(id);
    // Collections.singletonMap accepts a null value, which Map.of would reject when no node is
    // found.
    Object wrapped = nm != null ? toINode(nm) : null;
    return Collections.singletonMap("node", wrapped);
  }

  @Override
  public Map<String, Object> findRelationshipById(Object id) {
    ensureConnected();
    for (Map<String, Object> rel : relationships) {
      if (Objects.equals(rel.get("id"), id)) {
        // The first relationship with the id wins when ids repeat.
        return Map.of("relationship", toIRelationship(rel));
      }
    }
    return Collections.singletonMap("relationship", null);
  }

  @Override
  public Map<String, Object> addLabels(Map<String, Object> options) {
    // Folds any single "label" into "labels", then appends new labels in order, skipping ones
    // present, e.g. labels ["B"] and label "A" with ["A", "C"] give [B, A, C] and addedLabels [C].
    // Throws if the id has no stored node.
    Map<String, Object> node = requireMutatingNode(options);
    List<String> toAdd =
        options.get("labels") instanceof List<?> ls ? (List<String>) ls : List.of();
    consolidateLabelsMutation(node);
    LinkedHashSet<String> set = new LinkedHashSet<>(labelsOf(node));
    List<String> added = new ArrayList<>();
    for (String lab : toAdd) {
      if (!set.contains(lab)) {
        set.add(lab);
        added.add(lab);
      }
    }
    node.put("labels", new ArrayList<>(set));
    node.remove("label");
    return Map.of("node", toINode(node), "addedLabels", added);
  }

  @Override
  public Map<String, Object> removeLabels(Map<String, Object> options) {
    // Folds "label" into "labels" first so a label held only in "label" can also be removed;
    // removedLabels lists only those actually present.
    Map<String, Object> node = requireMutatingNode(options);
    List<String> toRemove =
        options.get("labels") instanceof List<?> ls ? (List<String>) ls : List.of();
    consolidateLabelsMutation(node);
    LinkedHashSet<String> set = new LinkedHashSet<>(labelsOf(node));
    List<String> removed = new ArrayList<>();
    for (String lab : toRemove) {
      if (set.remove(lab)) {
        removed.add(lab);
      }
    }
    node.put("labels", new ArrayList<>(set));
    node.remove("label");
    return Map.of("node", toINode(node), "removedLabels", removed);
  }

  @Override
  public Map<String, Object> setLabels(Map<String, Object> options) {
    Map<String, Object> node = requireMutatingNode(options);
    List<String> nextLabels =
        options.get("labels") instanceof List<?> ls ? (List<String>) ls : List.of();
    // Previous labels are read before the overwrite; duplicates in the new list collapse, e.g.
    // ["A", "A", "B"] becomes [A, B]. Removing "label" stops the old single label from returning
    // through labelsOf.
    LinkedHashSet<String> prev = new LinkedHashSet<>(labelsOf(node));
    node.put("labels", new ArrayList<>(new LinkedHashSet<>(nextLabels)));
    node.remove("label");
    LinkedHashSet<String> nowSet = new LinkedHashSet<>(labelsOf(node));
    return Map.of(
        "node",
        toINode(node),
        "previousLabels",
        new ArrayList<>(prev),
        "newLabels",
        new ArrayList<>(nowSet));
  }

  @Override
  public Map<String, Object> countNodes(Map<String, Object> options) {
    ensureConnected();
    // Null options count every node.
    Map<String, Object> opts = options != null ? options : Map.of();
    List<String> labelFilter =
        opts.get("labels") instanceof List<?> lf ? (List<String>) lf : List.of();
    Map<String, Object> where =
        opts.get("where") instanceof Map<?, ?> wm ? linkedStringCast(wm) : Map.of();

    long c =
        nodes.stream()
            .filter(n -> matchesLabelIntersection(n, labelFilter) && matchesNodeWhereClause(n, where))
            .count();
    return Map.of("count", c);
  }

  @Override
  public Map<String, Object> countRelationships(Map<String, Object> options) {
    ensureConnected();
    Map<String, Object> opts = options != null ? options : Map.of();
    // Types are compared as text with the stored "type"; an empty list counts every relationship.
    List<String> typesFilter =
        opts.get("types") instanceof List<?> tf ? (List<String>) tf : List.of();
    Map<String, Object> where =
        opts.get("where") instanceof Map<?, ?> wm ? linkedStringCast(wm) : Map.of();

    long c =
        relationships.stream()
            .filter(
                r ->
                    matchesRelationshipTypesClause(r, typesFilter) && matchesRelationshipWhereClause(r, where))
            .count();
    return Map.of("count", c);
  }

  @Override
  public Map<String, Object> createNodeIndex(Map<String, Object> options) {
    ensureConnected();
    // A missing name becomes the empty string, so indexes created without a name replace one
    // another.
    String name = String.valueOf(options.getOrDefault("name", ""));
    String label = String.valueOf(options.getOrDefault("label", ""));
    List<String> props =
        options.get("properties") instanceof List<?> pl ? (List<String>) pl : List.of();
    trackedIndexes.removeIf(m -> Objects.equals(name, m.get("name")));
    LinkedHashMap<String, Object> row = new LinkedHashMap<>();
    row.put("name", name);
    row.put("labelOrType", label);
    row.put("properties", new ArrayList<>(props));
    // Unique only when the option is Boolean true; the text "true" counts as false.
    row.put("unique", Boolean.TRUE.equals(options.get("unique")));
    row.put("type", String.valueOf(options.getOrDefault("type", "RANGE")));
    row.put("indexKind", "node");
    trackedIndexes.add(row);
    return Map.of("created", true, "name", name);
  }

  @Override
  public Map<String, Object> createNodeConstraint(Map<String, Object> options) {
    ensureConnected();
    String name = String.valueOf(options.getOrDefault("name", ""));
    String lbl = String.valueOf(options.getOrDefault("label", ""));
    Object propObj = options.get("property");
    String pc = "";
    List<String> plist =
        options.get("properties") instanceof List<?> lx ? (List<String>) lx : null;
    // A non-empty "properties" list wins over a single "property" and is joined with commas, e.g.
    // ["a", "b"] becomes "a,b".
    if (plist != null && !plist.isEmpty()) {
      pc = String.join(",", plist);
    } else if (propObj != null) {
      pc = String.valueOf(propObj);
    }
    // Type is upper-cased and defaults to UNIQUE.
    String ctype = String.valueOf(options.getOrDefault("type", "UNIQUE")).toUpperCase();
    trackedConstraints.removeIf(c -> Objects.equals(name, c.get("name")));
    LinkedHashMap<String, Object> row = new LinkedHashMap<>();
    row.put("name", name);
    row.put("label", lbl);
    row.put("property", pc.isEmpty() ? "" : pc);
    row.put("type", ctype);
    trackedConstraints.add(row);
    return Map.of("created", true, "name", name);
  }

  @Override
  public Map<String, Object> createRelationshipIndex(Map<String, Object> options) {
    ensureConnected();
    String name = String.valueOf(options.getOrDefault("name", ""));
    String relType = String.valueOf(options.getOrDefault("type", ""));
    List<String> props =
        options.get("properties") instanceof List<?> pl ? (List<String>) pl : List.of();
    trackedIndexes.removeIf(m -> Objects.equals(name, m.get("name")));
    LinkedHashMap<String, Object> row = new LinkedHashMap<>();
    row.put("name", name);
    row.put("labelOrType", relType);
    row.put("properties", new ArrayList<>(props));
    // Relationship indexes are always recorded as non-unique RANGE whatever the options say.
    row.put("unique", Boolean.FALSE);
    row.put("type", "RANGE");
    row.put("indexKind", "relationship");
    trackedIndexes.add(row);
    return Map.of("created", true, "name", name);
  }

  @Override
  public Map<String, Object> dropIndex(String indexName) {
    ensureConnected();
    // Every row with the name is removed; the result says whether any was.
    boolean removed =
        trackedIndexes.removeIf(
            m -> Objects.equals(indexName, String.valueOf(m.getOrDefault("name", ""))));
    return Map.of("dropped", removed);
  }

  @Override
  public Map<String, Object> dropConstraint(String constraintName) {
    ensureConnected();
    boolean removed =
        trackedConstraints.removeIf(
            c -> Objects.equals(constraintName, String.valueOf(c.getOrDefault("name", ""))));
    return Map.of("dropped", removed);
  }

  /**
   * Used by the label calls: throws NullPointerException for null options and
   * IllegalArgumentException when no stored node has the id. The returned map is the stored node,
   * so changes to it change the store.
   */
  private Map<String, Object> requireMutatingNode(Map<String, Object> options) {
    ensureConnected();
    Map<String, Object> map = Objects.requireNonNull(options, "options");
    Map<String, Object> node = findNodeMap(map.get("id"));
    if (node == null) {
      throw new IllegalArgumentException("Node not found for id=" + map.get("id"));
    }
    return node;
  }

  /**
   * Folds a single "label" entry into the "labels" list, dropping duplicates, so later steps edit
   * one list only.
   */
  private static void consolidateLabelsMutation(Map<String, Object> node) {
    LinkedHashSet<String> merged = new LinkedHashSet<>(labelsOf(node));
    node.put("labels", new ArrayList<>(merged));
    node.remove("label");
  }

  private boolean matchesLabelIntersection(Map<String, Object> node, List<String> labels) {
    if (labels == null || labels.isEmpty()) {
      return true;
    }
    return nodeMatchesLabels(node, labels);
  }

  /**
   * Expects a non-null list; countRelationships passes an empty list when no filter is given.
   */
  private static boolean matchesRelationshipTypesClause(Map<String, Object> rel, List<String> types) {
    if (types.isEmpty()) {
      return true;
    }
    return types.contains(String.valueOf(rel.getOrDefault("type", "")));
  }

  private static boolean matchesNodeWhereClause(Map<String, Object> node, Map<String, Object> where) {
    if (where.isEmpty()) {
      return true;
    }
    for (Map.Entry<String, Object> e : where.entrySet()) {
      String k = e.getKey();
      Object v = e.getValue();
      // A nested "properties" map is matched against the node's top-level keys, because stored
      // nodes keep properties flat. A "labels" list keeps nodes carrying any one of them, and
      // "limit" is left to findNodes.
      if ("properties".equals(k) && v instanceof Map<?, ?> nested) {
        for (Map.Entry<?, ?> nestedE : nested.entrySet()) {
          Object nv = node.get(String.valueOf(nestedE.getKey()));
          if (!Objects.equals(nv, nestedE.getValue())) {
            return false;
          }
        }
        continue;
      }
      if ("labels".equals(k)) {
        // A "labels" value that is not a list is ignored.
        if (v instanceof List<?> ls && !nodeMatchesLabels(node, (List<String>) ls)) {
          return false;
        }
        continue;
      }
      if ("limit".equals(k)) {
        continue;
      }
      // Other keys compare the node's top-level entry with Objects.equals, so Integer 1 does not
      // match Long 1 and a missing key matches only a null value.
      Object nv = node.get(k);
      if (!Objects.equals(nv, v)) {
        return false;
      }
    }
    return true;
  }

  private static boolean matchesRelationshipWhereClause(Map<String, Object> rel, Map<String, Object> where) {
    if (where.isEmpty()) {
      return true;
    }
    for (Map.Entry<String, Object> e : where.entrySet()) {
      String k = e.getKey();
      Object v = e.getValue();
      // Nested properties are compared against top-level entries, as for nodes.
      if ("properties".equals(k) && v instanceof Map<?, ?> pmap) {
        for (Map.Entry<?, ?> nestedE : pmap.entrySet()) {
          Object rv = rel.get(String.valueOf(nestedE.getKey()));
          if (!Objects.equals(rv, nestedE.getValue())) {
            return false;
          }
        }
        continue;
      }
      if ("type".equals(k)) {
        // Type is compared as the stored object, unlike matchesRelType which compares text.
        if (!Objects.equals(rel.get("type"), v)) {
          return false;
        }
        continue;
      }
      if ("limit".equals(k)) {
        continue;
      }
      Object rv;
      // Ends are resolved through the alias keys, so startNodeId X also matches a relationship
      // stored with "from" X.
      if ("startNodeId".equals(k)) {
        rv = relStart(rel);
      } else if ("endNodeId".equals(k)) {
        rv = relEnd(rel);
      } else {
        rv = rel.get(k);
      }
      if (!Objects.equals(rv, v)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Keys become text through String.valueOf, so a key 1 becomes "1".
   */
  private static LinkedHashMap<String, Object> linkedStringCast(Map<?, ?> raw) {
    LinkedHashMap<String, Object> m = new LinkedHashMap<>();
    for (Map.Entry<?, ?> e : raw.entrySet()) {
      m.put(String.valueOf(e.getKey()), e.getValue());
    }
    return m;
  }

  private static Map<String, Object> toIRelationship(Map<String, Object> raw) {
    LinkedHashMap<String, Object> props = new LinkedHashMap<>();
    for (Map.Entry<String, Object> e : raw.entrySet()) {
      String k = e.getKey();
      // The id, type and every end alias are kept out of properties; all other entries are copied.
      if ("id".equals(k)
          || "type".equals(k)
          || "startNodeId".equals(k)
          || "endNodeId".equals(k)
          || "from".equals(k)
          || "to".equals(k)
          || "source".equals(k)
          || "target".equals(k)) {
        continue;
      }
      props.put(k, e.getValue());
    }
    LinkedHashMap<String, Object> out = new LinkedHashMap<>();
    out.put("id", raw.get("id"));
    // A missing type gives the empty string; a present null type gives "null".
    out.put("type", String.valueOf(raw.getOrDefault("type", "")));
    out.put("startNodeId", relStart(raw));
    out.put("endNodeId", relEnd(raw));
    out.put("properties", props);
    return out;
  }

  private static void maybeAddRel(List<Map<String, Object>> outRels, Map<String, Object> rel) {
    // contains uses map equality, so two distinct relationships with identical entries are
    // returned once.
    if (!outRels.contains(rel)) {
      outRels.add(rel);
    }
  }

  /**
   * Linear scan where the first node with the id wins; a null id matches a node with no "id"
   * entry.
   */
  private Map<String, Object> findNodeMap(Object id) {
    for (Map<String, Object> n : nodes) {
      if (Objects.equals(n.get("id"), id)) {
        return n;
      }
    }
    return null;
  }

  private static Object relStart(Map<String, Object> rel) {
    // Uses containsKey rather than a non-null check, so an explicit null startNodeId hides "from"
    // and "source".
    if (rel.containsKey("startNodeId")) {
      return rel.get("startNodeId");
    }
    if (rel.containsKey("from")) {
      return rel.get("from");
    }
    if (rel.containsKey("source")) {
      return rel.get("source");
    }
    return null;
  }

  /**
   * Same precedence as relStart: endNodeId, then "to", then "target".
   */
  private static Object relEnd(Map<String, Object> rel) {
    if (rel.containsKey("endNodeId")) {
      return rel.get("endNodeId");
    }
    if (rel.containsKey("to")) {
      return rel.get("to");
    }
    if (rel.containsKey("target")) {
      return rel.get("target");
    }
    return null;
  }

  private static boolean matchesRelType(Map<String, Object> rel, List<String> relTypes) {
    if (relTypes == null || relTypes.isEmpty()) {
      return true;
    }
    String t = String.valueOf(rel.getOrDefault("type", ""));
    return relTypes.contains(t);
  }

  /**
   * Stringified "labels" entries come first, then the single "label"; duplicates are kept here and
   * callers remove them with sets. A null "label" becomes "null".
   */
  private static List<String> labelsOf(Map<String, Object> node) {
    List<String> out = new ArrayList<>();
    Object labels = node.get("labels");
    if (labels instanceof List<?> ls) {
      for (Object o : ls) {
        out.add(String.valueOf(o));
      }
    }
    if (node.containsKey("label")) {
      out.add(String.valueOf(node.get("label")));
    }
    return out;
  }

  /**
   * Result holds id, deduplicated labels and properties; properties are every entry but the label
   * keys, so "id" also stays among them.
   */
  private static Map<String, Object> toINode(Map<String, Object> raw) {
    Map<String, Object> props = new LinkedHashMap<>(raw);
    Object id = props.get("id");
    props.remove("labels");
    props.remove("label");
    List<String> labels = new ArrayList<>(new LinkedHashSet<>(labelsOf(raw)));
    Map<String, Object> node = new LinkedHashMap<>();
    node.put("id", id);
    node.put("labels", labels.isEmpty() ? List.of() : labels);
    node.put("properties", props);
    return node;
  }

  /**
   * Disjoint-set structure with path compression in find; union hangs the root of a under the root
   * of b.
   */
  private static final class UnionFind {
    private final Map<Object, Object> parent = new HashMap<>();

    void add(Object x) {
      parent.putIfAbsent(x, x);
    }

    Object find(Object x) {
      Object p = parent.get(x);
      // An unknown id becomes its own root, so find never returns null for a non-null id.
      if (p == null) {
        parent.put(x, x);
        return x;
      }
      if (Objects.equals(p, x)) {
        return x;
      }
      Object root = find(p);
      parent.put(x, root);
      return root;
    }

    void union(Object a, Object b) {
      add(a);
      add(b);
      Object ra = find(a);
      Object rb = find(b);
      if (!Objects.equals(ra, rb)) {
        parent.put(ra, rb);
      }
    }
  }

  @Override
  protected abstract GraphTypes.GraphType graphType();
}
