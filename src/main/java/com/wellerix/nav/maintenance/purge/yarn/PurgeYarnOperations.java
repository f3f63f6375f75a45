/*
 * Purges YARN operation executions by selecting YARN-sourced operations and keeping for deletion
 * only the executions that have no outputs. The linked Oozie subtree is removed through custom
 * logic instead of the generic subtree walk. The constructor fixes which relations the shared
 * delete path removes and switches on that custom subtree logic. The subtree walk gathers entity
 * and relation ids in three chained lookups before it writes anything.
 */
package com.wellerix.nav.maintenance.purge.yarn;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.maintenance.MaintenanceHistoryDAO;
import com.wellerix.nav.maintenance.purge.common.DeleteResult;
import com.wellerix.nav.maintenance.purge.common.GraphDeleteOptions;
import com.wellerix.nav.maintenance.purge.common.PurgeConfig;
import com.wellerix.nav.maintenance.purge.common.PurgeCumulativeMetrics;
import com.wellerix.nav.maintenance.purge.common.PurgeOperationsBase;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.MaintenanceHistory;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PurgeYarnOperations extends PurgeOperationsBase {
  private static final Logger LOG = LoggerFactory.getLogger(PurgeYarnOperations.class);

  public PurgeYarnOperations(ElementManager em,
                             RelationManager rm, NavOptions navOptions,
                             MaintenanceHistoryDAO maintenanceHistoryDAO,
                             long maintenanceHistoryId,
                             PurgeCumulativeMetrics purgeMetrics, PurgeConfig config) {
    super(em, rm, navOptions, maintenanceHistoryDAO, MaintenanceHistory.Stage.YARN_OPERATIONS,
      maintenanceHistoryId, config, purgeMetrics, LOG);

    // Incoming data-flow and control-flow relations into an execution are deleted, but its
    // outgoing data-flow relations are not.
    graphDeleteOptions = GraphDeleteOptions.builder()
        .setDeleteIncomingDFRelsIntoOpEx(true)
        .setDeleteOutgoingDFRelsFromOpEx(false)
        .setDeleteIncomingDFRelsIntoSubOp(false)
        .setDeleteIncomingCFRelsIntoOpEx(true)
        .setDeleteIncomingCFRelsIntoSubOp(false)
        .setShouldProcessSubOperationTree(true)
        .setCustomDeleteLogicForOpExeSubTree(true).build();
  }

  @Override
  protected final Filter identifyOperations() {
    EntitiesQuery entitiesQuery = SolrQueryBuilder.fromEntities();
    // Matches entities that are both YARN-sourced and of type OPERATION.
    Filter filter = entitiesQuery.sourceType.eq(SourceType.YARN).and(
                entitiesQuery.type.eq(EntityType.OPERATION));
    return filter;
  }

  @Override
  protected final void deleteOpExSubTreeUsingCustomLogic(Set<Long> opExecIds) throws Exception {
    deleteOozieSubTree(opExecIds);
  }

  private void deleteOozieSubTree(Set<Long> opExecs) {
    Set<Long> entitiesToDel = Sets.newHashSet();
    Set<Long> relationToDel = Sets.newHashSet();
    Set<Relation> relationsToUpdate = Sets.newHashSet();

    //delete oozie workflows tied to this yarn submission
    DeleteResult result = identifyRelationsToDelOrUpdateForTargetIds(
                opExecs, Relation.RelationshipType.PARENT_CHILD, SourceType.OOZIE);
    // Ep1 ids of Oozie PARENT_CHILD relations that target the executions become entities to
    // delete. They also become the targets of the next lookup.
    entitiesToDel.addAll(result.getEp1IdsToDelete());
    relationToDel.addAll(result.getRelationsToDelete());
    relationsToUpdate.addAll(result.getRelationsToUpdate());

    //delete oozie workflow actions tied to this oozie workflow
    result = identifyRelationsToDelOrUpdateForTargetIds(
                result.getEp1IdsToDelete(), Relation.RelationshipType.INSTANCE_OF,
                SourceType.OOZIE);
    // Chains on the previous step's ep1 ids, this time following INSTANCE_OF relations to reach
    // the workflow's Oozie actions.
    entitiesToDel.addAll(result.getEp1IdsToDelete());
    relationToDel.addAll(result.getRelationsToDelete());
    relationsToUpdate.addAll(result.getRelationsToUpdate());

    //ensure all the actions are not hanging yarn job ids, on which other yarn ops are dependent
    result = collectRelationsToDelForSourceIds(result
        .getEp1IdsToDelete(), Relation.RelationshipType.PARENT_CHILD,
      SourceType.YARN);

    // Only the relations from this third lookup are kept; their YARN endpoint entities are not
    // added to entitiesToDel.
    relationToDel.addAll(result.getRelationsToDelete());

    // All three sets are complete before any write. Updates and relation deletes run before the
    // entities themselves are deleted.
    updateRelations(relationsToUpdate);
    deleteRelations(relationToDel);
    deleteEntities(entitiesToDel);
  }

  /**
   * Prunes out those opExecs that have any outputs.
   */
  @Override
  protected final Set<Long>
  applySourceSpecificOpExeFilter(Set<Long> opExecIdsToDel) {
    EntitiesQuery entitiesQuery = SolrQueryBuilder.fromEntities();
    // A "*" to "*" range matches any entity with some value in outputs. The id terms restrict this
    // to the candidate executions.
    Filter eqFilter = entitiesQuery.outputs.between("*", "*").and(
      entitiesQuery.id.in(opExecIdsToDel).terms());
    // Only ids are read from the results, so the response is limited to the ID field.
    eqFilter.setResponseFields(ImmutableList.of(SchemaField.ID.getFieldName()));
    for (Entity entity : em.query(eqFilter)) {
      // Removes from the caller's own set, which is then returned, so the argument itself ends up
      // holding only executions without outputs.
      opExecIdsToDel.remove(entity.getId());
    }
    return opExecIdsToDel;
  }

}
