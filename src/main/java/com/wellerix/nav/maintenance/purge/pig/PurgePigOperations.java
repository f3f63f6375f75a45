package com.wellerix.nav.maintenance.purge.pig;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.maintenance.MaintenanceHistoryDAO;
import com.wellerix.nav.maintenance.purge.common.GraphDeleteOptions;
import com.wellerix.nav.maintenance.purge.common.PurgeConfig;
import com.wellerix.nav.maintenance.purge.common.PurgeCumulativeMetrics;
import com.wellerix.nav.maintenance.purge.common.PurgeOperationsBase;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.MaintenanceHistory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains logic to delete Pig operations and their relations.
 */
public class PurgePigOperations extends PurgeOperationsBase {

  private static final Logger LOG = LoggerFactory.getLogger(PurgePigOperations.class);

  public PurgePigOperations(ElementManager em, RelationManager rm,
      NavOptions navOptions,
      MaintenanceHistoryDAO maintenanceHistoryDAO, long maintenanceHistoryId,
      PurgeCumulativeMetrics purgeMetrics, PurgeConfig config) {
    super(em, rm, navOptions, maintenanceHistoryDAO,
      MaintenanceHistory.Stage.PIG_OPERATIONS,
      maintenanceHistoryId, config, purgeMetrics, LOG);

    // Configure deletion options.
    // Do not follow data flow relations into or out of the operation executions
    // or into the sub operations.
    this.graphDeleteOptions = GraphDeleteOptions.builder()
        .setDeleteIncomingDFRelsIntoOpEx(false)
        .setDeleteOutgoingDFRelsFromOpEx(false)
        .setDeleteIncomingDFRelsIntoSubOp(false)
        // Don't follow incoming CF relations into the operation execution
        .setDeleteIncomingCFRelsIntoOpEx(false)
        // Don't follow incoming CF relations from sub operation
        .setDeleteIncomingCFRelsIntoSubOp(false)
        // The sub operation tree is not processed by the generic logic.
        .setShouldProcessSubOperationTree(false)
        // Subtree deletion is custom for Pig (refer to below method).
        .setCustomDeleteLogicForOpExeSubTree(true)
        .build();
  }

  /**
   * Selects every Pig OPERATION entity as a purge candidate.
   */
  @Override
  protected final Filter identifyOperations() {
    EntitiesQuery eq = SolrQueryBuilder.fromEntities();
    Filter filter = eq.sourceType.eq(SourceType.PIG)
        .and(eq.type.eq(EntityType.OPERATION));
    return filter;
  }

  /**
   * Deletes the Pig tables that are children of the given operation executions,
   * together with everything reachable from them through DATA_FLOW and
   * PARENT_CHILD relations. The child tables are processed in batches of
   * commitBatchSize, and the PARENT_CHILD relations from the operation
   * executions are deleted last.
   *
   * @param opExeIds ids of the Pig operation executions.
   */

  @Override
  protected void deleteOpExSubTreeUsingCustomLogic(Set<Long> opExeIds) {
    RelationsQuery rq = SolrQueryBuilder.fromRelations();
    Filter filter = rq.type.eq(Relation.RelationshipType.PARENT_CHILD)
        .and(rq.endpoint2Type.eq(EntityType.TABLE))
        .and(rq.ep1Ids.in(opExeIds).terms());
    Iterator<? extends Relation> pcRelsItr = rm.query(filter).iterator();

    Set<Long> childPigTables = Sets.newHashSet();
    Set<Long> pcRelsToDel = Sets.newHashSet();

    while (pcRelsItr.hasNext()) {
      Relation relation = pcRelsItr.next();
      pcRelsToDel.add(relation.getId());
      Iterator<Long> ep2Id = relation.getEndPointIds(
          Relation.RelationshipRole.ENDPOINT2).iterator();
      while (ep2Id.hasNext()) {
        // DFS tree deletion
        childPigTables.add(ep2Id.next());
        // A batch is flushed when it reaches commitBatchSize, or at the last endpoint of the last
        // relation, so the final partial batch is still processed.
        if (childPigTables.size() == commitBatchSize ||
            (! ep2Id.hasNext() && ! pcRelsItr.hasNext())) {

          Set<Long> eltIds = Sets.newHashSet();
          Set<Long> relIds = Sets.newHashSet();
          // alreadyVisited is fresh for each batch, so an entity reachable from two batches is
          // traversed in each of them.
          Set<Long> alreadyVisited = Sets.newHashSet();

          // Sorry about the mutable set arguments - there were
          // multiple things to return.
          deleteOpExSubTreeUsingCustomLogic(childPigTables, eltIds, relIds, alreadyVisited);
          // The recursive call has already deleted every full batch, so only the remainder it
          // leaves in eltIds and relIds is deleted here.
          deleteEntities(eltIds);
          deleteRelations(relIds);
          childPigTables.clear();
        }
      }

    }

    // The parent-child relations from the operation executions are deleted last.
    deleteRelations(pcRelsToDel);
  }

