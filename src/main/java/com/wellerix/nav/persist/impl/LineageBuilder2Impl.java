package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Relation.RelationshipRole;
import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.hive.model.HPartition;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.impl.processors.LineageGraph;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a lineage graph around the given entities. It walks up to -offset levels upstream and
 * length levels downstream in total, and adds their composites, logical-physical links, children,
 * first class parents and workflows.
 */
public class LineageBuilder2Impl implements LineageBuilder {

  /**
   * A filter map that keeps only relations whose UNLINKED field is "false". It is merged into
   * every relation query below.
   */
  private static final Map<String, ? extends Collection<Object>> SKIP_UNLINKED =
      ImmutableMap.of(SchemaField.UNLINKED.getFieldName(),
          ImmutableSet.of((Object)"false"));

  private static final Logger LOG = LoggerFactory.getLogger(LineageBuilder2Impl.class);

  /*
   * Leaf entity types - we do not traverse their children
   */
  private static final Set<EntityType> LEAF_ENTITY_TYPES =
      ImmutableSet.of(EntityType.FIELD, EntityType.FILE);

  /*
   * Source types whose INSTANCE_OF relations also contribute their ENDPOINT1 (template) ids.
   */
  private static final Set<SourceType> TEMPLATE_RELATION_TYPES =
      ImmutableSet.of(SourceType.HIVE, SourceType.IMPALA);

  /* Relation fields to fetch */
  public static final Set<String> RELATION_FIELDS_TO_FETCH  =
      ImmutableSet.of(
          SchemaField.ID.getFieldName(),
          SchemaField.TYPE.getFieldName(),
          SchemaField.ENDPOINT1_IDS.getFieldName(),
          SchemaField.EP1_IDS.getFieldName(),
          SchemaField.ENDPOINT1_TYPE.getFieldName(),
          SchemaField.ENDPOINT1_SOURCE_TYPE.getFieldName(),
          SchemaField.ENDPOINT2_SOURCE_TYPE.getFieldName(),
          SchemaField.ENDPOINT2_IDS.getFieldName(),
          SchemaField.EP2_IDS.getFieldName(),
          SchemaField.ENDPOINT2_TYPE.getFieldName(),
          SchemaField.PARTIAL.getFieldName(),
          SchemaField.USER_SPECIFIED.getFieldName());

  private final RelationManager relationManager;
  private final ElementManager elementManager;
  private final Set<Long> entityIds;
  private final int offset;
  private final int length;
  private final int numOperationExecToTraverse;
  private final Collection<Pattern> partitionPatterns;

  private Set<Long> seedEntityIds;
  private final NavOptions options;

  public LineageBuilder2Impl(NavOptions options, RelationManager relationManager,
      ElementManager elementManager, Set<Long> entityIds, int offset, int length) {
    // entityIds must be non-empty and is kept by reference, not copied.
    Preconditions.checkArgument(entityIds != null && !entityIds.isEmpty());
    this.relationManager = relationManager;
    this.elementManager = elementManager;
    this.offset = offset;
    this.length = length;
    this.options = options;
    this.numOperationExecToTraverse = options.getNumOpExecToTraverse();
    this.entityIds = entityIds;
    Collection<String> patterns = options.getPartitionPatterns();
    this.partitionPatterns = Lists.newArrayListWithCapacity(patterns.size());
    for (String pattern : patterns) {
      // Patterns are compiled once. An invalid pattern fails construction with
      // PatternSyntaxException.
      this.partitionPatterns.add(Pattern.compile(pattern));
    }
  }

  /**
   * Returns lineageGraph
   *
   **/
  @Override
  public LineageGraph getLineageGraph() {
    // This call also sets seedEntityIds, which the LineageGraph below depends on, so it must run
    // first.
    Set<Relation> relations = getLineageRelations(true);
    Collection<Long> entityIdsToRetrieve = getEntityIdsFromRelations(relations);
    entityIdsToRetrieve.addAll(entityIds);

    // Fetch all the entities referenced in the relations and the seed(selected) entities
    Set<Entity> entities = Sets.newHashSet();
    entities.addAll(findByIds(entityIdsToRetrieve));

    // Are there any seed(selected)entities that should be part of the graph
    // but were sub entities? We want to make sure that if a first class entity
    // cannot take part in an operation, its subentities that have been
    // implicitly selected are present in the graph
    Set<Long> secondClassEntityIds = Sets.newHashSetWithExpectedSize(entityIds.size());
    for (Entity entity : entities) {
      // Here second class means having a first class parent id, unlike the type-based test used
      // during traversal.
      if (entity.getFirstClassParentId() != null) {
        secondClassEntityIds.add(entity.getId());
      }
    }

    if (!secondClassEntityIds.isEmpty()) {
      Collection<Relation> firstClassRelations =
          relationManager.getRelations(secondClassEntityIds,
          PARENT_CHILD_REL_TYPES, CHILD_ROLES, SKIP_UNLINKED, RELATION_FIELDS_TO_FETCH, true);
      relations.addAll(firstClassRelations);
      // Now we need to fetch all the first class parents of these subentities
      Collection<Long> firstClassEntityIdsToRetrieve = Sets.newHashSetWithExpectedSize(
          relations.size() * 2);
      for (Relation relation : firstClassRelations) {
        for (Long firstClassEntityId : relation.getEndPointIds(RelationshipRole.PARENT)) {
          // Parents fetched already in the first batch are not fetched again.
          if (!entityIdsToRetrieve.contains(firstClassEntityId)) {
            firstClassEntityIdsToRetrieve.add(firstClassEntityId);
          }
        }
      }
      entities.addAll(findByIds(firstClassEntityIdsToRetrieve));
    }

    // Gather extra relations and entities
    entities.addAll(gatherWorkflowDetails(entities, relations));

    // Note: seed entities are the entity ids before traversal. This includes
    //   (1) original input entity ids, (2) composites of input entity ids, and
    //   (3) the first class parents of input sub entities
    return new LineageGraph(seedEntityIds, entities, relations);
  }

