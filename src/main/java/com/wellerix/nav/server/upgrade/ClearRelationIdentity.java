/*
 * Removes the string identity from every relation that still has one, re-adding the rewritten
 * relations to the relation index in batches, committing now and then, and finishing with one
 * commit and an optimize.
 */
package com.wellerix.nav.server.upgrade;

import com.wellerix.nav.utils.UpgradeProgressInfo;
import com.wellerix.nav.utils.solr.SolrResultSet;
import com.wellerix.nav.utils.solr.SolrResultSetIterator;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearRelationIdentity extends AbstractSolrUpgrade {

  private static final Logger LOG = LoggerFactory.getLogger(ClearRelationIdentity.class);

  public ClearRelationIdentity(int ordinal) {
    super(ordinal, new UpgradeProgressInfo.UpgradeProgressInfoStep(ordinal,
        "Remove relation string identity."));
  }

  @Override
  protected void upgrade() throws Exception {
    List<SolrInputDocument> relations = Lists.newLinkedList();

    int numRelations = 0;
    // The query matches only relations that still have an identity, so relations already cleared
    // are not read again.
    SolrResultSet rs = getRelations("identity:[* TO *]");
    SolrResultSetIterator<SolrDocument> it = rs.iterator();
    Long start = Instant.now().getMillis();

    while (it.hasNext()) {
      numRelations++;

      SolrDocument relation = it.next();
      SolrInputDocument updatedRelation = toSolrInputDocument(relation);
      updatedRelation.setField(IDENTITY, null);
      relations.add(updatedRelation);

      // Flushes after every numRowsToBatch relations (with 1000: after the 1000th, 2000th, and so
      // on) and after the last relation, so a final partial batch is still written.
      if ((numRelations % numRowsToBatch == 0) || !it.hasNext()) {
        relationSolrServer.add(relations);
        Long end = Instant.now().getMillis();
        logEstimatedTimeAndUpdateProgressMsg(LOG,
            "Upgraded {} of {} relations. Estimated time remaining for this step is {}",
            numRelations, it.getNumFound(), start, end);
        relations.clear();
        // Commits only when the running total at a flush is an exact multiple of
        // solrCommitBatchSize; the commit after the loop covers the rest.
        if (numRelations % solrCommitBatchSize == 0) {
          commit(relationSolrServer);
        }
      }
    }
    relationSolrServer.commit();
    relationSolrServer.optimize(true, false);
    logAndUpdateProgressMsg(LOG, "Processed {} relations successfully.", it.getNumFound());
  }
}
