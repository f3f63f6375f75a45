/*
 * Finds hive query execution documents that have no engine type and sets the engine type to MR on
 * each one. The documents are read in pages from the element index and written back in groups of
 * numRowsToBatch. Commits happen along the way, and there is a final commit and optimize at the
 * end.
 */
package com.wellerix.nav.server.upgrade;

import com.wellerix.nav.extractors.model.EngineType;
import com.wellerix.nav.utils.UpgradeProgressInfo;
import com.wellerix.nav.utils.solr.SolrResultSet;
import com.wellerix.nav.utils.solr.SolrResultSetIterator;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * During upgrade scans for HIVEQUERY_EXECUTION entities without any engine info
 * and sets it to MAPREDUCE.
 */
public class HiveQueryEngineAttribute extends AbstractSolrUpgrade {

  private static final Logger LOG = LoggerFactory.getLogger(HiveQueryEngineAttribute.class);
  /**
   * This matches documents whose internalType is hv_query_exec and that have no engineType value
   * at all, so documents that already carry any engine are left alone.
   */
  private static final String HIVEQUERY_ENGINETYPE_NULL_QUERY =
      "+internalType:hv_query_exec -engineType:[* TO *]";

  public HiveQueryEngineAttribute(int ordinal) {
    super(ordinal, new UpgradeProgressInfo.UpgradeProgressInfoStep(ordinal,
        "Updating execution engine for hive query execution entities."));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void upgrade() throws Exception {
    long numHQueryExecutions = 0;
    List<SolrInputDocument> hQueryExecutions = Lists.newLinkedList();
    SolrQuery solrQuery = new SolrQuery(HIVEQUERY_ENGINETYPE_NULL_QUERY);

    SolrResultSet rs = new SolrResultSet(elementSolrServer,
        /**fetchAll */true,
        solrQuery, numRowsToBatch);
    SolrResultSetIterator<SolrDocument> it = rs.iterator();

    while (it.hasNext()) {
      SolrDocument hQueryExec = it.next();
      numHQueryExecutions++;

      /**
       * engineType = MAPREDUCE
       */
      hQueryExec.setField(ENGINE_TYPE, EngineType.MR);
      hQueryExecutions.add(ClientUtils.toSolrInputDocument(hQueryExec));
      // This writes the pending group only when the count reaches a multiple of numRowsToBatch or
      // no document is left. For example, with numRowsToBatch 100 and 250 matches, groups are sent
      // at 100, 200 and 250.
      if ((numHQueryExecutions % numRowsToBatch != 0) && it.hasNext()) {
        continue;
      }

      elementSolrServer.add(hQueryExecutions);
      logAndUpdateProgressMsg(LOG, "Upgraded {} of {} hQueryExecutions",
          numHQueryExecutions, it.getNumFound());
      // This check only runs when a group is written, so a commit happens when the count is a
      // multiple of both sizes or the last count happens to be one. For example, with 100 and 250,
      // commits happen at 500 and 1000.
      if (numHQueryExecutions % solrCommitBatchSize == 0) {
        AbstractSolrUpgrade.commit(elementSolrServer);
      }

      // A fresh list is used after each add, so the group just sent is not changed afterwards.
      hQueryExecutions = Lists.newLinkedList();
    }

    // The last commit covers any documents written since the last periodic commit. optimize(true,
    // false) waits for the flush but not for a new searcher.
    elementSolrServer.commit();
    elementSolrServer.optimize(true, false);
    logAndUpdateProgressMsg(LOG, "Processed all {} hQueryExecutions successfully.",
        it.getNumFound());

  }
}
