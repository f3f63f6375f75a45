package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Relation.RelationshipRole;
import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.core.model.relations.LogicalPhysicalRelation;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.persist.solr.filter.FilterUtils;
import com.wellerix.nav.s3.model.S3Object;
import com.wellerix.nav.search.SchemaField;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extract all the data access parts of the linking logic into this DAO.
 *
 */
public class LinkerDao {

  /**
   * Every read and write goes through the context's managers, fetched on each call, so the DAO
   * keeps no state of its own.
   */
  private static final Logger LOG = LoggerFactory.getLogger(LinkerDao.class);

  private final LinkerContext context;

  public LinkerDao(LinkerContext context) {
    this.context = context;
  }

  /**
   * Entities are committed before relations, and the context is destroyed only after both commits.
   */
  public void flush() {
    getEm().commit();
    getRm().commit();
    context.destroy();
  }

  /**
   * The id is concatenated into the query text, so a null id becomes the query "id:null".
   */
  public void deleteRelationById(Long id) {
    getRm().deleteByQuery("id:" + id);
  }

  /**
   * save and update differ only in the second persist argument: false for save, true for every
   * update overload.
   */
  public void update(Entity entity) {
    getEm().persist(entity, true);
  }

  public void save(Relation relation) {
    getRm().persist(relation, false);
  }

  public void save(Collection<Relation> relations) {
    getRm().persist(relations, false);
  }

  public void update(Relation relation) {
    getRm().persist(relation, true);
  }

  public void update(Collection<Relation> updatedRelations) {
    getRm().persist(updatedRelations, true);
  }

  Iterable<? extends Relation> getRelations(Filter query) {
    LOG.trace("Query:{}", query.getQueryString());
    return getRm().query(query);
  }

  public Optional<Entity> getEntityByLongId(Long entityId) {
    return getEm().findByLongId(entityId);
  }

  public Filter getHiveToHdfsQuery() {
    return unlinkedBySourceTypes(SourceType.HIVE, SourceType.HDFS);
  }

