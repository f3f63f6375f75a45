/*
 * Plugs Hive query extraction into the generic push-extractor flow by supplying, for each
 * transaction, the extractor that walks a lineage graph and writes what it finds.
 */
package com.wellerix.nav.hive.hivequeryextractor.extractor;

import com.wellerix.nav.hive.extractor.AbstractPushExtractor;
import com.wellerix.nav.hive.hivequeryextractor.HiveQueryExtractorContext;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.persist.TransactionFactory;
import com.wellerix.nav.pushextractor.PushExtractorDao;
import com.wellerix.nav.pushextractor.PushExtractorQueryExtractor;
import com.wellerix.nav.pushextractor.model.LineageGraphShim;

/**
 * Implements AbstractPushExtractor by extracting lineage information.
 *
 */
public class HiveQueryPushExtractor extends AbstractPushExtractor<HiveQueryExtractorContext> {

  public HiveQueryPushExtractor(HiveQueryExtractorContext context,
      TransactionFactory txnFactory) {
    super(context, txnFactory);
  }

  /**
   * Builds a new HiveQueryExtractor on every call, with a DAO bound to the given transaction and
   * the graph taken out of the shim, so all its writes go through that transaction.
   */
  @Override protected PushExtractorQueryExtractor getExtractor(
      Transaction transaction, LineageGraphShim shim,
      HiveQueryExtractorContext context) {

    return new HiveQueryExtractor(context, new PushExtractorDao(transaction),
      shim.getLineageGraph());
  }

}
