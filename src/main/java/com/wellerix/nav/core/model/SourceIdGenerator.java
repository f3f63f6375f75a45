package com.wellerix.nav.core.model;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.nav.utils.MD5IdGenerator;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

/**
 * Builds source identities. A per-cluster source is keyed by its cluster and service name (here
 * the cluster is keyed by its name; subclasses key it otherwise); a global source by its name
 * alone; a Hive metastore source by the database it stores its metadata in.
 */
public class SourceIdGenerator {

  public String generateSourceIdentity(ApiCluster cluster, String serviceName) {
    return generateSourceIdentityInternal(cluster.getName(), serviceName);
  }

  public String generateSourceIdentity(String clusterName, String serviceName) {
    return generateSourceIdentityInternal(clusterName, serviceName);
  }

  public String generateSourceIdentityInternal(String clusterKey, String serviceName) {
    return MD5IdGenerator.generateIdentity(clusterKey, serviceName);
  }

  public String generateGlobalSourceIdentity(String name) {
    return MD5IdGenerator.generateIdentity(name);
  }

  /**
   * Identity of the metastore source from its database host, port, name and user; absent when the
   * host or the database name is not known.
   */
  public Optional<String> generateHMSSourceIdentity(DbUrl dbUrl) {
    if (Strings.isNullOrEmpty(dbUrl.getDbHost()) || Strings.isNullOrEmpty(dbUrl.getDbName())) {
      return Optional.absent();
    }
    return Optional.of(MD5IdGenerator.generateIdentity(dbUrl.getDbHost(), dbUrl.getDbPort(),
        dbUrl.getDbName(), dbUrl.getDbUser()));
  }
}
