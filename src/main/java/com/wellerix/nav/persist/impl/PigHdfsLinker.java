package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.DeploymentType;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This linker associates data flow relations between entities produced by PIG operation executions
 * and the HDFS entities they read from / write to.
 */
class PigHdfsLinker extends MRHdfsLinker {
  private static final Logger LOG = LoggerFactory.getLogger(PigHdfsLinker.class);


  public PigHdfsLinker(LinkerContext context, Set<Long> onPremHdfsSourceIds,
                       DeploymentType deploymentType) {
    super(context, onPremHdfsSourceIds, deploymentType);
  }

  @Override
  protected Optional<OperationExecution> getOperationExecutionEntity(Relation relation,
      Long nonFsEntityId) {
    Relation.RelationshipType relationType = relation.getType();
    // Only DATA_FLOW relations are expected here; any other type throws IllegalArgumentException.
    Preconditions.checkArgument(relationType == Relation.RelationshipType.DATA_FLOW,
        "Unknown relation type: " + relationType);
    // The non-filesystem endpoint id is looked up directly as an operation execution.
    return linkerDao.getOpExec(nonFsEntityId);
  }

  /**
   * The ep1 side covers HDFS-to-Pig relations and passes true to addClusterTypeFilter. The ep2
   * side covers the reverse direction and passes false.
   */
  @Override
  protected Filter getEp1QueryForSourceType() {
    // HDFS path -> PIG operation execution
    return LinkerUtil.addClusterTypeFilter(linkerDao.getHdfsToSourceType(SourceType.PIG),
        getOnPremHdfsSourceIds(), true, getDeploymentType());
  }
  
  @Override
  protected Filter getEp2QueryForSourceType() {
    // PIG operation execution -> HDFS path
    return LinkerUtil.addClusterTypeFilter(linkerDao.getSourceTypeToHdfs(SourceType.PIG),
        getOnPremHdfsSourceIds(), false, getDeploymentType());
  }

  /**
   * Both source-id filters are null; Pig relations are selected by source type alone.
   */
  @Override
  protected Filter getEp1QueryForSourceId() {
    // source id is not used
    return null;
  }

  @Override
  protected Filter getEp2QueryForSourceId() {
    // source id is not used
    return null;
  }
  
}
