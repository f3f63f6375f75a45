/*
 * Upgrade step that backfills endpoint1Type and endpoint2Type on relation documents in the
 * relations Solr index, using entity types looked up in the element index. upgrade pages through
 * relations, buffers those lacking valid types along with their endpoint ids, and every
 * numRowsToBatch documents calls fetchEntities and then updateRelations. updateRelations either
 * rewrites a relation in place when each side resolves to one type, or splits it into one relation
 * per type pair and deletes the original; for flow relations touching files it also emits partial
 * relations between parent directories. saveRelations deduplicates and drops relations already
 * indexed before a single add, and validate re-reads linked relations and throws on any type
 * mismatch. entitiesMapCache carries entity lookups from one fetchEntities call to the next, in
 * both upgrade and validate.
 */
package com.wellerix.nav.server.upgrade;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.RelationIdGenerator;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.utils.MD5IdGenerator;
import com.wellerix.nav.utils.UpgradeProgressInfo;
import com.wellerix.nav.utils.solr.SolrResultSet;
import com.wellerix.nav.utils.solr.SolrResultSetIterator;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Update the endpoint type for existing relations. Relations whose endpoints
 * resolve to several entity types are split into one relation per
 * (ep1Type, ep2Type) combination.
 */
public class PopulateEndpointType extends AbstractSolrUpgrade {
  private static final Logger LOG =
      LoggerFactory.getLogger(PopulateEndpointType.class);

  /**
   * Only relations whose TYPE is one of these names can produce a partial directory-level relation
   * in createPartialRelation.
   */
  private static final Set<String> FLOW_RELATIONS = ImmutableSet.of(
      Relation.RelationshipType.DATA_FLOW.name(),
      Relation.RelationshipType.CONTROL_FLOW.name());

  /**
   * Holds only the entities returned by the most recent fetchEntities call, since each call
   * replaces it, so lookups are reused between consecutive batches only.
   */
  private Map<String, SolrDocument> entitiesMapCache = Maps.newHashMap();

  private RelationIdGenerator relationIdGenerator = new RelationIdGenerator();

  public PopulateEndpointType(int ordinal) {
    super(ordinal, new UpgradeProgressInfo.UpgradeProgressInfoStep(ordinal,
        "Set endpoint type for relations."));
  }

  @Override
  protected void upgrade() throws Exception {
    long numRelations = 0;
    Set<String> entityIds = Sets.newHashSet();
    List<SolrDocument> relations = Lists.newLinkedList();
    // The query aims at relations not marked unlinked and lacking a listed endpoint type;
    // isEpTypePresent re-checks every returned document, so any that already carry two valid types
    // are only counted.
    String validEndpointTypes = Joiner.on(" ").join(EntityType.values());
    SolrQuery solrQuery = new SolrQuery("-unlinked:true " +
      "(-endpoint1Type:(" + validEndpointTypes + ")) " +
      "(-endpoint2Type:(" + validEndpointTypes + "))");
    solrQuery.set("qt", "/relations");
    solrQuery.set("qf", "unlinked endpoint1Type endpoint2Type");
    solrQuery.set("fl", "*");

    SolrResultSet rs = new SolrResultSet(relationSolrServer, false,
        solrQuery, numRowsToBatch);
    SolrResultSetIterator<SolrDocument> it = rs.iterator();

    while (it.hasNext()) {
      boolean isEntityTypePresent;
      SolrDocument relation = it.next();
      numRelations++;

      isEntityTypePresent = isEpTypePresent(relation);
      if (!isEntityTypePresent) {
        relations.add(relation);

        Set<Object> ep1Ids =
            Sets.newHashSet(relation.getFieldValues(ENDPOINT1_IDS));
        Set<Object> ep2Ids =
            Sets.newHashSet(relation.getFieldValues(ENDPOINT2_IDS));
        // Ids containing "##" are not looked up, so getEntityByTypes later finds no entity for
        // them.
        for (Object epId : Sets.union(ep1Ids, ep2Ids)) {
          String epIdStr = epId.toString();
          if (!epIdStr.contains("##")) {
            entityIds.add(epIdStr);
          }
        }
      }

      // Flushes once every numRowsToBatch documents and also on the last document; for example,
      // with numRowsToBatch 500 and 1203 hits, batches end at 500, 1000 and 1203.
      if (numRelations % numRowsToBatch != 0 && it.hasNext()) {
        continue;
      }

      Map<String, SolrDocument> entityTypeMap =
          fetchEntities(entityIds);
      updateRelations(relations, entityTypeMap);
      logAndUpdateProgressMsg(LOG, "Upgraded {} of {} relations",
          numRelations, it.getNumFound());

      // Only tested at flush points, so with numRowsToBatch 500 and solrCommitBatchSize 1000 a
      // commit runs after 1000, 2000 and so on; the commit after the loop covers the remainder.
      if (numRelations % solrCommitBatchSize == 0) {
        commit(relationSolrServer);
      }

      // Fresh collections start the next batch, while entitiesMapCache still holds the previous
      // batch's entities for reuse.
      relations = Lists.newLinkedList();
      entityIds = Sets.newHashSet();

    }
    logAndUpdateProgressMsg(LOG, "Processed {} relations, committing and optimizing solr index.",
        it.getNumFound());
    relationSolrServer.commit();
    // In SolrJ's optimize(waitFlush, waitSearcher) this waits for the flush but not for a new
    // searcher to open.
    relationSolrServer.optimize(true, false);

    logAndUpdateProgressMsg(LOG, "Processed all {} relations successfully.", it.getNumFound());
  }

