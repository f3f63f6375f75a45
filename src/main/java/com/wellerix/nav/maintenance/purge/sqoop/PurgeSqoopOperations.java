package com.wellerix.nav.maintenance.purge.sqoop;

import com.wellerix.nav.core.model.Entity;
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

public class PurgeSqoopOperations extends PurgeOperationsBase {
  private static final Logger LOG = LoggerFactory.getLogger(PurgeSqoopOperations.class);

  public PurgeSqoopOperations(ElementManager em,
      RelationManager rm, NavOptions navOptions,
      MaintenanceHistoryDAO maintenanceHistoryDAO,
      long maintenanceHistoryId, PurgeCumulativeMetrics purgeMetrics,
      PurgeConfig config) {
    super(em, rm, navOptions, maintenanceHistoryDAO,
      MaintenanceHistory.Stage.SQOOP_OPERATIONS, maintenanceHistoryId, config,
        purgeMetrics, LOG);

    // Data flow relations in both directions are removed with each op exec. Incoming data flow
    // into sub-operations and all control flow relations are kept.
    graphDeleteOptions = GraphDeleteOptions.builder()
        .setDeleteIncomingDFRelsIntoOpEx(true)
        .setDeleteOutgoingDFRelsFromOpEx(true)
        .setDeleteIncomingDFRelsIntoSubOp(false)
        .setDeleteIncomingCFRelsIntoOpEx(false)
        .setDeleteIncomingCFRelsIntoSubOp(false)
        .setShouldProcessSubOperationTree(true).build();
  }

  @Override
  protected final Filter identifyOperations() {
    EntitiesQuery eq = SolrQueryBuilder.fromEntities();
    Filter filter = eq.type.eq(EntityType.OPERATION).and(
        eq.sourceType.eq(SourceType.SQOOP));
    return filter;
  }

  /**
   * Prunes out those opExecs that have a data flow endpoint which still
   * exists.
   */
  @Override
  protected final Set<Long>
    applySourceSpecificOpExeFilter(Set<Long> opExecIdsToDel) {
    // Each id is listed twice in the relation filter, once per endpoint side, so halving the chunk
    // keeps the filter near commitBatchSize terms. For example, 1000 gives chunks of 500 ids and
    // 1000 terms. commitBatchSize must be at least 2, because a chunk size of 0 makes partition
    // throw.
    Iterable<List<Long>> sets = Iterables.partition(opExecIdsToDel,
                                                    commitBatchSize / 2);
    Set<Long> resultantSet = Sets.newHashSet();
    for (List<Long> subSet: sets) {
      resultantSet.addAll(applySourceSpecificOpExeFilterImpl(Sets.newHashSet(
              subSet)));
    }
    return resultantSet;
  }

  /**
   * Removes from the given set, and returns it, every op exec with at least one data flow endpoint
   * that still exists.
   */
  private Set<Long> applySourceSpecificOpExeFilterImpl(Set<Long> opExecIdsToDel) {
    RelationsQuery rq = SolrQueryBuilder.fromRelations();
    Filter filter = rq.type.eq(Relation.RelationshipType.DATA_FLOW).and(
                rq.ep1Ids.in(opExecIdsToDel).terms().or(rq.ep2Ids
                        .in(opExecIdsToDel).terms()));

    Iterator<? extends Relation> relItr = rm.query(filter).iterator();
    //map target id to the sqoop op ids it is related to
    Map<Long, Set<Long>> entityToSqoopEntityMap = Maps.newHashMap();
    //carry target ids read from relations until the batch size is hit, then look them up and clear this set.
    Set<Long> entityIds = Sets.newHashSet();
    while(relItr.hasNext()) {
      Relation relation = relItr.next();
      Collection<Long> ep1Ids = relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT1);
      Collection<Long> ep2Ids = relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT2);
      //The sqoop id is on one side of the relation; map every id on the
      // other side to it.
      Iterator<Long> targetIdsItr;
      Long srcId;
      // The op exec may sit on either side. When ENDPOINT1 is not Sqoop, the Sqoop id is taken
      // from ENDPOINT2. getOnlyElement throws unless that side holds exactly one id.
      if(relation.getEndPointSourceType(Relation.RelationshipRole.ENDPOINT1).equals(SourceType.SQOOP)) {
        targetIdsItr = ep2Ids.iterator();
        srcId = Iterables.getOnlyElement(ep1Ids);
      } else {
        targetIdsItr = ep1Ids.iterator();
        srcId = Iterables.getOnlyElement(ep2Ids);
      }
      while (targetIdsItr.hasNext()) {
        Long tgtId = targetIdsItr.next();
        Set<Long> sqoopIds = entityToSqoopEntityMap.get(tgtId);
        if (sqoopIds == null) {
          sqoopIds = Sets.newHashSet();
          entityToSqoopEntityMap.put(tgtId, sqoopIds);
        }
        sqoopIds.add(srcId);
        entityIds.add(tgtId);
        //so that the last batch is processed if the total number of relations is less than the commit batch size.
        if (entityIds.size() == commitBatchSize || (!targetIdsItr.hasNext() && !relItr.hasNext())) {
          // Only ids that still exist come back, and each one keeps its mapped op execs out of the
          // delete set.
          Set<? extends Entity> existingHdfsEntities = em.findByLongIds(entityIds);
          for (Entity hdfsEntity: existingHdfsEntities) {
            Set<Long> sqoopOpEx = entityToSqoopEntityMap.get(hdfsEntity.getId());
            opExecIdsToDel.removeAll(sqoopOpEx);
          }
          entityIds.clear();
        }
      }
    }
    return opExecIdsToDel;
  }

  @Override
  protected final void deleteOpExSubTreeUsingCustomLogic(Set<Long> opExeIds) {
    // The Sqoop options never set custom subtree deletion, so this path only fails.
    throw new IllegalStateException("deleteOpExSubTreeUsingCustomLogic not imeplemented by class");
  }

}
