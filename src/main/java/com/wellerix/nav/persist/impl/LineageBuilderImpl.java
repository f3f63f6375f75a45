/*
 * Builds a lineage graph around a set of seed entity ids. getLineageGraph calls
 * getLineageRelations, which expands the seeds into their composite set (workflow, instance,
 * alias, logical-physical and child entities). It then walks flow relations upstream for the
 * negative part of the offset and downstream for the rest of the window. At each hop it re-expands
 * the entities it reaches through resolveCompositeEntityIds and adds the parents of second-class
 * endpoints through collectParentsAndRelations, sharing one collected-id set per direction. The
 * kept relations, minus unlinked ones, plus their endpoint entities and first-class parents form
 * the graph, which is built once and memoized; entity lookups go through elementCache.
 */
package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Operation;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Relation.RelationshipRole;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.impl.processors.LineageGraph;
import com.wellerix.nav.search.SchemaField;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Service that provides operations related to the lineage of a given entityId.
 */
public class LineageBuilderImpl implements LineageBuilder {

  /**
   * Fields requested on every relation fetch: the endpoint ids and types feed the traversal and
   * getSecondClassEntityIds, and the unlinked flag is what filterUnlinkedRelations checks before
   * relations are returned.
   */
  public static final Set<String> RELATION_FIELDS_TO_FETCH = ImmutableSet.of(
    SchemaField.ID.getFieldName(), SchemaField.TYPE.getFieldName(),
    SchemaField.EP1_IDS.getFieldName(), SchemaField.ENDPOINT1_TYPE.getFieldName(),
    SchemaField.EP2_IDS.getFieldName(), SchemaField.ENDPOINT2_TYPE.getFieldName(),
    SchemaField.UNLINKED.getFieldName(), SchemaField.USER_SPECIFIED.getFieldName());

  private final RelationManager relationManager;
  private final ElementManager elementManager;
  /**
   * Seed ids from the caller; never empty, as checked in the constructor and again in
   * getLineageRelations.
   */
  private final Set<Long> entityIds;
  /**
   * Window of the walk in hops: a negative offset asks for that many upstream hops first, with
   * length + offset hops left for downstream; a non-negative offset skips that many downstream
   * hops before length hops are kept.
   */
  private final int offset;
  private final int length;
  /**
   * Built on the first getLineageGraph call and returned unchanged afterwards, since the seeds,
   * offset and length are fixed.
   */
  private LineageGraph lineageGraph;
  /**
   * Seeds after composite expansion and the second-class parent lookup; null until
   * getLineageRelations has run, then handed to the LineageGraph.
   */
  private Set<Long> seedEntityIds;
  /**
   * Holds entities fetched by findByIds during one graph build; replaced by an empty map once the
   * graph is stored.
   */
  private Map<Long, Entity> elementCache = Maps.newHashMap();

  public LineageBuilderImpl(RelationManager relationManager,
                          ElementManager elementManager, Set<Long> entityIds,
                          int offset, int length) {
    // Null or empty seeds throw IllegalArgumentException here, before any field is set.
    Preconditions.checkArgument(entityIds != null && !entityIds.isEmpty());
    this.relationManager = relationManager;
    this.elementManager = elementManager;
    this.offset = offset;
    this.length = length;
    this.entityIds = entityIds;
  }

