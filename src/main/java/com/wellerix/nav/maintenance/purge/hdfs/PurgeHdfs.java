package com.wellerix.nav.maintenance.purge.hdfs;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.maintenance.MaintenanceHistoryDAO;
import com.wellerix.nav.maintenance.purge.common.AbstractPurgeStageImpl;
import com.wellerix.nav.maintenance.purge.common.PurgeConfig;
import com.wellerix.nav.maintenance.purge.common.PurgeCumulativeMetrics;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.MaintenanceHistory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PurgeHdfs is the purge stage for HDFS entities that were deleted before the
 * configured threshold.
 */
public class PurgeHdfs extends AbstractPurgeStageImpl {

  /**
   * A null finish-by time in the config turns off the runtime cap; see isPastRuntimeCap.
   */
  private static final Logger LOG = LoggerFactory.getLogger(PurgeHdfs.class);
  private PurgeHdfsCache purgeCache;
  private long deleteThreshold;
  private Instant finishByTime;

  public PurgeHdfs(ElementManager em, RelationManager rm,
      SequenceGenerator sequenceGenerator, NavOptions options,
      MaintenanceHistoryDAO maintenanceHistoryDAO, long maintenanceHistoryId,
      PurgeConfig config, PurgeCumulativeMetrics purgeMetrics) {
    super(em, rm, options, maintenanceHistoryDAO, maintenanceHistoryId, config,
        purgeMetrics, LOG);
    deleteThreshold = config.getDeleteThreshold();
    // The cache is built with the same delete threshold as the count logged in purge(), so the
    // count and the purged entities cover the same cutoff.
    purgeCache = new PurgeHdfsCache(em, rm, sequenceGenerator, options,
        purgeMetrics, deleteThreshold);
    finishByTime = config.getFinishByTime();
  }

  /**
   * Purges the HDFS directories that were deleted before the configured
   * threshold. Before deleting an entity, this will verify that there are no
   * important relations associated with the entity. If an entity has important
   * relations, it will NOT be purged.
   */
  @Override
  public void purge() {
    // Checked before any query, so a run whose cap has already passed does no work in this stage.
    if (isPastRuntimeCap()) {
      return;
    }

    LOG.info("Purging HDFS entities deleted before {}", deleteThreshold);
    long numDirectories = purgeCache.getDeletedDirectoryCount();
    LOG.info("Found {} directories to potentially purge.", numDirectories);

    // This stage only purges directories; the files branch of purge(long, boolean) is never
    // reached from here.
    updateMaintenanceStage(MaintenanceHistory.Stage.HDFS_DIRECTORIES);
    long numPurged = purge(numDirectories, true);
    LOG.info("Purged {} of the {} possible entities.", numPurged,
        numDirectories);
  }

  /**
   * Purges HDFS type of entities: directory or file, based on the boolean flag
   * {@code isDirectory}.
   *
   * @param totalNum
   *          total number of entities to be purged (directory or file)
   * @param isDirectory
   *          if the entity is a directory
   * @return number of entities purged
   */
  private long purge(long totalNum, boolean isDirectory) {
    if (isPastRuntimeCap()) {
      return 0;
    }

    long numPurged = 0;
    // Start time for the progress updates sent through updateThrottledMaintenanceStatus.
    long startTime = now();
    Iterable<? extends Entity> deletedEntities;
    String type;
    if (isDirectory) {
      deletedEntities = purgeCache.getDeletedDirectories();
      type = "directories";
    } else {
      deletedEntities = purgeCache.getDeletedFiles();
      type = "files";
    }

    // Each batch is handled in two passes: first the entities already known to be purgable, then
    // parents that may become purgable once those are gone. The order matters because the
    // sub-directory check skips relations that the first pass marked for deletion.
    for (PurgableEntityBatch purgableEntityBatch : purgeCache
        .getPurgableEntities(deletedEntities, isDirectory)) {

      // Purging all entities that we know are purgable. (1)
      Collection<Long> entityIds = purgableEntityBatch.getEntityIdsToPurge();
      // This call removes important ids from entityIds in place, so the size read next counts only
      // entities actually marked.
      purgeBatchedEntitiesAndExtensions(entityIds, isDirectory);
      numPurged += entityIds.size();
      updateThrottledMaintenanceStatus(totalNum, numPurged, type, startTime);
      // Returning here skips the parent pass for the current batch.
      if (isPastRuntimeCap()) {
        purgeCache.commitSolr();
        return numPurged;
      }

      // For some entity batches, purging them can cause some of their parent
      // directories to become purgable too.
      LinkedHashSet<Long> parentIds = Sets.newLinkedHashSet(purgableEntityBatch
          .getEntityIdsToConsiderForPurge());

      // Ensure that for none of these parents, do important relations depend
      // on them
      purgeCache.filterImportantRelations(parentIds);

      // Directories that still have sub-dirs are not purgable.
      if (isDirectory && !parentIds.isEmpty()) {
        // Runs after the important-relation filter, so only the remaining candidates are queried.
        purgeCache.filterParentIdsBySubDirectories(parentIds);
      }

      // Purging the parents that passed above (purgable) filters. (2)
      purgeBatchedEntitiesAndExtensions(parentIds, isDirectory);
      // parentIds was narrowed in place by both filters and by the purge call, so this adds only
      // parents that were actually marked.
      numPurged += parentIds.size();
      updateThrottledMaintenanceStatus(totalNum, numPurged, type, startTime);
      // Flushes this batch to Solr. This happens on top of the commits the cache forces when it
      // fills up.
      purgeCache.commitSolr();
    }

    LOG.info("Done purging {}", type);
    return numPurged;
  }

