package com.wellerix.nav.extract;

import com.wellerix.nav.core.model.DbUrl;
import com.wellerix.nav.core.model.SourceIdGenerator;
import com.google.common.base.Optional;

/**
 * The older scheme that keys the sources of a cluster by the cluster's name. It has no metastore
 * sources.
 */
public class ClusterNameBasedSourceIdGenerator extends SourceIdGenerator {

  @Override
  public Optional<String> generateHMSSourceIdentity(DbUrl dbUrl) {
    return Optional.absent();
  }
}
