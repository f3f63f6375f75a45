/*
 * Links Spark relations on Altus-deployed clusters. The ep1 and ep2 queries take the unlinked
 * input-to-Spark and Spark-to-output relations and add a cluster-type filter. Unlinked HDFS
 * endpoints are turned into proxy entities here. Every other source type goes to the inherited
 * handling.
 */
package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.DeploymentType;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import java.util.Set;

public class SparkLinkerForTransientCluster extends SparkLinker {
  public SparkLinkerForTransientCluster(LinkerContext context, Set<Long> onPremHdfsSources) {
    super(context, onPremHdfsSources);
  }

  @Override
  protected Filter getEp1QueryForSourceId() {
    // The boolean is true for the ep1 query and false for the ep2 query below. Both pass the
    // on-prem HDFS source ids and the ALTUS deployment type.
    return LinkerUtil.addClusterTypeFilter(
        this.linkerDao.getUnlinkedInputToSparkRelations(), getOnPremHdfsSources(),
        true, DeploymentType.ALTUS);
  }

  @Override
  protected Filter getEp2QueryForSourceId() {
    return LinkerUtil.addClusterTypeFilter(
        this.linkerDao.getUnlinkedSparkToOutputRelations(), getOnPremHdfsSources(),
        false, DeploymentType.ALTUS);
  }

  @Override
  protected Set<? extends Entity> getUnlinkedEntities(SparkDataFlowRelation sparkRelation) {
    if (!SourceType.HDFS.equals(sparkRelation.getUnlinkedSourceType())) {
      return super.getUnlinkedEntities(sparkRelation);
    } else {
      Set<Entity> ret = Sets.newHashSet();

      // Each unlinked id is used as an HDFS path. Ids for which createProxyEntity returns an
      // absent Optional are skipped, so the result can be smaller than the id list, or empty.
      for (String path : sparkRelation.getUnlinkedIds()) {
        Optional<Entity> newEntity = LinkerUtil.createProxyEntity(
            context.getSequenceGenerator(),
            context.getSourceManager(),
            context.getEm(),
            path,
            sparkRelation.getUnlinkedRelation(),
            sparkRelation.getOtherRole()
        );
        if (newEntity.isPresent()) {
          ret.add(newEntity.get());
        }
      }
      return ret;
    }
  }
}
