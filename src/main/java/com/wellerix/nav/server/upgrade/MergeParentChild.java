/*
 * Collapses PARENT_CHILD and LOGICAL_PHYSICAL relations that share an endpoint-1 entity into one
 * relation per relation type and per endpoint-2 entity type and source type. upgrade reads
 * entities, other than the excluded types, in groups of numEntitiesToFetch. For each group,
 * mergeRelationsForEntities runs passes of mergeRelationForBatches until isMergingComplete agrees,
 * and checkTerminalCondition throws if a pass leaves the per-type counts unchanged. Each pass
 * builds a RelationsToMerge, which pages through the group's relations with one iterator. For each
 * batch it fills the endpoint-1 multimaps and looks up the types of the endpoint-2 ids. The pass
 * writes merged relations, deletes the ids they replace and commits.
 */
package com.wellerix.nav.server.upgrade;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.RelationIdGenerator;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.utils.UpgradeProgressInfo;
import com.wellerix.nav.utils.solr.SolrResultSet;
import com.wellerix.nav.utils.solr.SolrResultSetIterator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merge PARENT_CHILD and LOGICAL_PHYSICAL relations sharing an end point 1 into fewer relations.
 */
public class MergeParentChild extends AbstractSolrUpgrade {

  private static final Logger LOG = LoggerFactory.getLogger(MergeParentChild.class);

  /**
   * This builds the identity of each merged relation. When the result equals an existing
   * relation's id, that relation is kept instead of being recreated.
   */
  private RelationIdGenerator relationIdGenerator = new RelationIdGenerator();

  /**
   * This is set in upgrade before any merge runs. RelationsToMerge uses it both as the result-set
   * page size and as the cap on relations per batch.
   */
  private int numRelationsToFetch;

  public MergeParentChild(int ordinal) {
    super(ordinal, new UpgradeProgressInfo.UpgradeProgressInfoStep(ordinal,
        "Merge multiple parent child relations to one."));
  }

  @Override
  protected void upgrade() throws Exception {
    Map<String, EntityType> entities = Maps.newHashMap();
    int totalEntitiesFetched = 0;

    // This throws IllegalArgumentException before any work is done if the ratio is below 5.
    Preconditions.checkArgument(relsToEntsRatio >= 5,
        "nav.upgrade.upgrade_rels_to_ents_ratio) must be set to 5 or higher.");
    // For example, numEntitiesToFetch 1000 with ratio 5 allows up to 5000 relations per batch.
    numRelationsToFetch = numEntitiesToFetch * relsToEntsRatio;

    SolrQuery query = new SolrQuery("-type:(FILE OR FIELD OR PARTITION OR SOURCE " +
        "OR SUB_OPERATION)");
    query.setFields(IDENTITY, TYPE);

    SolrResultSet rs = new SolrResultSet(elementSolrServer, true, query, numEntitiesToFetch);
    SolrResultSetIterator<SolrDocument> it = rs.iterator();

    while(it.hasNext()) {
      totalEntitiesFetched++;
      SolrDocument entity = it.next();
      String entityId = entity.getFieldValue(IDENTITY).toString();
      // A missing type is treated as UNKNOWN. A stored name that is not an EntityType constant
      // makes valueOf throw.
      String entityTypeStr = (String)entity.getFieldValue(TYPE);
      if (entityTypeStr == null) {
        entityTypeStr = EntityType.UNKNOWN.name();
      }
      entities.put(entityId, EntityType.valueOf(entityTypeStr));

      // The group is merged when it is full or at the last entity, then cleared so the map can be
      // reused for the next group.
      if (entities.size() == numEntitiesToFetch || !it.hasNext()) {
        mergeRelationsForEntities(entities);
        entities.clear();
        logAndUpdateProgressMsg(LOG, "Processed {} of {} entities",
            totalEntitiesFetched, it.getNumFound());
      }
    }
    logAndUpdateProgressMsg(LOG, "Processed {} entities, committing and optimizing solr index.",
        it.getNumFound());

    logAndUpdateProgressMsg(LOG, "Processed all {} entities successfully.", it.getNumFound());
  }