  /**
   * Adds in all workflow-related relations and entities. This method looks through the
   * entity set for operations and operation executions and fetches the workflow relations
   * and entities. The fetched relations are added to the given relation set; the returned
   * entities are not added to the given entity set.
   *
   * @param entities entity set to check for operation and operation execution in
   * @param relations relation set the fetched workflow relations are added to
   * @return newly-collected entities (e.g., workflow entities) based on the entities.
   */
  private Collection<? extends Entity> gatherWorkflowDetails(Set<Entity> entities,
      Set<Relation> relations) {
    Set<Long> opExecIds = Sets.newHashSet();
    Set<Long> opIds = Sets.newHashSet();
    for (Entity e : entities) {
      // Oozie entities and entities with no type never start a workflow lookup.
      if (e.getSourceType() == SourceType.OOZIE || e.getType() == null) {
        continue;
      }
      switch (e.getType()) {
      case OPERATION_EXECUTION:
        opExecIds.add(e.getId());
        break;
      case OPERATION:
        opIds.add(e.getId());
        break;
      default:
        break;
      }
    }
    Collection<Relation> workflowRelations = fetchWorklowRelations(Sets.union(opExecIds, opIds));

    // Figure out which operations and operation executions we have
    Set<Long> workflowInstIds = Sets.newHashSet();
    Set<Long> workflowIds = Sets.newHashSet();
    for (Relation r : workflowRelations) {
      Collection<Long> wfIds = r.getEndPointIds(RelationshipRole.PARENT);
      Collection<Long> oIds = r.getEndPointIds(RelationshipRole.CHILD);
      // A relation whose children are all operation executions marks its parents as workflow
      // instances. Otherwise every child must be an operation, and a mix raises
      // IllegalStateException. A relation with no child ids counts as an instance.
      if (opExecIds.containsAll(oIds)) {
        workflowInstIds.addAll(wfIds);
      } else {
        Preconditions.checkState(opIds.containsAll(oIds));
        workflowIds.addAll(wfIds);
      }
    }
    relations.addAll(workflowRelations);

    Collection<Relation> wfTemplateRelations = fetchWorkflowTemplates(workflowInstIds);
    for (Relation r : wfTemplateRelations) {
      workflowIds.addAll(r.getEndPointIds(RelationshipRole.PARENT));
    }
    relations.addAll(wfTemplateRelations);

    return elementManager.findByLongIds(Sets.union(workflowInstIds, workflowIds));
  }

  /**
   * Fetches workflow template relations for the given set of workflow instances.
   */
  private Collection<Relation> fetchWorkflowTemplates(Set<Long> workflowInstIds) {
    return relationManager.getRelations(workflowInstIds,
        Sets.newHashSet(RelationshipType.INSTANCE_OF),
        Sets.newHashSet(RelationshipRole.TARGET),
        SKIP_UNLINKED, RELATION_FIELDS_TO_FETCH,
        true);
  }

  /**
   * Fetches workflow relations for the given set of operations or operation executions
   */
  private Collection<Relation> fetchWorklowRelations(Set<Long> opIds) {
    return relationManager.getRelations(opIds, Sets.newHashSet(RelationshipType.PARENT_CHILD),
        Sets.newHashSet(RelationshipRole.CHILD),
        SKIP_UNLINKED, RELATION_FIELDS_TO_FETCH,
        true);
  }

  /**
   * Finds the set of upstream and/or downstream lineage relations for the current set of
   * entityIds
   */
  private Set<Relation> getLineageRelations(Boolean traverseLogicalPhysical){
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(entityIds));
    // A length of 0 is allowed; with offset 0 nothing beyond the seeds is traversed.
    Preconditions.checkArgument(length > -1);
    LinkedHashSet<Relation> relations = Sets.newLinkedHashSet();
    // All traversal queries run inside one relationManager transaction, which is closed even if
    // traversal throws. Unlinked relations are removed only after it is closed.
    try {
      // Start the transaction
      relationManager.begin(false);
      // Find the seed entities we should start with - this includes their
      //   instances, logical-physical entities and children.
      seedEntityIds = resolveCompositeEntityIds(entityIds, Sets.newHashSet(),
          traverseLogicalPhysical, true, relations);

      // Are there any seed entities that should be part of the graph
      // but were sub entities? We want to make sure that if a first class entity
      // cannot take part in an operation, its subentities that have been
      // implicitly selected are present in the graph.
      Set<? extends Entity> entities = findByIds(entityIds);
      Set<Long> secondClassEntities = getSecondClassEntityIds(entities);
      if (!secondClassEntities.isEmpty()) {
        // Parents of second class seeds are added to seedEntityIds, so traversal starts from them
        // as well. entityIds is non-empty, so seedEntityIds is a modifiable set here.
        collectParentsAndRelations(secondClassEntities, Sets.newHashSet(),
            traverseLogicalPhysical, seedEntityIds, relations);
      }
      int forwardOffset;
      int forwardLength; // adjust for negative offsets
      if (offset < 0) {
        forwardOffset = 0;
        // A negative offset is paid for out of the length, which the upstream walk keeps in full.
        // For offset -2 and length 5, the upstream walk gets (-2, 5) and the downstream walk gets
        // (0, 3). For offset -2 and length 1, forwardLength is -1 and only upstream runs.
        forwardLength = length + offset;
      } else {
        forwardOffset = offset;
        forwardLength = length;
      }
      // If we need to fetch any backwards lineage, fetch it now.
      if (offset < 0) {
        traverseUpstreamLineage(seedEntityIds, Sets.newHashSet(), relations,
            traverseLogicalPhysical, offset, length);
      }

      // If we need to fetch any forwards lineage, fetch it now.
      if (forwardLength > 0) {
        traverseDownstreamImpact(seedEntityIds, Sets.newHashSet(), relations,
            traverseLogicalPhysical, forwardOffset, forwardLength);
      }

    } finally {
      // Close the transaction
      relationManager.close();
    }
    // Remove unlinked relations from the results
    filterUnlinkedRelations(relations);