  /**
   * Returns true only when both type fields are set and both name EntityType constants; valueOf
   * throws for any other name, which is caught and turned into false.
   */
  private boolean isEpTypePresent(SolrDocument relation) {
    boolean isEntityTypePresent;
    Object ep1Type = relation.getFieldValue(ENDPOINT1_TYPE);
    Object ep2Type = relation.getFieldValue(ENDPOINT2_TYPE);

    isEntityTypePresent = ep1Type != null && ep2Type != null;

    if (isEntityTypePresent) {
      try {
        EntityType.valueOf(ep1Type.toString());
        EntityType.valueOf(ep2Type.toString());
      } catch (Exception e) {
        isEntityTypePresent = false;
      }
    }

    return isEntityTypePresent;
  }

  /**
   * Returns a map from identity to entity document holding TYPE, IDENTITY, PARENT_PATH and
   * SOURCE_ID; ids with no matching element are simply absent, are not cached, and are queried
   * again in later calls.
   */
  public Map<String, SolrDocument> fetchEntities(Set<String> entityIds)
      throws Exception {
    Map<String, SolrDocument> entitiesMap = Maps.newHashMap();

    // Find out which entities we've already fetched.
    Sets.SetView<String> cachedIds =
        Sets.intersection(entitiesMapCache.keySet(), entityIds);
    for (String id : cachedIds) {
      entitiesMap.put(id, entitiesMapCache.get(id));
    }

    // Filter out the ids that we've already fetched.
    Iterable<List<String>> partitions =
        Iterables.partition(Sets.difference(entityIds, cachedIds),
            51200);
    for (List<String> partition : partitions) {
      SolrQuery query = new SolrQuery("{!terms f = identity}" +
        Joiner.on(",").join(partition));
      query.setRows(partition.size());
      query.setFields(TYPE, IDENTITY, PARENT_PATH, SOURCE_ID);

      QueryResponse rsp = elementSolrServer.query(query, SolrRequest.METHOD.POST);
      for (SolrDocument element : rsp.getResults()) {
        String id = (String) element.getFieldValue(IDENTITY);
        entitiesMap.put(id, element);
      }
    }

    // Replacing rather than merging keeps the cache bounded to one batch's entities.
    entitiesMapCache = entitiesMap;
    return entitiesMap;
  }