  @Override
  public LineageGraph getLineageGraph() {
    if (lineageGraph == null) {
      // Alias and logical-physical expansion are both on for the graph; this call also sets
      // seedEntityIds.
      Set<Relation> relations = getLineageRelations(true, true);
      // The returned HashSet is mutable, so the seeds can be added to it, which means an entity
      // with no lineage relations is still fetched.
      Collection<Long> entityIdsToRetrieve = getEntityIdsFromRelations(relations);
      entityIdsToRetrieve.addAll(entityIds);
      Set<Entity> entities = findByIds(entityIdsToRetrieve);

      // Add second-class entity contained-within relations and parent entities
      Set<Long> secondClassEntityIds = Sets
          .newHashSetWithExpectedSize(entityIds.size());
      for (Entity entity : entities) {
        // Here an entity with a first-class parent id counts as second class, and only those
        // entities get their parent relations looked up below.
        if (entity.getFirstClassParentId() != null) {
          secondClassEntityIds.add(entity.getId());
        }
      }
      if (!secondClassEntityIds.isEmpty()) {
        // The relations where these entities play a child role give the containing first-class
        // parents; they join the relation set after filterUnlinkedRelations has already run in
        // getLineageRelations.
        Collection<Relation> firstClassRelations = relationManager
            .getRelations(secondClassEntityIds, PARENT_CHILD_REL_TYPES,
                CHILD_ROLES, RELATION_FIELDS_TO_FETCH, true);
        relations.addAll(firstClassRelations);
        Collection<Long> firstClassEntityIdsToRetrieve = Sets
            .newHashSetWithExpectedSize(relations.size() * 2);
        for (Relation relation : firstClassRelations) {
          for (Long firstClassEntityId : relation
              .getEndPointIds(RelationshipRole.PARENT)) {
            // Parents already in entityIdsToRetrieve were requested by the first findByIds call,
            // so only new ids are fetched.
            if (!entityIdsToRetrieve.contains(firstClassEntityId)) {
              firstClassEntityIdsToRetrieve.add(firstClassEntityId);
            }
          }
        }
        entities.addAll(findByIds(firstClassEntityIdsToRetrieve));
      }
      lineageGraph = new LineageGraph(seedEntityIds, entities, relations);
      // Entities fetched during the build are released from the cache once the graph is stored.
      elementCache = Maps.newHashMap();
    }
    return lineageGraph;
  }

  private Set<Relation> getLineageRelations(Boolean traverseAliases,
                                            Boolean traverseLogicalPhysical) {
    // length must be zero or more; offset may be negative, zero or positive.
    Preconditions.checkArgument(entityIds != null && !entityIds.isEmpty());
    Preconditions.checkArgument(length > -1);

    LinkedHashSet<Relation> relations = Sets.newLinkedHashSet();
    try {
      // Every relation fetch of the walk runs between this begin and the close in the finally
      // block, which runs even if a traversal throws.
      relationManager.begin(false);
      // Seed expansion includes children and starts from a fresh collected-id set, and each
      // direction below starts with its own fresh set as well.
      seedEntityIds = resolveCompositeEntityIds(entityIds, Sets.<Long>newHashSet(),
        traverseAliases, traverseLogicalPhysical, true, relations);
      // Only the caller's original seeds are tested for second-class type; their parents, with
      // their composites, are added to seedEntityIds, so both directions also start from them.
      Set<? extends  Entity> entities = findByIds(entityIds);
      Set<Long> secondClassEntities = getSecondClassEntityIds(entities);
      if (!secondClassEntities.isEmpty()){
        collectParentsAndRelations(secondClassEntities, Sets.<Long>newHashSet(), traverseAliases,
            traverseLogicalPhysical, seedEntityIds, relations);
      }
      int forwardOffset;
      int forwardLength;
      // If number of backward steps greater than 0, add the backward lineage
      if (offset < 0) {
        // Upstream hops use part of the window: offset -2 with length 5 walks 2 hops upstream,
        // leaving forwardLength 5 + (-2) = 3 hops downstream from offset 0.
        forwardOffset = 0;
        forwardLength = length + offset; // offset is negative
      } else {
        forwardOffset = offset;
        forwardLength = length;
      }
      if (offset < 0) {
        // Upstream gets the raw negative offset and the full length; its return value is not used
        // here.
        traverseUpstreamLineage(seedEntityIds, Sets.<Long>newHashSet(),
            relations, traverseAliases, traverseLogicalPhysical, offset,
            length);
      }
      // If number of forward steps greater than 0, add the forward lineage
      if (forwardLength > 0) {
        // Skipped when the window is used up upstream, e.g. offset -3 with length 3 gives
        // forwardLength 0, and whenever length is 0.
        traverseDownstreamImpact(seedEntityIds, Sets.<Long>newHashSet(),
            relations, traverseAliases, traverseLogicalPhysical, forwardOffset,
            forwardLength);
      }
    } finally {
      relationManager.close();
    }
    // Unlinked relations are dropped only after both walks, so they still led to next-hop entities
    // during traversal.
    filterUnlinkedRelations(relations);
    return relations;
  }

