package com.wellerix.nav.maintenance.background.relations.cleaner;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.maintenance.background.BackgroundTask;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.persist.solr.filter.FilterUtils;
import com.wellerix.nav.server.ScheduledJobsTracker;
import com.wellerix.nav.utils.Functions;
import com.wellerix.nav.utils.NavUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for cleaning up orphaned relations. Where clauses must be implemented downstream as they
 * are unique to specific maintenance tasks.
 */
public abstract class AbstractOrphanedRelationCleaner extends BackgroundTask {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractOrphanedRelationCleaner.class);
  private static final int RELATION_BATCH_SIZE = 10000;

  protected final RelationManagerFactory rmf;
  protected final ElementManagerFactory emf;

  private final long solrBatchSize; // maximum number of pending changes before flushing
  // Minimum number of solr changes before solr commit
  // (could be larger if the solr batch size is large)
  private final long commitBatchSize;
  private Collection<Long> toDelete;
  private Collection<Relation> toUpdate;
  private long numChangedSinceCommit = 0L;
  private final int relationsBatchSize;
  private int dataRangeSize;

  @VisibleForTesting
  AbstractOrphanedRelationCleaner(RelationManagerFactory rmf,
                                  ElementManagerFactory emf,
                                  ExtractorStateStore store,
                                  long solrBatchSize,
                                  long commitBatchSize,
                                  int dataRangeSize) {
    this(rmf, emf, store, solrBatchSize, commitBatchSize, dataRangeSize, RELATION_BATCH_SIZE);
  }


  public AbstractOrphanedRelationCleaner(RelationManagerFactory rmf,
                                         ElementManagerFactory emf,
                                         ExtractorStateStore store,
                                         long solrBatchSize,
                                         long commitBatchSize,
                                         int dataRangeSize,
                                         int relationsBatchSize) {
    super(store);
    this.rmf = rmf;
    this.emf = emf;
    this.solrBatchSize = solrBatchSize;
    this.commitBatchSize = commitBatchSize;
    this.toDelete = Lists.newLinkedList();
    this.toUpdate = Lists.newLinkedList();
    this.relationsBatchSize = relationsBatchSize;
    this.dataRangeSize = dataRangeSize;
  }

  @Override
  protected void executeTask() throws InterruptedException {
    try (ElementManager em = emf.createElementManager();
        RelationManager rm = rmf.createRelationManager()) {
      em.begin(false);
      rm.begin(true);
      List<Relation> relationBatch = Lists.newArrayListWithCapacity(relationsBatchSize);
      Filter relationsQuery = makeRelationsQuery();

      // maxRelationId indicates the beginning of the range
      Long maxRelationId = state.getMaxRelationId();
      Long endRelationId = null;

      // A null state means no saved progress. The query is sorted by id descending, so the first
      // result holds the highest id. Adding 1 makes that id fall inside the exclusive bound; for
      // example, a highest id of 500 gives 501.
      if (maxRelationId == null) {
        // If relationId is not available, query for the maximum relation id
        Iterator<? extends Relation> iterator = getRelations(relationsQuery, rm, null, null).iterator();
        if (!iterator.hasNext()) {
          LOG.debug("There are no relations qualifying the query for the task {}.", getTaskKey());
          return;
        }
        // maxRelationId is descending sorted, so it's the first one
        maxRelationId = iterator.next().getId() + 1;
        state.setMaxRelationId(maxRelationId);
        saveState();
      }

      Relation lastRelation = null;
      // A range of data is processed in each iteration starting with the highest range
      // and continues based on the last saved state of the task. State can have a value because of the
      // task being interrupted or because it just completed a range.
      while (maxRelationId > 0) {
        // Gives the inclusive lower bound, clamped at 0 so the outer loop ends. For example, 501
        // with a dataRangeSize of 200 covers ids 301 to 500. dataRangeSize must be positive, or
        // maxRelationId never decreases.
        endRelationId = Math.max(maxRelationId - dataRangeSize, 0);
        Iterator<? extends Relation> relationIt = getRelations(relationsQuery, rm,
            maxRelationId, endRelationId).iterator();

        // Reset for each range, so the final save below only sees relations from the last range
        // processed.
        lastRelation = null;

        while (relationIt.hasNext()) {
          relationBatch.clear();
          getNextBatch(relationIt, relationBatch);

          if (relationBatch.size() > 0) {
            // Results are in descending order, so this is the lowest id handled so far in this
            // range.
            lastRelation = relationBatch.get(relationBatch.size() - 1);
            LOG.debug("Task {} is starting batch processing of relations "
                + "starting with id {}.",
                getTaskKey(), relationBatch.get(0).getId());
          }
          processRelations(relationBatch, em);

          // Flush if we reach the batch size
          if (toDelete.size() + toUpdate.size() >= solrBatchSize) {
            flush(false, rm);
            // This relation is already processed and flushed. Because the saved id is an exclusive
            // bound, a resumed run starts just below it.
            state.setMaxRelationId(lastRelation.getId());
            saveState();
            // Progress is already saved, so stopping here loses no work when maintenance needs the
            // system.
            if (ScheduledJobsTracker.isMaintenanceScheduledOrRunning()) {
              // exit early if maintenance is scheduled
              throw new InterruptedException();
            }
          }
        }

        // This range's inclusive lower bound becomes the next range's exclusive upper bound, so no
        // id is read twice.
        maxRelationId = endRelationId;
      }

      // Forced commit so every remaining change is durable before the final state is saved.
      flush(true, rm);

      if (lastRelation != null) {
        state.setMaxRelationId(lastRelation.getId());
      }
      saveState();
    }
  }

  /**
   * Takes at most relationsBatchSize relations and leaves the rest in the iterator for the next
   * call.
   */
  private void getNextBatch(Iterator<? extends Relation> relationIt, List<Relation> relationBatch) {
    while (relationIt.hasNext() && relationBatch.size() < relationsBatchSize) {
      relationBatch.add(relationIt.next());
    }
  }

  /**
   * Implementations queue their work through processSingletonEp and processMultipleEp. A batch
   * passed here may be empty.
   */
  protected abstract void processRelations(List<Relation> relationsBatch, ElementManager em);

  /**
   * Go through list of relations to delete and don't add unchanged relations to an array for further processing.
   *
   * @param relationsBatch List of all relations.
   * @param role           RelationshipRole of single end-point.
   * @return The list of relations that are not scheduled for deletion.
   */
  protected List<Relation> processSingletonEp(List<Relation> relationsBatch, Relation.RelationshipRole role,
                                              ElementManager em) {
    List<Relation> relationsNotDeleted =  Lists.newArrayListWithExpectedSize(relationsBatch.size());

    // These are the ids of the corresponding entities for single endpoint of the relations
    Set<Long> ep1EntityIds = NavUtils.extractEp1Ids(relationsBatch, role);

    // This is a collection of entities that exist for all entities in the batch
    Collection<Long> existingEntityIdsFromBatch = getExtantIds(ep1EntityIds, em);

    // Entity existence is checked with one query per batch, not one per relation. A relation is
    // queued for deletion only when none of its endpoint ids for the role exist.
    for (Relation relation : relationsBatch) {
      Collection<Long> multiEpIds = relation.getEndPointIds(role);

      Collection<Long> existingEntityIds =
          CollectionUtils.intersection(multiEpIds, existingEntityIdsFromBatch);

      if (existingEntityIds.isEmpty()) {
        LOG.debug("Deleting relation with id {}.", relation.getId());
        toDelete.add(relation.getId());
      } else {
        relationsNotDeleted.add(relation);
      }
    }

    return relationsNotDeleted;
  }

  /**
   * Deletes a relation when none of its endpoints for the role exist. When only some are missing,
   * it queues a copy that keeps just the existing ids; for example, {1,2,3} with only 1 and 3
   * existing becomes {1,3}. Relations whose endpoints all exist are left unchanged.
   */
  protected void processMultipleEp(List<Relation> relationsBatch, Relation.RelationshipRole role, ElementManager em) {
    // These are the ids of the corresponding entities for multiple endpoints of the relations
    Set<Long> ep2EntityIds = NavUtils.extractEp2Ids(relationsBatch, role);

    // This is a collection of entities that exist for all entities in the batch
    Collection<Long> existingEntityIdsFromBatch = getExtantIds(ep2EntityIds, em);

    for (Relation relation : relationsBatch) {
      Collection<Long> multiEpIds = relation.getEndPointIds(role);

      Collection<Long> existingEntityIds =
          CollectionUtils.intersection(multiEpIds, existingEntityIdsFromBatch);

      if (existingEntityIds.isEmpty()) {
        LOG.debug("Deleting relation with id {}.", relation.getId());
        toDelete.add(relation.getId());
      } else {
        // If we removed an endpoint edge, need to update
        if (existingEntityIds.size() != multiEpIds.size()) {
          LOG.debug("Updating relation with id {}.", relation.getId());
          toUpdate.add(relation.cloneBuilder().epIds(role, existingEntityIds).build());

        }
      }
    }
  }


  protected abstract Filter makeRelationsQuery();

  /**
   * Ids with no matching entity are simply absent from the result.
   */
  private ImmutableList<Long> getExtantIds(Collection<Long> childrenIds, ElementManager em) {
    return FluentIterable.from(findByLongIds(childrenIds, em)).transform(new Function<Entity, Long>() {
      @Override
      public Long apply(Entity input) {
        return input.getId();
      }
    }).toList();
  }

  /**
   * endId is the exclusive upper bound and startId the inclusive lower bound. Both null means the
   * full id range, which is used to find the highest id.
   */
  private Iterable<? extends Relation> getRelations(Filter relationsQuery, RelationManager rm,
      Long endId, Long startId) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    // Exclude user specified and unlinked
    relationsQuery = relationsQuery
        .and(FilterUtils.not(q.userSpecified.isTrue()))
        .and(FilterUtils.not(q.unlinked.isTrue()));

    if (endId != null) {
      Preconditions.checkArgument(startId != null);
      LOG.debug("Fetching relations in the range id < {} and id >= {}.", endId, startId);
      // The range filter is inclusive, so endId - 1 keeps endId out. For example, 501 and 301
      // select ids 301 to 500.
      relationsQuery = relationsQuery.and(q.id.between(startId, endId - 1).frange());
    }


    // The descending order is what executeTask relies on for the highest id and for the lowest id
    // per range.
    relationsQuery.addOrderBy(SolrQuery.SortClause.desc(q.id.getName()));
    return rm.query(relationsQuery);
  }

  /**
   * Applies pending updates and optionally performs commit.
   *
   * @param forceCommit Force a commit regardless of the number of uncommitted changes.
   */
  private void flush(boolean forceCommit, RelationManager rm) {
    // Keeps track of whether we made changes that require flush.
    boolean changed = false;
    // Number of relations deleted and updated in this flush.
    long newDeleted = 0L;
    long newUpdated = 0;

    // New lists replace the old ones, so entries handed to the relation manager are not cleared
    // afterward.
    if (toDelete.size() > 0) {
      rm.deleteByIds(FluentIterable.from(toDelete)
          .transform(Functions.toStringFunction()).toList());
      newDeleted = toDelete.size();
      toDelete = Lists.newLinkedList();
      changed = true;
    }

    if (toUpdate.size() > 0) {
      rm.persist(toUpdate, true);
      newUpdated = toUpdate.size();
      toUpdate = Lists.newLinkedList();
      changed = true;
    }

    numChangedSinceCommit += newDeleted + newUpdated;
    // If we made changes and there is enough of them, we need to force commit.
    boolean needCommit = changed && numChangedSinceCommit >= commitBatchSize;

    if (needCommit || forceCommit) {
      // commit all updates to solr
      rm.commit(true);
      LOG.debug("Committing the records. Deleted:{}. Updated:{}.", newDeleted, newUpdated);
      // A forced commit below the threshold keeps the counter, so those changes still count toward
      // the next threshold.
      if (needCommit) {
        // If we committed due to enough changed elems.
        numChangedSinceCommit = 0;
      }
    } else {
      LOG.debug("Soft Committing the records. Deleted:{}. Updated:{}.", newDeleted, newUpdated);
      rm.softCommit();
    }
    // These counters only reach the store when the caller saves state.
    state.setNumDeleted(state.getNumDeleted() + newDeleted);
    state.setNumUpdated(state.getNumUpdated() + newUpdated);
  }

  private Iterable<? extends Entity> findByLongIds(Collection<Long> ids, ElementManager em) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    // The query returns only entities that exist, which is all getExtantIds needs.
    Filter filter = q.id.in(ids).terms();

    // Only need to return ids and identity
    filter.setResponseFields(ImmutableList.of(q.id.getName(), q.identity.getName()));

    return em.query(filter);
  }
}
