package com.wellerix.nav.maintenance.purge.hdfs;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.persist.solr.filter.FilterUtils;
import com.wellerix.nav.search.SchemaField;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.joda.time.Instant;

/**
 * Encapsulates all the queries and complex alters to prune the model.
 */
class PurgeHdfsDAO {

  protected final ElementManager em;
  protected final RelationManager rm;
  private final long deleteThreshold;
  private final SequenceGenerator sequenceGenerator;

  public PurgeHdfsDAO(ElementManager em, RelationManager rm,
                      SequenceGenerator sequenceGenerator, long deleteThreshold) {
    this.em = em;
    this.rm = rm;
    this.sequenceGenerator = sequenceGenerator;
    this.deleteThreshold = deleteThreshold;
  }

  /**
   * Shared by the count and query methods, so a count always covers the same entities that a query
   * returns. deleteThreshold serves as epoch milliseconds, because lastAccessed is compared with a
   * Joda Instant built from it. With a threshold of 1000, deleteTime 1000 matches, while
   * deleteTime 0 matches only if lastAccessed is before 1000 ms.
   */
  private Filter getFilterForDeleted(EntityType type) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    // Deleted HDFS entities of the given type whose deleteTime lies in
    // [1, deleteThreshold], or which have no valid deleteTime (< 1) and were
    // last accessed before deleteThreshold.
    return q.sourceType.eq(SourceType.HDFS)
       .and(q.deleted.isTrue())
       .and(q.type.eq(type))
       .and(q.deleteTime.between(1L, deleteThreshold).frange()
       .or(q.deleteTime.lt(1L).frange()
       .and(q.lastAccessed.lt(new Instant(deleteThreshold)).frange())));
  }

  public long getDeletedDirectoryCount() {
    return em.queryForCount(getFilterForDeleted(EntityType.DIRECTORY));
  }

  public long getDeletedFileCount() {
    return em.queryForCount(getFilterForDeleted(EntityType.FILE));
  }

  public Iterable<? extends Entity> getDeletedDirectories() {
    Filter f = getFilterForDeleted(EntityType.DIRECTORY);
    // Sorts by descending deleteTime, then by descending parent path within one deleteTime.
    // "/a/b/c" sorts above "/a/b", so a directory under /a/b/c comes before one directly under
    // /a/b.
    f.addOrderBy(SolrQuery.SortClause.desc(SchemaField.DELETE_TIME.getFieldName()));
    f.addOrderBy(SolrQuery.SortClause.desc(SchemaField.PARENT_PATH.getFieldName()));
    // Only id and identity are fetched. The returned entities carry no other fields, and callers
    // must not read anything else from them.
    f.setResponseFields(
      ImmutableList.of(SchemaField.ID.getFieldName(), SchemaField.IDENTITY.getFieldName()));
    return em.query(f);
  }

  public Iterable<? extends Entity> getDeletedFiles() {
    Filter f = getFilterForDeleted(EntityType.FILE);
    // Files get no ordering, but they use the same two-field projection as directories.
    f.setResponseFields(
      ImmutableList.of(SchemaField.ID.getFieldName(), SchemaField.IDENTITY.getFieldName()));
    return em.query(f);
  }

  /**
   * This method retrieves those LP and DF relations which may affect unlinkage of processed entities/relations.
   * Includes:
   * - always LP and DF relations pointing to the current entities;
   * - when current entities are directories, PC relations to their non-file children.
   */
  Iterable<? extends Relation> getImportantRelations(Collection<Long> entityIds, boolean isDirectory) {
    // LP relations match only on ep2, and DF relations match on either end, so an entity on either
    // side of a data flow is covered.
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    Filter logicalPhysical = q.type.eq(Relation.RelationshipType.LOGICAL_PHYSICAL)
      .and(q.ep2Ids.in(entityIds).terms());

    Filter dataFlow = q.type.eq(Relation.RelationshipType.DATA_FLOW)
      .and(q.ep1Ids.in(entityIds).terms()
        .or(q.ep2Ids.in(entityIds).terms()));

    // Parent-child relations from the processed entities to children that are not files.
    Filter subDir = q.type.eq(Relation.RelationshipType.PARENT_CHILD)
        .and(FilterUtils.not(q.endpoint2Type.eq(EntityType.FILE)))
        .and(q.ep1Ids.in(entityIds).terms());

    Filter query;
    // Parent-child relations are added only for directories. For files, no PC relations are
    // returned.
    if (isDirectory) {
      query = logicalPhysical.or(dataFlow).or(subDir);
    } else {
      query = logicalPhysical.or(dataFlow);
    }

    // 50*1024 is 51200, the same value passed by the other batched relation queries in this class.
    return rm.query(query, 50*1024);
  }

  /**
   * Create a relation that is equal to {@code oldRelation} in all fields, except for the id,
   * which will be regenerated, and the endpoint2 id(s).
   *
   * @param entityIdsToRemove All entity id(s) which should be removed from endpoint2.
   * @return new relation builder representing the same relationship, without the removed
   * endpoint2 ids
   */
  protected Relation.Builder buildRelationWithoutEP2Entities(Relation oldRelation,
                                                                             Collection<Long> entityIdsToRemove) {
    // Copies into a new list so removeAll leaves the endpoint list of oldRelation unchanged.
    // removeAll drops every occurrence of each id. If all ids are removed, the new relation has an
    // empty endpoint2.
    Collection<Long> updatedEntityIds = Lists.newLinkedList(
      oldRelation.getEndPointIds(Relation.RelationshipRole.ENDPOINT2));
    updatedEntityIds.removeAll(entityIdsToRemove);
    // Passes a null unlinkedIds, so this path never marks the rebuilt relation unlinked.
    return rebuildRelationWithGivenEP2Ids(oldRelation, updatedEntityIds, null);
  }

  /**
   * Create a relation that is equal to {@code oldRelation} in all fields, except for the id,
   * which will be regenerated, and the endpoint2, which is updated
   * according to {@code updatedEntityIds} and {@code unlinkedIds}.
   *
   * @param oldRelation Relation to be rebuilt
   * @param updatedEntityIds Updated endpoint2 ids
   * @param unlinkedIds   Unlinked endpoint2 ids. Null or empty when the relation
   *                       stays linked.
   * @return new relation builder representing the same relationship, but with the original
   * endpoint2 ids replaced with {@code updatedEntityIds}. If {@code unlinkedIds} is not empty,
   * they are set as unlinked endpoint2 ids and the relation is marked unlinked.
   */
  protected Relation.Builder rebuildRelationWithGivenEP2Ids(Relation oldRelation,
                                                                            Collection<Long> updatedEntityIds,
                                                                            Collection<String> unlinkedIds) {
    // Every call consumes a new relation id from sequenceGenerator, even when the endpoint2 ids
    // end up unchanged.
    Relation.Builder<?> builder = oldRelation.cloneBuilder()
        .id(sequenceGenerator.getNextRelationId())
        .ep2Ids(updatedEntityIds);
    // The unlinked fields are not set for a null or empty unlinkedIds. They keep whatever
    // cloneBuilder carried over from oldRelation.
    if (CollectionUtils.isNotEmpty(unlinkedIds)) {
        builder = builder.unlinkedEp2Ids(unlinkedIds).isUnlinked(true);
    }
    return builder;
  }

  /**
   * Return set of parent relations to these {@code entityIds}.
   */
  protected Iterable<? extends Relation> getParentRelations(Collection<Long> entityIds) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    // The entities in ep2 position of a parent-child relationship are the child entities, so
    // the parents are found on ep1.
    return rm
      .query(q.type.eq(Relation.RelationshipType.PARENT_CHILD)
        .and(q.ep2Ids.in(entityIds).terms()), 50*1024);
  }

  protected Iterable<? extends Relation> getChildRelations(Long entityId) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    // The entities in ep1 ID position of a parent-child relationship are the parent entities, so
    // the children are found on ep2.
    return rm
      .query(q.type.eq(Relation.RelationshipType.PARENT_CHILD)
        .and(q.ep1Ids.eq(entityId))
      );
  }

  protected Iterable<? extends Relation> getChildRelations(Collection<Long> entityIds) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    // The entities in ep1 ID position of a parent-child relationship are the parent entities, so
    // the children are found on ep2.
    return rm
      .query(q.type.eq(Relation.RelationshipType.PARENT_CHILD)
        .and(q.ep1Ids.in(entityIds).terms()), 50*1024
      );
  }

  protected Iterable<? extends Relation> getUpstreamDFRelations(Long entityId) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    // Data flow relations whose ep2 is the given entity.
    return rm
      .query(q.type.eq(Relation.RelationshipType.DATA_FLOW)
        .and(q.ep2Ids.eq(entityId))
      );
  }

  /**
   * Wraps the id in a one-element list and delegates, so both overloads apply the same non-file
   * child filter.
   */
  protected Iterable<? extends Relation> getSubDirRelations(Long entityId) {
    return getSubDirRelations(ImmutableList.of(entityId));
  }

  protected Iterable<? extends Relation> getSubDirRelations(Collection<Long> entityIds) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    // The entities in ep1 ID position of a parent child relationship are the parent entities, so
    // the children are found on ep2.
    return rm
      .query(q.type.eq(Relation.RelationshipType.PARENT_CHILD)
        .and(q.ep1Ids.in(entityIds))
        .and(FilterUtils.not(q.endpoint2Type.eq(EntityType.FILE)))
      );
  }

  protected Iterable<? extends Relation> getLPRelations(Collection<Long> entityIds) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    // the LP entities are always on the ep2 slot.
    return rm.query(q.type.eq(Relation.RelationshipType.LOGICAL_PHYSICAL)
      .and(q.ep2Ids.in(entityIds).terms()));
  }

  protected Iterable<? extends Relation> getOperationRelations(
    Collection<Long> entityIds) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    return rm.query(q.type.eq(Relation.RelationshipType.DATA_FLOW)
      .and(q.ep1Ids.in(entityIds).terms().or(q.ep2Ids.in(entityIds).terms())));
  }

  protected SourceType getEndPoint1SourceType(Relation relation) {
    return relation.getEndPointSourceType(Relation.RelationshipRole.ENDPOINT1);
  }

  /**
   * Return a single endpoint1 id.
   * This method should be used with guarantee that there is endpoint1 only.
   */
  protected Long getEndPoint1Id(Relation relation) {
    // Reads a single endpoint1 id. Use getEndPoint1Ids for relations that may hold several.
    return relation.getEndPointId(Relation.RelationshipRole.ENDPOINT1);
  }

  public Collection<Long> getEndPoint1Ids(Relation relation) {
    return relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT1);
  }
  
}
