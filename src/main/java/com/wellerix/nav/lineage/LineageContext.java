package com.wellerix.nav.lineage;

import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.lineage.api.LineageLink;
import com.wellerix.nav.lineage.api.LineageLinkCreator;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.export.LineageCalculatorCache;
import com.wellerix.nav.lineage.export.LineageCalculatorCacheImpl;
import com.wellerix.nav.lineage.rules.EntityBasedTraversalRule;
import com.wellerix.nav.lineage.rules.RelationBasedTraversalRule;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Captures and maintains the lineage graph built in prior phase.
 */
public class LineageContext {

  /**
   * Denotes the maximum number of nodes that can be in the lineage graph.
   */
  public static final int MAX_NODES_LIMIT = 400;

  /**
   * Configuration key that overrides MAX_NODES_LIMIT. It is read once, in the constructor.
   */
  public static final String MAX_NODES_LIMIT_CONF = "nav.capacity.max_nodes_limit";

  /**
   * In addEntityParents, when first-class parents are being fetched, only entities from these
   * sources get them.
   */
  private static final Set<SourceType> QUERY_SOURCE_TYPES =
      EnumSet.of(SourceType.HIVE, SourceType.IMPALA, SourceType.SQOOP);

  private final int offset;
  private final int length;
  private final long lineageOptions;
  private final EnumSet<RelationshipType> flowRelationTypes;
  private final int maxNodesLimit;

  /**
   * All nodes in the graph keyed by entity id.
   */
  private final Map<Long, LineageNode> graphNodes;

  private final RelationManager relationManager;
  private final ElementManager elementManager;
  private final NavOptions navOptions;
  private Set<Long> entityIds;
  /**
   * Stays empty until setSerializedLineageGraph is called.
   */
  private String serializedLineageGraph = "";
  private final LineageCalculatorCache cache;

  // Relations added after the base graph has been constructed.
  private final List<Relation> newRelations = Lists.newLinkedList();

  public static class LineageContextBuilder {

    NavOptions navOptions;
    RelationManager relationManager;
    ElementManager elementManager;
    int offset;
    int length;
    long lineageOptions;
    /**
     * Defaults to data flow only, unless flowRelationTypes is set.
     */
    EnumSet<RelationshipType> flowRelationTypes =
        EnumSet.of(RelationshipType.DATA_FLOW);
    Set<Long> entityIds;
    LineageCalculatorCache cache;
    static final int DEFAULT_LINEAGE_CALC_CACHE_SIZE = 1;

    public LineageContextBuilder navOptions(NavOptions navOptions) {
      this.navOptions = navOptions;
      return this;
    }

    public static LineageContextBuilder builder() {
      return new LineageContextBuilder();
    }

    public LineageContextBuilder cache(LineageCalculatorCache cache) {
      this.cache = cache;
      return this;
    }

    public LineageContextBuilder entityIds(Set<Long> entityIds) {
      this.entityIds = entityIds;
      return this;
    }

    public LineageContextBuilder lineageOptions(long lineageOptions) {
      this.lineageOptions = lineageOptions;
      return this;
    }

    public LineageContextBuilder flowRelationTypes(EnumSet<RelationshipType> flowRelationTypes) {
      this.flowRelationTypes = flowRelationTypes;
      return this;
    }

    public LineageContextBuilder length(int length) {
      this.length = length;
      return this;
    }

    public LineageContextBuilder offset(int offset) {
      this.offset = offset;
      return this;
    }

    public LineageContextBuilder elementManager(ElementManager elementManager) {
      this.elementManager = elementManager;
      return this;
    }

    public LineageContextBuilder relationManager(RelationManager relationManager) {
      this.relationManager = relationManager;
      return this;
    }