  /**
   * Adds and updates are saved before the originals of split relations are deleted, so if saving
   * throws, the original relations stay in the index.
   */
  private void updateRelations(Collection<SolrDocument> relations,
      Map<String, SolrDocument> entityTypeMap) throws Exception {

    List<SolrInputDocument> relationsToAdd = Lists.newLinkedList();
    List<SolrInputDocument> relationsToUpdate = Lists.newLinkedList();
    List<String> relationsToDelete = Lists.newLinkedList();

    for (SolrDocument relation : relations) {
      // Reindex to populate additional fields:
      // - ENDPOINTN_TYPE
      Map<String, Collection<SolrDocument>> ep1TypesMap =
          getEntityByTypes(relation.getFieldValues(ENDPOINT1_IDS), entityTypeMap);
      Map<String, Collection<SolrDocument>> ep2TypesMap =
          getEntityByTypes(relation.getFieldValues(ENDPOINT2_IDS), entityTypeMap);

      Set<String> ep1Types = ep1TypesMap.keySet();
      Set<String> ep2Types = ep2TypesMap.keySet();

      // If we can determine a 1-to-1 relationship between the entities, then we can
      // simply reindex the relation to populate the ENDPOINTN_TYPE field. Otherwise,
      // we'll need to create a new relation for each (ep1Type, ep2Type) tuple and
      // then backfill the IDENTITY and ENDPOINTN_IDS
      if (ep1Types.size() == 1 && ep2Types.size() == 1) {
        SolrInputDocument doc = ClientUtils.toSolrInputDocument(relation);
        // In Solr's optimistic concurrency a _version_ of 0 skips the version check, so the stored
        // relation is overwritten; the original endpoint ids are kept unchanged here.
        doc.setField("_version_", 0);

        // Each set has exactly one element here, so getLast just returns it.
        String ep1Type = Iterables.getLast(ep1Types);
        String ep2Type = Iterables.getLast(ep2Types);

        Collection<SolrDocument> ep1Entities = ep1TypesMap.get(ep1Type);
        Collection<SolrDocument> ep2Entities = ep2TypesMap.get(ep2Type);
        doc.setField(ENDPOINT1_TYPE, ep1Type);
        doc.setField(ENDPOINT2_TYPE, ep2Type);

        setFirstExtractorRunId(relation, doc);

        relationsToUpdate.add(doc);
        // asSet turns the Optional into an empty or one-element set, so a partial relation is
        // added only when one was built.
        relationsToAdd.addAll(createPartialRelation(doc, ep1Type, ep1Entities, ep2Type, ep2Entities).asSet());
      } else {
        // For each type combination, create a new relation and then delete the old one.
        Set<List<String>> types = Sets.cartesianProduct(ImmutableList.of(ep1Types, ep2Types));
        for (List<String> endpointTypes : types) {
          String ep1Type = endpointTypes.get(0);
          String ep2Type = endpointTypes.get(1);

          Collection<SolrDocument> ep1Entities = ep1TypesMap.get(ep1Type);
          Collection<SolrDocument> ep2Entities = ep2TypesMap.get(ep2Type);
          Collection<String> ep1Ids = getEntityIds(ep1Entities);
          Collection<String> ep2Ids = getEntityIds(ep2Entities);

          SolrInputDocument doc = ClientUtils.toSolrInputDocument(relation);
          // A _version_ of -1 makes Solr reject the add if a document with this identity already
          // exists; saveRelations first filters out identities already in the index.
          doc.setField("_version_", -1);
          doc.setField(ENDPOINT1_IDS, ep1Ids);
          doc.setField(ENDPOINT2_IDS, ep2Ids);
          doc.setField(ENDPOINT1_TYPE, ep1Type);
          doc.setField(ENDPOINT2_TYPE, ep2Type);

          // Calculate the relation identity for the new endpoint ids
          String ep1SrcType = relation.getFieldValue(ENDPOINT1_SOURCE_TYPE).toString();
          String ep2SrcType = relation.getFieldValue(ENDPOINT2_SOURCE_TYPE).toString();
          doc.setField(IDENTITY,
              relationIdGenerator.generateRelationIdentity(
              ep1Ids,
              SourceType.valueOf(ep1SrcType),
              ep2Ids,
              SourceType.valueOf(ep2SrcType),
              Relation.RelationshipType.valueOf(relation.get(TYPE).toString())));

          setFirstExtractorRunId(relation, doc);

          relationsToAdd.add(doc);
          relationsToAdd.addAll(createPartialRelation(doc, ep1Type, ep1Entities, ep2Type, ep2Entities).asSet());
        }

        // Delete the old relation
        String relationId = (String) relation.getFieldValue(IDENTITY);
        relationsToDelete.add(relationId);
      }
    }

    if (!relationsToAdd.isEmpty() || !relationsToUpdate.isEmpty()) {
      saveRelations(relationsToUpdate, relationsToAdd);
    }

    if (!relationsToDelete.isEmpty()) {
      relationSolrServer.deleteById(relationsToDelete);
    }
  }

