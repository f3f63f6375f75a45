/*
 * Bundles what one MapReduce metadata extraction run needs: filters, state store, extractor list,
 * counters, id generators, options and source manager, plus a reporter and an operation map that
 * each instance creates for itself. The element and relation managers are not stored. They are
 * read through the transaction on every call, so they always come from the transaction given to
 * the constructor. The operation map is handed out by reference, so every caller that holds this
 * context reads and writes the same map.
 */
package com.wellerix.nav.mapreduce;

import com.wellerix.nav.core.model.Operation;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * CommonMRExtractorContext is responsible for capturing all the properties
 * that are needed for extracting MR metadata.
 */
public class CommonMRExtractorContext {
  private final EntityFilters filters;
  private final ExtractorStateStore stateStore;
  private final List<JobExtractor> mrExtractors;
  private final MRCounters mrCounters;
  private final MRIdGenerator mrIdGenerator;
  private final SequenceGenerator sequenceGenerator;
  private final NavOptions options;
  private final SourceManager sourceManager;
  private MRReporter reporter;
  /**
   * Starts empty, and getOperationMap returns this same map, so entries one caller adds are seen
   * by every other user of the context.
   */
  private Map<String, Operation> operationIdMap = Maps.newHashMap();
  private Transaction transaction;

  public CommonMRExtractorContext(Transaction transaction,
      EntityFilters filters, ExtractorStateStore stateStore,
      List<JobExtractor> mrExtractors, MRCounters mrCounters,
      MRIdGenerator mrIdGenerator, SequenceGenerator sequenceGenerator,
      NavOptions options, SourceManager sourceManager) {
    this.filters = filters;
    this.stateStore = stateStore;
    // The given list is copied, so later changes the caller makes to it do not reach this context.
    // A null list becomes an immutable empty list: getMrExtractors never returns null, but the
    // list it returns may reject additions.
    this.mrExtractors = (mrExtractors != null) ? Lists.newArrayList(mrExtractors) : Collections.<JobExtractor>emptyList();
    this.mrCounters = mrCounters;
    this.mrIdGenerator = mrIdGenerator;
    this.sequenceGenerator = sequenceGenerator;
    this.options = options;
    this.transaction = transaction;
    this.sourceManager = sourceManager;
    // Each context builds its own reporter; none is passed in.
    this.reporter = new MRReporter();
  }

  public MRReporter getReporter() {
    return reporter;
  }

  /**
   * Resolved through getTransaction on each call rather than cached.
   */
  public ElementManager getEm() {
    return getTransaction().getEm();
  }

  public RelationManager getRm() {
    return getTransaction().getRm();
  }

  public EntityFilters getFilters() {
    return filters;
  }

  public ExtractorStateStore getStateStore() {
    return stateStore;
  }

  public List<JobExtractor> getMrExtractors() {
    return mrExtractors;
  }

  public MRCounters getMrCounters() {
    return mrCounters;
  }

  public MRIdGenerator getMrIdGenerator() {
    return mrIdGenerator;
  }

  public SequenceGenerator getSequenceGenerator() {
    return sequenceGenerator;
  }

  public NavOptions getOptions() {
    return options;
  }

  public SourceManager getSourceManager() {
    return sourceManager;
  }

  public Map<String, Operation> getOperationMap() {
    return operationIdMap;
  }

  public Transaction getTransaction() {
    return transaction;
  }
}