    /**
     * Requires a non-empty entityIds, an elementManager, offset <= 0 and length >= |offset|. For
     * example, offset -10 with length 20 passes, and offset -10 with length 5 fails. navOptions is
     * not checked here, but the constructor dereferences it.
     */
    public LineageContext build() {
      Preconditions.checkArgument(CollectionUtils.isNotEmpty(entityIds));
      Preconditions.checkNotNull(elementManager);
      Preconditions.checkArgument(length >= Math.abs(offset), "offset: %s, length: %s",
          offset, length);
      Preconditions.checkArgument(offset <= 0, "offset: %s", offset);
      // Without an explicit cache, a new cache of size DEFAULT_LINEAGE_CALC_CACHE_SIZE is created
      // for each context.
      return new LineageContext(navOptions, relationManager, elementManager,
          entityIds, cache == null ?
              new LineageCalculatorCacheImpl(DEFAULT_LINEAGE_CALC_CACHE_SIZE) : cache,
          offset, length, lineageOptions, flowRelationTypes);
    }

  }

  private LineageContext(NavOptions navOptions, RelationManager relationManager,
      ElementManager elementManager, Set<Long> entityIds, LineageCalculatorCache cache,
      int offset, int length, long lineageOptions,
      EnumSet<RelationshipType> flowRelationTypes) {
    this.navOptions = navOptions;
    this.relationManager = relationManager;
    this.elementManager = elementManager;
    this.entityIds = entityIds;
    this.offset = offset;
    this.length = length;
    this.lineageOptions = lineageOptions;
    this.flowRelationTypes = flowRelationTypes;
    this.cache = cache;

    this.maxNodesLimit =
        navOptions.getConfiguration().getInt(MAX_NODES_LIMIT_CONF, MAX_NODES_LIMIT);
    // graphNodes is still null while this runs, which is why fetchNodes treats null as an empty
    // graph. The non-empty check in build() makes this a mutable HashMap rather than the immutable
    // empty map, so removeNode and addToGraph can change it.
    this.graphNodes = fetchNodes(entityIds);
  }

  public NavOptions getNavOptions() {
    return navOptions;
  }

  public long getLineageOptions() {
    return lineageOptions;
  }

  public EnumSet<RelationshipType> getFlowRelationTypes() {
    return flowRelationTypes;
  }

  public Set<Long> getEntityIds() {
    return entityIds;
  }

  public int getOffset() {
    return offset;
  }

  public int getLength() {
    return length;
  }

  public String getSerializedLineageGraph() {
    return serializedLineageGraph;
  }

  /**
   * Sets the serialized lineage graph.
   * @param serializedLineageGraph the serialized graph
   */
  public void setSerializedLineageGraph(String serializedLineageGraph) {
    this.serializedLineageGraph = serializedLineageGraph;
  }

  /**
   *
   * @return true if the number of nodes in the lineage graph is above a set limit.
   */
  public boolean isAboveCapacity() {
    // The comparison is strict: a graph of exactly maxNodesLimit nodes is not above capacity.
    return graphNodes.size() > maxNodesLimit;
  }

  public int getMaxNodesLimit() {
    return maxNodesLimit;
  }

  /**
   * Checks that no relations are left over from the previous step.
   */
  public void beginPhaseStep() {
    // Throws IllegalStateException if relations were added and endPhaseStep was not called
    // afterwards.
    Preconditions.checkState(CollectionUtils.isEmpty(newRelations));
  }

  /**
   * Clears the relations added during the step.
   */
  public void endPhaseStep() {
    newRelations.clear();
  }

  public void markRequestedEntities() {
    // Marks every node in the graph at the moment of the call, so the result depends on when it
    // runs.
    for (LineageNode node : getAllNodes()) {
      node.setRequestedEntity();
    }
  }

  public void markSeedEntities() {
    for (LineageNode node : getAllNodes()) {
      node.setSeedEntity(true);
    }
  }

  /**
   * Fetches the specified entities from solr.
   * @param entityIds the entity ids
   * @return a map of entity id to the corresponding LineageNode
   */
  public Map<Long, LineageNode> fetchNodes(Set<Long> entityIds) {
    return fetchNodes(entityIds, null);
  }

