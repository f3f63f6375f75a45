package com.wellerix.nav.maintenance.purge.common;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.maintenance.MaintenanceHistoryDAO;
import com.wellerix.nav.maintenance.purge.oozie.PurgeOozieOperations;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.persist.solr.filter.RangeFilter;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.MaintenanceHistory;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.SolrServerException;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.springframework.util.CollectionUtils;

/**
 * Purges operations, with their executions, sub-operations and relations, in batches of
 * commitBatchSize. Operations with executions newer than the cutoff are kept, but their old
 * executions are still removed.
 */
public abstract class PurgeOperationsBase extends AbstractPurgeStageImpl {

  protected GraphDeleteOptions graphDeleteOptions;
  protected Instant cutOffInstant;
  protected MaintenanceHistory.Stage stage;

  public PurgeOperationsBase(ElementManager em, RelationManager rm,
    NavOptions navOptions, MaintenanceHistoryDAO maintenanceHistoryDAO,
    MaintenanceHistory.Stage stage, long maintenanceHistoryId, PurgeConfig purgeConfig,
    PurgeCumulativeMetrics purgeMetrics, Logger logger) {

    super(em, rm, navOptions, maintenanceHistoryDAO, maintenanceHistoryId,
      purgeConfig, purgeMetrics, logger);

    this.stage = stage;
    // Long arithmetic, so large thresholds cannot overflow int: 30 days gives 30 * 86,400,000 =
    // 2,592,000,000 ms, which is beyond the int range.
    this.cutOffInstant = Instant.now().minus(purgeConfig.getStaleQueryThresholdDays().intValue() * 24L * 60L * 60L * 1000L);

    logger.info(String
      .format("Purge: Cuttoff instant for stage %s calculated to be %s", stage,
        cutOffInstant.getMillis()));
  }

  /**
   * Uses the filter provided to lookup potential operations to delete
   *
   * @return Filter, to be used to identify potential operations for removal.
   */
  protected abstract Filter identifyOperations();

  /**
   * Provides a way in which the ops identified for deletion based on criteria
   * in {@link #identifyOperations()} can be further refined. Typically, this can be used by the
   * implementation class to remove any ops that should not be deleted.
   *
   * @param idsToDel Operation identifiers that are candidates for deletion.
   * @return Operation identifiers that should be actually deleted.
   */
  protected Set<Long> applySourceSpecificOpFilter(Set<Long> idsToDel) {
    // Default keeps every candidate. Subclasses override to spare some.
    return idsToDel;
  }

  /**
   * Identifies all relations to be deleted.
   *
   * @param relationType     to be deleted.
   * @param ep2SourceType    for which relations are to be deleted.
   * @param idsToDel Identifiers of entities that need to be deleted.
   * @return DeleteResult to containing Relation identifiers to be deleted.
   */
  protected final DeleteResult collectRelationsToDelForSourceIds(Set<Long> idsToDel,
    Relation.RelationshipType relationType, SourceType ep2SourceType) {

    final RelationsQuery rq = SolrQueryBuilder.fromRelations();
    Filter filter = rq.type.eq(relationType).and(
      rq.endpoint2SourceType.eq(ep2SourceType)).and(rq.ep1Ids.in(idsToDel).terms());


    final Iterator<? extends Relation> relsItr = rm.query(filter).iterator();
    final Set<Long> relsToDel = Sets.newHashSet();

    // Collect all the corresponding relations to be deleted.
    while (relsItr.hasNext()) {
      final Relation relation = relsItr.next();
      relsToDel.add(relation.getId());
    }

    // Source-side relations report no endpoint1 ids and no updates.
    return new DeleteResult(relsToDel, ImmutableSet.<Long>of(), ImmutableSet
      .<Relation>of());
  }

