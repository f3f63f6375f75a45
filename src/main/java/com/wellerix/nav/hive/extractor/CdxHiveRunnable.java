package com.wellerix.nav.hive.extractor;

import com.wellerix.cdx.extractor.model.Entity;
import com.wellerix.cdx.extractor.model.hive.HMetastoreEntity;
import com.wellerix.nav.extract.AbstractServiceTask;
import com.wellerix.nav.persist.CDXTransaction;
import com.wellerix.nav.persist.CDXTransactionFactory;
import com.wellerix.nav.utils.NavUtils;
import com.wellerix.nav.utils.SourceNotFoundException;
import com.google.common.base.Optional;

import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread that executes CDX Hive extraction.
 */
public class CdxHiveRunnable extends AbstractServiceTask {

  // CdxProcessor to create entities
  private final CdxHiveProcessor processor;
  private final CdxHiveExtractorContext context;
  private final CdxHivePoller poller;
  private final CDXTransactionFactory tf;

  private static final Logger LOG =
      LoggerFactory.getLogger(CdxHiveRunnable.class);

  public CdxHiveRunnable(CdxHiveProcessor processor,
      CdxHiveExtractorContext context, CdxHivePoller poller,
      String cdxStreamName, CDXTransactionFactory tf) {
    super(cdxStreamName, cdxStreamName);
    this.processor = processor;
    this.context = context;
    this.poller = poller;
    this.tf = tf;
  }

  private int pollSize() {
    return context.getMaxPollSize();
  }

  @Override
  public void run() {
    int count = 0;
    CDXTransaction transaction = null;

    try {
      // new CDX transaction
      transaction = tf.createTransaction();
      // begin new CDX transaction
      transaction.begin();
      // The processor reads the transaction from the context, including its cache eviction
      // listener.
      context.setTransaction(transaction);

      // This runs at most pollSize polls. For example, a size of 100 allows 100 entities, and the
      // size is re-read each iteration.
      while (count++ < pollSize()) {
        // Get a meta entity from HMS
        Optional<Entity> e = poller.poll();
        // An empty poll ends the run early, and the work so far is still committed.
        if (!e.isPresent()) {
          break;
        }
        processor.process(Collections.singleton((HMetastoreEntity) e.get()));
      }
      // done processing, commit all work
      processor.endProcessing(transaction);
    } catch (SourceNotFoundException ex) {
      // Give up on these messages; they will get processed on next run
      LOG.info("Not processing these messages, will wait for next extractor run");
      LOG.debug("Exception", ex);
      // Only the processor caches are reset here. The transaction is not rolled back explicitly,
      // only closed in finally.
      processor.rollbackProcessing();
    } catch (Exception ex) {
      LOG.error("Error extracting HMS data", ex);
      processor.rollbackProcessing();
      NavUtils.rollbackQuietly(transaction);
    } finally {
      // NOTE - needs to close the transaction, otherwise it's stuck in an
      // unfinished state
      IOUtils.closeQuietly(transaction);
    }
  }
}
