package com.wellerix.nav.server.upgrade;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.IdentitySequence;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persistence.relational.dao.IdentitySequenceDAO;
import com.wellerix.nav.persistence.relational.dao.impl.IdentitySequenceDAOImpl;
import com.wellerix.nav.utils.UpgradeProgressInfo;
import com.wellerix.nav.utils.solr.SolrResultSet;
import com.wellerix.nav.utils.solr.SolrResultSetIterator;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.mutable.MutableLong;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives every relation that has no long id one from the relation sequence, replaces endpoint
 * string identities with long element ids, and creates placeholder elements for endpoints not
 * found.
 */
public class AddLongIdentityToRelations extends AbstractSolrUpgrade {

  private static final Logger LOG = LoggerFactory.getLogger(AddLongIdentityToRelations.class);

  public AddLongIdentityToRelations(int ordinal) {
    super(ordinal, new UpgradeProgressInfo.UpgradeProgressInfoStep(ordinal,
        "Add long identity to relations."));
  }

  // This upgrade step is written as a batch job: it collects relations and the ids of
  // the entities they link to, updates those relations, persists new entities, and then
  // moves on to the next batch.
  @Override
  protected void upgrade() throws Exception {
    // Source identity to long id, loaded once and used for every batch.
    Map<String, Long> sourceIdMap = getSources();

    IdentitySequenceDAO identitySequenceDAO = new IdentitySequenceDAOImpl(getJdbcTemplate());
    IdentitySequence identitySequence = identitySequenceDAO.getIdentitySequence();

    // Sequences for relations and elements are kept in the database
    long relationSequence = identitySequence.getRelationIdentity();
    // Mutable so createElement can advance it across calls and the loop can persist the final
    // value.
    MutableLong elementSequence = new MutableLong(identitySequence.getElementIdentity());

    List<SolrInputDocument> relations = Lists.newLinkedList();
    Set<Object> entityIds = Sets.newHashSet();

    int numRelations = 0;
    int relationsAddedSinceLastCommit = 0;

    // Selects only relations without an id, so a rerun skips relations already committed.
    SolrResultSet rs = getRelations("-id:[* TO *]");
    SolrResultSetIterator<SolrDocument> it = rs.iterator();

    Long start = Instant.now().getMillis();

    while (it.hasNext()) {
      SolrDocument relation = it.next();
      Set<Object> ep1Ids = Sets.newHashSet(relation.getFieldValues(ENDPOINT1_IDS));
      Set<Object> ep2Ids = Sets.newHashSet(relation.getFieldValues(ENDPOINT2_IDS));
      for (Object epId : Sets.union(ep1Ids, ep2Ids)) {
        String epIdStr = epId.toString();
        // Ids containing "##" are unlinked; they are never looked up and stay as strings.
        if (!epIdStr.contains("##")) {
          entityIds.add(epIdStr);
        }
      }

      SolrInputDocument updatedRelation = toSolrInputDocument(relation);
      // Pre-increment: with a stored sequence of 100, the first relation gets 101.
      updatedRelation.setField(ID, ++relationSequence);
      relations.add(updatedRelation);

      // Save once enough entity ids are collected or there are no more relations
      if (((entityIds.size() / numRowsToBatch > 0) || !it.hasNext())) {
        // Entered once entityIds.size() >= numRowsToBatch (integer division), or after the last
        // relation.
        Map<String, Long> entityIdMap = getEntityIds(entityIds);
        List<SolrInputDocument> newElements =
            setIdToRelations(relations, entityIdMap, sourceIdMap, elementSequence);

        // The sequences are saved before the documents are added, so a failure in between leaves
        // unused numbers rather than reusing them.
        identitySequence.setRelationIdentity(relationSequence);
        identitySequence.setElementIdentity(elementSequence.longValue());
        identitySequenceDAO.saveIdentitySequence(identitySequence);
        // These documents were changed in place by setIdToRelations.
        relationSolrServer.add(relations);
        if (!newElements.isEmpty()) {
          // Add missing elements as identity is set in relations
          elementSolrServer.add(newElements);
          // Committed now so that later batches find these elements by identity
          elementSolrServer.commit();
        }

        relationsAddedSinceLastCommit += relations.size();
        numRelations += relations.size();
        Long end = Instant.now().getMillis();
        logEstimatedTimeAndUpdateProgressMsg(LOG,
            "Upgraded {} of {} relations. Estimated time remaining for this step is {}",
            numRelations, it.getNumFound(), start, end);

        entityIds.clear();
        relations.clear();

        // Integer division: commit once at least solrCommitBatchSize relations were added; the
        // counter resets only on commit.
        if ((relationsAddedSinceLastCommit / solrCommitBatchSize > 0)) {
          commit(relationSolrServer);
          relationsAddedSinceLastCommit = 0;
        }
      }
    }
    // Flushes the final partial batch of elements and relations.
    elementSolrServer.commit();
    relationSolrServer.commit();
    relationSolrServer.optimize(true, false);
    logAndUpdateProgressMsg(LOG, "Processed all {} relations successfully.", it.getNumFound());
  }

