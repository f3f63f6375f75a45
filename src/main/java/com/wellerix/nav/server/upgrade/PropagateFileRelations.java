package com.wellerix.nav.server.upgrade;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.RelationIdGenerator;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.utils.UpgradeProgressInfo;
import com.wellerix.nav.utils.solr.SolrResultSet;
import com.wellerix.nav.utils.solr.SolrResultSetIterator;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For all file data flow / control flow relations, finds the parent entities
 * of the child endpoints (files and fields) and creates a new relation between
 * the parents. Endpoints that are not children are kept as they are.
 *
 * Only new relations are added. If a relation with the same identity already
 * exists, no relation is added.
 */
public class PropagateFileRelations extends AbstractSolrUpgrade implements
    SolrUpgrade {

  private static final Logger LOG = LoggerFactory
      .getLogger(PropagateFileRelations.class);

  /**
   * Endpoints of these types are replaced by their parent entity; endpoints of any other type are
   * kept as they are.
   */
  private static final Set<EntityType> CHILD_ENTITIES = ImmutableSet
      .of(EntityType.FIELD, EntityType.FILE);

  public PropagateFileRelations(int ordinal) {
    super(ordinal, new UpgradeProgressInfo.UpgradeProgressInfoStep(ordinal,
        "Propagate child relations to parent."));
  }

  @Override
  protected void upgrade() throws Exception {

    // Counts relations across all batches. It sets the batch boundaries and feeds the progress
    // message.
    long numRelations = 0;
    List<SolrDocument> relations = Lists.newLinkedList();
    Set<String> entityIds = Sets.newHashSet();

    // We only want to get the file relations that we haven't propagated yet,
    // and for which we have to propagate (both file endpoints).
    String queryStr = "(endpoint1Type:FILE endpoint2Type:FILE"
        + " NOT endpoint1Type:UNKNOWN NOT endpoint2Type:UNKNOWN)"
        + " AND (type:CONTROL_FLOW type:DATA_FLOW)"
        + " AND unlinked:false AND NOT propagatorId:[* TO *]";
    SolrQuery query = new SolrQuery(queryStr);

    SolrResultSet rs = new SolrResultSet(relationSolrServer, false, query,
        numRowsToBatch);
    SolrResultSetIterator<SolrDocument> it = rs.iterator();
    while (it.hasNext()) {
      SolrDocument relation = it.next();
      numRelations++;

      relations.add(relation);
      entityIds.addAll(collectChildEntityIds(relation));

      // Flushes every numRowsToBatch relations, and also at the end so a last partial batch is not
      // dropped. With 500 per batch and 1200 matches, flushes happen at 500, 1000 and 1200.
      if (numRelations % numRowsToBatch == 0 || !it.hasNext()) {
        // We've encountered {numRowsToBatch} file relations. Let's process
        // them in one shot.
        Map<String, Pair<String, EntityType>> childToParentMap =
            getChildToParentMap(entityIds);
        propagateRelations(relations, childToParentMap);

        logAndUpdateProgressMsg(LOG, "Upgraded {} of {} relations",
            numRelations, it.getNumFound());

        // Soft commit per batch, without waiting for a flush or a new searcher. The hard commit
        // after the loop makes the whole run durable.
        relationSolrServer.commit(false, false, true);
        // Fresh holders per batch. Reusing them would propagate earlier relations again.
        relations = Lists.newLinkedList();
        entityIds = Sets.newHashSet();
      }
    }
    relationSolrServer.commit();

    logAndUpdateProgressMsg(LOG, "Processed all {} relations successfully.",
        it.getNumFound());
  }

  /**
   * Collects the ids of the children endpoint(s) of the relation. A child is
   * an entity that is of type CHILD_ENTITIES.
   */
  private Collection<String> collectChildEntityIds(SolrDocument relation) {

    Set<Object> ep1Ids = Sets.newHashSet(relation.getFieldValues(ENDPOINT1_IDS));
    Set<Object> ep2Ids = Sets.newHashSet(relation.getFieldValues(ENDPOINT2_IDS));
    // Each relation must carry both endpoint type fields with valid EntityType names, or valueOf
    // throws and the upgrade stops.
    EntityType ep1Type =
        EntityType.valueOf(relation.getFieldValue(ENDPOINT1_TYPE).toString());
    EntityType ep2Type =
        EntityType.valueOf(relation.getFieldValue(ENDPOINT2_TYPE).toString());

    // Do we have any non-parent entities?
    Collection<Object> entities = Sets.newHashSet();
    if (CHILD_ENTITIES.contains(ep1Type)) {
      entities.addAll(ep1Ids);
    }

    if (CHILD_ENTITIES.contains(ep2Type)) {
      entities.addAll(ep2Ids);
    }

    // Returns a lazy view. The caller's addAll copies the strings into the batch set.
    return Collections2.transform(entities, Functions.toStringFunction());
  }

  /**
   * Propagates the relations to the parents of child entities found as an
   * endpoint of the relation. Endpoints that are not children are kept as is.
   */
  private void propagateRelations(Collection<SolrDocument> relations,
      Map<String, Pair<String, EntityType>> childToParentMap) throws Exception {

    // Holder for new relations.
    List<SolrInputDocument> propagatedRelations = Lists.newLinkedList();

    // We use this set to keep track of the relations that we add to avoid
    // repetition within a batch.
    Set<String> newRelations = Sets.newHashSet();

    for (SolrDocument relation : relations) {
      Collection<Object> ep1Ids = relation.getFieldValues(ENDPOINT1_IDS);
      String ep1Type = relation.getFieldValue(ENDPOINT1_TYPE).toString();

      Collection<Object> ep2Ids = relation.getFieldValues(ENDPOINT2_IDS);
      String ep2Type = relation.getFieldValue(ENDPOINT2_TYPE).toString();

      String relTypeStr = relation.getFieldValue(TYPE).toString();
      String ep1SrcTypeStr =
          relation.getFieldValue(ENDPOINT1_SOURCE_TYPE).toString();
      String ep2SrcTypeStr =
          relation.getFieldValue(ENDPOINT2_SOURCE_TYPE).toString();

      Pair<Collection<String>, EntityType> parentEp1Info =
          getParentIds(ep1Ids, ep1Type, childToParentMap);
      Pair<Collection<String>, EntityType> parentEp2Info =
          getParentIds(ep2Ids, ep2Type, childToParentMap);

      Collection<String> parentEp1Ids = parentEp1Info.getValue0();
      Collection<String> parentEp2Ids = parentEp2Info.getValue0();

      // If one of the parents is missing, or if endpoints are the same, we
      // cannot form a new relation.
      if (parentEp1Ids.isEmpty() || parentEp2Ids.isEmpty()
          || parentEp1Ids.equals(parentEp2Ids)) {
        continue;
      }

      // Create a new propagated relation.
      RelationIdGenerator idGenerator = new RelationIdGenerator();
      // The identity depends only on the parent ids, source types and relation type. Several child
      // relations between the same two parents therefore collapse to one identity.
      String relationId = idGenerator.generateRelationIdentity(parentEp1Ids,
          SourceType.valueOf(ep1SrcTypeStr), parentEp2Ids,
          SourceType.valueOf(ep2SrcTypeStr),
          Relation.RelationshipType.valueOf(relTypeStr));

      // Only the first relation in the batch with a given identity is used. Its other fields are
      // carried onto the new document.
      if (newRelations.add(relationId)) {
        // Starts from a copy of all fields of the child relation, drops the tags, then overrides
        // the identity and the endpoints.
        SolrInputDocument doc = ClientUtils.toSolrInputDocument(relation);
        doc.remove(TAGS);
        doc.setField(IDENTITY, relationId);
        doc.setField(ENDPOINT1_IDS, parentEp1Ids);
        doc.setField(ENDPOINT2_IDS, parentEp2Ids);
        doc.setField(ENDPOINT1_TYPE, parentEp1Info.getValue1().name());
        doc.setField(ENDPOINT2_TYPE, parentEp2Info.getValue1().name());
        doc.setField(PARTIAL, true);
        doc.setField("_version_", -1); // a negative version makes Solr reject
                                       // the add if the relation already
                                       // exists.

        propagatedRelations.add(doc);
      }
    }

    // Process propagatedRelations and retrieve existing ones. We need to
    // remove them from the new list so that we do not add them again.
    Set<String> existingReleations = getExistingRelations(newRelations);
    // Must run before the add. With _version_ set to -1, any identity that already exists would
    // make Solr reject the add with a version conflict.
    removeRelations(propagatedRelations, existingReleations);

    if (!propagatedRelations.isEmpty()) {
      relationSolrServer.add(propagatedRelations);
    }
  }

  /**
   * Returns a relation map, where the keys are ids of child entities and
   * values are ids/types of parents. If a child appears in more than one
   * parent-child relation, the last one found wins.
   */
  private Map<String, Pair<String, EntityType>> getChildToParentMap(
      Set<String> entityIds) {

    // Keyed by child id. A later parent-child relation for the same child overwrites an earlier
    // one.
    Map<String, Pair<String, EntityType>> childToParent = Maps.newHashMap();

    // Solr max boolean query has a limit of 1024, so here we need to break the
    // entity ids into smaller chunks.
    Iterable<List<String>> partitions = Iterables.partition(entityIds, 800);
    for (List<String> partition : partitions) {
      SolrQuery query =
          new SolrQuery("endpoint2Ids:(" + Joiner.on(" OR ").join(partition)
              + ")" + " AND type:PARENT_CHILD");
      // Only the fields read below are fetched.
      query.addField(ENDPOINT1_IDS);
      query.addField(ENDPOINT2_IDS);
      query.addField(ENDPOINT1_TYPE);

      SolrResultSet rs = new SolrResultSet(
          relationSolrServer, false, query, numRowsToBatch);
      SolrResultSetIterator<SolrDocument> iterator = rs.iterator();
      while (iterator.hasNext()) {
        SolrDocument relation = iterator.next();
        Collection<Object> ep1Ids = relation.getFieldValues(ENDPOINT1_IDS);
        // We expect exactly one parent for a child.
        String parent = Iterables.getOnlyElement(ep1Ids).toString();

        String ep1Type = relation.getFieldValue(ENDPOINT1_TYPE).toString();
        EntityType parentType = EntityType.valueOf(ep1Type);

        Collection<Object> ep2Ids = relation.getFieldValues(ENDPOINT2_IDS);
        // Every child listed on one parent-child relation maps to that same parent.
        for (Object child : ep2Ids) {
          childToParent.put(child.toString(), Pair.with(parent, parentType));
        }
      }
    }

    return childToParent;
  }

  /**
   * Returns all parents of the entities, based on the child-to-parent map.
   * If the entities are not children, their own ids are returned. Children
   * with no parent in the map are skipped.
   */
  private Pair<Collection<String>, EntityType> getParentIds(
      Collection<Object> entityIds, String entityTypeStr,
      Map<String, Pair<String, EntityType>> childToParentMap) {

    EntityType entityType = EntityType.valueOf(entityTypeStr);

    if (!CHILD_ENTITIES.contains(entityType)) {
      // The endpoint that we are looking at is not a part of relation that
      // can be propagated (it is not a child).
      Collection<String> entityStrIds = Collections2.transform(entityIds,
          Functions.toStringFunction());
      // Non-child endpoints pass through with their own ids and type.
      return Pair.with(entityStrIds, entityType);
    }

    Collection<String> parentIds = Sets.newLinkedHashSet();
    // Stays UNKNOWN when no child has a parent. parentIds is then empty, and the caller skips the
    // relation.
    EntityType parentEntityType = EntityType.UNKNOWN;
    for (Object entityId : entityIds) {

      Pair<String, EntityType> parent = childToParentMap.get(entityId.toString());
      if (parent == null) {
        continue;
      }
      parentIds.add(parent.getValue0());
      // The type of the last parent found is used for the whole endpoint.
      parentEntityType = parent.getValue1();
    }

    return Pair.with(parentIds, parentEntityType);
  }

  /**
   * Given a set of relation identities, retrieves identities of existing
   * relations.
   */
  private Set<String> getExistingRelations(Set<String> newRelations) {
    Set<String> existingRelations = Sets.newHashSet();

    // Solr max boolean query has a limit of 1024, so here we need to break the
    // relation ids into smaller chunks.
    Iterable<List<String>> partitions =
        Iterables.partition(newRelations, 800);
    // Same 800-id chunking as the child lookup, for the same clause limit.
    for (List<String> partition : partitions) {
      SolrQuery query = new SolrQuery("identity:(" +
          Joiner.on(" OR ").join(partition) + ")");
      query.addField(IDENTITY);

      SolrResultSet rs = new SolrResultSet(
          relationSolrServer, false, query, numRowsToBatch);
      SolrResultSetIterator<SolrDocument> iterator = rs.iterator();
      while (iterator.hasNext()) {
        SolrDocument relation = iterator.next();
        String identity = relation.getFieldValue(IDENTITY).toString();
        existingRelations.add(identity);
      }
    }

    return existingRelations;
  }

  /**
   * Removes all relations that are part of relationIdsToExclude set.
   */
  private void removeRelations(List<SolrInputDocument> relations,
      Set<String> relationIdsToExclude) {

    // Removing through the iterator is the only way to delete while iterating without a
    // ConcurrentModificationException.
    Iterator<SolrInputDocument> it = relations.iterator();
    while (it.hasNext()) {
      SolrInputDocument relation = it.next();
      String relationId = relation.getFieldValue(IDENTITY).toString();
      if (relationIdsToExclude.contains(relationId)) {
        it.remove();
      }
    }
  }
}
