/*
 * Marks every HDFS element that is not yet deleted as deleted by sending a Solr atomic update for
 * each document. The query asks only for the identity field, because the update only needs the
 * key. Each document is added on its own. Progress is logged every numRowsToBatch documents, and a
 * commit is made every solrCommitBatchSize documents and after the last one, followed by a final
 * commit and optimize.
 */
package com.wellerix.nav.server.upgrade;

import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.UpgradeProgressInfo;
import com.wellerix.nav.utils.solr.SolrResultSet;
import com.wellerix.nav.utils.solr.SolrResultSetIterator;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This upgrade will mark all current hdfs entities as deleted.
 */
public class MarkHDFSEntitiesDeleted extends AbstractSolrUpgrade {
  private static final Logger LOG = LoggerFactory.getLogger(MarkHDFSEntitiesDeleted.class);

  private final NavOptions config;

  /**
   * Mark all hdfs entites as deleted.
   * @param ordinal: unique ordinal for this upgrade.
   */
  public MarkHDFSEntitiesDeleted(int ordinal, NavOptions config) {
    super(ordinal, new UpgradeProgressInfo.UpgradeProgressInfoStep(ordinal,
        "Mark existing HDFS entities as deleted."));
    this.config = config;
  }

  @Override
  protected void upgrade() throws Exception {
    int numEntitiesFetched = 0;
    String query = "deleted:false AND sourceType:hdfs";
    SolrQuery solrQuery = new SolrQuery(query);
    // Fetching only the identity is enough, because the atomic "set" below changes only the
    // deleted field and keeps the other stored fields.
    solrQuery.setFields(IDENTITY);

    SolrResultSet rs = new SolrResultSet(elementSolrServer, true, solrQuery, numRowsToBatch);
    SolrResultSetIterator<SolrDocument> it = rs.iterator();

    // A single {"set": true} map is shared by every input document. It makes Solr replace the
    // deleted field instead of the whole document.
    Map<String, Object> value = Maps.newHashMap();
    value.put("set", true);

    while(it.hasNext()) {
      numEntitiesFetched++;
      SolrDocument entity = it.next();
      SolrInputDocument inputDoc = toSolrInputDocument(entity);
      inputDoc.setField(DELETED, value);
      elementSolrServer.add(inputDoc);

      // Progress is reported at multiples of numRowsToBatch and once more for the final entity.
      // For example, with 100 and 230 entities, it is reported at 100, 200 and 230.
      if ((numEntitiesFetched % numRowsToBatch == 0) || !it.hasNext()) {
        logAndUpdateProgressMsg(LOG, "Processed {} of {} entities",
            numEntitiesFetched, it.getNumFound());
      }
      // A commit is skipped unless the count is a multiple of solrCommitBatchSize or this is the
      // last entity.
      if ((numEntitiesFetched % solrCommitBatchSize != 0) && it.hasNext()) {
         continue;
      }
      AbstractSolrUpgrade.commit(elementSolrServer);
    }

    elementSolrServer.commit();
    elementSolrServer.optimize(true, false);
    logAndUpdateProgressMsg(LOG, "Processed all {} entities successfully.",
        it.getNumFound());
  }
}
