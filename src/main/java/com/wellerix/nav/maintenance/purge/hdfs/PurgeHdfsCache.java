package com.wellerix.nav.maintenance.purge.hdfs;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.maintenance.purge.common.PurgeCumulativeMetrics;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.MaintenanceHistory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Functions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores a cache of HDFS entity and relation deletions (and updated relations)
 * that are committed to Solr in bulk, to reduce the number of interactions
 * with Solr.
 */
public class PurgeHdfsCache {

  private static final Logger LOG = LoggerFactory
    .getLogger(PurgeHdfsCache.class);

  /**
   * Ids marked for deletion but not yet sent to Solr; commitSolr clears them.
   */
  private Collection<Long> entityIdsToDelete;
  private Collection<Long> relationIdsToDelete;
  private PurgeHdfsDAO dao;
  // store Map<oldRelationId, newRelation>
  private final Map<Long, Relation> relationCache;
  private final ElementManager em;
  private final RelationManager rm;
  private final NavOptions options;
  private final PurgeCumulativeMetrics purgeCumulativeMetrics;

  /**
   * One limit applies to two buffers. Pending entity ids alone may reach it, and so may relation
   * deletions plus updated relations taken together. Hitting it forces a commit before the next
   * insert.
   */
  private final int MAXCACHESIZE = 1000000;
  public int getMaxCacheSize() {
    return MAXCACHESIZE;
  }

  public PurgeHdfsCache(ElementManager em, RelationManager rm,
      SequenceGenerator sequenceGenerator, NavOptions options,
      PurgeCumulativeMetrics purgeCumulativeMetrics, long deleteThreshold) {
    this.em = em;
    this.rm = rm;
    this.options = options;
    this.purgeCumulativeMetrics = purgeCumulativeMetrics;
    entityIdsToDelete = Sets.newHashSetWithExpectedSize(getMaxCacheSize());
    relationIdsToDelete = Sets.newHashSetWithExpectedSize(getMaxCacheSize());
    relationCache = Maps.newHashMapWithExpectedSize(getMaxCacheSize());
    dao = new PurgeHdfsDAO(em, rm, sequenceGenerator, deleteThreshold);
  }

  /**
   * Counts all HDFS entities (directories) that were deleted prior to the
   * delete threshold.
   */
  public long getDeletedDirectoryCount() {
    return this.dao.getDeletedDirectoryCount();
  }

  /**
   * Counts all HDFS entities (files) that were deleted prior to the delete
   * threshold.
   */
  public long getDeletedFileCount() {
    return this.dao.getDeletedFileCount();
  }

  public Iterable<? extends Entity> getDeletedDirectories() {
    return this.dao.getDeletedDirectories();
  }

  public Iterable<? extends Entity> getDeletedFiles() {
    return this.dao.getDeletedFiles();
  }

  public PurgableEntityBatches getPurgableEntities(Iterable<? extends Entity> entities,
      boolean isDirectory) {
    return new PurgableEntityBatches(this.dao, entities, isDirectory);
  }

  /**
   * Remove any parent ids that still have sub-directories. A directory is
   * considered to have sub-directories if one of its sub-directory relations is
   * not marked for deletion and has a child that is not itself being purged.
   */
  public void filterParentIdsBySubDirectories(LinkedHashSet<Long> parentIds) {
    // All sub-directory relations are fetched in one query and grouped by parent, instead of one
    // query per parent.
    Iterable<? extends Relation> relations = dao.getSubDirRelations(parentIds);

    ListMultimap<Long, Relation> multimap = ArrayListMultimap.create();
    for (Relation relation : relations) {
      multimap.put(relation.getEndPointId(Relation.RelationshipRole.PARENT), relation);
    }

    // Holds parents already accepted in this loop. Because parentIds keeps insertion order, the
    // order matters. For example, if 10 is accepted first and 20's only live sub-directory
    // relation has child 10, then 20 is accepted too. With the order reversed, 20 would be
    // dropped.
    Set<Long> toBeDeletedChildren = Sets.newHashSet();
    Iterator<Long> iterator = parentIds.iterator();
    while (iterator.hasNext()) {
      Long parentId = iterator.next();
      boolean hasSubDir = false;
      for (Relation relation: multimap.get(parentId)) {
        // Not those relations we want to delete
        if (!relationIdsToDelete.contains(relation.getId())) {
          // Make sure we are not only intersecting with those that we already want to delete
          if (!toBeDeletedChildren.containsAll(relation.getEndPointIds(Relation.RelationshipRole.CHILD))) {
            hasSubDir = true;
            break;
          }
        }
      }
      if (!hasSubDir) {
        toBeDeletedChildren.add(parentId);
      } else {
        iterator.remove();
      }
    }
  }