  /**
   * Walks one upstream hop per call and recurses until the offset reaches 0; returns 0 for an
   * empty start set, length - 1 if this hop's relations were kept, and length if they were not.
   */
  private int traverseUpstreamLineage(Set<Long> startEntityIds,
      Set<Long> collectedEntityIds, Set<Relation> relations,
      boolean traverseAliases, boolean traverseLogicalPhysical, int offset,
      int length) {
    int nextOffset = offset; // This could be negative, positive or zero
    int nextLength = length;
    if (startEntityIds.isEmpty()) {
      return 0;
    }
    // Flow relations where the start entities play upstream roles; the ids returned for those
    // roles become the next hop.
    Collection<Relation> currentRelations = relationManager.getRelations(
        startEntityIds, FLOW_REL_TYPES, UPSTREAM_ROLES,
        RELATION_FIELDS_TO_FETCH);
    Set<Long> nextEntityIds = relationManager.getEntityIdsForRoles(UPSTREAM_ROLES,
        currentRelations, collectedEntityIds);

    // Optionally fetch aliases in the upstream lineage
    // add all the alias logical-physical instance relations
    Set<Relation> seedRelations = Sets.newHashSet();
    // Composite relations of the next hop go into a local set rather than straight into relations,
    // so they are added only together with this hop's flow relations; collectedEntityIds is shared
    // by all hops of the upstream walk.
    nextEntityIds = resolveCompositeEntityIds(nextEntityIds, collectedEntityIds,
        traverseAliases, traverseLogicalPhysical, true, seedRelations);

    // Second-class entities on the ENDPOINT1 side add their parents to nextEntityIds, and the
    // parents' composite relations go directly into relations, outside the checks below.
    Set<Long> secondClassEntityIds = getSecondClassEntityIds(currentRelations,
                                                   RelationshipRole.ENDPOINT1);
    if (!secondClassEntityIds.isEmpty()) {
      collectParentsAndRelations(secondClassEntityIds, collectedEntityIds,
          traverseAliases, traverseLogicalPhysical, nextEntityIds, relations);
    }
    // If the offset is negative, this means you still have backward levels
    // to traverse; otherwise, you're about to start forward traversal.
    // Note that offset can be exactly zero, yet you're still wandering in the
    // backward portion of the traversal.
    nextOffset++;
    // With offset -2, this call raises it to -1 and recurses; the deeper call raises it to 0,
    // always keeps its relations and returns length - 1, and this level keeps its own only if that
    // result is positive.
    if (nextOffset < 0) {
      if (traverseUpstreamLineage(nextEntityIds, collectedEntityIds, relations,
          traverseAliases, traverseLogicalPhysical, nextOffset, length) > 0) {
        // Only add the relations on the way back if any requested entities were
        // found further upstream.
        relations.addAll(seedRelations);
        relations.addAll(currentRelations);
        nextLength--;
      }
    } else if (nextOffset == 0) {
        // At the last upstream hop, the hop's relations are kept whatever the length.
        relations.addAll(seedRelations);
        relations.addAll(currentRelations);
        nextLength--;
    }
    return nextLength;
  }