  /**
   * Main method for removing all relations and database entries associated with
   * a batch of entities.
   * @param entityIds
   *          Entity ids of a collection of entities to be purged.
   * @param areDirectories
   *          if the entities are directories
   */
  public void purgeBatchedEntitiesAndExtensions(Collection<Long> entityIds,
      boolean areDirectories) {
    // entityIds must be mutable: important entries are removed from it in place, and callers read
    // its size afterwards.
    LOG.debug("Purging {}", entityIds);

    // Parents of children that have important relations; these are not purged.
    Set<Long> importantParentIds = Sets.newHashSet();

    // Step 1: If these are directories, then prune their children that were deleted
    if (areDirectories) {
      // Get all child relations for the current batch of parents.
      Iterable<? extends Relation> uncachedChildRelations = purgeCache
          .getUncachedChildRelations(entityIds);

      // Get all children and their corresponding parent ids
      Map<Long, Long> childrenParentIdMap = getChildrenParentMap(uncachedChildRelations);

      // Retrieve the subset of children ids that are important in other relationships.
      Set<Long> importantChildrenIds = purgeCache
          .getHDFSEntityIdsWithImportantRelations(childrenParentIdMap.keySet());

      // From the children ids an important relation is present for, get their parent ids which are
      // considered "important".
      importantParentIds = getParentIdsWithImportantChildren(childrenParentIdMap,
          importantChildrenIds);

      // Delete child relations and entities if there aren't any important children.
      for (Relation uncachedRelation : uncachedChildRelations) {
        // Uses the cached rewrite if an earlier step already removed children from this relation,
        // so those children are not handled twice.
        PurgeHdfsCache.RelationEntry relationEntry = purgeCache.getUpdatedRelation(uncachedRelation);
        Collection<Long> childIds = relationEntry.getRelation().getEndPointIds(
            Relation.RelationshipRole.CHILD);

        // Delete the child entities if there isn't an important relation.
        boolean canDelete = true;

        // A single important child keeps the whole relation and all of its children. Its parent
        // stays as well, through importantParentIds.
        for (Long childId : childIds) {
          if (importantChildrenIds.contains(childId)) {
            canDelete = false;
            break;
          }
        }

        if (canDelete) {
          LOG.debug("Deleting child relations for {}", entityIds);
          purgeCache.deleteRelation(relationEntry);
          LOG.debug("Deleting entities for children of {}", entityIds);
          purgeCache.deleteEntities(childIds);
        }
      }
    }

    // Step 2: Purge the entities themselves.

    // Filter out important entities.
    filterOutImportantEntities(entityIds, importantParentIds);

    // Delete the parent relations and the actual entities
    LOG.debug("Deleting parent relations for {}", entityIds);
    // Parent relations are deleted or shrunk before the entities are marked, so no kept relation
    // still lists a purged entity as a child.
    purgeCache.deleteParentRelations(entityIds);

    LOG.debug("Deleting entities of {}", entityIds);
    purgeCache.deleteEntities(entityIds);
  }

  /**
   * Removes the entities that are in the important set from the given ids.
   *
   * @param entityIds The list of entity ids
   * @param importantEntityIds The "important" entities that must not be purged
   */
  private void filterOutImportantEntities(Collection<Long> entityIds,
      Set<Long> importantEntityIds) {
    // Removes through the iterator, in place. An empty important set leaves entityIds unchanged.
    Iterator<Long> iterator = entityIds.iterator();
    while (iterator.hasNext()) {
      Long id = iterator.next();
      if (importantEntityIds.contains(id)) {
        iterator.remove();
      }
    }
  }

  /**
   * Get childId to parentId mapping given a set of relations.
   *
   * @param childRelations
   *          list of directory relations
   * @return childId to parentId mapping
   */
  private Map<Long, Long> getChildrenParentMap(
      Iterable<? extends Relation> childRelations) {
    // If a child appears under several parent relations, the last one seen wins, and only that
    // parent can be flagged important.
    Map<Long, Long> childrenParentMap = Maps.newHashMap();
    for (Relation relation : childRelations) {
      Collection<Long> childrenIds = relation
          .getEndPointIds(Relation.RelationshipRole.CHILD);
      Long parentId = relation.getEndPointId(Relation.RelationshipRole.PARENT);
      for (Long childId : childrenIds) {
        childrenParentMap.put(childId, parentId);
      }
    }
    return childrenParentMap;
  }

  /**
   * Given a collection of children ids and a map of child id
   * to parent ids, return the set of parent's ids based on the
   * available children ids
   *
   * @param childParentIdMap Map of child to parent entity ids
   * @param childrenIds The children ids that are "important"
   * @return Set of parent entity ids of important children
   */
  private Set<Long> getParentIdsWithImportantChildren(Map<Long, Long> childParentIdMap,
      Collection<Long> childrenIds) {
    Set<Long> parentIds = Sets.newHashSet();
    for (Long id : childrenIds) {
      // Important ids that have no entry in the map are ignored.
      if (childParentIdMap.containsKey(id)) {
        parentIds.add(childParentIdMap.get(id));
      }
    }
    return parentIds;
  }

  protected boolean isPastRuntimeCap() {
    // Reaching finishByTime exactly already counts as past the cap. Each call that trips the cap
    // rewrites the maintenance message.
    if (finishByTime != null && !Instant.now().isBefore(finishByTime)) {
      updateMaintenanceMessage("Reached the purge runtime cap.");
      return true;
    }

    return false;
  }

  /**
   * This is only for testing
   */
  @VisibleForTesting
  public void commitCacheToSolr() {
    this.purgeCache.commitSolr();
  }
}