  /**
   * Identities with no matching element are absent from the result map.
   */
  private Map<String, Long> getEntityIds(Set<Object> entityIds) throws Exception {
    Map<String, Long> ret = Maps.newHashMap();
    // Partitions bound the size of each terms query, which is sent by POST.
    Iterable<List<Object>> partitions =
        Iterables.partition(entityIds, 51200);

    for (List<Object> partition : partitions) {
      SolrQuery query = new SolrQuery(terms(IDENTITY, Joiner.on(",").join(partition)));
      // Rows equal the partition size so that every match for the partition is returned.
      query.setRows(partition.size());
      query.setFields(IDENTITY, ID);
      QueryResponse rsp = elementSolrServer.query(query, SolrRequest.METHOD.POST);
      for (SolrDocument element : rsp.getResults()) {
        String id = getAsString(element, IDENTITY);
        Long longId = (Long) element.getFieldValue(ID);
        ret.put(id, longId);
      }
    }
    return ret;
  }

  /**
   * Updates the relations in place and returns the elements created for unknown endpoints.
   */
  private List<SolrInputDocument> setIdToRelations(List<SolrInputDocument> relations,
      Map<String, Long> entityIdMap, Map<String, Long> sourceIdMap, MutableLong elementSequence) {
    List<SolrInputDocument> newElements = Lists.newLinkedList();
    for (SolrInputDocument relation : relations) {
      NavSolrInputDocument relDoc = new NavSolrInputDocument(relation);
      RelationEndpoint1 relEp1 = new RelationEndpoint1(relDoc);
      RelationEndpoint2 relEp2 = new RelationEndpoint2(relDoc);
      newElements.addAll(setIdToRelation(entityIdMap, sourceIdMap, elementSequence, relation,
          relEp1));
      newElements.addAll(setIdToRelation(entityIdMap, sourceIdMap, elementSequence, relation,
          relEp2));

      String extractorRunId = (String) getFieldValue(relation, EXTRACTOR_RUN_ID);
      relation.setField(EXTRACTOR_RUN_ID, getUpdatedExtractorRunId(extractorRunId, sourceIdMap));
    }
    return newElements;
  }

  /**
   * Given an endpoint, it updates the long identities of it, sets the source ID (of type long),
   * clears the source identity. If the long id is unknown, it creates new entity and adds them
   * to new elements. Known entities are passed in as a Map instance entityIdMap.
   */
  private List<SolrInputDocument> setIdToRelation(Map<String, Long> entityIdMap,
      Map<String, Long> sourceIdMap, MutableLong elementSequence, SolrInputDocument relation,
      RelationEndpoint relEp) {
    List<SolrInputDocument> newElements = Lists.newLinkedList();
    Collection<String> epStrIds = relEp.getIdentities();
    Set<Long> epLongIds = Sets.newHashSetWithExpectedSize(epStrIds.size());
    boolean containsUnlinkedIds = false;
    for (String epId : epStrIds) {
      // Unlinked ids never get a long id or a new element.
      boolean isUnlinkedId = epId.contains("##");
      containsUnlinkedIds = containsUnlinkedIds || isUnlinkedId;
      if (entityIdMap.containsKey(epId)) {
        epLongIds.add(entityIdMap.get(epId));
      } else if (!isUnlinkedId) {
        // createElement advances elementSequence; the caller persists it once per batch
        SolrInputDocument element = createElement(epId, elementSequence, relEp);
        // New elements take the extractor run id of the relation
        element.setField(EXTRACTOR_RUN_ID, relation.getFieldValue(EXTRACTOR_RUN_ID));
        Long elementLongId = (Long) getFieldValue(element, ID);
        // Later endpoints in this batch with the same identity reuse this element.
        entityIdMap.put(epId, elementLongId);
        epLongIds.add(elementLongId);
        newElements.add(element);
      }
    }
    // The set drops duplicate long ids.
    relEp.setIds(epLongIds);
    // String identities are only kept when the endpoint has unlinked ids
    if (!containsUnlinkedIds) {
      relEp.setIdentities(null);
    }

    String epSrcId = relEp.getSourceIdentity();
    // A source identity missing from sourceIdMap yields a null source id.
    relEp.setSourceId(sourceIdMap.get(epSrcId));
    relEp.setSourceIdentity(null);
    return newElements;
  }

  /**
   * If any entity is missing during relation update, create dummy elements for them and link the
   * relation to it. These elements need to be placed in elementSolrServer.
   *
   * @param identity
   *          identity of the element to create
   * @param idSequence
   *          sequence of elements, incremented for the new element
   * @param endpoint
   *          of the relation for which this entity is being created
   * @return element instance
   */
  private SolrInputDocument createElement(String identity, MutableLong idSequence,
      RelationEndpoint endpoint) {
    SolrInputDocument element = new SolrInputDocument();
    element.setField(IDENTITY, identity);
    // Incremented before use: a sequence at 500 gives this element 501.
    idSequence.increment();
    element.setField(ID, idSequence.longValue());

    Optional<EntityType> epType = endpoint.getType();
    if (epType.isPresent()) {
      element.setField(TYPE, epType.get().name());
    }

    Optional<SourceType> sourceType = endpoint.getSourceType();
    if (sourceType.isPresent()) {
      element.setField(SOURCE_TYPE, sourceType.get());
    }

    element.setField(SOURCE_ID, endpoint.getSourceIdentity());
    return element;
  }

  /**
   * Covers every element of type SOURCE.
   */
  private Map<String, Long> getSources() {
    Map<String, Long> ret = Maps.newHashMap();
    SolrResultSet rs = getElements("type:SOURCE", IDENTITY, ID);
    SolrResultSetIterator<SolrDocument> it = rs.iterator();
    while (it.hasNext()) {
      SolrDocument entity = it.next();
      String identity = getAsString(entity, IDENTITY);
      Long longIdentity = (Long) entity.getFieldValue(ID);
      ret.put(identity, longIdentity);
    }
    return ret;
  }
}