  /**
   * Any custom logic that allows the caller to implement additional cleanup should be implemented
   * in this method.
   * <p/>
   * The framework will make sure that this method is not invoked unless {@link
   * GraphDeleteOptions#hasCustomDeleteLogicForOpExeSubTree()} returns true. The framework also
   * invokes this method only for a batch of at most commitBatchSize op executions at a time.
   *
   * @param opExecIds Operation Execution identifiers being deleted.
   * @throws Exception
   */
  protected abstract void deleteOpExSubTreeUsingCustomLogic(Set<Long> opExecIds)
    throws Exception;

  /**
   * Identifies the Target Ids of relations to be deleted or updated.
   *
   * @param relationType     to be deleted.
   * @param ep1SourceType    for which relations are to be deleted.
   * @param idsToDel Identifiers of entities that need to be deleted.
   * @return DeleteResult to containing Relation identifiers to be deleted and to be updated.
   */
  protected final DeleteResult identifyRelationsToDelOrUpdateForTargetIds(Set<Long> idsToDel,
    Relation.RelationshipType relationType,
    SourceType ep1SourceType) {

    final RelationsQuery rq = SolrQueryBuilder.fromRelations();
    Filter filter = rq.type.eq(relationType).and(rq.endpoint1SourceType.eq(ep1SourceType)).and(
      rq.ep2Ids.in(idsToDel).terms());
    final Iterator<? extends Relation> relsItr = rm.query(filter).iterator();
    final Set<Long> relsToDel = Sets.newHashSet();
    final Set<Long> ep1IdsTodDel = Sets.newHashSet();
    final Set<Relation> relsToUpdate = Sets.newHashSet();

    // Collect all the corresponding relations to be deleted.
    while (relsItr.hasNext()) {
      final Relation relation = relsItr.next();
      final Collection<Long> ep2IdsInRel = relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT2);
      final Set<Long> diff =
        Sets.newHashSet(Sets.difference(Sets.newHashSet(ep2IdsInRel), idsToDel));

      // All children removed: delete the relation and report its endpoint1 ids. For example, ep2
      // {5,6,7} with idsToDel {5,6,7} is deleted, while idsToDel {5,6} rewrites it to {7}.
      if (diff.isEmpty()) {
        relsToDel.add(relation.getId());
        ep1IdsTodDel.addAll(relation.getEndPointIds(
          Relation.RelationshipRole.ENDPOINT1));
      } else if (diff.size() < ep2IdsInRel.size()) {
        final Relation updatedRelation = relation.cloneBuilder().ep2Ids(diff).build();
        relsToUpdate.add(updatedRelation);
      }
    }

