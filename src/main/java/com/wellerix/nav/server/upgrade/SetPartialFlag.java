/*
 * Marks HDFS directory-to-directory data flow relations as partial when their first endpoint is
 * not marked deleted. upgrade pages through linked DATA_FLOW relations that are not yet partial.
 * It gathers relations until their endpoint1 ids reach numRowsToBatch or the results run out.
 * updateRelations then looks up the deleted flags of the batch's endpoints in the element index
 * and adds the changed relations to the relation index. That index is committed after every batch,
 * then committed and optimized at the end.
 */
package com.wellerix.nav.server.upgrade;

import com.wellerix.nav.utils.UpgradeProgressInfo;
import com.wellerix.nav.utils.solr.SolrResultSet;
import com.wellerix.nav.utils.solr.SolrResultSetIterator;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetPartialFlag extends AbstractSolrUpgrade {

  private static final Logger LOG = LoggerFactory.getLogger(SetPartialFlag.class);

  public SetPartialFlag(int ordinal) {
    super(ordinal, new UpgradeProgressInfo.UpgradeProgressInfoStep(ordinal,
            "Fix partial flag for hdfs directory relations."));
  }

  @Override
  protected void upgrade() throws Exception {
    int totalRelationsFetched = 0;
    SolrQuery query = new SolrQuery("endpoint1Type:DIRECTORY AND "
                                    + "endpoint2Type:DIRECTORY AND "
                                    + "unlinked:false AND "
                                    + "NOT partial:true AND "
                                    + "type:DATA_FLOW");
    SolrResultSet rs = new SolrResultSet(relationSolrServer, false, query, numRowsToBatch);
    SolrResultSetIterator<SolrDocument> it = rs.iterator();
    Collection<Object> ep1Ids = Lists.newLinkedList();
    Collection<SolrDocument> relations = Lists.newLinkedList();
    while (it.hasNext()) {
      totalRelationsFetched++;
      SolrDocument relation = it.next();
      relations.add(relation);
      ep1Ids.addAll(relation.getFieldValues(ENDPOINT1_IDS));
      // Batch size is counted in endpoint1 ids, not relations: with numRowsToBatch 1000 and one id
      // per relation a batch holds 1000 relations, and fewer when relations carry several ids.
      if (ep1Ids.size() < numRowsToBatch && it.hasNext()) {
        continue;
      }

      updateRelations(relations, ep1Ids);
      ep1Ids.clear();
      relations.clear();

      logAndUpdateProgressMsg(LOG, "Processed {} of {} relations", totalRelationsFetched, it.getNumFound());

      // Commit to Solr after each batch.
      AbstractSolrUpgrade.commit(relationSolrServer);
    }

    logAndUpdateProgressMsg(LOG, "Processed {} relations, committing and optimizing solr index.", it.getNumFound());
    relationSolrServer.commit();
    // optimize(true, false) waits for the flush but not for a new searcher.
    relationSolrServer.optimize(true, false);
    logAndUpdateProgressMsg(LOG, "Processed all {} relations successfully.", it.getNumFound());
  }

 private void updateRelations(Collection<SolrDocument> relations, Collection<Object> epIds)
            throws Exception {
      Collection<SolrInputDocument> updatedRelations =
          Lists.newArrayListWithCapacity(relations.size());
      // Relations whose first endpoint is not deleted are marked as partial.
      Map<Object, Object> deletedStatus = getDeletedStatus(epIds);

      for (SolrDocument relation : relations) {
        // Only the first endpoint1 value is looked up.
        Object ep1Id = relation.getFieldValues(ENDPOINT1_IDS).iterator().next();
        Object deleted = deletedStatus.get(ep1Id);
        // isNotTrue also accepts null, so an endpoint missing from the element index, or one
        // without a deleted value, still gets its relation marked partial; only true leaves the
        // relation unchanged.
        if (BooleanUtils.isNotTrue((Boolean) deleted)) {
            SolrInputDocument updatedRelation = toSolrInputDocument(relation);

            updatedRelation.setField(PARTIAL, Boolean.TRUE);
            updatedRelations.add(updatedRelation);
        }
      }

      if (!updatedRelations.isEmpty()) {
        relationSolrServer.add(updatedRelations);
      }
    }


    /**
     * Look up if some entities are marked as deleted.
     *
     * @param epIds the entities.
     * @return the deleted status for the request entities.
     */
    private Map<Object, Object> getDeletedStatus(Collection<Object> epIds) {
      Map<Object, Object> ret = Maps.newHashMap();
      // Ids are sent 50,000 per terms query.
      Iterable<List<Object>> partitions = Iterables.partition(epIds, 50000);
      for (Collection<Object> partition : partitions) {
        SolrQuery solrQuery = new SolrQuery(
                "{!terms f=identity}" + Joiner.on(",").join(partition));
        // Only identity and deleted are returned, so the map goes from each identity to its
        // deleted value.
        solrQuery.setFields(new String[]{IDENTITY, DELETED});
        SolrResultSet rs = new SolrResultSet(elementSolrServer, true, solrQuery, this.numRowsToBatch);
        for (SolrDocument entity : rs) {
          ret.put(
              entity.getFieldValue(IDENTITY),
              entity.getFieldValue(DELETED));
        }
      }
      return ret;
    }

    @Override
    public boolean isApplicable(int currentOrdinal) {
      return false;
    }

}
