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
 * The task finds DATA_FLOW relations with a Spark endpoint, detects possible duplicates by hashing
 * their endpoints, and for each one retains one relation and deletes the other relations of the
 * same pass on that Spark endpoint whose other endpoint holds the same ids.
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
