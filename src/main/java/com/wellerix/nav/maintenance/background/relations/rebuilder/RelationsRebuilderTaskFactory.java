/*
 * Spring component that builds a new list of three relation-rebuilding tasks on each newTasks
 * call: HDFS parent-child, MapReduce/Sqoop and Pig. All three share the same injected manager
 * factories, source manager, state store, sequence generator and options. The read batch size is
 * fixed at SOLR_BATCH_SIZE, while the commit batch size comes from the injected options.
 */
package com.wellerix.nav.maintenance.background.relations.rebuilder;

import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.maintenance.background.BackgroundTask;
import com.wellerix.nav.maintenance.background.BackgroundTaskFactory;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
/**
 * Creates tasks for building relations for different entity types.
 */
public class RelationsRebuilderTaskFactory implements BackgroundTaskFactory {

  /** Max entities to read from solr in each batch. */
  private static final int SOLR_BATCH_SIZE = 10000;

  private final ElementManagerFactory emf;
  private final RelationManagerFactory rmf;
  private final ExtractorStateStore store;
  /**
   * Two NavOptions are injected. This one supplies only the commit batch size, and navOptions is
   * passed on to each task.
   */
  private final NavOptions options;
  private SourceManager sourceManager;
  private SequenceGenerator sequenceGenerator;
  private NavOptions navOptions;

  @Autowired
  public RelationsRebuilderTaskFactory(RelationManagerFactory rmf,
      ElementManagerFactory emf, ExtractorStateStore store, NavOptions options,
      SourceManager sourceManager, SequenceGenerator sequenceGenerator,
      NavOptions navOptions) {
    this.rmf = rmf;
    this.emf = emf;
    this.store = store;
    this.options = options;
    this.sourceManager = sourceManager;
    this.navOptions = navOptions;
    this.sequenceGenerator = sequenceGenerator;
  }

  @Override
  public Collection<BackgroundTask> newTasks() {
    // The cast sets the element type of ImmutableList.of to BackgroundTask rather than the first
    // task's concrete class.
    ImmutableList<BackgroundTask> tasks = ImmutableList.of(
        (BackgroundTask) new HDFSPCRelationsBuilder(rmf, emf,
            sourceManager, store, SOLR_BATCH_SIZE,
            options.getSolrCommitBatchSize(), sequenceGenerator, navOptions),
        new MRSqoopRelationsRebuilder(rmf, emf,
            sourceManager, store, SOLR_BATCH_SIZE,
            options.getSolrCommitBatchSize(), sequenceGenerator, navOptions),
        new PigRelationsRebuilder(rmf, emf,
            sourceManager, store, SOLR_BATCH_SIZE,
            options.getSolrCommitBatchSize(), sequenceGenerator, navOptions));
    return tasks;
  }
}