  /**
   * If completeMerge is false, returns true.
   * If it's true, returns true only when there are no count > size in the table.
   */
  private boolean isMergingComplete(Table<EntityType, SourceType, Integer> relationCount,
      int size) {
    // With completeMerge off, one pass is accepted. With it on, any cell above the number of
    // entities in the group forces another pass. For example, size 1000 and a cell counting 1200
    // relations returns false.
    if (!completeMerge) {
      return true;
    }

    for (Table.Cell cell: relationCount.cellSet()) {
      Integer count = (Integer)cell.getValue();
      if (count > size) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks terminal conditions for merging all relations.
   */
  @VisibleForTesting
  static void checkTerminalCondition(
      Table<EntityType, SourceType, Integer> previousRelationCount,
      Table<EntityType, SourceType, Integer> relationCount) {

    // When the number of cells differs, the counts changed, so looping is allowed to continue.
    if (previousRelationCount.size() != relationCount.size()) {
      return;
    }
    // The first call always gets an empty previous table, so it returns here or above unless the
    // pass found no relations.
    if (previousRelationCount.size() == 0 && relationCount.size() == 0) {
      LOG.info("Upgrade terminal condition passed as no relations counts were 0 in two " +
          "consecutive iterations.");
      return;
    }

    // The previous table's cells are walked, so prevCount is never null there. Any cell whose new
    // count differs or is missing shows progress and ends the check.
    for (Table.Cell prevCell: previousRelationCount.cellSet()) {
      Integer prevCount = previousRelationCount.get(prevCell.getRowKey(), prevCell.getColumnKey());
      Integer newCount = relationCount.get(prevCell.getRowKey(), prevCell.getColumnKey());
      if ((newCount == null && prevCount == null) || (newCount != null && prevCount != null &&
          prevCount.intValue() == newCount.intValue())) {
        continue;
      }
      return;
    }
    // This is reached only when every cell matches the last pass, so it throws
    // IllegalStateException to stop an endless loop. For example, {(X,Y)=1200} twice throws.
    Preconditions.checkState(false, "Infinite looping in upgrade. Shouldn't reach this state.");
  }

  /**
   * Merges all relation for given set of entities and logs for progress and errors.
   */
  private void mergeRelationsForEntities(Map<String, EntityType> entities) throws Exception {
    // Empty at first, so the first comparison cannot throw unless this pass found no relations.
    Table<EntityType, SourceType, Integer> previousRelationCount = HashBasedTable.create();
    boolean allRelationsMerged = false;

    while (!allRelationsMerged) {
      Table<EntityType, SourceType, Integer> relationCount = mergeRelationForBatches(entities);
      checkTerminalCondition(previousRelationCount, relationCount);
      previousRelationCount = relationCount;
      // Passes repeat because one pass cannot fully merge an entity whose relations were split
      // across batches. Those relations are merged per batch and then merged again in the next
      // pass.
      allRelationsMerged = isMergingComplete(relationCount, entities.size());
    }
  }

  /**
   * Performs one paging pass over the given set of entity ids.
   * For each pass, gets numRelationsToFetch relations and constructs two maps.
   * 1. Relations Map: Map by relationship type and then by end point 1 id.
   * 2. Count object: Returns entity type to relation count map for counting max relations
   * by entity type.
   */
  private Table<EntityType, SourceType, Integer> mergeRelationForBatches(
      Map<String, EntityType> entities) throws Exception {
    // RelationsToMerge fills this as it reads relations, counting the relations found in this pass
    // before any merge.
    Table<EntityType, SourceType, Integer> relationsCount = HashBasedTable.create();

    RelationsToMerge relationsToMerge = new RelationsToMerge(entities.keySet(), relationsCount);
    while (relationsToMerge.hasNextBatch()) {
      // Every relation id read in this batch is collected here. The ids not reused as a merged
      // relation are deleted at the end of the batch.
      Set<String> relationIds = Sets.newHashSet();
      Collection<SolrInputDocument> newRelations = Lists.newLinkedList();
      // nextBatch first drops the previous batch's relations and type lookups, then reads up to
      // numRelationsToFetch relations.
      relationsToMerge.nextBatch();

      // Iterate for each relationship type
      Map<Relation.RelationshipType, Multimap<String, SolrDocument>> relationsMap = relationsToMerge
          .getRelationsMap();
      for (Map.Entry<Relation.RelationshipType, Multimap<String, SolrDocument>> relMapEntry :
          relationsMap.entrySet()) {
        Multimap<String, SolrDocument> relations = relMapEntry.getValue();
        Relation.RelationshipType relType = relMapEntry.getKey();

        // Iterate for each end point 1 id
        Iterator<String> parentIds = relations.keySet().iterator();
        while (parentIds.hasNext()) {
          String parentId = parentIds.next();
          Collection<SolrDocument> childRelations = relations.get(parentId);
          Object extractorRunId = null;
          Collection<Object> allEp2Ids = Lists.newLinkedList();

          // Iterate on all relations for each end point 1 id, and split them for each
          // end point 2 id type.
          for (SolrDocument childRelation : childRelations) {
            String childRelId = childRelation.getFieldValue(IDENTITY).toString();
            relationIds.add(childRelId);
            // addRelation has already replaced this field with a set, so the same ids can be
            // collected again later in the batch.
            allEp2Ids.addAll(childRelation.getFieldValues(ENDPOINT2_IDS));
            // This keeps the smallest run number seen across all relations of this endpoint-1 id.
            extractorRunId = min(extractorRunId,
                childRelation.getFieldValue(EXTRACTOR_RUN_ID), childRelation);
          }

          // Each cell holds the endpoint-2 ids of one entity type and source type, and becomes
          // exactly one relation.
          for (Table.Cell<EntityType, SourceType, Collection<String>> ep2IdsByType :
              relationsToMerge.splitByType(allEp2Ids).cellSet()) {
            EntityType entityType = ep2IdsByType.getRowKey();
            Collection<String> ep2Ids = ep2IdsByType.getValue();

            // The first relation that holds any id of the group supplies the endpoint source types
            // and serves as the template.
            SolrDocument first = getRelationWithEp2Id(childRelations, ep2Ids.iterator().next());
            String ep1SrcType = first.getFieldValue(ENDPOINT1_SOURCE_TYPE).toString();
            String ep2SrcType = first.getFieldValue(ENDPOINT2_SOURCE_TYPE).toString();

            /* Construct new or existing relation from new format. */
            String id = relationIdGenerator.generateRelationIdentity(
                 Collections.singleton(parentId), SourceType.valueOf(ep1SrcType),
                 Collections2.transform(ep2Ids, Functions.toStringFunction()),
                 SourceType.valueOf(ep2SrcType), relType);

            SolrInputDocument newRelation;
            // If the generated id was among the ids read, that relation is removed from the delete
            // set and kept. Its fields are still refreshed below.
            if (relationIds.remove(id)) {
              // There is already a relation with the new format, keep it instead of
              // deleting it.
              newRelation = toSolrInputDocument(getRelationWithId(childRelations, id));
            } else {
              // There is no relation with the new format, use the first parent-child relation
              // with the corresponding ep2 type as a template.
              newRelation = toSolrInputDocument(first);
              newRelation.setField(ENDPOINT2_IDS, ep2Ids);
              newRelation.setField(IDENTITY, id);
              newRelations.add(newRelation);
            }
            // Both kept and new relations get the minimum run id and the endpoint types taken from
            // the element index.
            newRelation.setField(EXTRACTOR_RUN_ID, extractorRunId);
            newRelation.setField(ENDPOINT2_TYPE, entityType.name());
            newRelation.setField(ENDPOINT1_TYPE, entities.get(parentId).name());
            newRelations.add(newRelation);
          }

          // In any case, remove all relations which is being processed in a particular iteration.
          parentIds.remove();
        }
      }

      // Writes, deletes and the commit happen only when this batch changed something.
      if (!newRelations.isEmpty()) {
        relationSolrServer.add(newRelations);
      }
      if (!relationIds.isEmpty()) {
        relationSolrServer.deleteById(Lists.newArrayList(relationIds));
      }
      if (newRelations.size() + relationIds.size() > 0) {
        relationSolrServer.commit();
      }
    }

    return relationsCount;
  }

  /**
   * This returns the first document whose endpoint-2 set contains the id. checkState throws when
   * there is none, so the null return is never reached.
   */
  private SolrDocument getRelationWithEp2Id(Collection<SolrDocument> docs, Object ep2Id) {
    for (SolrDocument doc : docs) {
      Collection<Object> ep2Ids = doc.getFieldValues(ENDPOINT2_IDS);
      if (ep2Ids.contains(ep2Id)) {
        return doc;
      }
    }
    Preconditions.checkState(false, "Couldn't find document with ep2id" + ep2Id);
    return null;
  }


  /**
   * Documents are matched on their identity string. checkState throws when nothing matches.
   */
  private SolrDocument getRelationWithId(Collection<SolrDocument> docs, Object relationId) {
    for (SolrDocument doc : docs) {
      String id = (String) doc.getFieldValue(IDENTITY);
      if (id.equals(relationId)) {
        return doc;
      }
    }
    Preconditions.checkState(false, "Couldn't find document with id" + relationId);
    return null;
  }

  /**
   * Each value is split on "##", and the first argument's prefix is kept with the smaller number
   * after "##". For example, "p##7" and "q##3" give "p##3". A value without "##" or with a
   * non-numeric part throws.
   */
  private Object min(Object extractorRunId1, Object extractorRunId2, SolrDocument relation) {
    // When both are null, fall back to the first extractor run id of the relation.
    if (extractorRunId1 == null && extractorRunId2 == null) {
      return getFirstExtractorRunId(relation);
    } else if (extractorRunId1 == null) {
      return extractorRunId2;
    } else if (extractorRunId2 == null) {
      return extractorRunId1;
    }
    // Return the min of parts separated by ##.
    String[] id1Parts = extractorRunId1.toString().split("##");
    String[] id2Parts = extractorRunId2.toString().split("##");
    long runId1 = Long.parseLong(id1Parts[1]);
    long runId2 = Long.parseLong(id2Parts[1]);
    return id1Parts[0] + "##" + Math.min(runId1, runId2);
  }

  /**
   * Holds one pass's paging state: the relation iterator, the current batch grouped by endpoint-1
   * id, and type lookups for the batch's endpoint-2 ids. It also adds to the pass's count table as
   * relations are read.
   */
  private class RelationsToMerge {

    /**
     * The immutable map always holds the same two multimaps. Their contents are cleared and
     * refilled for each batch.
     */
    private Map<Relation.RelationshipType, Multimap<String, SolrDocument>> relationsMap;

    /**
     * These are built lazily for the current batch and set back to null by clear, so each batch
     * looks up its own ids.
     */
    private Map<String, EntityType> entityTypeMap;
    private Map<String, SourceType> sourceTypeMap;
    /**
     * This is null until the first nextBatch and then shared by every later batch in the pass. A
     * new pass builds a new instance and so starts the query again.
     */
    private SolrResultSetIterator<SolrDocument> it;
    private Set<String> entityIds;
    private Table<EntityType, SourceType, Integer> relationsCount;

    public RelationsToMerge(Set<String> entityIds,
        Table<EntityType, SourceType, Integer> relationsCount) {
      Multimap<String, SolrDocument> parentChildRelations = HashMultimap.create();
      Multimap<String, SolrDocument> logicalPhysicalRelations = HashMultimap.create();

      relationsMap = ImmutableMap.of(
          Relation.RelationshipType.LOGICAL_PHYSICAL, logicalPhysicalRelations,
          Relation.RelationshipType.PARENT_CHILD, parentChildRelations);
      this.entityIds = entityIds;
      this.relationsCount = relationsCount;
    }

    /**
     * getOnlyElement throws unless the relation has exactly one distinct endpoint-1 id, so each
     * relation is filed under that single parent.
     */
    private void addRelation(SolrDocument relation) {
      String relTypeStr = relation.getFieldValue(TYPE).toString();
      Relation.RelationshipType relType = Relation.RelationshipType.valueOf(relTypeStr);
      Set<Object> ep1Ids = Sets.newHashSet(relation.getFieldValues(ENDPOINT1_IDS));
      String epId = Iterables.getOnlyElement(ep1Ids).toString();
      // Store the set, to consume the list and allow other fetches to continue.
      Set<?> ep2Ids = Sets.newHashSet(relation.getFieldValues(ENDPOINT2_IDS));
      relation.setField(ENDPOINT2_IDS, ep2Ids);
      relationsMap.get(relType).put(epId, relation);
    }

    /**
     * This runs the lookup only when the maps are null, which means once per batch after clear.
     */
    private void fetchEntityTypes() throws Exception {
      if (entityTypeMap == null) {
        entityTypeMap = Maps.newHashMap();
        sourceTypeMap = Maps.newHashMap();
        Set<Object> ep2Ids = getAllEp2Ids();
        // The endpoint-2 ids are looked up in terms queries of at most 51200 ids, sent by POST.
        Iterable<List<Object>> partitions = Iterables.partition(ep2Ids, 51200);
        for (List<Object> partition : partitions) {
          SolrQuery query = new SolrQuery(
              "{!terms f=identity}" + Joiner.on(",").join(partition));
          // Rows are set to the partition size so every matching element comes back in one
          // response.
          query.setRows(partition.size());
          query.setFields(TYPE, IDENTITY, SOURCE_TYPE);

          QueryResponse rsp = elementSolrServer.query(query, SolrRequest.METHOD.POST);
          for (SolrDocument element : rsp.getResults()) {
            String id = (String) element.getFieldValue(IDENTITY);
            String type = (String) element.getFieldValue(TYPE);
            if (type == null) {
              type = EntityType.UNKNOWN.name();
            }
            entityTypeMap.put(id, EntityType.valueOf(type));
            String sourceType = (String) element.getFieldValue(SOURCE_TYPE);
            // A missing source type is not stored. splitByType then treats it as NONE.
            if (sourceType != null) {
              sourceTypeMap.put(id, SourceType.valueOf(sourceType));
            }
          }
        }
      }
    }

    /**
     * This resets the lookups and both multimaps, so relations from the previous batch are not
     * merged again.
     */
    private void clear() {
      if (entityTypeMap != null) {
        entityTypeMap = null;
      }
      if (sourceTypeMap != null) {
        sourceTypeMap = null;
      }
      relationsMap.get(Relation.RelationshipType.PARENT_CHILD).clear();
      relationsMap.get(Relation.RelationshipType.LOGICAL_PHYSICAL).clear();
    }

    /**
     * The set removes duplicates when several relations point at the same endpoint-2 id.
     */
    private Set<Object> getAllEp2Ids() {
      Set<Object> ep2Ids = Sets.newHashSet();
      for (Multimap<String, SolrDocument> relations : relationsMap.values()) {
        for(String parentId : relations.keySet()) {
          Collection<SolrDocument> childRelations = relations.get(parentId);
          for (SolrDocument childRelation : childRelations) {
            ep2Ids.addAll(childRelation.getFieldValues(ENDPOINT2_IDS));
          }
        }
      }
      return ep2Ids;
    }

    /**
     * Counts relations by their stored endpoint-2 type and endpoint-2 source type, using UNKNOWN
     * and NONE when either is absent.
     */
    private void updateRelationsCount(SolrDocument relation) {
      Object entityTypeObj = relation.getFieldValue(ENDPOINT2_TYPE);
      EntityType entityType = EntityType.UNKNOWN;
      if (entityTypeObj != null) {
        String entityTypeStr = relation.getFieldValue(ENDPOINT2_TYPE).toString();
        entityType = EntityType.valueOf(entityTypeStr);
      }

      Object relEP1SourceTypeObj = relation.getFieldValue(ENDPOINT2_SOURCE_TYPE);
      SourceType sourceType = SourceType.NONE;
      if (relEP1SourceTypeObj != null) {
        String relEP1SourceType = relation.getFieldValue(ENDPOINT2_SOURCE_TYPE).toString();
        sourceType = SourceType.valueOf(relEP1SourceType);
      }

      Integer count = relationsCount.get(entityType, sourceType);
      if (count == null) {
        relationsCount.put(entityType, sourceType, 1);
      } else {
        relationsCount.put(entityType, sourceType, count + 1);
      }
    }

    /**
     * This must follow nextBatch, because the type lookup reads the relations the batch has just
     * loaded.
     */
    public Map<Relation.RelationshipType, Multimap<String, SolrDocument>> getRelationsMap()
        throws Exception {
      fetchEntityTypes();
      return relationsMap;
    }

    /**
     * This is true before the first batch, so each pass runs at least one batch even when no
     * relation matches.
     */
    public boolean hasNextBatch() {
      return it == null || it.hasNext();
    }

    public void nextBatch() {
      clear();
      if (it == null) {
        // Relations are matched whose endpoint1Ids holds any entity of the group, limited to the
        // two merged types and excluding unlinked ones, and sorted by endpoint-1 type and source
        // type.
        SolrQuery solrQuery = new SolrQuery("{!terms f=endpoint1Ids}" +
            Joiner.on(",").join(entityIds));
        solrQuery.setFilterQueries("type:(PARENT_CHILD OR LOGICAL_PHYSICAL)",
            "NOT unlinked:true");
        solrQuery.addSort(ENDPOINT1_TYPE, SolrQuery.ORDER.asc);
        solrQuery.addSort(ENDPOINT1_SOURCE_TYPE, SolrQuery.ORDER.asc);
        SolrResultSet resultSet = new SolrResultSet(relationSolrServer, /*fetchAll*/ false,
            solrQuery, numRelationsToFetch);
        it = resultSet.iterator();
      }
      // The shared iterator carries its position over, so the next call continues where this batch
      // stopped.
      for(int count = 0; it.hasNext() && count < numRelationsToFetch; count++) {
        SolrDocument relation = it.next();
        updateRelationsCount(relation);
        addRelation(relation);
      }
    }

    /**
     * For example, two ids with the same looked-up type and source, plus one id missing from both
     * maps, give two cells; the second one is (UNKNOWN, NONE). Each id is cast to String.
     */
    public Table<EntityType, SourceType, Collection<String>> splitByType(Collection<Object> epIds) {
      Table<EntityType, SourceType, Collection<String>> ret = HashBasedTable.create();
      for (Object epId : epIds) {
        EntityType epType = entityTypeMap.get(epId);
        SourceType sourceType = sourceTypeMap.get(epId);
        if (epType == null) {
          epType = EntityType.UNKNOWN;
        }

        if (sourceType == null) {
          sourceType = SourceType.NONE;
        }

        Collection<String> epIdsByType = ret.get(epType, sourceType);
        if (epIdsByType == null) {
          epIdsByType = Sets.newHashSet();
          ret.put(epType, sourceType, epIdsByType);
        }
        epIdsByType.add((String)epId);
      }
      return ret;
    }
  }
}
