/*
 * Rewrites elements that lack srcId so their string identity references become long ids. A map
 * from source identity to id is loaded once from SOURCE elements. Elements are then read in
 * batches of numRowsToBatch. Each batch's first-class parent, workflow instance and workflow
 * identities are resolved in one lookup against the element index. setIdToElements writes the
 * long-id fields, clears the string fields and adds the batch back. Commits run periodically, and
 * once at the end with an optimize.
 */
package com.wellerix.nav.server.upgrade;

import com.wellerix.nav.utils.CommonUtils;
import com.wellerix.nav.utils.UpgradeProgressInfo;
import com.wellerix.nav.utils.solr.SolrResultSet;
import com.wellerix.nav.utils.solr.SolrResultSetIterator;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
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

/**
 * Replaces the string identity references in elements with the referenced elements' long ids.
 */
public class UpgradeElementIdentities extends AbstractSolrUpgrade {

  private static final Logger LOG = LoggerFactory.getLogger(UpgradeElementIdentities.class);

  public UpgradeElementIdentities(int ordinal) {
    super(ordinal, new UpgradeProgressInfo.UpgradeProgressInfoStep(ordinal,
            "Replace string identities in elements."));
  }

  @Override
  protected void upgrade() throws Exception {
    Map<String, Long> sourceIdMap = getSources();
    List<SolrInputDocument> elements = Lists.newLinkedList();
    Set<Object> entityIds = Sets.newHashSet();
    int numElements = 0;

    // Selects elements without srcId, the long source field this step writes.
    SolrResultSet rs = getElements("-srcId:[* TO *]");
    SolrResultSetIterator<SolrDocument> it = rs.iterator();
    Long start = Instant.now().getMillis();

    while (it.hasNext()) {
      numElements++;
      SolrDocument element = it.next();

      // Identities go into one set per batch, so repeated ones are queried once, and nulls are
      // kept out.
      Object firstClassParentId = element.getFieldValue(FIRST_CLASS_PARENT_IDENTITY);
      if (firstClassParentId != null) {
        entityIds.add(firstClassParentId);
      }
      Object wfInstId = element.getFieldValue(WF_INST_ID);
      if (wfInstId != null) {
        entityIds.add(wfInstId);
      }
      Collection<Object> wfIds = element.getFieldValues(WF_IDS);
      entityIds.addAll(CommonUtils.nullToEmptyCollection(wfIds));

      SolrInputDocument updatedElement = toSolrInputDocument(element);
      elements.add(updatedElement);

      // A batch ends at each multiple of numRowsToBatch or at the last element.
      if (numElements % numRowsToBatch != 0 && it.hasNext()) {
        continue;
      }

      Map<String, Long> entityIdMap = getEntityIds(entityIds);
      setIdToElements(elements, entityIdMap, sourceIdMap);
      elementSolrServer.add(elements);

      Long end = Instant.now().getMillis();
      logEstimatedTimeAndUpdateProgressMsg(
          LOG, "Upgraded {} of {} elements. Estimated time remaining for this step is {}", numElements, it.getNumFound(),
          start, end);

      entityIds.clear();
      elements.clear();

      // Periodically commit to Solr.
      if (numElements % solrCommitBatchSize == 0) {
        // Runs only when a batch end is also a multiple of solrCommitBatchSize; the final commit
        // covers any remainder.
        AbstractSolrUpgrade.commit(elementSolrServer);
      }
    }

    elementSolrServer.commit();
    elementSolrServer.optimize(true, false);
    logAndUpdateProgressMsg(LOG, "Processed all {} elements successfully.", it.getNumFound());
  }

  private Map<String, Long> getEntityIds(Set<Object> entityIds) throws Exception {
    Map<String, Long> ret = Maps.newHashMap();
    Iterable<List<Object>> partitions = Iterables.partition(entityIds, 51200);
    for (List<Object> partition : partitions) {
      // Nulls are skipped, and ids go in 51,200 per query with rows set to the partition size.
      SolrQuery query = new SolrQuery(terms(IDENTITY, Joiner.on(",").skipNulls().join(partition)));
      query.setRows(partition.size());
      query.setFields(IDENTITY, ID);
      QueryResponse rsp = elementSolrServer.query(query, SolrRequest.METHOD.POST);
      for (SolrDocument element : rsp.getResults()) {
        String id = (String)element.getFieldValue(IDENTITY);
        Long longId = (Long)element.getFieldValue(ID);
        ret.put(id, longId);
      }
    }
    return ret;
  }

  private void setIdToElements(List<SolrInputDocument> elements,
                               Map<String, Long> entityIdMap,
                               Map<String, Long> sourceIdMap) {

    for (SolrInputDocument element : elements) {
      Collection<Object> wfStrIds = CommonUtils.nullToEmptyCollection(element.getFieldValues(WF_IDS));
      Set<Long> wfLongIds = Sets.newHashSetWithExpectedSize(wfStrIds.size());
      for (Object wfId : wfStrIds) {
        // Unresolved workflow ids are dropped: with wfIds [a, b] and only a mapping to 7,
        // WORKFLOW_IDS becomes {7}.
        if (entityIdMap.containsKey(wfId)) {
          wfLongIds.add(entityIdMap.get(wfId));
        }
      }
      element.setField(WORKFLOW_IDS, wfLongIds);
      element.setField(WF_IDS, null); // Get rid of old string identity field

      Object sourceId = element.getFieldValue(SOURCE_ID);
      // Resolved from the source map loaded at the start, not from the batch lookup; no match
      // gives null.
      element.setField(SRC_ID, sourceIdMap.get(sourceId));
      element.setField(SOURCE_ID, null); // Get rid of old string identity field

      Object wfInstId = element.getFieldValue(WF_INST_ID);
      // Single-valued references with no match give null rather than being dropped.
      element.setField(WORKFLOW_INST_ID, entityIdMap.get(wfInstId));
      element.setField(WF_INST_ID, null); // Get rid of old string identity field

      Object firstClassParentId = element.getFieldValue(FIRST_CLASS_PARENT_IDENTITY);
      element.setField(FIRST_CLASS_PARENT_ID, entityIdMap.get(firstClassParentId));
      element.setField(FIRST_CLASS_PARENT_IDENTITY, null); // Get rid of old string identity field

      Object extractorRunId = element.getFieldValue(EXTRACTOR_RUN_ID);
      // The extractor run id keeps its field name, and its value is replaced with one built from
      // the source map.
      element.setField(EXTRACTOR_RUN_ID, getUpdatedExtractorRunId(extractorRunId, sourceIdMap));
    }
  }

  private Map<String, Long> getSources() {
    Map<String, Long> ret = Maps.newHashMap();
    // Only id and identity are fetched for SOURCE elements.
    SolrResultSet rs = getElements("type:SOURCE", ID, IDENTITY);
    SolrResultSetIterator<SolrDocument> it = rs.iterator();
    while (it.hasNext()) {
      SolrDocument entity = it.next();
      String identity = (String)entity.getFieldValue(IDENTITY);
      Long longIdentity = (Long)entity.getFieldValue(ID);
      ret.put(identity, longIdentity);
    }
    return ret;
  }
}