  /**
   * Expands ids into their composite closure: workflow ids of operations and executions, ids
   * joined by INSTANCE_OF and optionally ALIAS relations, optionally one round of LOGICAL_PHYSICAL
   * endpoints with their composites, and, with includeChildren, all contained-within descendants
   * resolved the same way. Found relations go into relations, resolvedEntityIds grows with every
   * id returned, and the result includes the input ids.
   */
  private Set<Long> resolveCompositeEntityIds(Set<Long> entityIds,
                                              Set<Long> resolvedEntityIds,
                                              boolean includeAliases,
                                              boolean includeLogicalPhysical,
                                              boolean includeChildren,
                                              final Set<Relation> relations) {
    if (entityIds.isEmpty()) {
      // A mutable set is returned, since callers may add to it.
      return Sets.newHashSet();
    }
    Set<Relation> currentRelations = Sets.newHashSet();

    // Collect alias and logical-physical instance relations.
    Set<Long> seedEntityIds = Sets.newLinkedHashSet(entityIds); // Starting entityIds

    // Collect workflow instance entities and relations
    seedEntityIds.addAll(getWfEntityIdsToRetrieve(seedEntityIds));

    // Collect the types of relation to include
    Set<Relation.RelationshipType> types = Sets.newHashSetWithExpectedSize(2);
    // INSTANCE_OF relations are always followed; aliases only when requested.
    types.add(Relation.RelationshipType.INSTANCE_OF);
    if (includeAliases) {
      types.add(Relation.RelationshipType.ALIAS);
    }

    // Collect entities and relations
    Set<Long> composites = collectDefaultCompositeEntityIds(seedEntityIds, types,
                                                            currentRelations);
    // Composite lookups take both endpoints of each relation, so seeds already present come back
    // too, which a set absorbs.
    seedEntityIds.addAll(composites);
    resolvedEntityIds.addAll(seedEntityIds);

    if (includeLogicalPhysical) {
      // Logical-physical endpoints are looked up for the whole expanded set, but only ids not yet
      // resolved get their own INSTANCE_OF/ALIAS lookup, and that lookup is not repeated for what
      // it returns.
      Collection<Relation> logicalPhysicalRelations = relationManager.getRelations(
        seedEntityIds, Collections.singleton(Relation.RelationshipType.LOGICAL_PHYSICAL), null,
        RELATION_FIELDS_TO_FETCH);
      currentRelations.addAll(logicalPhysicalRelations);
      Set<Long> logicalPhysicalIds = Sets.newHashSet();
      for (Relation rel : logicalPhysicalRelations) {
        logicalPhysicalIds.addAll(rel.getEndPointIds(RelationshipRole.ENDPOINT1));
        logicalPhysicalIds.addAll(rel.getEndPointIds(RelationshipRole.ENDPOINT2));
      }

      // Remove resolved entities
      logicalPhysicalIds.removeAll(resolvedEntityIds);

      if (!logicalPhysicalIds.isEmpty()) {
        // Add the logical entities to the seedEntityIds even though they were
        // not part of the user query, because we might want to add the parent
        // deployment and contained-within relation for first-class physical entities.
        seedEntityIds.addAll(logicalPhysicalIds);

        // Collect alias and logical-physical instance relations for the
        // logical-physical entities
        composites = collectDefaultCompositeEntityIds(logicalPhysicalIds,
            types, currentRelations);
        seedEntityIds.addAll(composites);
        resolvedEntityIds.addAll(logicalPhysicalIds);
        resolvedEntityIds.addAll(composites);
      }
    }

    // Composite and logical-physical relations are handed over before children are collected, and
    // collectChildEntities then adds parent-child relations to the same output set.
    relations.addAll(currentRelations);

    if (includeChildren) {
      // Collect children of the collected entities - workflow instance contains
      //  map-reduce job instance and task instances, map job might have multiple
      // attempts and the attempts might be aliases (and might have logical-physical)
      // For each child, recursively resolve the children heading down in
      // the contained-within hierarchy
      Set<Long> childEntityIds = Sets.newHashSet();
      // childEntityIds is handed to getEntityIdsForRoles at each level of collectChildEntities and
      // is read below as the descendants found.
      collectChildEntities(seedEntityIds, childEntityIds, relations);
      // Filter out already-resolved children
      Set<Long> unresolvedChildEntityIds = Sets.filter(childEntityIds,
          new Predicate<Long>() {
            @Override
            public boolean apply(Long input) {
              // Sets.filter gives a live view, so ids added to resolvedEntityIds during the
              // recursive call also drop out of it; the recursive call copies its input first, and
              // once every child is resolved the view is empty and recursion stops.
              return !resolvedEntityIds.contains(input);
            }
          });

      // Recursively resolve children
      Set<Long> childResolvedEntityIds =
          resolveCompositeEntityIds(unresolvedChildEntityIds, resolvedEntityIds,
          includeAliases, includeLogicalPhysical, includeChildren, relations);
      seedEntityIds.addAll(childResolvedEntityIds);
      resolvedEntityIds.addAll(childResolvedEntityIds);
    }
    return seedEntityIds;
  }

  /**
   * Fetches relations of the given types with no role restriction, adds them to relations, and
   * returns every endpoint id on either side, including seeds that appear in them.
   */
  private Set<Long> collectDefaultCompositeEntityIds(Set<Long> seedEntityIds,
                                                     Set<Relation.RelationshipType> types,
                                                     Set<Relation> relations) {
    Collection<Relation> defaultRelations = relationManager.getRelations(
      seedEntityIds, types, null, RELATION_FIELDS_TO_FETCH);
    relations.addAll(defaultRelations);
    Set<Long> currentIds = Sets.newHashSet();
    for (Relation rel : defaultRelations) {
      currentIds.addAll(rel.getEndPointIds(RelationshipRole.ENDPOINT1));
      currentIds.addAll(rel.getEndPointIds(RelationshipRole.ENDPOINT2));
    }
    return currentIds;
  }