  /**
   * Check each passed ID to see if there exists important relations for them.
   * Return only the subset of those given IDs with important relations
   *
   * @param entityIds id to check for the existence of important relations
   *
   * @return The set of Ids for which an important relation exists and therefore should not be
   *  deleted from HDFS
   */
  public Set<Long> getHDFSEntityIdsWithImportantRelations(Collection<Long> entityIds) {
    // The relations found can also reference entities outside entityIds; the retainAll below keeps
    // only ids from the input.
    Iterable<? extends Relation> lpRelations = dao.getLPRelations(entityIds);
    Iterable<? extends Relation> opsRelations = dao.getOperationRelations(entityIds);

    Set<Long> importantEntityIds = Sets.newHashSet();

    for (Relation relation : lpRelations) {
      importantEntityIds.add(relation.getEndPointId(Relation.RelationshipRole.PHYSICAL));
    }

    for (Relation relation : opsRelations) {
      importantEntityIds.addAll(relation.getEndPointIds(Relation.RelationshipRole.SOURCE));
      importantEntityIds.addAll(relation.getEndPointIds(Relation.RelationshipRole.TARGET));
    }

    // Example: for input {1, 2} and an operation relation from 2 to 9, the result is {2}.
    importantEntityIds.retainAll(entityIds);

    return importantEntityIds;
  }

