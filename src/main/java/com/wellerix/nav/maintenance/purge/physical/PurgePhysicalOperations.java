package com.wellerix.nav.maintenance.purge.physical;

import com.wellerix.nav.core.model.Relation.RelationshipRole;
import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.maintenance.MaintenanceHistoryDAO;
import com.wellerix.nav.maintenance.purge.common.AbstractPurgeStageImpl;
import com.wellerix.nav.maintenance.purge.common.PurgeConfig;
import com.wellerix.nav.maintenance.purge.common.PurgeCumulativeMetrics;
import com.wellerix.nav.maintenance.purge.common.RelationUpdater;
import com.wellerix.nav.maintenance.purge.oozie.PurgeOozieOperations;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.field.LongField;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.persist.solr.filter.FilterUtils;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.MaintenanceHistory.Stage;
import com.wellerix.nav.utils.solr.SolrResultSetIterator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Functions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.solr.common.SolrDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The physical operations stage.
 */
public class PurgePhysicalOperations extends AbstractPurgeStageImpl {

  private static final Logger LOG = LoggerFactory.getLogger(PurgePhysicalOperations.class);
  private static final String ID = SchemaField.ID.getFieldName();
  private static final String EP2_IDS = SchemaField.EP2_IDS.getFieldName();

  // Working collections that get updated by the different methods and flushed periodically.
  private Set<String> lpRelationsToDelete;
  private Set<Long> physicalEntitiesToDelete;

  public PurgePhysicalOperations(ElementManager em, RelationManager rm, NavOptions options,
      MaintenanceHistoryDAO maintenanceHistoryDAO, long maintenanceHistoryId, PurgeConfig config,
      PurgeCumulativeMetrics purgeMetrics) {
    super(em, rm, options, maintenanceHistoryDAO, maintenanceHistoryId, config, purgeMetrics, LOG);
  }

  @Override
  public void purge() {
    // The working sets exist only for one purge() call and are nulled in finally, so every helper
    // that reads them is valid only while runPurge() is running.
    this.lpRelationsToDelete = Sets.newHashSet();
    this.physicalEntitiesToDelete = Sets.newHashSet();
    try {
      runPurge();
    } finally {
      this.lpRelationsToDelete = null;
      this.physicalEntitiesToDelete = null;
    }
  }

  private void runPurge() {
    int numRelationsChanged = 0, numEntitiesChanged = 0;
    updateMaintenanceStage(Stage.PHYSICAL_OPERATIONS);

    // Step #1: Find Logical-Physical relationships.
    // Build a (filtered) list of endpoints2 and relation IDs from relations of type
    // LOGICAL_PHYSICAL, but excluding relations that are user specified or unlinked. We
    // include yarn, mapreduce relationships (execution)
    // Those endpoints2 will be the physical entities we will purge (unless filtered later)
    // and the relations that, if ep2 is still to be purged, will be deleted.
    String rQuery = createLogicalPhysicalQuery().getQueryString();

    LOG.info("Collecting logical-physical relations");
    SolrResultSetIterator iterator = getRelations(rQuery, ID, EP2_IDS).iterator();

    // A batch is processed once either the relations or the entities reach commitBatchSize.
    while (iterator.hasNext()) {
      SolrDocument doc = (SolrDocument) iterator.next();
      // Relation ids are kept as strings, the form passed to rm.deleteByIds in commit().
      lpRelationsToDelete.add(doc.getFieldValue(ID).toString());
      @SuppressWarnings("unchecked")
      Collection<Long> ep2Ids = (Collection<Long>) PersistUtils.getFieldValues(doc, EP2_IDS);
      // Duplicate endpoint ids across relations collapse in the set.
      physicalEntitiesToDelete.addAll(ep2Ids);
      // A batch is flushed once either set reaches commitBatchSize. One relation can add several
      // ep2 ids, so the entity set can end up above commitBatchSize before the flush.
      if (lpRelationsToDelete.size() < commitBatchSize
          && physicalEntitiesToDelete.size() < commitBatchSize) {
        continue;
      }
      BatchResult batchResult = processBatch();
      numRelationsChanged += batchResult.numRelations;
      numEntitiesChanged += batchResult.numEntities;
    }

    // Flushes the remainder that never reached commitBatchSize. Nothing runs when both sets are
    // empty.
    if (lpRelationsToDelete.size() > 0 || physicalEntitiesToDelete.size() > 0) {
      BatchResult batchResult = processBatch();
      numRelationsChanged += batchResult.numRelations;
      numEntitiesChanged += batchResult.numEntities;
    }
    LOG.info("Purged/updated {} relations and {} entities", numRelationsChanged,
        numEntitiesChanged);
  }


