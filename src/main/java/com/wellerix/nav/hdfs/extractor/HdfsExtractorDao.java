package com.wellerix.nav.hdfs.extractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.hdfs.HdfsExtractorContext;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.persist.solr.filter.FilterUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

import org.apache.solr.client.solrj.SolrQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DAO for saving and retrieving HDFS entities.
 */
public class HdfsExtractorDao {

  private static final Logger LOG = LoggerFactory.getLogger(HdfsExtractorDao.class);

  /**
   * Matches entities of the given source whose path equals the given path exactly, leaving out
   * those marked deleted.
   */
  @VisibleForTesting
  static Filter getPathSourceQuery(String path, Long srcId) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    return q.fileSystemPath.eq(path)
      .and(q.srcId.eq(srcId))
      .and(q.deleted.isFalse());
  }

  /**
   * Adds an HDFS entity to the context's transaction.
   */
  public void persist(FSEntity fsEntity, HdfsExtractorContext context,
      boolean partial) {
    // Entities added below carry the current run id, so getHdfsEntitiesToDelete does not select
    // them.
    fsEntity.setExtractorRunId(context.getExtractorRunId());

    // Check for special file that needs to be read
    if (isSpecialNavFile(fsEntity.getOriginalName())) {
      // The null check must come first because isLimitedSize unboxes the size. A null size skips
      // the read, just as an oversized one does.
      if (fsEntity.getSize() != null && isLimitedSize(fsEntity)) {
        context.getReader().submitReadRequest(fsEntity);
      } else {
        LOG.debug("Skipping sidecar {}: size is {}.", fsEntity.getFileSystemPath(), fsEntity.getSize());
      }
      // Sidecar files are never added to the transaction and never counted as files.
      return;
    }

    Optional<String> parentPath = HdfsExtractorUtils.getParentPath(fsEntity.getFileSystemPath());
    if (parentPath.isPresent()) {
      fsEntity.setParentPath(parentPath.get());
    }

    // An entity with a null type is still added but not counted. Any type other than DIRECTORY or
    // FILE throws before the entity is added.
    if (fsEntity.getType() != null) {
      switch (fsEntity.getType()) {
        case DIRECTORY:
          context.getReporter().incrementNumDirectories();
          break;
        case FILE:
          context.getReporter().incrementNumFiles();
          break;
        default:
          throw new IllegalStateException("ShouldNotReachHere()");
      }
    }
    context.getTransaction().add(fsEntity, partial);
  }


  /**
   * Return true if the file should not be extracted.
   */
  public boolean isFiltered(FSEntity fsEntity, HdfsExtractorContext context,
      boolean updateFilterCount) {
    // A rejected entity returns true whether or not it is counted; a null type is never counted.
    if (!context.getFilters().accept(fsEntity, context.getSource())) {
      if (updateFilterCount) {
        if (fsEntity.getType() != null) {
          switch (fsEntity.getType()) {
            case DIRECTORY:
              context.getReporter().incrementNumFilteredDirectories();
              break;
            case FILE:
              context.getReporter().incrementNumFilteredFiles();
              break;
            default:
              throw new IllegalStateException("ShouldNotReachHere()");
          }
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Returns true if this is a special nav file that starts with a dot and has the file extension
   * navigator. The content of these files is submitted to the reader.
   */
  private boolean isSpecialNavFile(String originalName) {
    // For example ".foo.navigator" matches, while "foo.navigator" and ".foo.navigator.bak" do not.
    return originalName != null && originalName.startsWith(".") && originalName.endsWith(
      ".navigator");
  }

  /**
   * Returns true if the file size of the file under extraction is within the allowed limit
   * (256 MiB).
   */
  private boolean isLimitedSize(FSEntity fsEntity) {
    // 268435456 is 256 * 1024 * 1024 bytes. The bound is inclusive, so a file of exactly 256 MiB
    // is read.
    boolean returnVal = fsEntity.getSize()
      <= 268435456L;
    if (!returnVal) {
      LOG.warn("Ignoring file {} as it exceeds the allowed limit",
        fsEntity.getFileSystemPath());
    }

    return returnVal;
  }

  public Iterable<? extends Entity> findEntitiesByPathForSource(
      HdfsExtractorContext context, String path, Long srcId) {
    Filter query = getPathSourceQuery(path, srcId);
    LOG.debug("Child paths query: {}", query);
    return context.getElementManager().query(query);
  }

  public Iterable<FSEntity> getHdfsEntitiesBetweenIds(
      ElementManager em, long srcId, long startId, long endId) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    Filter f = q.srcId.eq(srcId)
      .and(q.id.betweenXL(startId, endId));
    return em.query(f, FSEntity.class);
  }

  /**
   * Return all non-deleted HDFS entities of the source that were not seen
   * during this extraction run.
   */
  public Iterable<FSEntity> getHdfsEntitiesToDelete(HdfsExtractorContext context) {
    long srcId = context.getSource().getId();
    String extractorRunId = context.getExtractorRunId();
    ElementManager em = context.getElementManager();
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    // Fetch any non-deleted hdfs entities that don't have the current extractor run id
    Filter f = q.srcId.eq(srcId)
      .and(FilterUtils.not(q.extractorRunId.eq(extractorRunId)))
      .and(q.deleted.eq(false));
    return em.query(f, FSEntity.class);
  }

  public Relation createParentChildRelation(ElementManager em, FSEntity child,
      long newRelationId, Source source, String extractorRunId) {
    // The get() throws if the child has no parent identity, so callers must never pass the root.
    String parentIdentity = HdfsExtractorUtils.getParentId(child, source).get();
    Optional<Entity> parent = em.findById(parentIdentity);
    ParentChildRelation.Builder<?> parentRelBuilder = ParentChildRelation.builder()
        .id(newRelationId);
    if (parent.isPresent()) {
      parentRelBuilder.parentId(parent.get().getId());
    } else {
      LOG.debug("Creating unlinked PC relation; could not find parent of {}",
        child.getFileSystemPath());
      // With no stored parent, the relation keeps the parent's identity in place of its id.
      parentRelBuilder.unlinkedParentId(parentIdentity);
    }
    return parentRelBuilder
      .parentType(EntityType.DIRECTORY)
      .parentSourceType(SourceType.HDFS)
      .childId(child.getId())
      .childType(child.getType())
      .childSourceType(child.getSourceType())
      .sourceType(child.getSourceType())
      .sourceId(source.getId())
      .extractorRunId(extractorRunId)
      .build();
  }

  /**
   * Returns the Id of the HDFS entity with the greatest ID that is referenced as the child
   * endpoint of a parent-child relation.
   */
  public long getLastEp2WithPCRelation(
      ElementManager em, RelationManager rm, long srcId) {
    // Binary search over the source's file system entities (excluding the root), sorted by id,
    // for the highest offset whose entity is the second endpoint of a parent-child relation.
    // This assumes the entities with such relations form a prefix of the sorted list.
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    // The root "/" is excluded because it is never the child of a parent-child relation.
    Filter f = q.srcId.eq(srcId)
      .and(q.internalType.eq("fselement"))
      .and(FilterUtils.not(q.fileSystemPath.eq("/")));
    f.addOrderBy(SolrQuery.SortClause.asc(q.id.getName()));
    // Offsets are zero-based, so the source needs at least one non-root entity. With a count of 0,
    // high is -1.
    long low = 0, high = em.queryForCount(f) - 1;
    // If the last entity has a relation, it is the answer
    if (isEp2InPCRelation(em, rm, f, high)) {
      return Iterables.getOnlyElement(em.query(f, high, 1)).getId();
    }
    while (low < high) {
      // Round the midpoint up so that the window always shrinks
      long test = (low + high + 1) / 2;
      if (isEp2InPCRelation(em, rm, f, test)) {
        // Keeps the target in the window
        low = test;
      } else {
        // Discards the target from the window
        high = test - 1;
      }
    }
    // Fetch the final entity in the low slot
    return Iterables.getOnlyElement(em.query(f, low, 1)).getId();
  }

  /**
   * Returns true if the HDFS entity in the given offset in the result of the given entities
   * filter is the second endpoint of a parent-child relation.
   */
  private boolean isEp2InPCRelation(
      ElementManager em, RelationManager rm, Filter entitiesFilter, long offset) {
    // getOnlyElement throws unless the offset falls inside the filter's result.
    long ep2Id = Iterables.getOnlyElement(em.query(entitiesFilter, offset, 1)).getId();
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    Filter relationsFilter = q.ep2Ids.eq(ep2Id)
      .and(q.type.eq(Relation.RelationshipType.PARENT_CHILD));
    return rm.queryForCount(relationsFilter) > 0;
  }

  /**
   * Returns true if any parent-child relations exist between HDFS entities of the given source.
   */
  public boolean hasPreviousPCRelations(RelationManager rm, long srcId) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    // Both endpoints must be HDFS entities of this same source.
    Filter relationsFilter = q.endpoint1SourceType.eq(SourceType.HDFS)
      .and(q.endpoint2SourceType.eq(SourceType.HDFS))
      .and(q.ep1SourceId.eq(srcId))
      .and(q.ep2SourceId.eq(srcId))
      .and(q.type.eq(Relation.RelationshipType.PARENT_CHILD));
    return rm.queryForCount(relationsFilter) > 0;
  }

}