  /**
   * Fetches the specified entities from solr.
   *
   * @param <T> entity type
   * @param entityIds the entity ids
   * @param entityClass entity class
   * @return a map of entity id to the corresponding LineageNode
   */
  public <T extends Entity> Map<Long, LineageNode> fetchNodes(Set<Long> entityIds,
      Class<T> entityClass) {
    // An empty input returns an immutable empty map.
    if (entityIds.isEmpty()) {
      return Collections.emptyMap();
    }
    Map<Long, LineageNode> nodes = Maps.newHashMap();
    // Ids already in the graph are not queried again; their existing nodes are reused.
    Set<Long> newEntityIds = Sets.difference(entityIds,
        graphNodes == null ? Collections.emptySet() : graphNodes.keySet());
    if (!newEntityIds.isEmpty()) {
      // fetch nodes from solr
      EntitiesQuery query = SolrQueryBuilder.fromEntities();
      Filter filter = query.id.in(newEntityIds).terms();
      // The type filter applies only to the ids being queried. Ids already in the graph are
      // returned whatever their type.
      if (entityClass != null) {
        filter = filter.and(query.internalType.eq(getInternalType(entityClass)));
      }
      Iterable<? extends Entity> entities =
          elementManager.query(filter, 50 * 1024, newEntityIds.size());
      // Ids the query does not return are simply absent from the result.
      for (Entity entity : entities) {
        LineageNode node = new LineageNode(entity);
        nodes.put(node.getId(), node);
      }
    }
    for (Long entityId : Sets.difference(entityIds, newEntityIds)) {
      nodes.put(entityId, graphNodes.get(entityId));
    }
    return nodes;
  }

  private <T extends Entity> String getInternalType(Class<T> entityClass) {
    return entityClass.getAnnotation(Searchable.class).type();
  }


  public Set<LineageNode> getAllNodes() {
    // Returns a copy, so later changes to the graph do not show in it and callers may remove nodes
    // while iterating it.
    return ImmutableSet.copyOf(graphNodes.values());
  }

  public int getNumNodes() {
    return graphNodes.size();
  }

  public boolean hasNode(Long entityId) {
    return graphNodes.containsKey(entityId);
  }

  /**
   * Returns the set of specified lineage nodes.
   */
  public Set<LineageNode> getNodes(Long entityId, Long... rest) {
    ArrayList<Long> entityIds = Lists.newArrayList(rest);
    entityIds.add(entityId);
    return getNodes(entityIds);
  }

  /**
   * Returns the lineage node matching the specified entity id, if it is in the graph.
   */
  public Optional<LineageNode> getNode(Long entityId) {
    return Optional.fromNullable(graphNodes.get(entityId));
  }

  public Set<LineageNode> getLineageNodes(Collection<LineageLink> entityIds) {
    Set<LineageNode> ret = Sets.newHashSetWithExpectedSize(entityIds.size());
    for (LineageLink entityId : entityIds) {
      LineageNode node = graphNodes.get(entityId.getId());
      Preconditions.checkNotNull(node);
      ret.add(node);
    }
    return ret;
  }
  /**
   * Fails with NullPointerException on the first id not in the graph. Use getExistingNodes to skip
   * such ids instead.
   */
  public Set<LineageNode> getNodes(Collection<Long> entityIds) {
    Set<LineageNode> ret = Sets.newHashSetWithExpectedSize(entityIds.size());
    for (Long entityId : entityIds) {
      LineageNode node = graphNodes.get(entityId);
      Preconditions.checkNotNull(node);
      ret.add(node);
    }
    return ret;
  }

  public Set<LineageNode> getExistingNodes(Collection<Long> entityIds) {
    Set<LineageNode> ret = Sets.newHashSetWithExpectedSize(entityIds.size());
    for (Long entityId : entityIds) {
      LineageNode node = graphNodes.get(entityId);
      if (node != null) {
        ret.add(node);
      }
    }
    return ret;
  }