  /** The result from processing a batch. */
  public static class BatchResult {
    public final int numEntities, numRelations;

    /**
     * Entities come before relations in the argument order.
     */
    public BatchResult(int numEntities, int numRelations) {
      this.numEntities = numEntities;
      this.numRelations = numRelations;
    }

  }

  /**
   * The crux: process a batch and commit it. This combines all the different sub-purges listed
   * below into a single commit step.
   * 
   * @return the processing result
   */
  private BatchResult processBatch() {
    int numRelations = 0;
    // Step #3: Process unlinked Oozie and remove those from the current set of (LP-based) executions
    updateMaintenanceMessage("Processing unlinked Oozie relations");
    processUnlinkedOozie();

    // Step #4: Delete Instance-of and flow relationships
    updateMaintenanceMessage("Deleting instance-of and flow relations");
    // Must run after processUnlinkedOozie(). That step removes kept executions from
    // physicalEntitiesToDelete, so their flow and instance-of relations are not deleted here.
    numRelations = deleteOtherRelations();

    // Step #5: Update Oozie-Action links
    updateMaintenanceMessage("Updating Oozie links");
    // At this point, physicalEntitiesToDelete excludes executions with unlinked Oozie (after step #3)
    numRelations += updateOozieLink();

    // Step #6: Purge
    updateMaintenanceMessage("Deletion completed, committing Solr data");
    commit();

    // Counts are taken before the sets are cleared. Relations are the ones deleted or updated in
    // steps 4-5, plus the LP relations still left after keepLPRelations removed the kept ones.
    BatchResult rs =
        new BatchResult(physicalEntitiesToDelete.size(), numRelations + lpRelationsToDelete.size());
    lpRelationsToDelete.clear();
    physicalEntitiesToDelete.clear();
    return rs;
  }

  /**
   * Delete the collected entities and relations, then commit both managers.
   */
  private void commit() {
    if (!physicalEntitiesToDelete.isEmpty()) {
      // Entities are deleted by query in chunks of 51200 ids, which bounds each in-clause.
      for (List<Long> partition : Iterables.partition(physicalEntitiesToDelete, 51200)) {
        EntitiesQuery q = SolrQueryBuilder.fromEntities();
        em.deleteByQuery(q.id.in(partition).terms().getQueryString());
      }
      purgeMetrics
          .addEntitiesDeleted(Stage.PHYSICAL_OPERATIONS, physicalEntitiesToDelete.size());
    }
    if (!lpRelationsToDelete.isEmpty()) {
      rm.deleteByIds(lpRelationsToDelete);
      purgeMetrics.addRelationsDeleted(Stage.PHYSICAL_OPERATIONS, lpRelationsToDelete.size());
    }
    // Both managers are committed even when both sets are empty, because steps 4-5 may have staged
    // relation changes.
    rm.commit(true);
    em.commit(true);
  }

  /**
   * Query for automatic, logical-physical relations, which are not unlinked.
   */
  @VisibleForTesting
  Filter createLogicalPhysicalQuery() {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    // Only automatic, still-linked LP relations whose endpoint2 is a YARN or MapReduce entity are
    // selected.
    return q.type.eq(RelationshipType.LOGICAL_PHYSICAL)
        .and(q.endpoint2SourceType.in(SourceType.YARN, SourceType.MAPREDUCE))
        .and(FilterUtils.not(q.userSpecified.isTrue()))
        .and(FilterUtils.not(q.unlinked.isTrue()));
  }