  /**
   * Only operations and operation executions contribute workflow ids; an operation with several
   * gives just the first its collection yields.
   */
  private Set<Long> getWfEntityIdsToRetrieve(Set<Long> seedEntityIds) {
    Set<Long> workflowIds = Sets.newHashSet();
    Set<Entity> entities = Sets.newHashSet(findByIds(seedEntityIds));
    for (Entity entity : entities) {
      if (entity instanceof Operation) {
        Operation opEntity = (Operation) entity;
        // Only the first workflow Id is used
        Collection<Long> wfIds = opEntity.getWfIds();
        if (wfIds != null && wfIds.size() > 0) {
          Long workflowId = wfIds.iterator().next();
          workflowIds.add(workflowId);
        }
      } else if (entity instanceof OperationExecution) {
        OperationExecution opExectionEntity = (OperationExecution) entity;
        if (opExectionEntity.getWfInstId() != null) {
          Long workflowId = opExectionEntity.getWfInstId();
          workflowIds.add(workflowId);
        }
      }
    }
    return workflowIds;
  }

  /**
   * Recurses one contained-within level per call, from parents to children, until a level yields
   * no ids; every parent-child relation met is added to relations.
   */
  private Set<Long> collectChildEntities(Set<Long> entityIds,
      Set<Long> childEntityIds, Collection<Relation> relations) {
    if (entityIds.isEmpty()) {
      return childEntityIds;
    }
    Collection<Relation> currentRelations = relationManager.getRelations(
      entityIds, PARENT_CHILD_REL_TYPES, PARENT_ROLES, RELATION_FIELDS_TO_FETCH);
    Set<Long> nextEntityIds = relationManager.getEntityIdsForRoles(PARENT_ROLES,
      currentRelations, childEntityIds);
    relations.addAll(currentRelations);
    return collectChildEntities(nextEntityIds, childEntityIds, relations);
  }

  /**
   * Walks downstream one hop per call: while the offset is positive a hop only decrements it, and
   * once it is 0 each hop keeps its flow relations and uses one unit of length, e.g. offset 1 with
   * length 2 skips the first hop and keeps the second and third.
   */
  private void traverseDownstreamImpact(Set<Long> startEntityIds,
      Set<Long> collectedEntityIds, Set<Relation> relations,
      boolean traverseAliases, boolean traverseLogicalPhysical, int offset,
      int length) {
    if (startEntityIds.isEmpty()) {
      return;
    }
    int nextOffset = offset;
    int nextLength = length;
    Collection<Relation> currentRelations = relationManager.getRelations(
        startEntityIds, FLOW_REL_TYPES, DOWNSTREAM_ROLES,
        RELATION_FIELDS_TO_FETCH);
    Set<Long> nextEntityIds = relationManager.getEntityIdsForRoles(
        DOWNSTREAM_ROLES, currentRelations, collectedEntityIds);

    // Optionally fetch aliases in the downstream impact
    // add all the alias logical-physical instance relations
    nextEntityIds = resolveCompositeEntityIds(nextEntityIds, collectedEntityIds,
        traverseAliases, traverseLogicalPhysical, true, relations);

    // Unlike the upstream walk, composite relations of every hop go straight into relations, even
    // on hops skipped by a positive offset; second-class entities on the ENDPOINT2 side add their
    // parents to the next hop.
    Set<Long> secondClassEntityIds = getSecondClassEntityIds(currentRelations,
        RelationshipRole.ENDPOINT2);
    if (!secondClassEntityIds.isEmpty()) {
      collectParentsAndRelations(secondClassEntityIds, collectedEntityIds,
          traverseAliases, traverseLogicalPhysical, nextEntityIds, relations);
    }
    // Relations are only kept once the offset has been consumed; each kept
    // level uses up one step of the remaining length.
    if (offset == 0) {
      relations.addAll(currentRelations);
      nextLength--;
    } else {
      nextOffset--;
    }
    // Example: offset 0 and length 2 keep the flow relations of two hops, at remaining lengths
    // 2 and 1.
    if (nextLength > 0) {
      traverseDownstreamImpact(nextEntityIds, collectedEntityIds, relations,
          traverseAliases, traverseLogicalPhysical, nextOffset, nextLength);
    }
  }

