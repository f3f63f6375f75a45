/*
 * Replaces the string propagatorId on relations with the long id of the relation it names. upgrade
 * pages through every relation that carries propagatorId and collects numRowsToBatch relations
 * with their propagator ids. It resolves those ids in one lookup against the relation index,
 * rewrites the batch and adds it back. Commits happen periodically, and once more with an optimize
 * after the last batch.
 */
package com.wellerix.nav.server.upgrade;

import com.wellerix.nav.utils.UpgradeProgressInfo;
import com.wellerix.nav.utils.solr.SolrResultSet;
import com.wellerix.nav.utils.solr.SolrResultSetIterator;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatePropagatorId extends AbstractSolrUpgrade {

  private static final Logger LOG = LoggerFactory.getLogger(UpdatePropagatorId.class);

  public UpdatePropagatorId(int ordinal) {
    super(ordinal, new UpgradeProgressInfo.UpgradeProgressInfoStep(ordinal,
            "Replace string identities in relations."));
  }

  @Override
  protected void upgrade() throws Exception {
    List<SolrInputDocument> relations = Lists.newLinkedList();
    // A set, so a propagator id shared by several relations in a batch is looked up once.
    Set<Object> relationIds = Sets.newHashSet();
    int numRelations = 0;

    SolrResultSet rs = getRelations("propagatorId:[* TO *]");
    SolrResultSetIterator<SolrDocument> it = rs.iterator();
    Long start = Instant.now().getMillis();

    while (it.hasNext()) {
      numRelations++;
      SolrDocument relation = it.next();

      Object propagatorId = relation.getFieldValue(PROPAGATOR_ID);
      relationIds.add(propagatorId);

      SolrInputDocument updatedRelation = toSolrInputDocument(relation);
      relations.add(updatedRelation);

      // A batch is processed when the count reaches a multiple of numRowsToBatch or at the last
      // relation.
      if (numRelations % numRowsToBatch != 0 && it.hasNext()) {
        continue;
      }

      Map<String, Long> relationIdMap = getRelationIds(relationIds);
      setPropagatorId(relations, relationIdMap);
      relationSolrServer.add(relations);

      Long end = Instant.now().getMillis();
      logEstimatedTimeAndUpdateProgressMsg(
          LOG, "Upgraded {} of {} relations. Estimated time remaining for this step is {}", numRelations,
          it.getNumFound(), start, end);

      relationIds.clear();
      relations.clear();

      // Periodically commit to Solr.
      if (numRelations % solrCommitBatchSize == 0) {
        // Checked only at batch ends, so with numRowsToBatch 1000 and solrCommitBatchSize 2500,
        // commits happen at 5000, 10000 and so on.
        AbstractSolrUpgrade.commit(relationSolrServer);
      }
    }

    relationSolrServer.commit();
    relationSolrServer.optimize(true, false);
    logAndUpdateProgressMsg(LOG, "Processed {} relations successfully.", it.getNumFound());
  }

  private Map<String, Long> getRelationIds(Set<Object> relationIds) throws Exception {
    Map<String, Long> ret = Maps.newHashMap();
    Iterable<List<Object>> partitions = Iterables.partition(relationIds, 51200);
    for (List<Object> partition : partitions) {
      // skipNulls drops null propagatorId values from the terms list.
      SolrQuery query = new SolrQuery(terms(IDENTITY, Joiner.on(",").skipNulls().join(partition)));
      // Rows equal the number of ids, so one response can hold a match for each.
      query.setRows(partition.size());
      query.setFields(IDENTITY, ID);
      // POST keeps the long term list out of the request URL.
      QueryResponse rsp = relationSolrServer.query(query, SolrRequest.METHOD.POST);
      for (SolrDocument relation : rsp.getResults()) {
        String id = (String)relation.getFieldValue(IDENTITY);
        Long longId = (Long)relation.getFieldValue(ID);
        ret.put(id, longId);
      }
    }
    return ret;
  }

  private void setPropagatorId(List<SolrInputDocument> relations, Map<String, Long> relationIdMap) {
    for (SolrInputDocument relation : relations) {
      Object propagatorId = relation.getFieldValue(PROPAGATOR_ID);
      // An id with no match gives null for the new field.
      relation.setField(PROPAGTR_ID, relationIdMap.get(propagatorId));
      relation.setField(PROPAGATOR_ID, null);
    }
  }
}