  /**
   * Query for the relation types that should be purged along with the given entities.
   */
  @VisibleForTesting
  Filter createOtherRelationsQuery(Collection<Long> entityIds) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    return q.type.in(RelationshipType.DATA_FLOW, RelationshipType.CONTROL_FLOW,
        RelationshipType.INSTANCE_OF).and(FilterUtils.not(q.userSpecified.isTrue()))
        .and(q.ep1Ids.in(entityIds).terms().or(q.ep2Ids.in(entityIds).terms()));
  }

  /**
   * Base query for Oozie PC relations.
   */
  @VisibleForTesting
  Filter createOoziePCQuery(boolean unlinked) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    // With unlinked true this matches unlinked Oozie parent-child relations. With false it matches
    // only the linked ones.
    return FilterUtils.not(q.userSpecified.isTrue())
        .and(q.type.eq(RelationshipType.PARENT_CHILD))
        .and(q.endpoint1SourceType.eq(SourceType.OOZIE))
        .and(unlinked ? q.unlinked.isTrue() : FilterUtils.not(q.unlinked.isTrue()));
  }

  /**
   * Process Oozie links that are no longer valid because of purged physical executions:
   * - Identify executions with unlinked Oozie (physicalEntitiesToDelete currently includes all
   * execution that would be purged).
   * - Keep all their logical-physical links.
   * - Keep their templates and the logical-physical links for the templates.
   */
  private void processUnlinkedOozie() {
    // Matches unlinked Oozie parent-child relations where a pending entity is the child. The
    // children are the executions to keep.
    Set<Long> physicalExecWithUnlinkedOozie = filterPhysicalExecForUnlinkedOozie();
    if (physicalExecWithUnlinkedOozie.isEmpty()) {
      return;
    }
    // Keep relevant LP relations
    keepLPRelations(physicalExecWithUnlinkedOozie);
    // Keep templates and their LP relations
    Set<Long> templatesWithUnlinkedOozie = getTemplates(physicalExecWithUnlinkedOozie);
    if (!templatesWithUnlinkedOozie.isEmpty()) {
      keepLPRelations(templatesWithUnlinkedOozie);
    }
  }

  /**
   * Identify physical executions with unlinked Oozie. Starting point is the set
   * physicalEntitiesToDelete; the matching physical executions are returned.
   * 
   * @return physical executions with unlinked oozie. Empty if none.
   */
  private Set<Long> filterPhysicalExecForUnlinkedOozie() {
    Filter queryBase = createOoziePCQuery(true);
    return getEndPoints(queryBase, physicalEntitiesToDelete,
        RelationshipRole.CHILD, false);
  }

  /**
   * Helper to get endpoints of the relations matching the base query and the given entities.
   * The queries run over partitions of the entity ids.
   * 
   * @param queryBase the base query
   * @param entityIds the entities from which we'll build the 'in' clause.
   * @param role the role to apply (note that inverse role can be specified via argument)
   * @param getInverse whether we should get the inverse role endpoints
   * @return the endpoints for the ep1 or ep2 field depending on the role and inverse usage.
   */
  private Set<Long> getEndPoints(Filter queryBase, Set<Long> entityIds, RelationshipRole role,
                                             boolean getInverse) {
    Set<Long> epIds = Sets.newHashSet();
    // A null or empty id set returns an empty set without querying Solr.
    if (CollectionUtils.isEmpty(entityIds)) {
      return epIds;
    }

    RelationsQuery q = SolrQueryBuilder.fromRelations();
    // The role's field filters the query; the returned values come from the inverse role's field
    // when getInverse is set. Roles that map to neither endpoint field throw IllegalArgumentException.
    SchemaField field = (getInverse ? role.getInverseRole() : role).getSchemaField();
    LongField queryField;
    switch (role.getSchemaField()) {
    case ENDPOINT1_IDS:
      queryField = q.ep1Ids;
      break;
    case ENDPOINT2_IDS:
      queryField = q.ep2Ids;
      break;
    default:
      throw new IllegalArgumentException("Invalid role " + role.name());
    }
    // Ids are queried in chunks of 51200 to bound the size of each in-clause.
    for (List<Long> part : Iterables.partition(entityIds, 51200)) {
      String query = queryBase.and(queryField.in(part).terms()).getQueryString();
      SolrResultSetIterator iterator = getRelations(query, ID, field.getFieldName()).iterator();
      while (iterator.hasNext()) {
        SolrDocument doc = (SolrDocument) iterator.next();
        @SuppressWarnings("unchecked")
        Collection<Long> curr =
            (Collection<Long>) PersistUtils.getFieldValues(doc, field.getFieldName());
        // Documents without the field add nothing.
        if (curr != null) {
          epIds.addAll(curr);
        }
      }
    }
    return epIds;
  }

  /**
   * Find the logical-physical relations associated with the given entities and remove them from
   * the relations to delete.
   * 
   * @param ids physical entity IDs whose logical relations we want to keep
   */
  private void keepLPRelations(Set<Long> ids) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    Filter lpQueryBase = createLogicalPhysicalQuery();
    for (List<Long> part : Iterables.partition(ids, 51200)) {
      String query = lpQueryBase.and(q.ep2Ids.in(part).terms()).getQueryString();
      SolrResultSetIterator iterator = getRelations(query, ID).iterator();
      while (iterator.hasNext()) {
        SolrDocument doc = (SolrDocument) iterator.next();
        lpRelationsToDelete.remove(doc.getFieldValue(ID).toString());
      }
    }
    // The given entities are kept as well.
    physicalEntitiesToDelete.removeAll(ids);
  }

  /**
   * Retrieve the list of all templates associated with the given instance ids.
   * 
   * @param instanceIds instance ids
   * @return associated template ids
   */
  private Set<Long> getTemplates(Set<Long> instanceIds) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    Filter queryBase =
        q.type.eq(RelationshipType.INSTANCE_OF).and(FilterUtils.not(q.userSpecified.isTrue()));
    // Uses the inverse of ENDPOINT2 as the role for instance-of relations.
    return getEndPoints(queryBase, instanceIds, RelationshipRole.ENDPOINT2, true);
  }

  /**
   * Delete relations other than logical-physical ones.
   */
  private int deleteOtherRelations() {
    Set<Long> toDelete = Sets.newHashSet();
    int deleted = 0;
    // Each id in the partition appears twice in the query, once for ep1Ids and once for ep2Ids. So
    // 25600 ids give 51200 terms, the same bound used by the other in-clauses.
    for (List<Long> partition : Iterables.partition(physicalEntitiesToDelete, 25600)) {
      SolrResultSetIterator iterator =
          getRelations(createOtherRelationsQuery(partition).getQueryString(), SchemaField.ID.getFieldName())
              .iterator();
      while (iterator.hasNext()) {
        SolrDocument doc = (SolrDocument) iterator.next();
        toDelete.add((Long) doc.getFieldValue(ID));
        // Relations are sent for deletion in chunks of commitBatchSize. They are committed only by
        // commit() at the end of the batch.
        if (toDelete.size() >= commitBatchSize) {
          rm.deleteByIds(FluentIterable.from(toDelete).transform(Functions.toStringFunction())
              .toList());
          deleted += toDelete.size();
          purgeMetrics.addRelationsDeleted(Stage.PHYSICAL_OPERATIONS, toDelete.size());
          toDelete.clear();
        }
      }
    }
    if (toDelete.size() > 0) {
      rm.deleteByIds(FluentIterable.from(toDelete).transform(Functions.toStringFunction()).toList());
      deleted += toDelete.size();
      purgeMetrics.addRelationsDeleted(Stage.PHYSICAL_OPERATIONS, toDelete.size());
    }
    return deleted;
  }

  /**
   * Update Oozie to Action relations.
   * 
   * @return number of relations processed
   */
  private int updateOozieLink() {
    Filter query = createOoziePCQuery(false);
    RelationUpdater relationUpdater =
        new RelationUpdater(rm, options.getSolrBatchSize(), options.getSolrBatchSize());
    RelationUpdater.UpdateResult rs =
        relationUpdater.updateRelationForEntities(physicalEntitiesToDelete, RelationshipRole.CHILD,
            query);
    // Relation updates are committed before the Oozie purge runs on the returned endpoints.
    rm.commit(true);
    purgeMetrics.addRelationsDeleted(Stage.PHYSICAL_OPERATIONS, rs.numDeleted);

    // Run the Oozie purge on the endpoints returned by the update
    new PurgeOozieOperations(rs.endpointIds, purgeMetrics, Stage.PHYSICAL_OPERATIONS, em, rm)
        .purge();
    // Both deleted and updated relations count toward the batch total, but only deletions go to
    // the metrics.
    return rs.numDeleted + rs.numUpdated;
  }

}
