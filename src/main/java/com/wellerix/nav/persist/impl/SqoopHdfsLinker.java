/*
 * Links Sqoop with HDFS using source-type queries for HDFS-to-Sqoop and Sqoop-to-HDFS relations.
 * The cluster-type filter takes the on-prem HDFS source ids and the deployment type given at
 * construction.
 */
package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.DeploymentType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.solr.filter.Filter;

import java.util.Set;

class SqoopHdfsLinker extends MRHdfsLinker {

  public SqoopHdfsLinker(LinkerContext context, Set<Long> onPremHdfsSourceIds,
      DeploymentType deploymentType) {
    super(context, onPremHdfsSourceIds, deploymentType);
  }

  @Override
  protected Filter getEp1QueryForSourceType() {
    return LinkerUtil.addClusterTypeFilter(this.linkerDao.getHdfsToSourceType(SourceType.SQOOP),
        getOnPremHdfsSourceIds(), true, getDeploymentType());
  }

  @Override
  protected Filter getEp2QueryForSourceType() {
    return LinkerUtil.addClusterTypeFilter(this.linkerDao.getSourceTypeToHdfs(SourceType.SQOOP),
        getOnPremHdfsSourceIds(), false, getDeploymentType());
  }

  /**
   * Both source-id queries return null. This linker defines only the source-type queries above.
   */
  @Override
  protected Filter getEp1QueryForSourceId() {
    return null;
  }

  @Override
  protected Filter getEp2QueryForSourceId() {
    return null;
  }
}
