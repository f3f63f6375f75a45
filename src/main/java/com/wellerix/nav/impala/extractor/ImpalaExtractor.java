/*
 * Ties the generic push-extractor flow to Impala. Each call to getExtractor creates a new
 * ImpalaQueryExtractor that writes through a PushExtractorDao bound to the given transaction and
 * reads the lineage graph unwrapped from the shim.
 */
package com.wellerix.nav.impala.extractor;

import com.wellerix.nav.hive.extractor.AbstractPushExtractor;
import com.wellerix.nav.impala.ImpalaExtractorContext;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.persist.TransactionFactory;
import com.wellerix.nav.pushextractor.PushExtractorDao;
import com.wellerix.nav.pushextractor.PushExtractorQueryExtractor;
import com.wellerix.nav.pushextractor.model.LineageGraphShim;

/**
 * Handles Impala lineage graphs.
 */
public class ImpalaExtractor extends AbstractPushExtractor<ImpalaExtractorContext> {

  public ImpalaExtractor(ImpalaExtractorContext context,
      TransactionFactory tf) {
    super(context, tf);
  }

  @Override
  protected PushExtractorQueryExtractor getExtractor(Transaction transaction,
      LineageGraphShim graph, ImpalaExtractorContext context) {
    return new ImpalaQueryExtractor(context, new PushExtractorDao(transaction),
        graph.getLineageGraph());
  }
}
