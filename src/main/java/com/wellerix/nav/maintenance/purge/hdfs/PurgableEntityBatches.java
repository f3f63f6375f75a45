package com.wellerix.nav.maintenance.purge.hdfs;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * This class gets a batch of entities to delete.  It filters out entities that
 * participate in data flow or logical physical relations, and provides special handling
 * for parent-child relations where a child of the parent is part of the batch.
 * This class batches up the SOLR queries needed to find these relations.  The sort order
 * provided by the initial SOLR query by the client of this class is retained.
 */
class PurgableEntityBatches implements Iterable<PurgableEntityBatch> {

  private PurgeHdfsDAO dao;

  /**
   * True if the entities handed to this class are directories.
   */
  private boolean isDirectory;

  /**
   * An upper bound on how many entities we process at a time from SOLR.
   */
  private static final int MAX_ENTITIES_TO_PROCESS = 15000;

  /**
   * The iterator that we consume while processing our batches.
   */
  private Iterator purgeIterator;

  /**
   * A separate iterator that we consume when sorting ids.
   */
  private Iterator sortIterator;

  /**
   * Instantiates new purgable entity batches.
   */
  public PurgableEntityBatches(PurgeHdfsDAO dao, Iterable<? extends Entity> entities,
                              boolean isDirectory) {
    // Two iterators over the same iterable. sortIterator replays the entities in the same order as
    // purgeIterator, so entities must be iterable twice in the same order.
    this.dao = dao;
    this.isDirectory = isDirectory;
    purgeIterator = entities.iterator();
    sortIterator = entities.iterator();
  }

