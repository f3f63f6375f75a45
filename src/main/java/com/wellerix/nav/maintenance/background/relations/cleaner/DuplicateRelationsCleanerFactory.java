package com.wellerix.nav.maintenance.background.relations.cleaner;

import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.maintenance.background.BackgroundTask;
import com.wellerix.nav.maintenance.background.BackgroundTaskFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates a background task to clean up duplicate Spark DATA_FLOW relations.
 *
 * The task finds DATA_FLOW relations with a Spark endpoint, detects duplicates by hashing their
 * endpoints, and for each duplicate deletes all DATA_FLOW relations connected to the Spark endpoint
 * except the one retained relation. The delete query uses the following fields:
 *    -type: DATA_FLOW
 *    -the Spark endpoint's id field (endpoint1 or endpoint2)
 *    -id: the id of the relation that is retained
 *
 *    Sample query:
 *    +type:DATA_FLOW +ep1Ids:123 -id:45
 */
@Component
public class DuplicateRelationsCleanerFactory implements BackgroundTaskFactory {

  private final RelationManagerFactory rmf;
  private final ExtractorStateStore store;
  private final NavOptions options;

  @Autowired
  public DuplicateRelationsCleanerFactory(RelationManagerFactory rmf, ExtractorStateStore store,
      NavOptions options) {
    this.rmf = rmf;
    this.store = store;
    this.options = options;
  }

  /**
   * Each call creates one new task instance.
   */
  @Override
  public Collection<BackgroundTask> newTasks() {
    return ImmutableList.<BackgroundTask>of(new DuplicateSparkRelationsCleaner(rmf, store, options));
  }
}