  /**
   * Recursively collects all tables and fields reachable through outgoing
   * DATA_FLOW or PARENT_CHILD relations, and the relations themselves, for deletion.
   * Full batches are deleted as soon as they are reached.
   *
   * @param tableOrFieldIds the set of entity identifiers.
   * @param eltIdsToDelete entities found in the tree.
   * @param relIdsToDelete relations found in the tree.
   * @param alreadyVisited endpoint ids already traversed.
   */
  private void deleteOpExSubTreeUsingCustomLogic(Set<Long> tableOrFieldIds,
      Set<Long> eltIdsToDelete, Set<Long> relIdsToDelete, Set<Long> alreadyVisited) {
    RelationsQuery rq = SolrQueryBuilder.fromRelations();
    Filter filter = rq.type.eq(Relation.RelationshipType.DATA_FLOW)
        .or(rq.type.eq(Relation.RelationshipType.PARENT_CHILD))
        .and(rq.ep1Ids.in(tableOrFieldIds).terms());

    Iterator<? extends Relation> pcRelsItr = rm.query(filter).iterator();
    // Ids that are not ENDPOINT1 of any relation below are leaves.
    Set<Long> leafIds = Sets.newHashSet(tableOrFieldIds);

    while (pcRelsItr.hasNext()) {
      // DFS tree deletion.
      Relation relation = pcRelsItr.next();
      leafIds.removeAll(relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT1));
      // Skipping endpoints already visited stops the recursion from looping on cycles and from
      // queuing a shared descendant twice.
      Set<Long> ep2Ids = Sets.newHashSet(Sets.difference(
          Sets.newHashSet(relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT2)),
          alreadyVisited));
      alreadyVisited.addAll(ep2Ids);
      // Descendants are collected before this relation's sources are queued, so deeper entities
      // tend to reach a batch before their parents.
      deleteOpExSubTreeUsingCustomLogic(ep2Ids, eltIdsToDelete, relIdsToDelete, alreadyVisited);
      for (Iterator<Long> ep1IdsItr =
          relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT1).iterator(); ep1IdsItr
              .hasNext();) {
        eltIdsToDelete.add(ep1IdsItr.next());
        if (eltIdsToDelete.size() == commitBatchSize) {
          deleteEntities(eltIdsToDelete);
          eltIdsToDelete.clear();
        }
      }
      relIdsToDelete.add(relation.getId());
      if (relIdsToDelete.size() == commitBatchSize) {
        deleteRelations(relIdsToDelete);
        relIdsToDelete.clear();
      }
    }
    // Leaf case: ids with no outgoing DATA_FLOW or PARENT_CHILD relations are queued as entities
    // here. Non-leaf ids are queued as ENDPOINT1 of their relations above.
    for (Iterator<Long> tableIdsItr = leafIds.iterator(); tableIdsItr.hasNext();) {
      eltIdsToDelete.add(tableIdsItr.next());
      if (eltIdsToDelete.size() == commitBatchSize) {
        deleteEntities(eltIdsToDelete);
        eltIdsToDelete.clear();
      }
    }
  }
  /**
   * Removes from the given tables those with data flow relations to or from HDFS.
   * Tables with outgoing data flow relations to other tables are removed too, and
   * added back only if one of their target tables survives the same pruning
   * (applied recursively) and no HDFS-connected target shares them as a source.
   *
   * @param tableIds Pig tables to prune.
   * @return the pruned set of Pig tables.
   */
  @VisibleForTesting
  public Set<Long> pruneTableWithHDFSConnectionsRecursively(Set<Long> tableIds) {
    Set<Long> tableIdsCopy = Sets.newHashSet(tableIds);

    // HDFS-connected tables are dropped first and can never be added back, because finalSet only
    // ever holds sources of relations queried after this removal.
    tableIdsCopy.removeAll(findTablesWithDataFlowRelsToOrFromHDFS(tableIdsCopy));

    RelationsQuery rq = SolrQueryBuilder.fromRelations();
    Filter filter =
        rq.type.eq(Relation.RelationshipType.DATA_FLOW)
            .and(rq.endpoint1Type.eq(EntityType.TABLE))
            .and(rq.endpoint2Type.eq(EntityType.TABLE))
            .and(rq.ep1Ids.in(tableIdsCopy).terms());

    Iterator<? extends Relation> dfRelsItr = rm.query(filter).iterator();
    Map<Long, Set<Long>> targetTableToSourceTablesMap = Maps.newHashMap();
    Set<Long> finalSet = Sets.newHashSet();
    Set<Long> targetTablesToFilter = Sets.newHashSet();

    while (dfRelsItr.hasNext()) {
      Relation relation = dfRelsItr.next();
      Collection<Long> sourceTables = relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT1);
      Iterator<Long> targetTablesItr = relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT2)
          .iterator();
      // A table that feeds another table is held back here. It returns only through finalSet,
      // depending on how its targets fare.
      tableIdsCopy.removeAll(sourceTables);

      while (targetTablesItr.hasNext()) {
        Long targetTable = targetTablesItr.next();
        // A later relation into the same target replaces the source set recorded for it.
        targetTableToSourceTablesMap.put(targetTable, Sets.newHashSet(sourceTables));
        targetTablesToFilter.add(targetTable);
        if (targetTablesToFilter.size() == commitBatchSize ||
            (!targetTablesItr.hasNext() && !dfRelsItr.hasNext())) {
          // The targets are pruned by the same rules, so a source survives only if some target of
          // it survives the whole downstream check.
          Set<Long> noHDFSConnTables = pruneTableWithHDFSConnectionsRecursively(
              targetTablesToFilter);
          Set<Long> withHDFSConnTables =
              Sets.newHashSet(Sets.difference(targetTablesToFilter,
                  noHDFSConnTables));
          // For each target table to which this set of source tables was linked.
          for (Long id : noHDFSConnTables) {
            finalSet.addAll(targetTableToSourceTablesMap.get(id));
          }
          // Removal runs after addition within a batch. For example, if S feeds T1 (clean) and T2
          // (HDFS) in one batch, S is added by T1 and then removed by T2. A later batch can add S
          // again.
          for (Long id : withHDFSConnTables) {
            // If it is HDFS connected, its sources are taken out of the final set.
            finalSet.removeAll(targetTableToSourceTablesMap.get(id));
          }

          // Both collections are cleared together so each batch maps only its own targets to their
          // sources.
          targetTablesToFilter.clear();
          targetTableToSourceTablesMap.clear();
        }
      }
    }

    // Add back the source tables that remained in the final set.
    tableIdsCopy.addAll(finalSet);

    return tableIdsCopy;
  }

  /**
   * Finds the tables that have DF relations coming to or from HDFS.
   *
   * @param tableIds set of table ids to verify.
   * @return the ids of the tables connected to HDFS.
   */
  public Set<Long> findTablesWithDataFlowRelsToOrFromHDFS(Set<Long> tableIds) {
    // Query in partitions of half the batch size.
    Iterable<List<Long>> sets = Iterables.partition(tableIds, commitBatchSize / 2);
    Set<Long> resultantSet = Sets.newHashSet();

    // Each partition's ids go into both the ep1Ids and ep2Ids terms, so one query carries about
    // commitBatchSize ids. For example, 1000 gives 500 ids per partition. A commitBatchSize below
    // 2 gives a partition size of 0, which Iterables.partition rejects.
    for (List<Long> subSet : sets) {
      resultantSet
          .addAll(findTablesWithDataFlowRelsToOrFromHDFSImpl(Sets.newHashSet(subSet)));
    }

    return resultantSet;
  }

  @VisibleForTesting
  public Set<Long> findTablesWithDataFlowRelsToOrFromHDFSImpl(Set<Long> tableIds) {
    RelationsQuery rq = SolrQueryBuilder.fromRelations();
    Set<Long> tableIdsConnectedToHDFS = Sets.newHashSet();
    Filter filter = rq.type
        .eq(Relation.RelationshipType.DATA_FLOW)
        .and(rq.endpoint1SourceType.eq(SourceType.HDFS).or(
            rq.endpoint2SourceType.eq(SourceType.HDFS)))
        .and(rq.endpoint1Type.eq(EntityType.TABLE).or(
            rq.endpoint2Type.eq(EntityType.TABLE)))
        .and(rq.ep1Ids.in(tableIds).terms().or(
            rq.ep2Ids.in(tableIds).terms()));

    Iterator<? extends Relation> dfRelsItr = rm.query(filter).iterator();
    while (dfRelsItr.hasNext()) {
      Relation relation = dfRelsItr.next();
      // The table side is the endpoint opposite the HDFS one.
      boolean isEp1HDFS =
          relation.getEndPointSourceType(Relation.RelationshipRole.ENDPOINT1).equals(
              SourceType.HDFS);
      // When ENDPOINT1 is not HDFS, it is taken as the table side.
      Collection<Long> tablesInRel =
          isEp1HDFS ? relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT2) : relation
              .getEndPointIds(Relation.RelationshipRole.ENDPOINT1);
      tableIdsConnectedToHDFS.addAll(Sets.newHashSet(tablesInRel));
    }

    return tableIdsConnectedToHDFS;
  }

  @Override
  protected final Set<Long> applySourceSpecificOpExeFilter(Set<Long> opExecIdsToDel) {
    // Filter out operation executions whose child tables have connections to HDFS.
    RelationsQuery rq = SolrQueryBuilder.fromRelations();
    // Only executions with PARENT_CHILD links to tables are considered, so an execution without
    // child tables never appears in the result.
    Filter filter = rq.type.eq(Relation.RelationshipType.PARENT_CHILD).
                            and(rq.endpoint2Type.eq(EntityType.TABLE)).
                            and(rq.ep1Ids.in(opExecIdsToDel).terms());
    Iterator<? extends Relation> pcRelsItr = rm.query(filter).iterator();
    Map<Long, Collection<Long>> tableIdToOpExeIdMap = Maps.newHashMap();
    Set<Long> tableIdsToFilter = Sets.newHashSet();
    Set<Long> opExecIdsFiltered = Sets.newHashSet();

    while (pcRelsItr.hasNext()) {
      Relation relation = pcRelsItr.next();
      Iterator<Long> tableIdsItr = relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT2).iterator();
      Collection<Long> opExeIds = relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT1);
      while (tableIdsItr.hasNext()) {
        Long tableId = tableIdsItr.next();
        // If several relations share a child table, only the last relation's executions are kept
        // for it.
        tableIdToOpExeIdMap.put(tableId, opExeIds);
        tableIdsToFilter.add(tableId);

        // Filter in batches.
        if (tableIdsToFilter.size() == commitBatchSize ||
            (!tableIdsItr.hasNext() && !pcRelsItr.hasNext())) {
          // An execution is kept if one of its child tables survives pruning. It is then dropped
          // if any other table in the same batch maps to it and did not survive. A later batch can
          // add it back.
          Set<Long> noHDFSConnTables = pruneTableWithHDFSConnectionsRecursively(tableIdsToFilter);
          for (Long noHDFSConnTable : noHDFSConnTables) {
            opExecIdsFiltered.addAll(tableIdToOpExeIdMap.get(noHDFSConnTable));
          }
          for (Map.Entry<Long, Collection<Long>> entry : tableIdToOpExeIdMap.entrySet()) {
            Long id = entry.getKey();
            if (!noHDFSConnTables.contains(id)) {
              opExecIdsFiltered.removeAll(entry.getValue());
            }
          }

          tableIdsToFilter.clear();
          tableIdToOpExeIdMap.clear();
        }
      }
    }
    return opExecIdsFiltered;
  }
}
