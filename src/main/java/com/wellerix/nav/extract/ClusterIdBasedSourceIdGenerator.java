package com.wellerix.nav.extract;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.nav.core.model.SourceIdGenerator;

/**
 * Keys the sources of a cluster by the cluster's instance identity (its UUID), so that renaming
 * a cluster keeps its sources.
 */
public class ClusterIdBasedSourceIdGenerator extends SourceIdGenerator {

  private final ClusterIdGenerator clusterIdGenerator;

  /**
   * Without a cluster id generator, only identities from a cluster key can be made.
   */
  public ClusterIdBasedSourceIdGenerator() {
    this(null);
  }

  public ClusterIdBasedSourceIdGenerator(ClusterIdGenerator clusterIdGenerator) {
    this.clusterIdGenerator = clusterIdGenerator;
  }

  @Override
  public String generateSourceIdentity(ApiCluster cluster, String serviceName) {
    return generateSourceIdentityInternal(
        clusterIdGenerator.generateClusterInstanceIdentity(cluster), serviceName);
  }
}
