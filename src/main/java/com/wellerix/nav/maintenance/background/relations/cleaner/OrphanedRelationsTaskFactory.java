/*
 * Spring component that builds, as background tasks, the three orphaned-relation cleaners for
 * parent-child, logical-physical and flow relations with HDFS endpoints. Each call to newTasks
 * creates new instances, and all of them share the injected managers and state store.
 */
package com.wellerix.nav.maintenance.background.relations.cleaner;

import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.maintenance.background.BackgroundTask;
import com.wellerix.nav.maintenance.background.BackgroundTaskFactory;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Used to create {@link BackgroundTask}s for deleting
 * relations with endpoints of source type HDFS which are not present.
 * This factory creates three different tasks to clean the broken relations.
 * Specifically, it creates:
 *  - HdfsPCRelationCleaner
 *  - HdfsLPRelationCleaner
 *  - HdfsFlowRelationCleaner
 */
@Component
public class OrphanedRelationsTaskFactory implements BackgroundTaskFactory {

  /**
   * Injected collaborators, handed unchanged to every cleaner that newTasks creates.
   */
  private final RelationManagerFactory rmf;
  private final ElementManagerFactory emf;
  private final ExtractorStateStore store;
  /**
   * Read on each newTasks call, so the commit batch size and query range size are taken when the
   * tasks are created.
   */
  private final NavOptions options;

  @Autowired
  public OrphanedRelationsTaskFactory(RelationManagerFactory rmf,
                                      ElementManagerFactory emf,
                                      ExtractorStateStore store,
                                      NavOptions options) {
    this.rmf = rmf;
    this.emf = emf;
    this.store = store;
    this.options = options;
  }

  @Override
  public Collection<BackgroundTask> newTasks() {
    // Returns an immutable list in the order PC, LP, Flow. Every cleaner gets the fixed Solr batch
    // size of 10000, plus the same commit batch size and cleaner query range size from the
    // options; the range size fills the dataRangeSize parameter.
    return ImmutableList.of(
            new HdfsPCRelationCleaner(rmf, emf, store, 10000L,
                    options.getSolrCommitBatchSize(),
                    options.getCleanersQueryRangeSize()),
            new HdfsLPRelationCleaner(rmf, emf, store, 10000L,
                    options.getSolrCommitBatchSize(),
                    options.getCleanersQueryRangeSize()),
            new HdfsFlowRelationCleaner(rmf, emf, store, 10000L,
                    options.getSolrCommitBatchSize(),
                    options.getCleanersQueryRangeSize()));
  }

}
