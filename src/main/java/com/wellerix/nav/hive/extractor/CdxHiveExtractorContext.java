/*
 * Holds the objects shared across one CDX Hive integration task: the generators, the options, the
 * source manager, a mutable current transaction and a map from Source to extractor run ID.
 * getExtractorRunId finds a run ID by source ID, creating and caching one on a miss. The
 * transaction is the only field that changes after construction, so getTransaction returns null
 * until setTransaction has been called.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.UtilityIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Optional;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Context object to encapsulate common objects and values needed across
 * the CDX HMS integration process.
 */
class CdxHiveExtractorContext {
  private final SequenceGenerator sequenceGenerator;
  private final Map<Source, String> sourceToExtractorRunId;
  private final HiveIdGenerator hiveIdGenerator;
  private final NavOptions options;
  private Transaction transaction;
  private final SourceManager srcMgr;
  private static final Logger LOG = LoggerFactory.getLogger(CdxHiveExtractorContext.class);


  public CdxHiveExtractorContext(SequenceGenerator sequenceGenerator,
          HiveIdGenerator hiveIdGenerator,
          Map<Source, String> sourceToExtractorRunId,
          NavOptions options, SourceManager srcMgr) {
    this.sequenceGenerator = sequenceGenerator;
    this.hiveIdGenerator = hiveIdGenerator;
    this.sourceToExtractorRunId = sourceToExtractorRunId;
    this.options = options;
    this.srcMgr = srcMgr;
  }

  public SequenceGenerator getSequenceGenerator() {
    return this.sequenceGenerator;
  }

  public String getExtractorRunId(long sourceId) {
    // The map is keyed by Source objects, so lookup by ID is a linear scan that compares IDs as
    // long values.
    for (Map.Entry<Source, String> entry : this.sourceToExtractorRunId.entrySet()) {
      if (entry.getKey().getId().longValue() == sourceId) {
        return entry.getValue();
      }
    }
    // We searched the map but didn't find an extractorRunId for this source
    // Create a new one
    Source source = srcMgr.getSource(sourceId);
    String extractorRunId = UtilityIdGenerator.getNextExtractorRunId(source);
    sourceToExtractorRunId.put(source, extractorRunId);
    return extractorRunId;
  }

  public HiveIdGenerator getHiveIdGenerator() {
    return this.hiveIdGenerator;
  }

  public NavOptions getOptions() {
    return this.options;
  }

  /**
   * The argument is passed as an identity to getTransientSourceByIdentity, and absent is returned
   * when that gives null.
   */
  public Optional<Long> getSourceIdForIdentity(String sourceId) {
    Source source = srcMgr.getTransientSourceByIdentity(sourceId);
    return source != null ? Optional.of(source.getId()) : Optional.<Long>absent();
  }

  public void setTransaction(Transaction transaction) {
    this.transaction = transaction;
  }

  public Transaction getTransaction() {
    return this.transaction;
  }

  /**
   * Read from the CDX options on every call, not cached.
   */
  public int getMaxPollSize() {
    return getOptions().getCDXOptions().getMaxPollSize();
  }
}
