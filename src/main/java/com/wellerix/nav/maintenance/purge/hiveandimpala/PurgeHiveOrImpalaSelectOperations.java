/*
 * Defines a purge stage that targets Hive and Impala operation entities with no outputs, building
 * on the shared purge base class. The constructor passes the collaborators and the stage to the
 * base class, then sets the graph delete options. identifyOperations supplies the filter that
 * picks the operations.
 */
package com.wellerix.nav.maintenance.purge.hiveandimpala;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.maintenance.MaintenanceHistoryDAO;
import com.wellerix.nav.maintenance.purge.common.GraphDeleteOptions;
import com.wellerix.nav.maintenance.purge.common.PurgeConfig;
import com.wellerix.nav.maintenance.purge.common.PurgeCumulativeMetrics;
import com.wellerix.nav.maintenance.purge.common.PurgeOperationsBase;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.MaintenanceHistory;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clean up hive and impala operations that don't have outputs.
 */
public class PurgeHiveOrImpalaSelectOperations extends PurgeOperationsBase {

  private final static Logger LOG = LoggerFactory.getLogger(PurgeHiveOrImpalaSelectOperations.class);

  public PurgeHiveOrImpalaSelectOperations(
    ElementManager em,
    RelationManager rm,
    NavOptions navOptions,
    MaintenanceHistoryDAO maintenanceHistoryDAO,
    long maintenanceHistoryId,
    PurgeCumulativeMetrics purgeMetrics,
    PurgeConfig config) {

    super(
      em,
      rm,
      navOptions,
      maintenanceHistoryDAO,
      MaintenanceHistory.Stage.DELETE_HIVE_AND_IMPALA_SELECT_OPERATIONS,
      maintenanceHistoryId,
      config,
      purgeMetrics,
      LOG);

    // Incoming data-flow and control-flow relations into executions and sub-operations are
    // deleted, outgoing data-flow relations from executions are kept, sub-operation trees are
    // processed, and custom subtree deletion is off.
    this.graphDeleteOptions =
      GraphDeleteOptions
        .builder()
        .setDeleteIncomingDFRelsIntoOpEx(true)
        .setDeleteOutgoingDFRelsFromOpEx(false)
        .setDeleteIncomingDFRelsIntoSubOp(true)
        .setDeleteIncomingCFRelsIntoOpEx(true)
        .setDeleteIncomingCFRelsIntoSubOp(true)
        .setShouldProcessSubOperationTree(true)
        .setCustomDeleteLogicForOpExeSubTree(false)
        .build();
  }

  @Override
  protected final Filter identifyOperations() {
    final EntitiesQuery eq = SolrQueryBuilder.fromEntities();
    // The source-type alternatives are grouped into one OR, so the OPERATION type and
    // missing-outputs conditions apply to both Hive and Impala matches.
    Filter filter = eq.type.eq(EntityType.OPERATION)
      .and(eq.sourceType.eq(SourceType.HIVE).or(eq.sourceType.eq(SourceType.IMPALA)))
      .and(eq.outputs.isNull());
    return filter;
  }

  @Override
  protected final void deleteOpExSubTreeUsingCustomLogic(Set<Long> opExeIds) {
    // Custom subtree deletion is switched off in the constructor options, so this hook throws
    // instead of deleting anything.
    throw new IllegalStateException("deleteOpExSubTreeUsingCustomLogic not imeplemented by class");
  }
}
