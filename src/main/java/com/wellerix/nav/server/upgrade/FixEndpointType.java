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

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixEndpointType extends AbstractSolrUpgrade {

  private static final Logger LOG = LoggerFactory.getLogger(
      FixEndpointType.class);

  public FixEndpointType(int ordinal) {
    super(ordinal, new UpgradeProgressInfo.UpgradeProgressInfoStep(ordinal,
        "Fix ep1 endpoint type for hdfs "
        + "relations."));
  }

  @Override
  protected void upgrade() throws Exception {
    int totalRelationsFetched = 0;

    // Get all the linked HDFS relations whose ep1 type is anything other than FILE, DIRECTORY,
    // FIELD, DATASET or UNKNOWN, and fix their ep1 type from the type of the ep1 element.
    org.apache.solr.client.solrj.SolrQuery query = new org.apache.solr.client.solrj.SolrQuery(
        "endpoint1SourceType:HDFS AND -endpoint1Type:(FILE OR DIRECTORY OR FIELD "
        + "OR DATASET OR UNKNOWN) AND unlinked:false");
    SolrResultSet rs = new SolrResultSet(relationSolrServer, /* fetchAllFields */ false, query,
        numRowsToBatch);
    SolrResultSetIterator<SolrDocument> it = rs.iterator();
    Collection<Object> ep1Ids = Lists.newLinkedList();
    Collection<SolrDocument> relations = Lists.newLinkedList();
    while (it.hasNext()) {
      ++totalRelationsFetched;
      SolrDocument relation = it.next();
      relations.add(relation);
      ep1Ids.addAll(relation.getFieldValues(ENDPOINT1_IDS));

      // Flushes by endpoint id count, not relation count, so a relation with many ep1 ids can push
      // a batch past numRowsToBatch.
      if ((ep1Ids.size() >= numRowsToBatch) || !it.hasNext()) {
        updateRelations(relations, ep1Ids);
        // If the following statement gets executed before upgrading elements of relations, then
        // relations wouldn't have any elements.
        ep1Ids.clear();
        relations.clear();
        logAndUpdateProgressMsg(LOG, "Processed {} of {} relations", totalRelationsFetched, it.getNumFound());
        commit(relationSolrServer);
      }
    }
    logAndUpdateProgressMsg(LOG, "Processed {} relations, committing and optimizing solr index.",
        it.getNumFound());
    relationSolrServer.commit();
    relationSolrServer.optimize(true, false);
    logAndUpdateProgressMsg(LOG, "Processed all {} relations successfully.", it.getNumFound());
  }

  /**
   * Sets the endpoint1 type of each relation to the type of its ep1 element, when that element
   * exists. Relations whose ep1 element isn't found are left alone.
   */
  private void updateRelations(Collection<SolrDocument> relations, Collection<Object> epIds)
      throws Exception {
    Collection<SolrInputDocument> updatedRelations = Lists.newArrayListWithCapacity(
        relations.size());
    Map<Object, Object> entityTypes = getEpTypes(epIds);

    // create a new relation document with the new endpoint1type and adds it to the collection.
    for (SolrDocument relation : relations) {
      // Only the first ep1 id decides the new type; other ids of a multi-valued endpoint play no
      // part.
      Object ep1Id = relation.getFieldValues(ENDPOINT1_IDS).iterator().next();
      Object entityType = entityTypes.get(ep1Id);

      if (entityType != null) {
        SolrInputDocument updatedRelation = toSolrInputDocument(relation);
        updatedRelation.setField(ENDPOINT1_TYPE, entityType);
        // if an ep1Type is present already, set partial to true.
        if (relation.getFieldValue(ENDPOINT1_TYPE) != null) {
          updatedRelation.setField(PARTIAL, java.lang.Boolean.TRUE);
        }
        updatedRelations.add(updatedRelation);
      }
    }
    if (!updatedRelations.isEmpty()) {
      relationSolrServer.add(updatedRelations);
    }
  }

  /**
   * Looks up element types by identity in terms queries of 50000 ids. Ids with no element are
   * absent from the map, and updateRelations treats them as not found. Duplicate ids only repeat
   * in the query.
   */
  private Map<Object, Object> getEpTypes(Collection<Object> epIds) {
    Map<Object, Object> ret = Maps.newHashMap();
    Iterable<List<Object>> partitions = Iterables.partition(epIds, 50000);
    for (Collection<Object> partition : partitions) {
      org.apache.solr.client.solrj.SolrQuery solrQuery =
          new org.apache.solr.client.solrj.SolrQuery("{!terms f=identity}" + Joiner.on(",")
              .join(partition));
      solrQuery.setFields(IDENTITY, TYPE);
      SolrResultSet rs = new SolrResultSet(elementSolrServer, true, solrQuery, numRowsToBatch);
      SolrResultSetIterator it = rs.iterator();
      while (it.hasNext()) {
        SolrDocument entity = (SolrDocument) it.next();
        ret.put(entity.getFieldValue(IDENTITY), entity.getFieldValue(TYPE));
      }
    }
    return ret;
  }

  /**
   * Reports itself as not applicable for any ordinal.
   */
  @Override
  public boolean isApplicable(int currentOrdinal) {
    return false;
  }
}