  private void setFirstExtractorRunId(SolrDocument relation, SolrInputDocument doc) {
    // Only fills the run id when the copied document has none or an empty one, leaving an existing
    // value untouched.
    if (Strings.emptyToNull((String) doc.getFieldValue(EXTRACTOR_RUN_ID)) == null) {
      doc.setField(EXTRACTOR_RUN_ID, getFirstExtractorRunId(relation));
    }
  }

  /**
   * Builds a copy of the relation whose file endpoints are replaced by their parent directory, or
   * returns absent when the relation is not a candidate or both sides collapse to the same ids.
   */
  private Optional<SolrInputDocument> createPartialRelation(SolrInputDocument relation,
      String ep1Type, Collection<SolrDocument> ep1Entities,
      String ep2Type, Collection<SolrDocument> ep2Entities) {
    String type = relation.getFieldValue(TYPE).toString();
    Boolean unlinked = (Boolean) relation.getFieldValue(UNLINKED);
    String propagatorId = (String) relation.getFieldValue(PROPAGATOR_ID);
    String ep1SrcTypeStr = (String) relation.getFieldValue(ENDPOINT1_SOURCE_TYPE);
    String ep2SrcTypeStr = (String) relation.getFieldValue(ENDPOINT2_SOURCE_TYPE);

    boolean isFlowRelation = FLOW_RELATIONS.contains(type);
    boolean isEp1TypeFile = EntityType.FILE.name().equalsIgnoreCase(ep1Type);
    boolean isEp2TypeFile = EntityType.FILE.name().equalsIgnoreCase(ep2Type);
    boolean isEpTypeFile = isEp1TypeFile || isEp2TypeFile;
    boolean isEpTypeUnknown = (EntityType.UNKNOWN.name().equalsIgnoreCase(ep1Type) ||
                               EntityType.UNKNOWN.name().equalsIgnoreCase(ep2Type));
    // A missing UNLINKED value counts as unlinked, so only relations explicitly stored as linked
    // can qualify.
    boolean isUnLinked = unlinked == null || unlinked == true;
    if (StringUtils.isNotEmpty(propagatorId) || !isFlowRelation || isUnLinked ||
        !isEpTypeFile || isEpTypeUnknown) {
      return Optional.<SolrInputDocument>absent();
    }

    // At least one endpoint is a file. Create a partial relation with files replaced by
    // their parent directories.
    String parentEp1Type;
    Set<String> parentEp1Ids;
    // Update Ep1
    if (isEp1TypeFile) {
      parentEp1Type = EntityType.DIRECTORY.name();
      // Use the parent directory of the first entity
      SolrDocument entity = ep1Entities.iterator().next();
      String source = entity.getFieldValue(SOURCE_ID).toString();
      String directory = (String) entity.getFieldValue(PARENT_PATH);
      parentEp1Ids = Collections.singleton(
          MD5IdGenerator.generateIdentity(source, directory));
    } else {
      parentEp1Type = ep1Type;
      parentEp1Ids = getEntityIds(ep1Entities);
    }

    // Update Ep2
    String parentEp2Type;
    Set<String> parentEp2Ids;
    if (isEp2TypeFile) {
      parentEp2Type = EntityType.DIRECTORY.name();
      // Use the parent directory of the first entity
      SolrDocument entity = ep2Entities.iterator().next();
      String source = entity.getFieldValue(SOURCE_ID).toString();
      String directory = (String) entity.getFieldValue(PARENT_PATH);
      parentEp2Ids = Collections.singleton(
          MD5IdGenerator.generateIdentity(source, directory));
    } else {
      parentEp2Type = ep2Type;
      parentEp2Ids = getEntityIds(ep2Entities);
    }

    String relationId = new RelationIdGenerator().generateRelationIdentity(
        parentEp1Ids,
        SourceType.valueOf(ep1SrcTypeStr),
        parentEp2Ids,
        SourceType.valueOf(ep2SrcTypeStr),
        Relation.RelationshipType.valueOf(type));

    // Example: a flow between two files in the same directory maps both sides to the same
    // directory id; the sets are equal, the symmetric difference is empty, and no self-relation is
    // created.
    if (Sets.symmetricDifference(parentEp1Ids, parentEp2Ids).isEmpty()) {
      return Optional.<SolrInputDocument>fromNullable(null);
    }

    // Copy the relation without its tags and point it at the parent endpoints.
    SolrInputDocument doc = relation.deepCopy();
    doc.remove(TAGS);
    doc.setField(IDENTITY, relationId);
    doc.setField(ENDPOINT1_IDS, parentEp1Ids);
    doc.setField(ENDPOINT2_IDS, parentEp2Ids);
    doc.setField(ENDPOINT1_TYPE, parentEp1Type);
    doc.setField(ENDPOINT2_TYPE, parentEp2Type);
    doc.setField(PARTIAL, true);
    doc.setField("_version_", -1);
    return Optional.of(doc);
  }