  /**
   * Returns a mutable HashSet of both endpoints' ids, which getLineageGraph then extends with the
   * seeds.
   */
  private Collection<Long> getEntityIdsFromRelations(
      Collection<? extends Relation> relations) {
    Set<Long> entityIds = Sets.newHashSetWithExpectedSize(2 * relations.size());
    for (Relation relation : relations) {
      entityIds.addAll(relation.getEndPointIds(RelationshipRole.ENDPOINT1));
      entityIds.addAll(relation.getEndPointIds(RelationshipRole.ENDPOINT2));
    }
    return entityIds;
  }

  private void filterUnlinkedRelations(Collection<Relation> relations) {
    // Removal goes through the iterator, which avoids a ConcurrentModificationException while
    // filtering the set in place.
    Iterator<Relation> iterator = relations.iterator();
    while (iterator.hasNext()) {
      Relation relation = iterator.next();
      if (relation.isUnlinked()) {
        iterator.remove();
      }
    }
  }

  /**
   * Takes all ids of the given endpoint role whenever that endpoint's type is second class.
   */
  private Set<Long> getSecondClassEntityIds(Collection<Relation> relations,
      RelationshipRole role) {
    Set<Long> secondClassEntityIds = Sets.newHashSet();
    for (Relation relation : relations) {
      EntityType type = relation.getEndPointType(role);
      if (SECOND_CLASS_ENTITY_TYPES.contains(type)) {
        secondClassEntityIds.addAll(relation.getEndPointIds(role));
      }
    }
    return secondClassEntityIds;
  }

  /**
   * Tests each entity's own type, unlike getLineageGraph, which tests for a first-class parent id.
   */
  private Set<Long> getSecondClassEntityIds(Set<? extends Entity> entities) {
    Set<Long> secondClassEntityIds = Sets.newHashSet();
    for (Entity entity : entities) {
      if (SECOND_CLASS_ENTITY_TYPES.contains(entity.getType())) {
        secondClassEntityIds.add(entity.getId());
      }
    }
    return secondClassEntityIds;
  }

  /**
   * Finds the relations where the second-class entities are children, expands the parents found
   * without descending into their children, and adds the result to parentEntities so the caller's
   * next step starts from them; only the parents' composite relations reach seedRelations.
   */
  private void collectParentsAndRelations(Set<Long> secondClassEntityIds,
                                          Set<Long> collectedEntityIds,
                                          boolean traverseAliases,
                                          boolean traverseLogicalPhysical,
                                          Set<Long> parentEntities, Set<Relation> seedRelations) {
    Collection<Relation> parentRelations = relationManager.getRelations
        (secondClassEntityIds, PARENT_CHILD_REL_TYPES, CHILD_ROLES,
            RELATION_FIELDS_TO_FETCH);

    Set<Long> parents = relationManager.getEntityIdsForRoles
        (CHILD_ROLES, parentRelations, collectedEntityIds);

    parentEntities.addAll(resolveCompositeEntityIds(parents, collectedEntityIds,
        traverseAliases, traverseLogicalPhysical, false, seedRelations));
  }

  /**
   * Serves ids from elementCache and fetches only the misses in one elementManager call, caching
   * what comes back; ids the fetch does not return are absent from the result, and the fetch is
   * made even when every id was cached.
   */
  private Set<Entity> findByIds(Collection<Long> entityIds) {
    Set<Long> filteredIds = Sets.newHashSetWithExpectedSize(entityIds.size());
    Set<Entity> entities = Sets.newHashSet();
    for (Long id : entityIds) {
      Entity entity = elementCache.get(id);
      if (entity != null) {
        entities.add(entity);
      } else {
        filteredIds.add(id);
      }
    }
    Set<? extends Entity> fetchedEntities = elementManager.findByLongIds(filteredIds,
      "/lineageEntityHandler");
    for (Entity entity : fetchedEntities) {
      elementCache.put(entity.getId(), entity);
    }
    entities.addAll(fetchedEntities);
    return entities;
  }
}
