/*
 * Bundles the collaborators handed in at construction: the source and its manager, id generators,
 * state store, batch size, poll period, run and instance identifiers, a bucket id cache and a
 * utility object. The constructor creates a transaction from the element and relation manager
 * factories and begins it at once, so getEm and getRm return the managers of an already open
 * transaction. destroy closes that transaction; every other getter returns a constructor argument
 * unchanged.
 */
package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.persist.TransactionFactory;
import com.wellerix.nav.s3.extractor.S3BucketIdCache;
import com.google.common.annotations.VisibleForTesting;

import java.util.UUID;

@VisibleForTesting
public class LinkerContext {
  private final Transaction transaction;
  private final Source source;
  private final int numParentsInBatch;
  private final int extractorPollPeriod;
  private final SourceManager srcMgr;
  private final HdfsIdGenerator hdfsIdGenerator;
  private final SequenceGenerator sequenceGenerator;
  private final ExtractorStateStore stateStore;
  private final String extractorRunId;
  private final UUID instanceId;
  private final S3BucketIdCache bucketIdCache;
  private final LinkerUtil linkerUtil;

  public LinkerContext(Source source, SourceManager srcMgr,
      ElementManagerFactory emf, RelationManagerFactory rmf,
      HdfsIdGenerator hdfsIdGenerator, SequenceGenerator sequenceGenerator,
      ExtractorStateStore stateStore, int numParentsInBatch,
      int extractorPollPeriod, String extractorRunId, UUID instanceId,
      S3BucketIdCache bucketIdCache, LinkerUtil linkerUtil) {
    this.source = source;
    // Each context gets its own new transaction, begun before the constructor returns.
    TransactionFactory tf = new TransactionFactory(emf, rmf);
    this.transaction = tf.createTransaction();
    this.numParentsInBatch = numParentsInBatch;
    transaction.begin();
    this.srcMgr = srcMgr;
    this.sequenceGenerator = sequenceGenerator;
    this.hdfsIdGenerator = hdfsIdGenerator;
    this.stateStore = stateStore;
    this.extractorRunId = extractorRunId;
    this.instanceId = instanceId;
    this.bucketIdCache = bucketIdCache;
    this.linkerUtil = linkerUtil;
    this.extractorPollPeriod = extractorPollPeriod;
  }

  /**
   * Returns the element manager of the transaction that destroy closes.
   */
  public ElementManager getEm() {
    return transaction.getEm();
  }

  public RelationManager getRm() {
    return transaction.getRm();
  }

  /**
   * Closes the single transaction opened in the constructor; the managers from getEm and getRm
   * belong to it.
   */
  public void destroy() {
    transaction.close();
  }

  public int getNumParentsInBatch() {
    return numParentsInBatch;
  }

  public int getExtractorPollPeriod() {
    return extractorPollPeriod;
  }

  public Source getSource() {
    return source;
  }

  public SourceManager getSourceManager() {
    return srcMgr;
  }

  public HdfsIdGenerator getHdfsIdGenerator() {
    return hdfsIdGenerator;
  }

  public ExtractorStateStore getStateStore() {
    return stateStore;
  }

  public SequenceGenerator getSequenceGenerator() {
    return sequenceGenerator;
  }

  public String getExtractorRunId() {
    return extractorRunId;
  }

  public UUID getInstanceId() {
    return instanceId;
  }

  public S3BucketIdCache getBucketIdCache() {
    return bucketIdCache;
  }

  public Transaction getTransaction() {
    return transaction;
  }

  public LinkerUtil getLinkerUtil() {
    return linkerUtil;
  }
}
