/*
 * Runs a batch of lineage graphs through per-graph query extractors inside one shared transaction.
 * The subclass's getExtractor builds each extractor from the transaction, the graph and the
 * context. After all graphs run, the transaction is soft-committed. On any exception it logs,
 * rolls back and rethrows, and the transaction is closed in every case.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.persist.TransactionFactory;
import com.wellerix.nav.pushextractor.PushExtractor;
import com.wellerix.nav.pushextractor.PushExtractorQueryExtractor;
import com.wellerix.nav.pushextractor.model.LineageGraphShim;
import com.wellerix.nav.utils.NavUtils;
import com.google.common.base.Throwables;

import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPushExtractor<T extends PushExtractorContext> implements PushExtractor {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractPushExtractor.class);

  private final T context;
  private final TransactionFactory tf;

  public AbstractPushExtractor(T context, TransactionFactory tf) {
    this.context = context;
    this.tf = tf;
  }

  public boolean extract(Collection<LineageGraphShim> graphs) {
    boolean successful = false;
    Transaction trans = tf.createTransaction();
    try {
      trans.begin();
      for(LineageGraphShim graph: graphs) {
        PushExtractorQueryExtractor graphExtractor = getExtractor(trans, graph, context);
        graphExtractor.extract();
      }
      trans.softCommit();
      successful = true;
    } catch (Exception ex) {
      LOG.error(this.getClass().getName() + " Error extracting query.", ex);
      NavUtils.rollbackQuietly(trans);
      // Throwables.propagate always throws, wrapping checked exceptions, so extract returns true
      // on success and otherwise throws; it never returns false.
      Throwables.propagate(ex);
    } finally {
      IOUtils.closeQuietly(trans);
    }
    return successful;
  }

  abstract protected PushExtractorQueryExtractor getExtractor(Transaction trans, LineageGraphShim graph, T context);
}
