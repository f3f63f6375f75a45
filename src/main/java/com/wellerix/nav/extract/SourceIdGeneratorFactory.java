package com.wellerix.nav.extract;

import com.wellerix.nav.core.model.SourceIdGenerator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Supplies the source id generator the server uses: sources keyed by cluster UUID.
 */
@Component
public class SourceIdGeneratorFactory {

  private final SourceIdGenerator sourceIdGenerator;

  @Autowired
  public SourceIdGeneratorFactory(ClusterIdGenerator clusterIdGenerator) {
    this.sourceIdGenerator = new ClusterIdBasedSourceIdGenerator(clusterIdGenerator);
  }

  public SourceIdGenerator getSourceIdGenerator() {
    return sourceIdGenerator;
  }
}
