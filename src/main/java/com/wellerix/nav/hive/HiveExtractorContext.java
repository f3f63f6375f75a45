/*
 * Gathers what a Hive extraction needs into one object: the Hadoop configuration, the Hive source
 * with its HDFS and S3 sources, the persistence factories, the ID generators, the filters, the
 * state store, the run ID, the scheduler state and the counters. Every field is final and set once
 * in the constructor, and each getter hands back the stored reference unchanged. Two members are
 * built here rather than passed in: a TransactionFactory made from the given element and relation
 * manager factories, and a new HiveExtractorReporter, so each context has its own reporter.
 */
package com.wellerix.nav.hive;

import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.hive.extractor.HiveCounters;
import com.wellerix.nav.hive.extractor.HiveExtractorReporter;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.TransactionFactory;
import com.wellerix.nav.scheduler.NavSchedulerState;
import com.wellerix.nav.server.NavOptions;

/**
 * HiveExtractorContext represents a class that stores object
 * needed by the HMMS extractor.
 *
 */
public class HiveExtractorContext {
  private final HadoopConfiguration config;
  private final Source source;
  private final Source hdfsSource;
  private final Source s3Source;
  private final ElementManagerFactory emf;
  private final RelationManagerFactory rmf;
  private final NavOptions options;
  private final HiveIdGenerator hiveIdGenerator;
  private final SequenceGenerator sequenceGenerator;
  private final EntityFilters filters;
  private final ExtractorStateStore stateStore;
  private final String extractorRunId;
  private final HiveExtractorReporter reporter;
  private final HiveCounters counters;
  private final TransactionFactory tf;
  private final NavSchedulerState schedulerState;

  /**
   * Arguments are stored without null checks, so a null argument is simply returned later by its
   * getter. The parameter order differs from the field order, with schedulerState coming before
   * counters.
   */
  public HiveExtractorContext(HadoopConfiguration config,
                              Source source,
                              Source hdfsSource,
                              Source s3Source,
                              ElementManagerFactory emf,
                              RelationManagerFactory rmf,
                              NavOptions options,
                              HiveIdGenerator hiveIdGenerator,
                              SequenceGenerator sequenceGenerator,
                              EntityFilters filters,
                              ExtractorStateStore stateStore,
                              String extractorRunId,
                              NavSchedulerState schedulerState,
                              HiveCounters counters) {
    this.config = config;
    this.source = source;
    this.hdfsSource = hdfsSource;
    this.s3Source = s3Source;
    this.emf = emf;
    this.rmf = rmf;
    // Built from the same emf and rmf that getEmf and getRmf return, so transactions from
    // getTransactionFactory work over those same factories.
    this.tf = new TransactionFactory(emf, rmf);
    this.options = options;
    this.hiveIdGenerator = hiveIdGenerator;
    this.sequenceGenerator = sequenceGenerator;
    this.filters = filters;
    this.stateStore = stateStore;
    this.extractorRunId = extractorRunId;
    // Unlike the other collaborators, the reporter is not supplied by the caller: each context
    // creates its own, and the only way to reach it is getReporter.
    this.reporter = new HiveExtractorReporter();
    this.counters = counters;
    this.schedulerState = schedulerState;
  }

  public HiveCounters getCounters() {
    return counters;
  }

  public HadoopConfiguration getConfig() {
    return config;
  }

  public Source getSource() {
    return source;
  }

  public Source getHdfsSource() {
    return hdfsSource;
  }

  public Source getS3Source() {
    return s3Source;
  }

  public ElementManagerFactory getEmf() {
    return emf;
  }

  public RelationManagerFactory getRmf() {
    return rmf;
  }

  public NavOptions getOptions() {
    return options;
  }

  public HiveIdGenerator getHiveIdGenerator() {
    return hiveIdGenerator;
  }

  public SequenceGenerator getSequenceGenerator() {
    return sequenceGenerator;
  }

  public EntityFilters getFilters() {
    return filters;
  }

  public ExtractorStateStore getStateStore() {
    return stateStore;
  }

  /**
   * The caller's string, stored as given; nothing here generates or checks it.
   */
  public String getExtractorRunId() {
    return extractorRunId;
  }

  public HiveExtractorReporter getReporter() {
    return reporter;
  }

  /**
   * Returns the factory built in the constructor, not a caller-supplied one.
   */
  public TransactionFactory getTransactionFactory() {
    return tf;
  }

  public NavSchedulerState getSchedulerState() {
    return schedulerState;
  }

}