  public void removeNode(Long nodeId) {
    Preconditions.checkArgument(graphNodes.containsKey(nodeId),
        "Node to remove %s doesn't exist", nodeId);
    graphNodes.remove(nodeId);
  }

  /**
   * Does nothing if the id is absent.
   */
  public void removeNodeNoCheck(Long nodeId) {
    graphNodes.remove(nodeId);
  }

  /**
   * Returns the current lineage graph.
   */
  public Collection<LineageNode> getLineage() {
    return getAllNodes();
  }

  /**
   * Replaces the graph with the given nodes.
   */
  public void setLineage(Collection<LineageNode> nodes) {
    // Rejects a null or empty collection. Among nodes sharing an id, the last one wins.
    Preconditions.checkArgument(!CollectionUtils.isEmpty(nodes));
    graphNodes.clear();
    for (LineageNode node : nodes) {
      graphNodes.put(node.getId(), node);
    }
  }

  public RelationManager getRelationManager() {
    return relationManager;
  }

  public ElementManager getElementManager() {
    return elementManager;
  }

  /**
   * Adds the given relations to the graph.
   * @param relations the relations to add
   * @param collector specifies how to interpret the relations (how to add)
   * @return the entity ids collected from the non-partial relations
   */
  public Set<Long> addRelations(Iterable<? extends Relation> relations,
      RelationBasedTraversalRule.EntityIdCollector collector, Set<Long> startEntityIds) {
    // Every relation is recorded in newRelations, including partial ones, but only non-partial
    // relations change the graph.
    Preconditions.checkNotNull(collector);
    Preconditions.checkNotNull(relations);
    Collection<Relation> filteredRelations = Lists.newLinkedList();
    for (Relation relation : relations) {
      newRelations.add(relation);
      if (!relation.isPartial()) {
        filteredRelations.add(relation);
      }
    }
    return filteredRelations.isEmpty() ? Collections.emptySet() :
        addRelations(filteredRelations, collector, startEntityIds);
  }

  private LineageLinkCreator getLineageLinkCreator(Relation relation) {
     // User-specified relations get their own link creator, so their links can be told apart.
     return relation.isUserSpecified() ?
         LineageLink.USER_SPECIFIED_LINK_CREATOR : LineageLink.DEFAULT_CREATOR;
  }

  private Set<Long> addRelations(Collection<Relation> relations,
      RelationBasedTraversalRule.EntityIdCollector collector, Set<Long> startEntityIds) {
    // All endpoint ids are collected first so that every new node is fetched in one query before
    // any links are made.
    Set<Long> epIds = Sets.newHashSet();
    for (Relation relation : relations) {
      epIds.addAll(collector.getEntityIds(relation));
    }
    if (epIds.isEmpty()) {
      return epIds;
    }
    // Fetches the new nodes and adds them to the existing graph.
    addToGraph(fetchNodes(epIds));
    for (Relation relation : relations) {
      RelationshipType relType = relation.getType();
      // From this point on, let's only work with entities in the graph
      Set<Long> newEntityIds = collector.getEntityIds(relation);
      // The new entities should already be part of the graph.
      newEntityIds = Sets.newHashSet(Sets.intersection(newEntityIds, graphNodes.keySet()));
      LineageLinkCreator linkCreator = getLineageLinkCreator(relation);
      // Intersect the inverse ids with the start entities
      Set<Long> inverseEntityIds =
          Sets.newHashSet(Sets.intersection(
              collector.getInverseEntityIds(relation), startEntityIds));
      // Update the parents / children links of the new nodes and the intersecting nodes.
      for (Long inverseEntityId : inverseEntityIds) {
        LineageNode node = graphNodes.get(inverseEntityId);
        // Removing the node's own id keeps a relation from making a node its own parent or child.
        Set<Long> newEntityIdsMinusSelf =
            Sets.difference(newEntityIds, Collections.singleton(node.getId()));
        // With an ep1 collector the new nodes become parents of the start nodes and the start
        // nodes their children; otherwise the roles are swapped. Both sides are updated so each
        // sees the other.
        if (collector.isEp1Collector()) {
          node.addParent(relType, newEntityIdsMinusSelf, linkCreator);
        } else {
          node.addChildren(relType, newEntityIdsMinusSelf, linkCreator);
        }
      }
      for (Long newEntityId : newEntityIds) {
        LineageNode node = graphNodes.get(newEntityId);
        Set<Long> inverseEntityIdsMinusSelf =
            Sets.difference(inverseEntityIds, Collections.singleton(node.getId()));
        if (collector.isEp1Collector()) {
          node.addChildren(relType, inverseEntityIdsMinusSelf, linkCreator);
        } else {
          node.addParent(relType, inverseEntityIdsMinusSelf, linkCreator);
        }
      }
    }
    return epIds;
  }