  /**
   * Remove any entity ids that have important relationships (e.g. LP, OPS)
   * dependent on them.
   */
  public void filterImportantRelations(LinkedHashSet<Long> entityIds) {
    // Removes ids in place from the caller's set. An empty set stays empty.
    Iterable<? extends Relation> lpRelations = dao.getLPRelations(entityIds);
    Iterable<? extends Relation> opsRelations = dao.getOperationRelations(entityIds);

    for (Relation relation : lpRelations) {
      entityIds.removeAll(relation.getEndPointIds(Relation.RelationshipRole.PHYSICAL));
    }

    for (Relation relation : opsRelations) {
      entityIds.removeAll(relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT1));
      entityIds.removeAll(relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT2));
    }
  }

  /**
   * Calls the DAO to find child relations of the batch of parent entities
   *
   * @param entityIds ids of entities considered for deletion from HDFS
   * @return Search results of relations of the given set of entity ids
   */
  public Iterable<? extends Relation> getUncachedChildRelations(Collection<Long> entityIds) {
    return dao.getChildRelations(entityIds);
  }

  /**
   * Collects the relations upstream of the given relation, following upstream
   * relations through endpoints that are already marked for deletion.
   *
   * @param startingRelation the relation to start from
   * @param alreadyProcessedRelations rel ids that were traversed (dfs)
   * @return the collected upstream relations
   */
  private Collection<RelationEntry> getUpstreamDFRelations(Relation startingRelation,
      Set<Long> alreadyProcessedRelations) {
    Long relationId = startingRelation.getId();

    if (alreadyProcessedRelations.contains(relationId)) {
      // Avoid infinite dfs on relations that were already visited.
      return Collections.emptyList();
    }

    Collection<RelationEntry> updatedRelations = Lists.newLinkedList();
    alreadyProcessedRelations.add(relationId);

    if (relationCache.containsKey(relationId)) {
      // The relation is already cached, so use its updated version
      updatedRelations.add(new RelationEntry(relationId, relationCache.get(relationId)));
    } else {
      if (dao.getEndPoint1SourceType(startingRelation) == SourceType.HDFS) {
        Long upstreamDfEp = Iterables.getFirst(dao.getEndPoint1Ids(startingRelation), null);
        if (upstreamDfEp == null) {
          // No upstream endpoint: include the relation unless already deleted
          if (!relationIdsToDelete.contains(relationId)) {
            updatedRelations.add(new RelationEntry(startingRelation));
          }
        } else if (entityIdsToDelete.contains(upstreamDfEp)) {
          // The upstream endpoint is being deleted, so follow its upstream relations
          Iterable<? extends Relation> result = dao.getUpstreamDFRelations(upstreamDfEp);

          // keep root-down dfs
          for (Relation furtherUpstreamRelation: result) {
            updatedRelations.addAll(getUpstreamDFRelations(furtherUpstreamRelation, alreadyProcessedRelations));
          }
        } else if (!relationIdsToDelete.contains(relationId)) {
          // entity not deleted: if the relation is not already deleted, just add it
          updatedRelations.add(new RelationEntry(startingRelation));
        }
      } else {
        // Upstream endpoint is not HDFS, include the relation as is
        updatedRelations.add(new RelationEntry(startingRelation));
      }
    }

    return updatedRelations;
  }

  /**
   * Returns a new RelationEntry object with either a cached relation if it exists,
   * or the original relation.
   *
   * @param uncachedRelation original relation to be updated
   */
  public RelationEntry getUpdatedRelation(Relation uncachedRelation) {
    // The cache is keyed by the original relation id, so a rewritten copy is found through the id
    // of the stored relation.
    Long id = uncachedRelation.getId();
    Relation cachedRelation = relationCache.get(id);
    if (cachedRelation == null) {
      return new RelationEntry(uncachedRelation);
    }
    return new RelationEntry(id, cachedRelation);
  }

  /**
   * Checks whether the given directory has sub-directory relations that are
   * not marked for deletion.
   *
   * @param finalFatherId id of the directory
   * @return true if any sub-directory relation isn't deleted; otherwise return false.
   */
  private boolean hasSubDirs(Long finalFatherId) {
    Iterable<? extends Relation> relations = dao.getSubDirRelations(finalFatherId);

    if (Iterables.isEmpty(relations)) {
      // Database query failed to find any relation, so no subs
      return false;
    }

    for (Relation relation : relations) {
      Long relationId = relation.getId();

      if (relationIdsToDelete.contains(relationId)) {
        // The database may contain some relations that are being purged in
        // this run. So have to ignore those relations.
        continue;
      }

      return true;
    }

    return false;
  }

  /**
   * Deletes the parent relations of the given entities. A relation with more
   * than one child is replaced by an updated relation without the given
   * entities, unless no child remains, in which case it is deleted.
   * @param entityIds
   *          ids of the entities whose parent relations are processed
   */
  public void deleteParentRelations(Collection<Long> entityIds) {

    Iterable<? extends Relation> parentRelations;
    try {
      // A NoSuchElementException from the lookup is treated as meaning there are no parent
      // relations, and the method returns without changes.
      parentRelations = dao.getParentRelations(entityIds);
    } catch (NoSuchElementException ex) {
      //No parent relations to purge.
      LOG.debug("No parent relation to purge", entityIds);
      return;
    }

    for (Relation uncachedRelation : parentRelations) {

      // Works on the cached rewrite if one exists, so children removed by earlier calls stay
      // removed.
      RelationEntry relationEntry = getUpdatedRelation(uncachedRelation);
      Relation relation = relationEntry.getRelation();
      // Only 1 child? OR, just delete it
      if (relation.getEndPointIds(Relation.RelationshipRole.CHILD).size() > 1) {
        Relation relationWithoutChild = dao.buildRelationWithoutEP2Entities(relation, entityIds).build();

        // Have all children been deleted? Purge it completely, then
        if (relationWithoutChild.getEndPointIds(Relation.RelationshipRole.CHILD).isEmpty()) {
          // all children are being purged
          deleteRelation(relationEntry);
        } else {
          // relationCache stores the newest relation after update
          addUpdatedRelationToCache(relationEntry.getOriginalId(), relationWithoutChild);
        }
      } else {
        // just delete the relation if #(children) <= 1
        deleteRelation(relationEntry);
      }
    }
  }

  /**
   * Stores the updated version of a relation in the cache, committing the
   * relations first if the cache is full.
   */
  private void addUpdatedRelationToCache(Long oldRelationId, Relation newRelation) {
    if (!relationCache.containsKey(oldRelationId)) {
      // Only a new key grows the cache, so replacing an existing entry never forces a commit. The
      // commit runs before the put, which keeps the combined size within the limit.
      if ((relationCache.size() + relationIdsToDelete.size() == getMaxCacheSize())) {
        commitRelations();
      }
    }
    relationCache.put(oldRelationId, newRelation);
  }

  /**
   * Marks a set of relations for deletion.
   */
  private void deleteRelations(Collection<RelationEntry> relations) {
    for(RelationEntry relationEntry : relations) {
      deleteRelation(relationEntry);
    }
  }

  /**
   * Removes the relation from the cache of updated relations and marks its
   * original id for deletion.
   * @param relationEntry
   *          relation to delete
   */
  public void deleteRelation(RelationEntry relationEntry) {
    // The cached rewrite is dropped first, so commitRelations does not persist a copy of a
    // relation that is being deleted.
    relationCache.remove(relationEntry.getOriginalId());
    deleteRelation(relationEntry.getOriginalId());
  }

  /**
   * Marks an entity for deletion, committing to Solr first if the cache is full.
   *
   * @param entityId
   */
  @VisibleForTesting
  protected void deleteEntity(Long entityId) {
    // The commit runs before the add, so the set never grows past the limit. A commit here also
    // flushes the pending relations.
    if (entityIdsToDelete.size() == getMaxCacheSize()) {
      commitSolr();
    }
    entityIdsToDelete.add(entityId);
  }

  protected void deleteEntities(Collection<Long> entityIds) {
    for (Long entityId : entityIds) {
      deleteEntity(entityId);
    }
  }

  /**
   * Marks a relation for deletion, committing the relations first if the cache
   * is full.
   * @param relationId
   */
  @VisibleForTesting
  protected void deleteRelation(Long relationId) {
    // Counts updated relations together with deletions, the same limit that
    // addUpdatedRelationToCache checks.
    if (relationCache.size() + relationIdsToDelete.size() == getMaxCacheSize()) {
      commitRelations();
    }
    relationIdsToDelete.add(relationId);
  }

  /**
   * Deletes entities and commits them to Solr.
   */
  public void commitSolr() {
    // Delete relations first
    commitRelations();

    // Relations are committed just above even when no entity ids are pending.
    if (!entityIdsToDelete.isEmpty()) {
      // Ids are deleted in chunks of at most 51200 per query. A single commit follows all the
      // chunks.
      for (List<Long> partition : Iterables.partition(entityIdsToDelete, 51200)) {
        EntitiesQuery q = SolrQueryBuilder.fromEntities();
        em.deleteByQuery(q.id.in(partition).terms().getQueryString());
      }
      em.commit(true);
      // The metric and the log read the size before the clear below.
      purgeCumulativeMetrics.addEntitiesDeleted(MaintenanceHistory.Stage.HDFS, entityIdsToDelete.size());
      LOG.info("Committed {} entities to solr", entityIdsToDelete.size());
    }

    entityIdsToDelete.clear();
  }

  /**
   * Persists all the updated relations and deletes all the relations that
   * have been marked for deletion.
   * <strong>Commit</strong> both newly created relation and deleted ids.
   */
  private void commitRelations() {
    long newRelsCreated = 0;

    // An update is stored as a newly persisted relation, and the old id is deleted alongside it.
    for (Map.Entry<Long, Relation> relationEntry : relationCache.entrySet()) {
      // Add replacement relation ids to deleted ones because we are simply replacing
      // them as a means of update. No logical purging
      relationIdsToDelete.add(relationEntry.getKey());
      rm.persist(relationEntry.getValue(), false);
      newRelsCreated++;
    }

    if (!relationIdsToDelete.isEmpty()) {
      rm.deleteByIds(FluentIterable.from(relationIdsToDelete)
          .transform(Functions.toStringFunction()).toList());
      // Replacements are subtracted so that only real removals are counted. Example: 3 deleted
      // relations plus 2 updated relations give 5 ids to delete, but the metric grows by 3.
      purgeCumulativeMetrics.addRelationsDeleted(MaintenanceHistory.Stage.HDFS,
          (relationIdsToDelete.size() - newRelsCreated));
    }
    // Commits even when nothing was deleted, so persisted replacements are committed as well.
    rm.commit(true);

    // This count includes the old ids of replaced relations.
    LOG.info("Committed {} relation deletions to solr", relationIdsToDelete.size());

    // Both buffers are emptied, which resets the shared size limit.
    relationCache.clear();
    relationIdsToDelete.clear();
  }

  /**
   * A data structure to allow relations to be cached and reference them by
   * their original ids.
   */
  public static class RelationEntry {

    /**
     * May differ from relation.getId() when relation is a rebuilt copy. The cache and the
     * deletions are keyed by this id.
     */
    private Long originalId;
    private Relation relation;

    public RelationEntry(Long originalId, Relation relation) {
      this.originalId = originalId;
      this.relation = relation;
    }

    public RelationEntry(Relation relation) {
      this.originalId = relation.getId();
      this.relation = relation;
    }

    public Long getOriginalId() { return originalId; }

    public Relation getRelation() { return relation; }
  }
}
