/*
 * Spring component that builds Solr-backed relation managers. The autowired constructor supplies a
 * default thread factory and delegates to the test-visible constructor. That constructor passes
 * the relation store, options and thread factory to the base factory and keeps the store and
 * sequence generator. createRelationManager hands these to each new manager, together with the
 * batched-documents queue and commit handler from the base factory's getters.
 */
package com.wellerix.nav.persist.impl;

import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.ThreadFactory;

import javax.inject.Named;

import org.apache.solr.client.solrj.SolrServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * {@link RelationManagerFactory} implementation backed by Solr
 */
@Component
public class RelationManagerFactoryImpl extends AbstractSolrManagerFactory implements RelationManagerFactory {
  private static Logger LOG = LoggerFactory.getLogger(RelationManagerFactoryImpl.class);
  private final SolrServer relationStore;
  private final SequenceGenerator sequenceGenerator;


  /**
   *
   * @param relationStore Solr relation collection
   * @param options {@link NavOptions} instance
   * @param sequenceGenerator {@link SequenceGenerator} instance
   */
  @Autowired
  public RelationManagerFactoryImpl(@Named("relationStore") SolrServer relationStore, NavOptions options, SequenceGenerator sequenceGenerator) {
    // The thread factory comes from the inherited newDefaultThreadFactory helper, using the same
    // name that is given to the base factory.
    this(relationStore, options, sequenceGenerator, newDefaultThreadFactory("RelationManager"));
  }

  @VisibleForTesting
  public RelationManagerFactoryImpl(SolrServer relationStore,
                                    NavOptions options,
                                    SequenceGenerator sequenceGenerator,
                                    ThreadFactory threadFactory) {
    // The base factory also receives the store. The field keeps its own reference so it can be
    // passed to each created manager.
    super("RelationManager", relationStore, options, threadFactory);
    this.relationStore = relationStore;
    this.sequenceGenerator = sequenceGenerator;
  }

  @Override
  public RelationManager createRelationManager() {
    // Each call creates a new RelationManagerImpl rather than reusing one.
    return new RelationManagerImpl(relationStore,
        getOptions(), sequenceGenerator, getBatchedDocumentsQueue(), getSolrCommitHandler());
  }
}
