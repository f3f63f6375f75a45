package com.wellerix.nav.pushextractor;

import com.wellerix.nav.pushextractor.model.LineageGraphShim;

import java.util.Collection;

/**
 * One instance is registered per cluster and service pair in PushExtractorManager.
 */
public interface PushExtractor {

  /**
   * Extract lineage from the given lineage graph and persists into the database.
   */
  boolean extract(Collection<LineageGraphShim> graphs);
}
