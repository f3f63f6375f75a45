/*
 * Runs one polling cycle of the Hive extractor with an adaptive wait. A persisted
 * HiveExtractorWaitState decides whether this cycle extracts at all. If it does, database
 * extraction and deletion handling run inside one transaction, using inherited fields set just
 * before extractDatabases, and the HiveExtractorState is saved only after commit. Whether changes
 * were found then resets or lengthens the wait, which is saved on every path.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.hive.HiveExtractorContext;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.utils.NavUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.primitives.Ints;

import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class indicating Hive: the full hive implementation of
 * {@link AbstractHiveExtractor}.
 *
 */
public class HiveExtractor extends AbstractHiveExtractor {
  private static final Logger LOG = LoggerFactory.getLogger(
      AbstractHiveExtractor.class);
  
  public HiveExtractor(HiveExtractorContext hiveExtractorContext) {
    super(hiveExtractorContext);
  }
  
  /**
   * Runs an extraction pass against HMS, backing off while no changes are found.
   */
  @Override
  @VisibleForTesting
  void run(HiveMetaStoreClient metastore, HiveExtractorDao dao) {
    boolean hasChanges;

    HiveExtractorWaitState waitState = loadState(HiveExtractorWaitState.class);
    if (waitState == null) {
      waitState = new HiveExtractorWaitState();
    }
    if (!waitState.shouldExtract()) {
      LOG.info("Skipping Hive extraction due to non-zero wait period.");
      // The wait state is saved before returning so that it persists to the next cycle.
      saveState(waitState);
      return;
    }
    HiveExtractorState state = loadState(HiveExtractorState.class);
    if (state == null) {
      state = new HiveExtractorState();
    }
    Transaction trans = null;
    hasChanges = false;
    try {
      // Set up transaction
      trans = context.getTransactionFactory().createTransaction();
      trans.begin();

      // Set object variables necessary for workflow
      this.metastore = metastore;
      this.dao = dao;
      this.state = state;
      this.trans = trans;

      // Start the workflow
      extractDatabases();

      hasChanges = state.hasChanges();
      if (hasChanges) {
        handleDeletedElements(state, trans);
      }

      trans.commit();

      // Runs only after a successful commit; on an exception the state is not saved, and the next
      // run loads the previously saved state.
      state.setExtractionLevel(HiveExtractorState.ExtractionLevel.NONE);
      saveState(state);
    } catch (Exception ex) {
      LOG.error("Navigator Internal error. ", ex);
      NavUtils.rollbackQuietly(trans);
    } finally {
      IOUtils.closeQuietly(trans);
    }
    // We backoff if the previous run had no changes.
    if (hasChanges) {
      LOG.trace("Changes detected in metastore, resetting wait.");
      waitState.reset();
    } else {
      long max = TimeUnit.SECONDS.toMillis(context.getOptions().getExtractorHiveMaxWait());
      long period = TimeUnit.SECONDS.toMillis(
          context.getOptions().getExtractorPollPeriodSecs());
      long maxWait;
      // maxWait is the number of poll periods needed to cover the maximum wait, rounded up. A max
      // of 300 s with a period of 60 s gives 5, and a max of 100 s with a period of 30 s gives
      // ceil(3.33) = 4. A period longer than the max gives 0, and checkedCast throws if the count
      // exceeds the int range.
      if (period > max) {
        maxWait = 0;
      } else {
        maxWait = (long) Math.ceil((double) max / period);
      }
      waitState.backoff(Ints.checkedCast(maxWait));
      LOG.trace("No metastore changes detected, enabling wait.");
    }
    saveState(waitState);
  }

}