  public LineageCalculatorCache getCache() {
    return cache;
  }

  // Relations added after the base graph has been constructed.

  public Collection<Relation> getNewlyAddedRelations() {
    // A read-only view: it shows later additions and is emptied by endPhaseStep.
    return Collections.unmodifiableCollection(newRelations);
  }

  /**
   * Fetches entity parents of <tt>entities</tt> and adds them to the graph.
   * @param entities the child nodes
   * @param entityParentGetter getter for the required (first class / child) parent id
   * @return the set of parents fetched
   */
  public Set<Long> addEntityParents(Collection<LineageNode> entities,
      EntityBasedTraversalRule.EntityFieldGetter<Long> entityParentGetter,
      boolean fetchingFirstClassParent) {
    Set<Long> parentIds = Sets.newHashSet();
    for (LineageNode entity : entities) {
      Collection<Long> fetchedParentIds = entityParentGetter.getFieldValue(entity.getEntity());
      for (Long parentId : fetchedParentIds) {
        // If fetching the first class parent and the entity is not from a query source,
        // let's not return the query text or operation.
        if (fetchingFirstClassParent
            && !QUERY_SOURCE_TYPES.contains(entity.getEntity().getSourceType())) {
          continue;
        }
        // Now we should get the parent nodes. Some of them will likely already be in the graph.
        parentIds.add(parentId);
        // The parent link is added before the parent is fetched. The second loop removes it again
        // if the parent is not found.
        entity.addParent(RelationshipType.PARENT_CHILD, parentId);
      }
    }
    // Fetch all parents and add them to the existing graph.
    addToGraph(fetchNodes(parentIds));
    // Now we need to update the links
    for (LineageNode entity : entities) {
      // If fetching the first class parent and the entity is not from a query source,
      // let's not return the query text or operation. Sync this logic with the above
      // loop.
      if (fetchingFirstClassParent
          && !QUERY_SOURCE_TYPES.contains(entity.getEntity().getSourceType())) {
        continue;
      }
      // The getter is called a second time here and must return the same ids as in the first loop.
      // Otherwise, links to parents that were not found would stay in place.
      Collection<Long> fetchedParentIds = entityParentGetter.getFieldValue(entity.getEntity());
      for (Long parentId : fetchedParentIds) {
        LineageNode parent = graphNodes.get(parentId);
        if (parent != null) {
          // The link is completed in both directions only for parents that are in the graph.
          parent.addChild(RelationshipType.PARENT_CHILD, entity.getId());
          // Let's propagate the property 'isSeedEntity' from childEntity to the parent.
          if (entity.isSeedEntity()) {
            parent.setSeedEntity(true);
          }
        } else {
          entity.removeParent(RelationshipType.PARENT_CHILD, new LineageLink(parentId));
        }
      }
    }
    return parentIds;
  }

  @VisibleForTesting
  public void addToGraph(Map<Long, LineageNode> newNodes) {
    for (Map.Entry<Long, LineageNode> entity : newNodes.entrySet()) {
      // A node already in the graph is kept, not replaced, so its existing links survive.
      if (!graphNodes.containsKey(entity.getKey())) {
        graphNodes.put(entity.getKey(), entity.getValue());
      }
    }
  }

}