    return new DeleteResult(relsToDel, ep1IdsTodDel, relsToUpdate);
  }

  /**
   * Provides a way in which step of operation execution subtree deletion can be refined.
   * Typically, this could be used by the implementation class to remove any operation execution ids
   * that should not be deleted as a result.
   *
   * @param opExecIdsToDel Operation Execution identifiers that are candidates for deletion as part of
   *                       a deletion cascade
   * @return Operation Execution identifiers that should be actually deleted.
   */
  protected Set<Long> applySourceSpecificOpExeFilter(Set<Long> opExecIdsToDel) {
    // Default keeps every candidate execution.
    return opExecIdsToDel;
  }

  /**
   * Deletes relations of the given type from the RELATIONS index
   *
   * @param subOpIds identifiers of the endpoint entities
   * @param relationshipType type of the relations to delete
   * @param incoming true to match on endpoint2, false to match on endpoint1
   */
  private void deleteFlowRelations(final Set<Long> subOpIds,
    final Relation.RelationshipType relationshipType, boolean incoming) {
    final RelationsQuery rq = SolrQueryBuilder.fromRelations();
    final Filter filter = rq.type.eq(relationshipType).and(
      incoming ? rq.ep2Ids.in(subOpIds).terms() : rq.ep1Ids.in(subOpIds).terms());
    // Counted before deletion, because the metric needs the number of matched relations and the
    // delete call returns none.
    long relsToDel = rm.queryForCount(filter);
    rm.deleteByQuery(filter.getQueryString());
    purgeMetrics.addRelationsDeleted(stage, relsToDel);
  }

  /**
   * Deletes or updates Parent Child relations from the relations index whose endpoint1 source
   * type is Oozie and whose endpoint2 ids are among the given ids.
   *
   * @param ep2Ids identifiers of the child entities
   * @param deleteOps boolean that indicates if the operations should be deleted or not
   * @throws SolrServerException
   * @throws IOException
   */
  private void deletePCRelsFromOozieToOpOrOpEx(Set<Long> ep2Ids, boolean deleteOps)
    throws SolrServerException, IOException {

    final RelationsQuery rq = SolrQueryBuilder.fromRelations();
    Filter filter = rq.type.eq(Relation.RelationshipType.PARENT_CHILD).and(
      rq.endpoint1SourceType.eq(SourceType.OOZIE)).and(
      rq.ep2Ids.in(ep2Ids).terms());

    final Iterator<? extends Relation> pcRelsItr = rm.query(filter).iterator();
    final Set<Long> pcRelsToDel = Sets.newHashSet();
    Collection<Relation> pcRelsToUpdate = Sets.newHashSet();
    Set<Long> oozieOps = Sets.newHashSet();
    while (pcRelsItr.hasNext()) {

      final Relation relation = pcRelsItr.next();
      final Collection<Long> endpoint2Ids =
        relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT2);

      final Set<Long> difference = Sets.newHashSet(
        Sets.difference(Sets.newHashSet(endpoint2Ids), ep2Ids));

      // A relation whose children are all being removed is deleted and its Oozie parent recorded.
      // Otherwise it is rewritten with the remaining children. The query guarantees at least one
      // child overlaps.
      if (difference.size() == 0) {
        pcRelsToDel.add(relation.getId());
        oozieOps.addAll(relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT1));
      } else {
        final Relation updatedRelation = relation.cloneBuilder().ep2Ids(difference).build();
        pcRelsToUpdate.add(updatedRelation);
      }
    }
    boolean shouldCommit = false;
    if (pcRelsToDel.size() > 0) {
      this.deleteRelations(pcRelsToDel);
      shouldCommit = true;
    }

    if (pcRelsToUpdate.size() > 0) {
      this.rm.persist(verifyRelationsBeforePersisting(pcRelsToUpdate), false);
      shouldCommit = true;
    }

    // Commit only when something changed.
    if (shouldCommit) {
      // Commit changes.
      rm.commit(true);
    }

    /*
    Following should be triggered only when processing Oozie operations
     */
    if (oozieOps.size() > 0 && deleteOps) {
      new PurgeOozieOperations(oozieOps, purgeMetrics, stage, em, rm).purge();
    }
  }

  /**
   * Called for the operations that are kept because some of their executions are too recent.
   * Deletes the executions of these operations that are older than the cutoff instant, together
   * with their relations.
   *
   * @param operationIds identifiers of the operations that are kept
   */
  private void updateOperationExecutionSubTree(Set<Long> operationIds) throws Exception {

    RelationsQuery q = SolrQueryBuilder.fromRelations();
    Filter filter = q.type.eq(Relation.RelationshipType.INSTANCE_OF).and(
      q.ep1Ids.in(operationIds).terms());

    Iterator<? extends Relation> ioRelsItr = rm.query(filter).iterator();
    final Set<Long> possibleOpExecsToDel = Sets.newHashSet();
    Collection<Relation> relations = Lists.newArrayList();

    while (ioRelsItr.hasNext()) {
      final Relation relation = ioRelsItr.next();

      final Collection<Long> ep2Ids =
        relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT2);

      // Relations accumulate across batches. updateIoRelations drops the ones it deletes, so each
      // batch rewrites only the survivors.
      relations.add(relation);
      for (Iterator<Long> ep2IdsItr = ep2Ids.iterator(); ep2IdsItr.hasNext(); ) {
        possibleOpExecsToDel.add(ep2IdsItr.next());

        // Ids are deduplicated by the set, so repeated ids do not advance the batch. The last id
        // of the last relation flushes whatever remains.
        if (possibleOpExecsToDel.size() == commitBatchSize || (!ep2IdsItr.hasNext() &&
          !ioRelsItr.hasNext())) {

          // Only executions started at or before the cutoff, and passing
          // applySourceSpecificOpExeFilter, are removed. The operation itself stays.
          Set<Long> mustDeleteOpExecs = findOpExeToDelete(possibleOpExecsToDel);

          // Remove the op executions to be deleted from the Instance Of relations, deleting
          // relations that are left without any op execution.
          this.updateIoRelations(relations, mustDeleteOpExecs);

          //Delete the PC relations from Oozie Workflow to Oozie Execution
          deletePCRelsFromOozieToOpOrOpEx(mustDeleteOpExecs, false);

          // Delete Data Flow relations using endpoint 2 id.
          if (graphDeleteOptions.deleteIncomingDFRelsIntoOpEx()) {
            deleteFlowRelations(mustDeleteOpExecs, Relation.RelationshipType.DATA_FLOW, true);
          }

          // Delete Data Flow relation using endpoint 1 id.
          if (graphDeleteOptions.deletedOutgoingDFRelsFromOpEx()) {
            deleteFlowRelations(mustDeleteOpExecs, Relation.RelationshipType.DATA_FLOW, false);
          }

          // Delete Control Flow relations using endpoint 2 id.
          if (graphDeleteOptions.deleteIncomingCFRelsIntoOpEx()) {
            deleteFlowRelations(mustDeleteOpExecs, Relation.RelationshipType.CONTROL_FLOW, true);
          }

          if (graphDeleteOptions.hasCustomDeleteLogicForOpExeSubTree()) {
            deleteOpExSubTreeUsingCustomLogic(mustDeleteOpExecs);
          }

          // Entities are deleted after their relations and after custom logic, so the custom logic
          // still sees these executions.
          deleteEntities(mustDeleteOpExecs);
          possibleOpExecsToDel.clear();
        }
      }
    }
  }

  /**
   * Updates Instance Of relations. The op execs that are deleted are removed from the ep2Ids of
   * each relation and the relation is updated. If no op exec is left in a relation, the whole
   * relation is deleted instead of being updated.
   *
   * @param relations Instance Of relations to update
   * @param mustDeleteOpExs identifiers of the op execs being deleted
   * @throws IOException
   * @throws SolrServerException
   */
  private void updateIoRelations(Collection<Relation> relations, Set<Long> mustDeleteOpExs) throws IOException,
    SolrServerException {

    final Set<Long> ioRelationsToDelete = Sets.newHashSet();
    Collection<Relation> ioRelationsToUpdate = Lists.newArrayList();

    for (Iterator<Relation> ioRelsItr = relations.iterator(); ioRelsItr.hasNext(); ) {
      final Relation relation = ioRelsItr.next();

      final Long relId = relation.getId();
      final Collection<Long> ep2Ids =
        relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT2);

      final Set<Long> difference = Sets.newHashSet(
        Sets.difference(Sets.newHashSet(ep2Ids), mustDeleteOpExs));

      if (difference.size() == 0) {
        ioRelationsToDelete.add(relId);
        // Since the relation is deleted, it is removed from the collection so that it is not
        // processed again.
        ioRelsItr.remove();
      } else {
        final Relation updatedRelation = relation.cloneBuilder().ep2Ids(difference).build();
        ioRelationsToUpdate.add(updatedRelation);
        // The shrunken version replaces the original, so later batches start from it.
        ioRelsItr.remove();
      }
    }
    relations.addAll(ioRelationsToUpdate);

    // Shrunken relations are persisted and committed before the emptied ones are deleted.
    if (ioRelationsToUpdate.size() > 0) {
      // Persist and commit to relations index.
      this.rm.persist(verifyRelationsBeforePersisting(ioRelationsToUpdate), false);
      this.rm.commit(true);
    }

    deleteRelations(ioRelationsToDelete);
  }

  /**
   * This methods retrieves all instance of relationships
   * which have the operation ids as endpoint1id and deletes the corresponding operation executions
   * and their relationships
   *
   * @param opIds identifiers of the operations being deleted
   */
  private void deleteOperationExecutionSubTree(Set<Long> opIds) throws Exception {

    final RelationsQuery rq = SolrQueryBuilder.fromRelations();
    final Filter filter = rq.type.eq(Relation.RelationshipType.INSTANCE_OF).and(
      rq.ep1Ids.in(opIds).terms());

    final Iterator<? extends Relation> ioRelsItr = rm.query(filter).iterator();
    final Set<Long> opExecIds = Sets.newHashSet();
    final Set<Long> relIds = Sets.newHashSet();

    while (ioRelsItr.hasNext()) {
      final Relation relation = ioRelsItr.next();
      relIds.add(relation.getId());

      final Collection<Long> endpoint2Ids =
        relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT2);
      for (Iterator<Long> ep2IdsItr = endpoint2Ids.iterator(); ep2IdsItr.hasNext(); ) {

        opExecIds.add(ep2IdsItr.next());

        // The same batching rule applies: flush at commitBatchSize or on the very last execution
        // id.
        if (opExecIds.size() == commitBatchSize
          || (!ioRelsItr.hasNext() && !ep2IdsItr.hasNext())) {
          // Delete Parent-Child Relationships for Oozie operations.
          deletePCRelsFromOozieToOpOrOpEx(opExecIds, false);

          // Delete Data Flow relations using endpoint 2 id.
          if (graphDeleteOptions.deleteIncomingDFRelsIntoOpEx()) {
            deleteFlowRelations(opExecIds, Relation.RelationshipType.DATA_FLOW, true);
          }

          // Delete Data Flow relation using endpoint 1 id.
          if (graphDeleteOptions.deletedOutgoingDFRelsFromOpEx()) {
            deleteFlowRelations(opExecIds, Relation.RelationshipType.DATA_FLOW, false);
          }

          // Delete Control Flow relations using endpoint 2 id.
          if (graphDeleteOptions.deleteIncomingCFRelsIntoOpEx()) {
            deleteFlowRelations(opExecIds, Relation.RelationshipType.CONTROL_FLOW, true);
          }
          if (graphDeleteOptions.hasCustomDeleteLogicForOpExeSubTree()) {
            // Delete any custom entities as a result of these op executions getting deleted.
            deleteOpExSubTreeUsingCustomLogic(opExecIds);
          }
          // Finally, delete all the relevant op executions for this batch of ids.
          deleteEntities(opExecIds);
          opExecIds.clear();

          // Finally, delete the corresponding Instance Of relationships.
          deleteRelations(relIds);
          relIds.clear();
        }
      }
    }
  }

  /**
   * This methods retrieves all parent child relationships
   * which have the operation ids as endpoint1id and endpoint2type is suboperation and deletes
   * the corresponding suboperations and their relationships as well
   * whenever appropriate.
   *
   * @param operationIds identifiers of the operations being deleted
   */
  private void deleteSubOperationSubTree(Set<Long> operationIds) {

    // Skipping this leaves sub-operations and their parent-child relations untouched.
    if (!graphDeleteOptions.shouldProcessSubOperationTree()) {
      return;
    }

    final RelationsQuery rq = SolrQueryBuilder.fromRelations();
    Filter filter = rq.endpoint2Type.eq(EntityType.SUB_OPERATION).and(
      rq.type.eq(Relation.RelationshipType.PARENT_CHILD)).and(rq.ep1Ids
      .in(operationIds).terms());

    final Iterator<? extends Relation> pcRelsItr = rm.query(filter).iterator();
    final Set<Long> subOpIds = Sets.newHashSet();
    final Set<Long> relIds = Sets.newHashSet();

    while (pcRelsItr.hasNext()) {
      final Relation relation = pcRelsItr.next();
      relIds.add(relation.getId());

      final Collection<Long> endpoint2Ids =
        relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT2);
      for (Iterator<Long> ep2IdsItr = endpoint2Ids.iterator(); ep2IdsItr.hasNext(); ) {

        subOpIds.add(ep2IdsItr.next());

        // Flush at commitBatchSize or on the last sub-operation id.
        if (subOpIds.size() == commitBatchSize
          || (!pcRelsItr.hasNext() && !ep2IdsItr.hasNext())) {

          // Delete Control Flow relations using endpoint 2 id.
          if (graphDeleteOptions.deleteIncomingCFRelsIntoSubOp()) {
            deleteFlowRelations(subOpIds, Relation.RelationshipType.CONTROL_FLOW, true);
          }

          // Delete Data Flow relations using endpoint 2 id.
          if (graphDeleteOptions.deleteIncomingDFRelsIntoSubOp()) {
            deleteFlowRelations(subOpIds, Relation.RelationshipType.DATA_FLOW, true);
          }

          // Finally Delete the suboperations.
          deleteEntities(subOpIds);
          subOpIds.clear();

          // Finally, delete the corresponding Parent-Child relationships.
          deleteRelations(relIds);
          relIds.clear();
        }
      }
    }
  }

  @Override
  public final void purge() {

    logger.info("Starting operations purge for {}", stage.toString());

    updateMaintenanceStage(stage);

    // Subclasses must assign graphDeleteOptions before purge(). This check runs after the
    // maintenance stage was already updated.
    Preconditions.checkNotNull(graphDeleteOptions);

    maintenanceHistoryDAO.updateStage(maintenanceHistoryId, stage);

    Filter filter = this.identifyOperations();

    Iterable<? extends Entity> selOps = em.query(filter);
    Iterator<? extends Entity> opsItr = selOps.iterator();
    Set<Long> possibleOpsToDelete = Sets.newHashSet();

    // Counted up front so progress has a denominator. When nothing matches, the loop body never
    // runs, so the division below never sees a zero total.
    long totalOpsFound = Iterables.size(selOps);
    long numProcessed = 0;
    try {

      while (opsItr.hasNext()) {

        final Entity entity = opsItr.next();

        possibleOpsToDelete.add(entity.getId());
        // A batch is flushed when it reaches commitBatchSize, or at the last operation, so a final
        // partial batch is still processed.
        if (possibleOpsToDelete.size() == commitBatchSize || !opsItr.hasNext()) {

          // Check the IO Relations for this batch of Operations and find out which operations
          // are required to be spared from being deleted, as a result.
          final Set<Long> opsNotToDel = findOperationsToNotDelete(possibleOpsToDelete);

          // Finally, just retain the operations to be deleted.
          final Set<Long> opsToDel = Sets.newHashSet(
            Sets.difference(possibleOpsToDelete, opsNotToDel));

          numProcessed = numProcessed + possibleOpsToDelete.size();

          if (opsToDel.size() > 0) {

            // Sub-operations, executions and Oozie parent-child links go before the operations
            // themselves. Passing true lets Oozie parents that lose all their children be purged
            // too.
            deleteSubOperationSubTree(opsToDel);

            deleteOperationExecutionSubTree(opsToDel);

            // Delete Parent-Child Relationships for Oozie operations.
            deletePCRelsFromOozieToOpOrOpEx(opsToDel, true);

            // Delete the operations in the batch.
            deleteEntities(opsToDel);
          }

          // For the operations that are kept, delete their executions older than the cutoff.
          if (opsNotToDel.size() > 0) {
            this.updateOperationExecutionSubTree(opsNotToDel);
          }

          // Finally, commit the changes.
          rm.commit(true);
          em.commit(true);

          updateMaintenanceMessage(
            String.format("Processed %s of %s operations.", numProcessed,
              totalOpsFound));
          // The product stays in long before the cast. For example, 250 of 1000 processed gives
          // 25.
          updateMaintenanceStatus((int) (numProcessed * 100 / totalOpsFound),
            " complete.");
          possibleOpsToDelete.clear();
        }
      }
    } catch (Exception e) {

      // Just log the exception and do nothing.
      logger.error("Failed to purge operations for {} with error ",
        stage.toString(), e);
    }
  }

  /**
   * Method verifies that all of the relations in the collection have valid ENDPOINT1 AND ENDPOINT2
   * types.
   * <p/>
   * The method removes the relations with a null endpoint type from the collection.
   *
   * @param relations The collection of relations to be verified.
   * @return Collection containing all valid relations.
   */
  protected Collection<Relation> verifyRelationsBeforePersisting(final Collection<Relation> relations) {

    // Filters the given collection in place, so it must be mutable. Relations lacking either
    // endpoint type are dropped rather than persisted.
    for (final Iterator<Relation> relItr = relations.iterator(); relItr.hasNext(); ) {
      Relation relation = relItr.next();
      if (relation.getEndPointType(Relation.RelationshipRole.ENDPOINT1) == null ||
        relation.getEndPointType(Relation.RelationshipRole.ENDPOINT2) == null) {
        relItr.remove();
      }
    }

    return relations;
  }

  /**
   * Finds subset of operation execs that should be deleted, i.e. those started no later than
   * the cutoff instant.
   *
   * @param operationExeIds candidate operation execution identifiers
   * @return operation execution identifiers to delete
   */
  private Set<Long> findOpExeToDelete(Collection<Long> operationExeIds) {
    final Set<Long> opExeIds = Sets.newHashSet();

    final EntitiesQuery eq = SolrQueryBuilder.fromEntities();

    // Only executions whose started time falls between the epoch and the cutoff match. An
    // execution started exactly at the cutoff counts as old.
    final RangeFilter startedFilter =
      eq.started.between(new Instant(0), cutOffInstant);
    startedFilter.setUpperInclusive(true);
    final Filter filter = startedFilter.and(
      eq.id.in(operationExeIds).terms());

    Iterator<? extends com.wellerix.nav.core.model.Entity> opExItr =
      em.queryForCollection(filter).iterator();

    while (opExItr.hasNext()) {
      opExeIds.add(opExItr.next().getId());
    }

    // Apply filters specific to the stage at hand.
    return this.applySourceSpecificOpExeFilter(opExeIds);
  }

  /**
   * Finds the set of operations that should not be deleted: those with at least one operation
   * execution started after the cutoff instant, those rejected by the source specific filter,
   * and those without any Instance Of relation.
   *
   * @param possibleOpsToDelete candidate operation identifiers
   * @return operation identifiers not to delete
   */
  private Set<Long> findOperationsToNotDelete(Set<Long> possibleOpsToDelete) {
    final RelationsQuery rq = SolrQueryBuilder.fromRelations();

    Filter filter = rq.type.eq(Relation.RelationshipType.INSTANCE_OF).and(
      rq.ep1Ids.in(possibleOpsToDelete).terms());

    final Iterator<? extends Relation> ioRelsItr = rm.query(filter).iterator();

    final Set<Long> opsWithAtleastOneIORel = Sets.newHashSet();
    final Set<Long> operationExecsIds = Sets.newHashSet();
    final Set<Long> opsNotToDel = Sets.newHashSet();
    final Map<Long, Long> opExIdToRelId = Maps.newHashMap();
    final Map<Long, Long> relIdToEp1Id = Maps.newHashMap();
    // For a given batch of operations, find out all operation execution ids that are mapped by
    // instance of relations.
    while (ioRelsItr.hasNext()) {

      final Relation relation = ioRelsItr.next();
      final Collection<Long> endpoint2Ids =
        relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT2);
      final Long relId = relation.getId();
      final Collection<Long> endpoint1Ids = relation.getEndPointIds(
        Relation.RelationshipRole.ENDPOINT1);
      // Only the first endpoint1 id is credited with this relation's executions. An empty
      // endpoint1 collection throws here.
      final Long ep1Id = endpoint1Ids.iterator().next();
      opsWithAtleastOneIORel.add(ep1Id);
      relIdToEp1Id.put(relId, ep1Id);
      for (Iterator<Long> ep2IdsItr = endpoint2Ids.iterator(); ep2IdsItr.hasNext(); ) {

        final Long opExId = ep2IdsItr.next();
        operationExecsIds.add(opExId);
        // If an execution id appears in several relations, the last relation seen wins.
        opExIdToRelId.put(opExId, relId);

        // The flush also triggers on the last id of the last relation, so no execution ids are
        // left unchecked.
        if (operationExecsIds.size() == commitBatchSize
          || (!ioRelsItr.hasNext() && !ep2IdsItr.hasNext())) {

          // Executions that are too recent or excluded by applySourceSpecificOpExeFilter keep
          // their operation alive.
          final Set<Long> opExNotToDel = Sets.newHashSet(
            Sets.difference(operationExecsIds, findOpExeToDelete(operationExecsIds)));

          for (Long opExNotToDelId : opExNotToDel) {

            Long opExNotToDelRelId = opExIdToRelId.get(opExNotToDelId);
            Long endpoint1IdNotToDelete = relIdToEp1Id.get(opExNotToDelRelId);
            opsNotToDel.add(endpoint1IdNotToDelete);
          }

          operationExecsIds.clear();
        }
      }
    }

    // Operations with at least one recent op execution cannot be deleted yet. Retain the rest
    // and apply source specific ops filtering.
    final Set<Long> opsToDel = this.applySourceSpecificOpFilter(
      Sets.newHashSet(Sets.difference(possibleOpsToDelete, opsNotToDel)));

    // Operations without any Instance Of relation.
    final Set<Long> danglingOps = Sets.newHashSet(
      Sets.difference(possibleOpsToDelete, opsWithAtleastOneIORel));

    // Kept = candidates with a recent execution or rejected by applySourceSpecificOpFilter, plus
    // candidates with no Instance Of relation. For example, with candidates {1,2,3}, a recent
    // execution on 1 and no relation on 3, the result is {1,3}.
    return Sets.newHashSet(Sets.union(Sets.difference(possibleOpsToDelete, opsToDel), danglingOps));
  }

  /**
   * Deletes all the supplied entity ids.
   *
   * @param entityIds identifiers of the entities to delete
   */
  protected void deleteEntities(Set<Long> entityIds) {

    // Null or empty input returns early, so no delete query is issued.
    if (CollectionUtils.isEmpty(entityIds)) {
      return;
    }

    final Filter deleteQuery = SolrQueryBuilder.fromEntities().id.in(entityIds).terms();
    em.deleteByQuery(deleteQuery.getQueryString());
    purgeMetrics.addEntitiesDeleted(stage, entityIds.size());
  }

  /**
   * Deletes all the relations provided from the relations index.
   *
   * @param relationIds identifiers of the relations to delete
   */
  protected void deleteRelations(Set<Long> relationIds) {

    if (CollectionUtils.isEmpty(relationIds)) {
      return;
    }

    // Relation ids are passed as strings to deleteByIds.
    rm.deleteByIds(FluentIterable.from(relationIds).transform(Functions.toStringFunction()).toSet());
    purgeMetrics.addRelationsDeleted(stage, relationIds.size());
  }

  /**
   * Method persists all the relations provided (overwrites them if they are already
   * present) and then commits the changes.
   *
   * @param relationsToUpdate relations to persist
   */
  protected void updateRelations(Set<Relation> relationsToUpdate) {
    // An empty set does nothing, with no persist and no commit.
    if (relationsToUpdate.size() > 0) {

      Collection<Relation> relsToUpdate = verifyRelationsBeforePersisting(relationsToUpdate);
      rm.persist(relsToUpdate, false);
      rm.commit(true);
    }
  }
}