  /**
   * Each entity must carry its IDENTITY as a String; duplicate identities collapse into one set
   * entry.
   */
  private Set<String> getEntityIds(Collection<SolrDocument> entities) {
    Set<String> entityIds = Sets.newHashSet();
    for (SolrDocument entity : entities) {
      entityIds.add((String) entity.getFieldValue(IDENTITY));
    }
    return entityIds;
  }

  /**
   * Groups endpoint ids by the TYPE of their resolved entity; ids without a resolved, typed entity
   * are dropped as long as at least one other id resolves.
   */
  public Map<String, Collection<SolrDocument>> getEntityByTypes(
      Collection<Object> entities, Map<String, SolrDocument> entityTypeMap) {
    Multimap<String, SolrDocument> multimap = ArrayListMultimap.create();
    for (Object epId : entities) {
      String epIdStr = epId.toString();
      SolrDocument entity = entityTypeMap.get(epIdStr);
      String epType = entity != null ? (String) entity.getFieldValue(TYPE) : null;
      if (epType != null) {
        multimap.put(epType, entity);
      }
    }

    // Artifically create entities for relation endpoints for which we don't have an existing
    // entity.
    if (multimap.isEmpty()) {
      multimap.putAll(EntityType.UNKNOWN.name(),
          Collections2.transform(entities, new Function<Object, SolrDocument>() {
        @Override
        public SolrDocument apply(Object input) {
          SolrDocument doc = new SolrDocument();
          doc.addField(IDENTITY, input);
          doc.addField(TYPE, EntityType.UNKNOWN);
          return doc;
        }
      }));
    }

    return multimap.asMap();
  }
  /**
   * Updates always win over adds with the same identity, and among adds only the first of each
   * identity is kept; for example, partial relations derived from two relations between the same
   * directories collapse to one.
   */
  private void saveRelations(Collection<SolrInputDocument> relationsToUpdate,
      Collection<SolrInputDocument> relationsToAdd) throws Exception {
    // Collect the ids of the relations being updated
    Set<String> updateRelationIds = Sets.newHashSet();
    for (SolrInputDocument relation : relationsToUpdate) {
      String identity = relation.getFieldValue(IDENTITY).toString();
      updateRelationIds.add(identity);
    }

    Set<String> newRelationIds = Sets.newHashSet();
    Collection<SolrInputDocument> newRelations = Lists.newLinkedList();
    for (SolrInputDocument relation : relationsToAdd) {
      String identity = relation.getFieldValue(IDENTITY).toString();
      if (!updateRelationIds.contains(identity) && newRelationIds.add(identity)) {
        // Dedup the new relations and ignore duplicate relations that also exist in the update
        // list.
        newRelations.add(relation);
      }
    }

    // Adds whose identity is already indexed are removed in place before the single add call that
    // writes new relations and updates together.
    Set<String> existingRelations = getExistingRelations(newRelationIds);
    removeRelations(newRelations, existingRelations);
    if (!newRelations.isEmpty() || !relationsToUpdate.isEmpty()) {
      newRelations.addAll(relationsToUpdate);
      relationSolrServer.add(newRelations);
    }
  }