    return relations;
  }

  /**
   * Recursively fetches upstream lineage.
   *
   * @param startingIds the starting entity ids for upstream lineage
   * @param visitedIds visited ids set which will be updated wih the IDs of visited entities
   * @param relations the upstream relations where either this function or its parent
   *                  call will be updated once the upstream relation has been collected.
   * @param traverseLogicalPhysical whether to traverse the logical/physical relation.
   * @param offset the remaining offset to traverse upstream
   * @param length the remaining length to traverse upstream
   */
  private int traverseUpstreamLineage(Set<Long> startingIds, Set<Long> visitedIds,
      Set<Relation> relations, boolean traverseLogicalPhysical, int offset, int length) {
    int nextOffset = offset;
    int nextLength = length;
    if (startingIds.isEmpty()) {
      return 0;
    }
    List<Object> epType = Lists.newArrayList((Object)
        EntityType.OPERATION_EXECUTION.name(),
        EntityType.TABLE.name());
    // The first query keeps relations whose ENDPOINT2 type is OPERATION_EXECUTION or TABLE and
    // that have no PROPAGTR_ID. A leading "-" excludes, and "[* TO *]" matches any value that is
    // present.
    Map<String, ? extends Collection<Object>> skipFileEp2 =
        ImmutableMap.<String, Collection<Object>>builder()
        .put(SchemaField.ENDPOINT2_TYPE.getFieldName(), epType)
        .put("-" + SchemaField.PROPAGTR_ID.getFieldName(),
            Lists.newArrayList((Object) "[* TO *]"))
        .putAll(SKIP_UNLINKED)
        .build();

    Collection<Relation> currentRelations =
        relationManager.getRelations(startingIds, FLOW_REL_TYPES,
        UPSTREAM_ROLES, skipFileEp2, RELATION_FIELDS_TO_FETCH, false);

    // The second query takes every other relation that has an ENDPOINT2 type, with no PROPAGTR_ID
    // restriction. Together the two queries cover each typed relation once.
    Map<String, ? extends Collection<Object>> skipJobExec =
        ImmutableMap.<String, Collection<Object>>builder()
        .put("-" + SchemaField.ENDPOINT2_TYPE.getFieldName(), epType)
        .put(SchemaField.ENDPOINT2_TYPE.getFieldName(), Lists.newArrayList((Object) "[* TO *]"))
        .putAll(SKIP_UNLINKED)
        .build();
    // This appends to the collection returned by the first query, so that collection must be
    // modifiable.
    currentRelations.addAll(
        relationManager.getRelations(startingIds, FLOW_REL_TYPES,
        UPSTREAM_ROLES, skipJobExec, RELATION_FIELDS_TO_FETCH, false));


    // Partial relations are used here to find children of the starting entities, and only
    // afterwards are they removed. Swapping these two steps would lose those children.
    Set<Long> nextEntityIds = getChildOfPartialRelations(currentRelations, startingIds,
        visitedIds, Relation.RelationshipRole.ENDPOINT2, relations);

    // Now removed PARTIAL relations
    currentRelations = filterOutPartialRelations(currentRelations);
    nextEntityIds.addAll(
        relationManager.getEntityIdsForRoles(UPSTREAM_ROLES, currentRelations, visitedIds));

    // Collect the lineage relations and entities
    Set<Relation> seedRelations = Sets.newHashSet();
    nextEntityIds = resolveCompositeEntityIds(nextEntityIds, visitedIds,  traverseLogicalPhysical,
        true, seedRelations);

    // Are there any entities that should be part of the graph
    // but were sub entities? We want to make sure that if a first class entity
    // cannot take part in an operation, its subentities that have been
    // implicitly selected are present in the graph.
    Set<Long> secondClassEntityIds = getSecondClassEntityIds(
        currentRelations, Relation.RelationshipRole.ENDPOINT1);
    if (!secondClassEntityIds.isEmpty()) {
      // We need to fetch all the parents of the second class entities
      collectParentsAndRelations(secondClassEntityIds, visitedIds, traverseLogicalPhysical,
          nextEntityIds, relations);
    }

    // The recursion goes -offset levels up before it starts keeping anything, and each call passes
    // the original length down. For offset -2 and length 3: level 1 moves to -1 and recurses.
    // Level 2 reaches 0, keeps its relations and returns 2. Level 1 sees 2 > 0, keeps its
    // relations and returns 2. With length 1 the deepest level returns 0, so only that level's
    // relations are kept. An empty level also returns 0, so the levels above it drop theirs.
    if (++nextOffset < 0) {
      // We haven't traversed up far enough yet; try and traverse further upstream.
      if (traverseUpstreamLineage(nextEntityIds, visitedIds,
          relations, traverseLogicalPhysical, nextOffset, length) > 0) {
        // The deeper levels still had length left, so this level is kept.
        // We have to reduce nextLength by 1 to indicate that
        // we reach one level of the hierarchy.
        relations.addAll(seedRelations);
        relations.addAll(currentRelations);
        nextLength--;
      }
    } else if (nextOffset == 0) {
      // We have to reduce nextLength by 1 to indicate that
      // we reach one level of the hierarchy.
      relations.addAll(seedRelations);
      relations.addAll(currentRelations);
      nextLength--;
    }

    return nextLength;
  }

  private Set<Long> resolveCompositeEntityIds(Set<Long> entityIds,
      Set<Long> resolvedEntityIds, boolean includeLogicalPhysical,
      boolean includeChildren, Set<Relation> relations) {
    if (entityIds.isEmpty()) {
      // A mutable set is returned, since callers may add to it.
      return Sets.newHashSet();
    }
    Set<Relation> currentRelations = Sets.newHashSet();
    // Copy the ids before anything is added to resolvedEntityIds. In the recursive call below,
    // entityIds is a live filtered view that hides every id in resolvedEntityIds. Once line 401
    // runs, that view would be empty.
    Set<Long> seedEntityIds = Sets.newLinkedHashSet(entityIds);

    // Find any associated instances of these seed entities
    Set<Long> instanceIds = getInstanceIds(seedEntityIds, currentRelations);
    seedEntityIds.addAll(instanceIds);
    resolvedEntityIds.addAll(seedEntityIds);

    Set<Long> tablePhysicalIds = Sets.newHashSet();
    if (includeLogicalPhysical) {
      // Find any logical-physical relations for these seed entities
      Collection<Relation> logicalPhysicalRelations =
          relationManager.getRelations(seedEntityIds,
          Collections.singleton(RelationshipType.LOGICAL_PHYSICAL),
          null, SKIP_UNLINKED, RELATION_FIELDS_TO_FETCH, false);
      // Remove relations between table and physical file
      logicalPhysicalRelations = filterTableToFileRelations(logicalPhysicalRelations);
      // If partition patterns are specified then make sure we only return the table
      // linked to the latest partitions
      logicalPhysicalRelations = filterTablePartitions(logicalPhysicalRelations);

      currentRelations.addAll(logicalPhysicalRelations);

      // Find the entity IDs we might want to query
      Set<Long> logicalPhysicalIds = Sets.newHashSet();
      for (Relation rel : logicalPhysicalRelations) {
        // Find every entity that is part of a logical physical relation
        Collection<Long> ep1Ids = rel.getEndPointIds(RelationshipRole.ENDPOINT1);
        Collection<Long> ep2Ids = rel.getEndPointIds(RelationshipRole.ENDPOINT2);
        logicalPhysicalIds.addAll(ep1Ids);
        logicalPhysicalIds.addAll(ep2Ids);

        // Keep track of table ids
        if (EntityType.TABLE.equals(rel.getEndPointType(RelationshipRole.ENDPOINT1))){
          tablePhysicalIds.addAll(ep2Ids);
        }
      }
      // Ids already resolved are dropped here, so the default-operation lookup runs only for newly
      // reached logical or physical entities.
      logicalPhysicalIds.removeAll(resolvedEntityIds);
      if (!logicalPhysicalIds.isEmpty()) {
        seedEntityIds.addAll(logicalPhysicalIds);
        // If the default operation is using the table/view as epA and a file,
        //  this won't appear above. To make sure the default operation appears,
        //  resolve logical-to-physical seed entity ids against default operations
        //  again. This time make sure we don't include logical-physical.
        Set<Long> composites = collectDefaultCompositeEntityIds(logicalPhysicalIds,
            currentRelations);
        seedEntityIds.addAll(composites);
        resolvedEntityIds.addAll(logicalPhysicalIds);
        resolvedEntityIds.addAll(composites);
      }
    }

    relations.addAll(currentRelations);

    if (includeChildren) {
      Set<Long> childEntityIds = Sets.newHashSet();
      collectChildEntities(seedEntityIds, childEntityIds, relations, tablePhysicalIds);
      Set<Long> unresolvedChildEntityIds = Sets.filter(childEntityIds,
          new Predicate<Long>() {
            @Override
            public boolean apply(Long id) {
              return !resolvedEntityIds.contains(id);
            }
          });
      // Children that were already resolved are filtered out before recursing. Because every call
      // adds its seeds to resolvedEntityIds, a child is never resolved twice.
      Set<Long> childResolvedEntityIds = resolveCompositeEntityIds(unresolvedChildEntityIds,
          resolvedEntityIds, includeLogicalPhysical, includeChildren, relations);
      seedEntityIds.addAll(childResolvedEntityIds);
      resolvedEntityIds.addAll(childResolvedEntityIds);
    }

    return seedEntityIds;
  }

  /**
   * Finds any associated instances for each of the given entities through INSTANCE_OF
   * relations. For template relation source types (such as HIVE) the ENDPOINT1 entities
   * are returned as well.
   *
   * @param entities the entities to check
   * @param relations the collected associated relations
   * @return all the associated instances for the given entities
   */
  private Set<Long> getInstanceIds(Set<Long> entities, Set<Relation> relations) {
    Collection<Relation> defaultRelations =
        relationManager.getRelations(entities,
        ImmutableSet.of(RelationshipType.INSTANCE_OF),
        null, SKIP_UNLINKED, RELATION_FIELDS_TO_FETCH, false);
    defaultRelations = filterOperationExecutions(defaultRelations);
    relations.addAll(defaultRelations);
    Set<Long> currentIds = Sets.newHashSet();
    for (Relation rel : defaultRelations) {
      // The source type is read at the SOURCE role. Only for HIVE and IMPALA are the ENDPOINT1 ids
      // added as well.
      if (TEMPLATE_RELATION_TYPES.contains(rel.getEndPointSourceType(RelationshipRole.SOURCE))) {
        // For template relation source types (e.g., HIVE) also return the entityIds
        // at ENDPOINT1 of this relation.
        currentIds.addAll(rel.getEndPointIds(RelationshipRole.ENDPOINT1));
      }
      currentIds.addAll(rel.getEndPointIds(RelationshipRole.ENDPOINT2));
    }

    return currentIds;
  }

  /**
   * Collects the default combined operation and operation execution entities for the
   * given seed relations.
   */
  private Set<Long> collectDefaultCompositeEntityIds(Set<Long> seeds, Set<Relation> relations) {
    Collection<Relation> defaultRelations =
        relationManager.getRelations(seeds,
        ImmutableSet.of(RelationshipType.INSTANCE_OF),
        null, SKIP_UNLINKED, RELATION_FIELDS_TO_FETCH, false);
    defaultRelations = filterOperationExecutions(defaultRelations);
    relations.addAll(defaultRelations);
    Set<Long> currentIds = Sets.newHashSet();
    for (Relation rel : defaultRelations) {
      currentIds.addAll(rel.getEndPointIds(RelationshipRole.ENDPOINT1));
      currentIds.addAll(rel.getEndPointIds(RelationshipRole.ENDPOINT2));
    }

    return currentIds;
  }

  /**
   * Collects all of the children of the given entity IDs by traversing PARENT_CHILD relations
   */
  private Set<Long> collectChildEntities(Set<Long> entityIds, Set<Long> childEntityIds,
      Collection<Relation> relations, Set<Long> tablePhysicalIds) {
    // Returns the accumulator itself. Callers read the result through the childEntityIds they
    // passed in.
    if (entityIds.isEmpty()) {
      return childEntityIds;
    }

    // traverse children (e.g., directories, files, fields)
    Map<String, ? extends Collection<Object>> skipFileEp2 =
        ImmutableMap.<String, Collection<Object>>builder()
        .put("-" + SchemaField.ENDPOINT2_TYPE.getFieldName(),
            Lists.newArrayList((Object) EntityType.FILE.name()))
        .put(SchemaField.ENDPOINT2_TYPE.getFieldName(), Lists.newArrayList((Object) "[* TO *]"))
        .putAll(SKIP_UNLINKED)
        .build();
    Collection<Relation> currentRelations = relationManager.getRelations(entityIds, PARENT_CHILD_REL_TYPES,
        PARENT_ROLES, skipFileEp2, RELATION_FIELDS_TO_FETCH, false);

    Set<Long> nextEntityIds = Sets.newHashSet();
    Collection<Relation> filteredRelations =
        Lists.newArrayListWithCapacity(currentRelations.size());

    for (Relation rel : currentRelations) {
      EntityType endPointType = rel.getEndPointType(RelationshipRole.CHILD);
      Set<Long> parentIds = Sets.newHashSet(rel.getEndPointIds(RelationshipRole.PARENT));
      Set<Long> childIds = Sets.newHashSet(rel.getEndPointIds(RelationshipRole.CHILD));
      boolean addChilldIds;
      // tablePhysicalIds are the ENDPOINT2 ids of LOGICAL_PHYSICAL relations that start at a
      // TABLE. Under such a parent only children that are also in that set are kept. A relation
      // left with no such child is dropped entirely.
      if (!Sets.intersection(tablePhysicalIds, parentIds).isEmpty()) {
        // Figure out if the child is a file that is part of the logical-physical relation
        childIds = Sets.intersection(tablePhysicalIds, childIds);
        addChilldIds = !childIds.isEmpty();
      } else {
        addChilldIds = true;
      }

      if (addChilldIds) {
        // The relation is rebuilt so that its ep2 holds only the kept children.
        filteredRelations.add(rel.cloneBuilder().ep2Ids(childIds).build());
        childEntityIds.addAll(childIds);

        if (LEAF_ENTITY_TYPES.contains(endPointType)) {
          // if this is a leaf (field or file), we shouldn't go further
          continue;
        }
        nextEntityIds.addAll(childIds);
      }
    }
    relations.addAll(filteredRelations);
    // No visited set is used here, so the recursion ends only when a level finds no non-leaf
    // children. It relies on PARENT_CHILD relations containing no cycles.
    return collectChildEntities(nextEntityIds, childEntityIds, relations, tablePhysicalIds);
  }

  private void traverseDownstreamImpact(Set<Long> startingIds, Set<Long> visitedIds,
      Set<Relation> relations, boolean traverseLogicalPhysical, int offset, int length) {
    if (startingIds.isEmpty()) {
      return;
    }
    int nextOffset = offset;
    int nextLength = length;
    // The starting ids are marked as visited before the query so that later levels do not walk
    // back into them.
    visitedIds.addAll(startingIds);

    ArrayList<Object> epType =
        Lists.newArrayList((Object) EntityType.OPERATION_EXECUTION.name(),
        EntityType.TABLE.name());

    // This mirrors the upstream filters, but tests ENDPOINT1 type because the walk goes the other
    // way.
    Map<String, ? extends Collection<Object>> skipFileEp1 =
        ImmutableMap.<String, Collection<Object>>builder()
        .put(SchemaField.ENDPOINT1_TYPE.getFieldName(), epType)
        .put("-" + SchemaField.PROPAGTR_ID.getFieldName(),
            Lists.newArrayList((Object) "[* TO *]"))
        .putAll(SKIP_UNLINKED)
        .build();
    Collection<Relation> currentRelations =
        relationManager.getRelations(startingIds, FLOW_REL_TYPES,
        DOWNSTREAM_ROLES, skipFileEp1, RELATION_FIELDS_TO_FETCH, false);
    Map<String, ? extends Collection<Object>> skipJobExec =
        ImmutableMap.<String, Collection<Object>>builder()
        .put("-" + SchemaField.ENDPOINT1_TYPE.getFieldName(), epType)
        .put(SchemaField.ENDPOINT1_TYPE.getFieldName(),
            Lists.newArrayList((Object) "[* TO *]"))
        .putAll(SKIP_UNLINKED)
        .build();
    currentRelations.addAll(
        relationManager.getRelations(startingIds, FLOW_REL_TYPES,
        DOWNSTREAM_ROLES, skipJobExec, RELATION_FIELDS_TO_FETCH, false));
    Set<Long> nextEntityIds = getChildOfPartialRelations(currentRelations, startingIds,
        visitedIds, Relation.RelationshipRole.ENDPOINT1, relations);
    currentRelations = filterOutPartialRelations(currentRelations);
    nextEntityIds.addAll(relationManager.getEntityIdsForRoles(
        DOWNSTREAM_ROLES, currentRelations, visitedIds));

    // Resolve the composite entities of the next level
    nextEntityIds = resolveCompositeEntityIds(nextEntityIds, visitedIds, traverseLogicalPhysical,
        true, relations);

    // Are there any seed entities that should be part of the graph
    // but were sub entities? We want to make sure that if a first class entity
    // cannot take part in an operation, its subentities that have been
    // implicitly selected are present in the graph
    Set<Long> secondClassEntityIds = getSecondClassEntityIds(
        currentRelations, Relation.RelationshipRole.ENDPOINT2);
    if (!secondClassEntityIds.isEmpty()) {
      // We need to fetch all the parents of the second class entities
      collectParentsAndRelations(secondClassEntityIds, visitedIds, traverseLogicalPhysical,
          nextEntityIds, relations);
    }

    // Relations are collected only once the remaining offset reaches 0, and each collected level
    // then uses up one unit of length. Recursion continues while the length is positive. For
    // offset 0 and length 2, levels 1 and 2 are collected, and the call at length 0 never
    // happens.
    if (offset == 0) {
      // this is the lower limit we want to start collecting;
      // collect the relations here and then compute everything below.
      relations.addAll(currentRelations);
      nextLength--;
    } else {
      nextOffset--;
    }

    if (nextLength > 0) {
      // keep traversing deeper while nextLength is positive.
      traverseDownstreamImpact(nextEntityIds, visitedIds, relations,
          traverseLogicalPhysical, nextOffset, nextLength);
    }
  }

  /**
   * Returns entity ids contained in a given set of relations.
   *
   * @param relations relations to collect entity IDs from
   * @return encoutered entity IDs.
   */
  private Collection<Long> getEntityIdsFromRelations(Collection<? extends Relation> relations) {
    Set<Long> entityIds = Sets.newHashSetWithExpectedSize(2 * relations.size());
    for (Relation relation : relations) {
      entityIds.addAll(relation.getEndPointIds(RelationshipRole.ENDPOINT1));
      entityIds.addAll(relation.getEndPointIds(RelationshipRole.ENDPOINT2));
    }
    return entityIds;
  }

  private void filterUnlinkedRelations(Collection<Relation> relations) {
    Iterator<Relation> iterator = relations.iterator();
    while (iterator.hasNext()) {
      Relation relation = iterator.next();
      if (relation.isUnlinked()) {
        iterator.remove();
      }
    }
  }

  /**
   * Scans the given relations at the given role and returns a set of entity Ids that
   * are not first-level entities, i.e., the end point ids at that role of relations whose
   * end point type at that role is a second class entity type.
   *
   * @param relations relations to scan
   * @param role role to inspect
   * @return a set of entity IDs for the non-first class entities; empty set if no non-first
   *  class entities found.
   */
  private Set<Long> getSecondClassEntityIds(Collection<Relation> relations,
      Relation.RelationshipRole role) {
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
   * Scans the given entities and returns a set of entity Ids that
   * are not first-level entities, i.e., entities whose type is a second class
   * entity type.
   *
   * @param entities entities to scan
   * @return a set of entity IDs for the non-first class entities; empty set if no non-first
   *  class entities found.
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
   * Takes a set of subentity IDs to check and collects their first-class parents.
   * The relations linking the first level entities to sub entities are added to
   * the given relation set.
   *
   * @param secondClassEntityIds sub entity ids to check
   * @param visitedIds visited ids set for filtering the final collection of visited entity ids
   * @param traverseLogicalPhysical whether to traverse LPs
   * @param parentEntities set the resolved parent entity ids are added to
   * @param seedRelations set that tracks the relations being discovered.
   */
  private void collectParentsAndRelations(Set<Long> secondClassEntityIds,
      Set<Long> visitedIds, boolean traverseLogicalPhysical,
      Set<Long> parentEntities, Set<Relation> seedRelations) {

    Collection<Relation> parentRelations =
        relationManager.getRelations(secondClassEntityIds,
        PARENT_CHILD_REL_TYPES, CHILD_ROLES, SKIP_UNLINKED,
        RELATION_FIELDS_TO_FETCH, false);
    Set<Long> parents =
        relationManager.getEntityIdsForRoles(CHILD_ROLES, parentRelations, visitedIds);

    // includeChildren is false here, so a parent's other children are not pulled in along with it.
    parentEntities.addAll(resolveCompositeEntityIds(
        parents, visitedIds, traverseLogicalPhysical, false, seedRelations));
  }

  private Set<? extends Entity> findByIds(Collection<Long> entityIds) {
    return elementManager.findByLongIds(entityIds, "/lineageEntityHandler");
  }

  /**
   * Filter out relations that link HIVE_TABLE nodes with FILE nodes.
   * @param relations the relations to filter
   * @return the filtered relations collection
   */
  private Collection<Relation> filterTableToFileRelations(Collection<Relation> relations) {
    Collection<Relation> filteredRelations =
        Lists.newArrayListWithExpectedSize(relations.size());
    for (Relation rel : relations) {
      EntityType ep1Type = rel.getEndPointType(RelationshipRole.ENDPOINT1);
      EntityType ep2Type = rel.getEndPointType(RelationshipRole.ENDPOINT2);
      // Only TABLE to FILE relations are removed. TABLE to DIRECTORY relations go on to the
      // partition filter.
      if (EntityType.TABLE.equals(ep1Type) &&
          EntityType.FILE.equals(ep2Type)) {
        continue;
      }
      filteredRelations.add(rel);
    }

    return filteredRelations;
  }

  /**
   * Filter out relations that link HIVE_TABLE nodes with DIRECTORY nodes that do
   * not contain the latest partitions based on partition patterns. If partition
   * patterns are not specified then the original relations collection is returned
   * @param relations the relations to filter
   * @return a new collection of relations with outdated partitions removed
   */
  private Collection<Relation> filterTablePartitions(Collection<Relation> relations) {
    // With no patterns configured, the input collection itself is returned, not a copy.
    if (this.partitionPatterns.isEmpty()) {
      return relations;
    }
    Collection<Relation> filteredRelations = Lists.newArrayListWithExpectedSize(relations.size());
    Multimap<Long, Relation> partitionRelations = ArrayListMultimap.create();
    List<Long> directoryIds = Lists.newLinkedList();
    for (Relation rel : relations) {
      EntityType ep1Type = rel.getEndPointType(RelationshipRole.ENDPOINT1);
      EntityType ep2Type = rel.getEndPointType(RelationshipRole.ENDPOINT2);
      if (EntityType.TABLE.equals(ep1Type) && EntityType.DIRECTORY.equals(ep2Type)) {
        // HIVE_TABLE->DIRECTORY relation, add to map
        Collection<Long> ep1Ids = rel.getEndPointIds(RelationshipRole.ENDPOINT1);
        // Relations are grouped by their first ENDPOINT1 id only. An empty ENDPOINT1 groups under
        // a null key.
        Long tableId = Iterables.getFirst(ep1Ids, null);
        partitionRelations.put(tableId, rel);
        // place directory ids in list for later lookup
        Collection<Long> ep2Ids = rel.getEndPointIds(RelationshipRole.ENDPOINT2);
        directoryIds.addAll(ep2Ids);
      } else {
        filteredRelations.add(rel);
      }
    }

    if (!partitionRelations.isEmpty()) {
      // fetch directory entities from our list of ids
      Collection<FSEntity> directories = (Collection<FSEntity>) findByIds(directoryIds);
      boolean partitionPatternMatched = false;
      Map<Long, FSEntity> directoryMap = Maps.newHashMap();
      for (FSEntity directory : directories) {
        directoryMap.put(directory.getId(), directory);
        // check to see if any directory matches our partition patterns
        if (!partitionPatternMatched) {
          String dirPath = directory.getFileSystemPath();
          for (Pattern pattern : this.partitionPatterns) {
            partitionPatternMatched = partitionPatternMatched || pattern.matcher(dirPath).find();
          }
        }
      }

      // A single directory matching any pattern switches every table in this batch to
      // latest-partition filtering.
      if (partitionPatternMatched) {
        // If we matched the partition pattern then we know these directories
        // are partitions, so for each table we want to only include directories
        // that match the most recent partition
        filteredRelations.addAll(getLatestPartitions(partitionRelations, directoryMap));
      } else {
        // We didn't match the partition pattern so we probably have unpartitioned
        // (or mixed) data. In this case we just want to return all related directories.
        filteredRelations.addAll(partitionRelations.values());
      }
    }

    return filteredRelations;
  }

  /**
   * Retrieves the most recent partition for each table and returns the relations
   * between the table and its directory that includes the most recent partition
   * @param partitionRelations relations between hive tables and their directories
   * @param directoryMap the directories for these hive tables
   * @return the subset of partition relations that include the most recent partition
   * for each table.
   */
  private Collection<Relation> getLatestPartitions(Multimap<Long, Relation> partitionRelations, Map<Long, FSEntity> directoryMap) {
    /* Fetch the partitions for these hive tables, one solr query per chunk of tables,
     * sorted by creation time with the most recent first. */
    Iterable<List<Long>> tables = Iterables.partition(partitionRelations.keySet(),
        51200);
    ImmutableList<String> fieldList = ImmutableList.of(
        SchemaField.IDENTITY.getFieldName(),
        SchemaField.ID.getFieldName(),
        SchemaField.FILE_SYSTEM_PATH.getFieldName(),
        SchemaField.FIRST_CLASS_PARENT_ID.getFieldName(),
        SchemaField.CREATED.getFieldName(),
        SchemaField.INTERNAL_TYPE.getFieldName());
    String fields = Joiner.on(" ").join(fieldList);
    Map<Long, HPartition> tablePartitions = Maps.newHashMap();
    // Table ids are queried in chunks of at most 51200. For 120000 tables that is three queries:
    // 51200, 51200 and 17600.
    for (List<Long> tableList : tables) {
      // The Solr terms parser matches partitions whose first class parent id equals any of the
      // comma-separated ids. "fl" limits the fields returned.
      String partitionQuery = String.format(
          "+type:PARTITION +{!terms f=%s}%s",
          SchemaField.FIRST_CLASS_PARENT_ID.getFieldName(),
          Joiner.on(",").join(tableList));
      SolrQuery solrQuery = new SolrQuery(partitionQuery);
      solrQuery.addSort(SchemaField.CREATED.getFieldName(),
          SolrQuery.ORDER.desc);
      solrQuery.set("fl", fields);
      Iterator<HPartition> partitions = elementManager.query(solrQuery, options.getSolrBatchSize());
      while (partitions.hasNext()) {
        HPartition partition = partitions.next();
        // Results are sorted by creation time, most recent first, so the first
        // partition seen for a table is its latest one.
        Long tableId = partition.getFirstClassParentId();
        // Results arrive newest first, so the first partition seen for a table is kept and later
        // ones are ignored. A table appears in only one chunk, so chunks cannot overwrite each
        // other.
        if (!tablePartitions.containsKey(tableId)) {
          tablePartitions.put(tableId, partition);
        }
      }
    }

    // For each table determine if the related directory has the correct partition
    // and add all matching directories to the list of relations.
    Collection<Relation> filteredRelations = Lists.newLinkedList();
    for (Long tableId : partitionRelations.keySet()) {
      // A table with no partition returned gives null here. In that case every directory of that
      // table is kept.
      HPartition hPartition = tablePartitions.get(tableId);
      Collection<Relation> relations = partitionRelations.get(tableId);
      for (Relation relation : relations) {
        // a relation may link a table to multiple directories
        Collection<Long> directoryIds = relation.getEndPointIds(RelationshipRole.ENDPOINT2);
        List<Long> recentDirs = Lists.newLinkedList();
        for (Long dirId : directoryIds) {
          FSEntity directory = directoryMap.get(dirId);
          if (isPartitionRecent(directory, hPartition)) {
            recentDirs.add(dirId);
          }
        }
        // A relation none of whose directories hold the latest partition is dropped; the others
        // are rebuilt with only the matching directories.
        if (!recentDirs.isEmpty()) {
          filteredRelations.add(relation.cloneBuilder().ep2Ids(recentDirs).build());
        }
      }
    }
    return filteredRelations;
  }

  /**
   * Verifies if the specified directory contains the latest partition. If no latestPartition
   * is provided then it is assumed that the table isn't partitioned so true is returned.
   * @param directory the directory to check
   * @param latestPartition the latest partition or null if the parent table is not partitioned
   * @return true if and only if the given directory contains the latest partition
   */
  private boolean isPartitionRecent(FSEntity directory, HPartition latestPartition) {
    // A directory id that findByIds did not return is never kept.
    if (directory == null) {
      return false;
    } else if (latestPartition == null) {
      // if there is no latest partition then its safe to assume that the
      // table is unpartitioned. In this case its safe to assume that the given
      // directory is up to date.
      return true;
    }
    // check if either of the directory path and the partition path contains the other
    String dirPath = directory.getFileSystemPath();
    String partitionPath = latestPartition.getFileSystemPath();
    // The test is a substring match in either direction. For example, directory /data/t and
    // partition /data/t/d=2 match, because the partition path contains the directory path.
    return StringUtils.contains(dirPath, partitionPath) ||
        StringUtils.contains(partitionPath, dirPath);
  }

  /**
   * Remove partial relations from relations
   */
  private Collection<Relation> filterOutPartialRelations(Collection<Relation> relations) {
    Collection<Relation> filteredRelations =
        Lists.newArrayListWithExpectedSize(relations.size());
    for (Relation rel : relations) {
      if (!rel.isPartial()) {
        filteredRelations.add(rel);
      }
    }
    return filteredRelations;
  }

  /**
   * Takes a set of instance relations and, for relations from an OPERATION to
   * OPERATION_EXECUTION nodes, keeps per operation a single relation whose ep2 is
   * replaced with the most recent operation executions.
   * @param relations the relations to filter
   * @return a new collection of relations (or the the same collection)
   */
  private Collection<Relation> filterOperationExecutions(
      Collection<Relation> relations) {
    // -1 turns trimming off. An empty collection or a single relation is also returned as is, so a
    // lone relation keeps all of its executions.
    if (this.numOperationExecToTraverse == -1 ||
        relations.isEmpty() ||
        relations.size() == 1) {
      return relations;
    }
    List<Relation> filteredRelations = Lists.newArrayListWithCapacity(relations.size());
    // we find all of the relations that link from one operation to multiple
    // operation executions and filter out all but the most recent operation exections (top k)
    Collection<Long> entityIds = getEntityIdsFromRelations(relations);
    Set<? extends Entity> entities = findByIds(entityIds);
    Map<Long, Entity> entityMap = Maps.newHashMap();
    for (Entity entity : entities) {
      entityMap.put(entity.getId(), entity);
    }
    Multimap<Entity, Relation> opExecMap = ArrayListMultimap.create();
    for (Relation relation : relations) {
      // Every relation handed in must be INSTANCE_OF; any other type raises IllegalStateException.
      Preconditions.checkState(
          RelationshipType.INSTANCE_OF.equals(relation.getType()));
      if (EntityType.OPERATION.equals(relation.getEndPointType(RelationshipRole.SOURCE))
          && EntityType.OPERATION_EXECUTION.equals(relation.getEndPointType(RelationshipRole.TARGET))) {
        // We assume that there is a single ENDPOINT1, since instance relations go
        // from template to instance.
        Collection<Long> ep1Ids = relation.getEndPointIds(RelationshipRole.ENDPOINT1);
        // Throws if ENDPOINT1 has zero ids or more than one. A relation whose operation is not
        // found by findByIds is dropped from the result.
        Long firstId = Iterables.getOnlyElement(ep1Ids);
        Entity firstEntity = entityMap.get(firstId);
        if (firstEntity != null) {
          opExecMap.put(firstEntity, relation);
        }
      } else {
        // just add this relation to our filtered list
        filteredRelations.add(relation);
      }
    }

    // The result lists non-operation relations first, then one trimmed relation per operation.
    // Grouping uses the Entity's equals and hashCode.
    for (Entity entity : opExecMap.asMap().keySet()) {
      Collection<Relation> opExRelations = opExecMap.get(entity);
      filteredRelations.add(getRecentOpExRelation(opExRelations, entityMap));
    }

    return filteredRelations;
  }

  /**
   * Returns the most recent Operation Execution relation from the given relations
   * @param relations a list of instance relations, that all point to operation executions.
   *                     such that ep2 of each relation is an OperationExecution
   * @param entityMap a map of all the entities that are used in the given relations.
   * The entities are used so that the started time of the Operation executions can
   * be inspected.
   * @return an instance relation where the ep2 holds the most recent operation executions.
   */
  public Relation getRecentOpExRelation(Collection<Relation> relations, Map<Long, Entity> entityMap) {
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(relations));

    // PriorityQueue rejects an initial capacity below 1. The non-empty check above is what keeps
    // relations.size() valid here. A null started time would fail inside the comparator.
    PriorityQueue<OperationExecution> opExQueue =
        new PriorityQueue<OperationExecution>(relations.size(),
        new Comparator<OperationExecution>() {
          @Override
          public int compare(OperationExecution o1, OperationExecution o2) {
            // we want most recent operation execution first so the comparison is swapped
            return o2.getStarted().compareTo(o1.getStarted());
          }
        });

    // Add each operation execution to a queue that sorts in descending order of
    // the operation's start time.
    for (Relation relation : relations) {
      Collection<Long> ep2Ids = relation.getEndPointIds(RelationshipRole.ENDPOINT2);
      for (Long ep2Id : ep2Ids) {
        OperationExecution opEx = (OperationExecution) entityMap.get(ep2Id);
        if (opEx != null) {
          // An execution that appears in two relations of the group is queued twice and can take
          // two of the slots. Ids missing from entityMap are ignored.
          opExQueue.add(opEx);
        }
      }
    }
    // pick the most recent operation executions for the end point
    Collection<Entity> opExecs = Lists.newLinkedList();
    // For numOperationExecToTraverse 3 and 10 queued executions, the 3 with the latest start times
    // are kept. A value of 0 yields an empty ep2.
    for (int opExIdx = 0; opExIdx < this.numOperationExecToTraverse
        && !opExQueue.isEmpty(); opExIdx++) {
      opExecs.add(opExQueue.poll());
    }

    // The returned relation takes every field except ep2 from the last relation in the group. Only
    // its ep2 is replaced by the selected executions.
    return Iterables.getLast(relations).cloneBuilder().ep2(opExecs).build();
  }

  /**
   * Finds the children of the end points of partial relations. For each partial relation
   * not involving an OPERATION_EXECUTION, the end point at the given side is used as a parent
   * if it is one of the plausible parents and the other side has not been collected yet.
   * The PARENT_CHILD relations of these parents are added to the collected relations and
   * their children are returned.
   *
   * @param relations the relations to check
   * @param plausibleParentIds the ids that could be parents of the partial relations
   * @param collectedEntityIds ids already collected; this would restrict cases where
   *                           we traverse past source entities
   * @param side the side of the relations to take the parents from
   * @param collectedRelations the set of collected relations to update
   * @return set of next level entities.
   */
  private Set<Long> getChildOfPartialRelations(Collection<Relation> relations,
      Set<Long> plausibleParentIds, Set<Long> collectedEntityIds,
      Relation.RelationshipRole side, Set<Relation> collectedRelations) {
    Set<Long> children = Sets.newHashSet();
    Set<Long> parentIds = Sets.newHashSet();

    for (Relation rel : relations) {
      // Only partial relations are used, and any that touch an OPERATION_EXECUTION on either side
      // are skipped.
      if (!rel.isPartial()) {
        continue;
      } else if ((rel.getEndPointType(RelationshipRole.SOURCE) ==
            EntityType.OPERATION_EXECUTION) ||
            (rel.getEndPointType(RelationshipRole.TARGET) ==
             EntityType.OPERATION_EXECUTION)) {
        continue;
      }
      Collection<Long> epIds = rel.getEndPointIds(side);
      Collection<Long> invEpIds = rel.getEndPointIds(side.getInverseRole());
      // We want to make sure that we haven't already traversed the other side of the
      //   relation, if we have traversed it, we don't need to traverse it again.
      for (Long epId : epIds) {
        // A start id becomes a parent only if it is one of this level's ids and the other side is
        // not entirely visited already. The other side must also not lie entirely within this
        // level, which stops a relation from being walked back the way it came.
        if (plausibleParentIds.contains(epId) &&
            !collectedEntityIds.containsAll(invEpIds) &&
            !plausibleParentIds.containsAll(invEpIds)) {
          parentIds.add(epId);
        }
      }
    }

    Collection<Relation> childRelations =
        relationManager.getRelations(parentIds,
        PARENT_CHILD_REL_TYPES, PARENT_ROLES,
        SKIP_UNLINKED, RELATION_FIELDS_TO_FETCH, false);

    for (Relation rel : childRelations) {
      Collection<Long> ep2Ids = rel.getEndPointIds(Relation.RelationshipRole.ENDPOINT2);
      children.addAll(ep2Ids);
    }

    // These PARENT_CHILD relations go straight into the caller's set. They are kept whether or not
    // the calling level falls inside the offset window.
    collectedRelations.addAll(childRelations);
    return children;
  }
}