  @Override
  public Iterator<PurgableEntityBatch> iterator() {
    return new Iterator<PurgableEntityBatch>() {

      @Override
      public boolean hasNext() {
        // Only purgeIterator decides whether more batches exist.
        return purgeIterator.hasNext();
      }

      @Override
      public PurgableEntityBatch next() {

        if (!purgeIterator.hasNext()) {
          throw new NoSuchElementException();
        }

        // consume the java iterator consuming lazy loaded results from solr, batching
        // up HDFS delete candidates along the way
        Set<Long> entityIdsToPurge = Sets.newHashSetWithExpectedSize(MAX_ENTITIES_TO_PROCESS);
        // Each batch takes at most MAX_ENTITIES_TO_PROCESS entities.
        for (int numProcessed = 0;
             purgeIterator.hasNext() && numProcessed < MAX_ENTITIES_TO_PROCESS; numProcessed++) {
          Long entityId = ((Entity) purgeIterator.next()).getId();
          entityIdsToPurge.add(entityId);
        }

        // at this point, we've batched up a lot files to be deleted.  Let's filter out
        // some of these entities for a couple of reasons:
        // 1.) if entities are connected by relations that we do not want to purge (e.g.
        //     entities connected by data flow relationships), we need to keep them of course.
        // 2.) if a directory is connected via a parent child relationship with a child
        //     in this batch, we must keep that parent directory.
        Iterable<? extends Relation> importantRelations
          = dao.getImportantRelations(entityIdsToPurge, isDirectory);

        // now we loop through the relations and use a set to keep track
        // of the parent ids that were held back to process later.
        Set<Long> parentIds =
          filterEntitiesWithImportantRelations(entityIdsToPurge, importantRelations);

        // put the retained parent ids into the order SOLR provided them in originally.
        List<Long> entityIdsToConsiderForPurge = sortIdsByOriginalSortOrder(parentIds);

        return new PurgableEntityBatch(entityIdsToPurge, entityIdsToConsiderForPurge);

      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
   * Filters entities from purge candidates if they are a member of a data flow
   * or logical physical relationship, and holds back parents of children in the batch.
   * @param entityIdsToPurge Updates the hashset by removing entity IDs as appropriate.
   * @param importantRelations Relations in which the entity IDs are members.
   * @return the parent ids held back because a child is part of this batch
   */
  private Set<Long> filterEntitiesWithImportantRelations(Set<Long> entityIdsToPurge,
    Iterable<? extends Relation> importantRelations) {

    Set<Long> parentIds = Sets.newHashSetWithExpectedSize(MAX_ENTITIES_TO_PROCESS);
    for (Relation relation : importantRelations) {
      // Data flow and logical physical filtering runs before the parent-child check. A child
      // removed by that filtering no longer counts as part of the batch.
      filterEntitiesWithImportantRelation(entityIdsToPurge, relation);
      filterEntitiesByParentId(entityIdsToPurge, parentIds, relation);
    }
    return parentIds;
  }

  /**
   * We need to filter out based on the type of the important relationship which is
   * logical physical or data flow.
   *
   * @param relation an important relationship that we will filter candidates by
   */
  private void filterEntitiesWithImportantRelation(Set<Long> entityIdsToPurge,
    Relation relation) {
    // Only the physical side of a logical physical relation is kept. Both sides of a data flow are
    // kept. Other relation types are ignored here.
    if (isLogicalPhysicalRelation(relation)) {
      removePhysicalIds(entityIdsToPurge, relation);
    } else if (isDataFlowRelation(relation)) {
      removeEp1Ids(entityIdsToPurge, relation);
      removeEp2Ids(entityIdsToPurge, relation);
    }
  }

  /**
   * If the relation to filter by is a parent child relationship, the parent is
   * filtered out of the purge list.  If a child is part of this batch, the
   * entity id for the parent is placed in a set which later is processed.
   */
  private void filterEntitiesByParentId(Set<Long> entityIdsToPurge,
    Set<Long> parentIds, Relation relation) {
    // The parent is always removed from purging. For example, with parent 10, children {11,12} and
    // batch {10,11}, 10 is removed and, because 11 is in the batch, 10 is added to parentIds.
    if (isParentChildRelation(relation)) {
      for (Long childId : getChildIds(relation)) {
        // getOnlyElement throws if the relation does not have exactly one parent endpoint.
        Long parentId = Iterables.getOnlyElement(relation.getEndPointIds(
          Relation.RelationshipRole.PARENT));
        entityIdsToPurge.remove(parentId);
        if (childIsPartOfThisBatch(entityIdsToPurge, parentIds, childId)) {
          parentIds.add(parentId);
        }
      }
    }
  }

  private boolean isLogicalPhysicalRelation(Relation relation) {
    return relation.getType().equals(Relation.RelationshipType.LOGICAL_PHYSICAL);
  }

  private boolean isDataFlowRelation(Relation relation) {
    return relation.getType().equals(Relation.RelationshipType.DATA_FLOW);
  }

  private boolean isParentChildRelation(Relation relation) {
    return relation.getType().equals(Relation.RelationshipType.PARENT_CHILD);
  }

  private void removeEp1Ids(Set<Long> entityIdsToPurge, Relation relation) {
    entityIdsToPurge.removeAll(relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT1));
  }

  private void removeEp2Ids(Set<Long> entityIdsToPurge, Relation relation) {
    entityIdsToPurge.removeAll(relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT2));
  }

  private void removePhysicalIds(Set<Long> entityIdsToPurge, Relation relation) {
    entityIdsToPurge.removeAll(relation.getEndPointIds(Relation.RelationshipRole.PHYSICAL));
  }

  private Collection<Long> getChildIds(Relation relation) {
    return relation.getEndPointIds(Relation.RelationshipRole.CHILD);
  }

  private boolean childIsPartOfThisBatch(Set<Long> entityIdsToPurge, Set<Long> parentIds, Long childId) {
    // A child that was itself held back as a parent still counts as being in the batch.
    return entityIdsToPurge.contains(childId) || parentIds.contains(childId);
  }

  /**
   * Retrieves the entity ids in the provided hash set from the iterator and orders
   * them by the order received from the iterator.  The iterator is advanced by one
   * batch on every call so it stays aligned with the batches.
   *
   * @return an arraylist of entity ids sorted by their order in the iterator
   */
  private List<Long> sortIdsByOriginalSortOrder(Set<Long> ids) {
    List<Long> sortedParentIds = Lists.newArrayListWithCapacity(ids.size());
    for (int numProcessed = 0;
   sortIterator.hasNext() && numProcessed < MAX_ENTITIES_TO_PROCESS; numProcessed++) {
      Long entityId = ((Entity) sortIterator.next()).getId();
      if (ids.contains(entityId)) {
        sortedParentIds.add(entityId);
      }
    }
    return sortedParentIds;
  }

}