  /**
   * Uses the real-time get handler with comma-joined ids in chunks of 800, collecting the
   * identities of documents that already exist.
   */
  private Set<String> getExistingRelations(Set<String> newRelations) {
    Set<String> existingRelations = Sets.newHashSet();
      Iterable<List<String>> partitions = Iterables.partition(
          newRelations, 800);
      for (List<String> partition : partitions) {
        SolrQuery query =  new SolrQuery();
        query.addField(IDENTITY);
        query.set("qt", "/get");
        query.set("ids", Joiner.on(",").join(partition));
        SolrResultSet rs = new SolrResultSet(relationSolrServer, false, query, numRowsToBatch);
        SolrResultSetIterator iterator = rs.iterator();
        while (iterator.hasNext()) {
          SolrDocument relation = (SolrDocument)iterator.next();
          String identity = relation.getFieldValue(IDENTITY).toString();
          existingRelations.add(identity);
        }
      }
    return existingRelations;
  }

  /**
   * Filters the collection in place through its iterator, so the caller's list shrinks.
   */
  private void removeRelations(Collection<SolrInputDocument> relations,
      Set<String> relationIdsToExclude) {
    Iterator<SolrInputDocument> it = relations.iterator();
    while (it.hasNext()) {
      SolrInputDocument relation = it.next();
      String relationId = relation.getFieldValue(IDENTITY).toString();
      if (relationIdsToExclude.contains(relationId)) {
        it.remove();
      }
    }
  }

  @Override
  public void validate() throws Exception {
    List<SolrDocument> relations = Lists.newArrayListWithExpectedSize(
        numRowsToBatch);
    int numRelations = 0;
    Set<String> entityIds = Sets.newHashSet();

    SolrResultSet rs = new SolrResultSet(relationSolrServer, false,
      new SolrQuery("*:* AND unlinked:false"),
      numRowsToBatch);
    SolrResultSetIterator<SolrDocument> it = rs.iterator();
    while (it.hasNext()) {
      SolrDocument relation = it.next();
      numRelations++;
      relations.add(relation);
      Set<Object> ep1Ids = Sets.newHashSet(relation.getFieldValues(ENDPOINT1_IDS));
      Set<Object> ep2Ids = Sets.newHashSet(relation.getFieldValues(ENDPOINT2_IDS));
      for (Object epId : Sets.union(ep1Ids, ep2Ids)) {
        entityIds.add(epId.toString());
      }

      if (numRelations % numRowsToBatch != 0 && it.hasNext()) {
        continue;
      }

      Map<String, SolrDocument> entityTypeMap =
          fetchEntities(entityIds);
      for (SolrDocument rel : relations) {
        confirmCorrectType(rel, entityTypeMap);
      }
      LOG.info("Validated {} of {} relations",
          numRelations, it.getNumFound());

      relations = Lists.newLinkedList();
      entityIds = Sets.newHashSet();
    }
  }

  /**
   * Throws for the first endpoint id whose resolved entity type differs from the stored endpoint
   * type; ids with no resolved entity are not checked.
   */
  private void confirmCorrectType(SolrDocument relation,
      Map<String, SolrDocument> entityTypeMap) {
    // The identity is used only in the error message.
    Object identity = relation.getFieldValues(IDENTITY);
    Set<Object> ep1Ids = Sets.newHashSet(
        relation.getFieldValues(ENDPOINT1_IDS));
    Object ep1Type = relation.getFieldValue(ENDPOINT1_TYPE);
    for (Object id : ep1Ids) {
      SolrDocument entity = entityTypeMap.get(id.toString());
      String type = entity != null ? entity.getFieldValue(TYPE).toString() : null;
      if (type != null && !type.equals(ep1Type)) {
        throw new IllegalStateException(String.format(
            "Invalid ep1Type (%s) for relation: (%s)", type, identity));
      }
    }

    Set<Object> ep2Ids = Sets.newHashSet(relation.getFieldValues(ENDPOINT2_IDS));
    Object ep2Type = relation.getFieldValue(ENDPOINT2_TYPE);
    for (Object id : ep2Ids) {
      SolrDocument entity = entityTypeMap.get(id.toString());
      String type = entity != null ? entity.getFieldValue(TYPE).toString() : null;
      if (type != null && !type.equals(ep2Type)) {
        throw new IllegalStateException(String.format(
            "Invalid ep2Type (%s) for relation: (%s)", type, identity));
      }
    }
  }
}