  /**
   * Direction matters: the first type must be on endpoint1 and the second on endpoint2, and only
   * unlinked relations match.
   */
  private Filter unlinkedBySourceTypes(SourceType ep1SourceType, SourceType ep2SourceType) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    return q.unlinked.isTrue().and(
        q.endpoint1SourceType.eq(ep1SourceType)).and(
            q.endpoint2SourceType.eq(ep2SourceType));
  }

  public Filter getLogicalPhysicalSourceToHDFS(Source source) {
    return getLogicalPhysicalSourceToSourceType(source, SourceType.HDFS);
  }

  public Filter getMrDataFlowToHdfs(Source source) {
    return getMrDataFlowToSourceType(source, SourceType.HDFS);
  }

  public Filter getMrDataFlowFromHdfs(Source source) {
    return getMrDataFlowFromSourceType(source, SourceType.HDFS);
  }

  public Filter getSourceTypeToHdfs(SourceType sourceType) {
    return unlinkedBySourceTypes(sourceType, SourceType.HDFS);
  }

  public Filter getSourceTypesToHdfs(SourceType... sourceTypes) {
    return getSourceTypesToSourceType(SourceType.HDFS, sourceTypes);
  }

  public Filter getHdfsToSourceType(SourceType sourceType) {
    return unlinkedBySourceTypes(SourceType.HDFS, sourceType);
  }

  public Filter getHdfsToSourceTypes(SourceType... sourceTypes) {
    return getSourceTypeToSourceTypes(SourceType.HDFS, sourceTypes);
  }

  public Filter getHiveToS3Query() {
    return unlinkedBySourceTypes(SourceType.HIVE, SourceType.S3);
  }

  public Filter getLogicalPhysicalSourceToS3(Source source) {
    return getLogicalPhysicalSourceToSourceType(source, SourceType.S3);
  }

  public Filter getS3ToSourceTypes(SourceType... sourceTypes) {
    return getSourceTypeToSourceTypes(SourceType.S3, sourceTypes);
  }

  public Filter getSourceTypesToS3(SourceType... sourceTypes) {
    return getSourceTypesToSourceType(SourceType.S3, sourceTypes);
  }

  public Filter getMrDataFlowToS3(Source source) {
    return getMrDataFlowToSourceType(source, SourceType.S3);
  }

  public Filter getMrDataFlowFromS3(Source source) {
    return getMrDataFlowFromSourceType(source, SourceType.S3);
  }

  public Filter getUnlinkedS3ParentChildRelations() {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    return q.unlinked.isTrue().and(
        q.type.eq(RelationshipType.PARENT_CHILD)).and(
            q.endpoint1SourceType.eq(SourceType.S3)).and(
                q.endpoint1Type.eq(EntityType.DIRECTORY));
  }

  /**
   * The single main type is on endpoint1 and any of the listed types on endpoint2; the next method
   * is the mirror image.
   */
  public Filter getSourceTypeToSourceTypes(SourceType mainSourceType, SourceType... sourceTypes) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    return q.unlinked.isTrue().and(
        q.endpoint1SourceType.eq(mainSourceType)).and(
            q.endpoint2SourceType.in((Object[])sourceTypes));
  }

  /**
   * Here the listed types are on endpoint1 and the main type on endpoint2.
   */
  public Filter getSourceTypesToSourceType(SourceType mainSourceType, SourceType... sourceTypes) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    return q.unlinked.isTrue().and(
        q.endpoint1SourceType.in((Object[])sourceTypes)).and(
            q.endpoint2SourceType.eq(mainSourceType));
  }

  /**
   * Endpoint2 matches either this source's id or any Spark source, so Spark data flows are picked
   * up regardless of source.
   */
  public Filter getMrDataFlowFromSourceType(Source source, SourceType sourceType) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    return q.unlinked.isTrue().and(
        q.endpoint1SourceType.eq(sourceType)).and(
            q.ep2SourceId.eq(source.getId()).or(q.endpoint2SourceType.eq(SourceType.SPARK))).and(
                q.type.eq(RelationshipType.DATA_FLOW));
  }

  /**
   * Mirror of the previous method: the source id or any Spark source is on endpoint1.
   */
  public Filter getMrDataFlowToSourceType(Source source, SourceType sourceType) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    return q.unlinked.isTrue().and(
        q.ep1SourceId.eq(source.getId()).or(q.endpoint1SourceType.eq(SourceType.SPARK))).and(
            q.endpoint2SourceType.eq(sourceType)).and(
                q.type.eq(RelationshipType.DATA_FLOW));
  }

  public Filter getLogicalPhysicalSourceToSourceType(Source source, SourceType sourceType) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    return q.unlinked.eq(true).and(
        q.ep1SourceId.eq(source.getId())).and(
            q.endpoint2SourceType.eq(sourceType)).and(
                q.type.eq(RelationshipType.LOGICAL_PHYSICAL));
  }

  /**
   * Find the parent operation execution of an entity.
   *
   * @return Operation execution if present, absent otherwise
   */
  public Optional<OperationExecution> getOpExec(Long nonHdfsEntityId) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    Filter query =
        q.type.eq(RelationshipType.PARENT_CHILD).and(q.ep2Ids.eq(nonHdfsEntityId));
    LOG.trace("Query {}", query.getQueryString());

    // The query is logged again inside getRelations.
    Iterable<? extends Relation> relations = getRelations(query);
    if (Iterables.isEmpty(relations)) {
      return Optional.absent();
    }

    // getOnlyElement throws if more than one parent-child relation matches, or if the relation has
    // zero or several parent ids.
    Long operationExecutionId =
        Iterables.getOnlyElement(Iterables.getOnlyElement(relations).
            getEndPointIds(RelationshipRole.PARENT));
    Optional<Entity> opExec = getEm().findByLongId(operationExecutionId);

    // There has to be an corresponding operation record if it is not absent
    if (!opExec.isPresent()) {
      LOG.warn("Operation execution with Id {} for entity {} is not found.",
        operationExecutionId, nonHdfsEntityId);
    }

    // The cast throws ClassCastException if the parent entity exists but is not an
    // OperationExecution.
    return Optional.fromNullable((OperationExecution)opExec.orNull());
  }

  /**
   * Only unlinked parent-child relations whose endpoint1 ids are still null match.
   */
  public Filter getChildrenOfSourceType(SourceType sourceType) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    return q.unlinked.isTrue().and(
        q.endpoint1SourceType.eq(sourceType)).and(
            q.type.eq(RelationshipType.PARENT_CHILD)).and(
                q.endpoint1Ids.isNull());
  }

  public Filter getParentOfSource(Source source) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    return q.unlinked.isTrue().and(
        q.ep2SourceId.eq(source.getId())).and(
            q.type.eq(RelationshipType.PARENT_CHILD)).and(
                q.endpoint1Ids.isNull());
  }

  public Filter getUnlinkedSparkToOutputRelations() {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    return q.unlinked.isTrue().
        and(q.endpoint1SourceType.eq(SourceType.SPARK)).
        and(q.endpoint2SourceType.in(ImmutableList.of(SourceType.HDFS, SourceType.HIVE,
                                                      SourceType.S3)).
            and(q.userSpecified.isFalse()).
            and(q.type.eq(RelationshipType.DATA_FLOW)));
  }

  public Filter getUnlinkedInputToSparkRelations() {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    return q.unlinked.isTrue().
        and(q.endpoint2SourceType.eq(SourceType.SPARK)).
        and(q.endpoint1SourceType.in(ImmutableList.of(SourceType.HDFS, SourceType.HIVE,
                                                      SourceType.S3)).
            and(q.userSpecified.isFalse()).
            and(q.type.eq(RelationshipType.DATA_FLOW)));
  }

  public Filter getUnlinkedHiveToMRRelations() {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    // The YARN or MAPREDUCE choice is grouped before the other conditions, so it cannot bypass the
    // unlinked, type or null-id checks.
    return q.unlinked.isTrue().
        and(q.endpoint1SourceType.eq(SourceType.HIVE)).
        and(q.endpoint2SourceType.eq(SourceType.YARN).
            or(q.endpoint2SourceType.eq(SourceType.MAPREDUCE))).
        and(q.userSpecified.isFalse()).
        and(q.type.eq(RelationshipType.LOGICAL_PHYSICAL)).
        and(q.endpoint1Ids.isNull()).
        and(q.endpoint2Ids.isNull());
  }

  public Collection<InstanceOfRelation> getInstanceOf(Collection<Long> entityIds) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    return this.<InstanceOfRelation>getRelations(RelationshipType.INSTANCE_OF,
      q.ep2Ids.in(entityIds));
  }

  public Collection<LogicalPhysicalRelation> getLogical(Long physicalId) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    return this.<LogicalPhysicalRelation>getRelations(RelationshipType.LOGICAL_PHYSICAL,
      q.ep2Ids.eq(physicalId));
  }

  /**
   * The cast to T is unchecked; a wrong T shows up as ClassCastException when a caller reads an
   * element. Results are copied into a new list.
   */
  private <T extends Relation> Collection<T> getRelations(
      RelationshipType type, Filter query) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    return Lists.newArrayList((Iterable<T>)getRelations(q.type.eq(type).and(query)));
  }

  /**
   * Get a non-user-specified relation of the given source, destination and type.
   *
   * @param ep1Ids the ids of the source (in direction of the relationship) of this relation
   * @param ep2Ids the ids of the target of this relation
   * @param relType the type of this relation
   *
   * @return the relation if found; otherwise absent
   */
  public static Optional<Relation> getRelation(Collection<Long> ep1Ids, Collection<Long> ep2Ids,
      RelationshipType relType, LinkerContext context) {
    // This method is static and uses the context's transaction manager, so callers need no DAO.
    // The not(isTrue) test matches every relation whose user-specified flag is not true.
    RelationsQuery relationsQuery = SolrQueryBuilder.fromRelations();
    Filter query = relationsQuery.ep1Ids.in(ep1Ids)
        .and(relationsQuery.ep2Ids.in(ep2Ids)).and(relationsQuery.type.eq(relType)).
        and(FilterUtils.not(relationsQuery.userSpecified.isTrue()));
    RelationManager rm = context.getTransaction().getRm();
    final Iterable<? extends Relation> relations = rm.query(query);
    // If several relations match, the first one returned by the query is used.
    return Iterables.isEmpty(relations) ? Optional.<Relation>absent()
        : Optional.fromNullable(Iterables.getFirst(relations, null));
  }

  /**
   * Get the file system children of some entities.
   * <p/>
   * Skip the entities that have already been deleted before the start of the interval.
   * If the role is a source, then include the entities created up to the start of the
   * interval; otherwise, include the entities that are created during the interval.
   * Entities of the given type are included regardless of their creation time.
   *
   * @param currentEntityIds The parent entities
   * @param startTime        The start time of the period when these entities are
   *                         created.
   * @param endTime          The end time of that period.
   * @param role             the role with respect to the relation.
   * @param type             entity type included regardless of creation time
   * @return the matching child entities
   */
  public Collection<Entity> getActiveFsEntities(Collection<Long> currentEntityIds,
      Instant startTime, Instant endTime, RelationshipRole role, EntityType type) {
    RelationsQuery rq = SolrQueryBuilder.fromRelations();
    Filter relationsQuery = rq.ep1Ids.in(currentEntityIds).
        and(rq.type.eq(RelationshipType.PARENT_CHILD));
    Iterable<? extends Relation> childRelations =
        getRm().queryForCollection(relationsQuery);
    // Child ids are not deduplicated, so a child reached through several parents appears more than
    // once.
    Collection<Long> childIds = Lists.newLinkedList();
    for (Relation rel : childRelations) {
      childIds.addAll(rel.getEndPointIds(RelationshipRole.CHILD));
    }

    // Returning early avoids running an entity query with an empty id list.
    if (childIds.isEmpty()) {
      return Collections.emptyList();
    }

    EntitiesQuery eq = SolrQueryBuilder.fromEntities();
    // For SOURCE, entities created at or before startTime match; for any other role, those created
    // between startTime and endTime.
    Filter created =
        (role == RelationshipRole.SOURCE) ? eq.created.lte(startTime).frange()
            : eq.created.between(startTime, endTime).frange();
    // A deleteTime of 0 is also kept. With startTime at 1000 ms, deleteTime 900 is excluded, while
    // deleteTime 1000 and deleteTime 0 are kept.
    Filter deleted = eq.deleteTime.gte(startTime.getMillis()).frange().or(eq.deleteTime
        .eq(0L));
    // Evaluated as (created OR given type) AND not deleted AND child id, so the type match still
    // needs the delete and id checks.
    Filter entitiesQuery = created
        .or(eq.type.eq(type))
        .and(deleted).and(eq.id.in(childIds));
    // Only id, identity and type are requested, so other fields of the returned entities are not
    // filled from this query.
    entitiesQuery.setResponseFields(Lists
        .newArrayList(SchemaField.ID.getFieldName(), SchemaField.IDENTITY.getFieldName(),
            SchemaField.TYPE.getFieldName()));

    return getEm().queryForCollection(entitiesQuery);
  }

  /**
   * Get the S3 children of some entity. Include the recursive children if specified.
   *
   * @param parent S3 parent entity
   * @param isRecursive whether to return all the sub-directories or not.
   *
   * @return the child entities
   */
  public Iterable<? extends Entity> getS3ChildrenEntities(Entity parent, boolean isRecursive) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();

    if (EntityType.FILE == parent.getType()) {
      // Files have no children
      /* For efficiency return an empty list instead of executing the query */
      return Lists.newArrayList();
    }

    Filter getS3ChildrenQuery;
    // For a bucket, every object with that bucket name matches; depth 0 limits the result to
    // top-level objects.
    if (EntityType.S3BUCKET == parent.getType()) {
      getS3ChildrenQuery = q.bucketName.eq(parent.getOriginalName());

      if (!isRecursive) {
        getS3ChildrenQuery =
            getS3ChildrenQuery.and(q.depth.eq(0L));
      }
    } else {
      // Any parent that is neither a FILE nor an S3BUCKET must be an S3Object, or the cast throws
      // ClassCastException.
      S3Object s3Object = (S3Object)parent;

      // A null path throws NullPointerException on the next line.
      String fileSystemPath = s3Object.getFileSystemPath();

      // Remove the trailing slash.
      fileSystemPath = fileSystemPath.endsWith("/") ?
          fileSystemPath.substring(0, fileSystemPath.length() - 1) : fileSystemPath;

      // The parent is excluded by id so it is not returned as its own child.
      getS3ChildrenQuery = q.bucketName.eq(s3Object.getBucketName()).
          and(q.fileSystemPath.eq(fileSystemPath)).
          and(FilterUtils.not(q.id.eq(parent.getId())));

      if (!isRecursive) {
        // For a parent at depth 2, only direct children at depth 3 match.
        getS3ChildrenQuery = getS3ChildrenQuery.and(q.depth.eq(s3Object.getDepth() + 1L));
      }
    }

    return getEm().query(getS3ChildrenQuery);
  }

  /**
   * Get the HDFS children of some path that have been created within the specified
   * interval. Skip the entities that have already been deleted before the start of the interval.
   * Include all of the entities that are created before the end of the interval since
   * the role is SOURCE.
   * <p/>
   *
   * @return paths pathes of the valid children.
   */
  public Collection<String> getValidHdfsChildren(String pathPrefix, Instant startTime,
      Instant endTime) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();

    // Entities match if created by endTime and either deleted at or after startTime or not marked
    // deleted. They must also be HDFS, match the path, and have FSEntity's searchable type.
    Filter childQuery =
        q.sourceType.eq(SourceType.HDFS).
            and(q.created.lte(endTime).frange()).
            and(q.deleteTime.
                gte(startTime.getMillis()).frange().or(q.deleted.isFalse())).
                and(q.fileSystemPath.eq(pathPrefix)).
                and(q.internalType
                    .eq(FSEntity.class.getAnnotation(Searchable.class).type()));

    // Only the file system path is fetched, since that is all the result uses.
    Collection<String> fieldList = ImmutableList.of(SchemaField.FILE_SYSTEM_PATH.getFieldName());

    Collection<String> paths = Lists.newLinkedList();
    Collection<? extends FSEntity> children = getEm().query(childQuery.getQueryString(),
        fieldList);
    for (FSEntity en : children) {
      paths.add(en.getFileSystemPath());
    }

    return paths;
  }

  @VisibleForTesting
  ElementManager getEm() {
    return context.getEm();
  }

  @VisibleForTesting
  RelationManager getRm() {
    return context.getRm();
  }

}
