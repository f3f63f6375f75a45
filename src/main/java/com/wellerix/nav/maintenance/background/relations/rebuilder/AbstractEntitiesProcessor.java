package com.wellerix.nav.maintenance.background.relations.rebuilder;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.maintenance.background.BackgroundTask;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for the listing and processing of all the entities
 */
public abstract class AbstractEntitiesProcessor extends BackgroundTask {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractEntitiesProcessor.class);

  // external stores
  protected final RelationManagerFactory rmf;
  protected final ElementManagerFactory emf;

  // sizes for bulk operations
  protected final int solrBatchSize, commitBatchSize;
  /**
   * Counts relations persisted since the last hard commit that reached commitBatchSize. A forced
   * commit below that size leaves it unchanged.
   */
  private long numChangedSinceCommit = 0;

  /**
   * Caches entity lookups by long id. An absent result is cached as Optional.absent, since a
   * LoadingCache cannot hold null.
   */
  protected LoadingCache<Long, Optional<Entity>> epCache;

  // temp buffers
  private Collection<Relation> newRelations;
  protected SourceManager sourceManager;

  protected SequenceGenerator sequenceGenerator;

  // Flag to sort by String Id field along with traditional sort by long id.
  protected boolean includeStringIdentitySorting = false;

  protected AbstractEntitiesProcessor(RelationManagerFactory rmf, ElementManagerFactory emf,
      SourceManager sourceManager, ExtractorStateStore store, int solrBatchSize, int commitBatchSize,
                                      SequenceGenerator sequenceGenerator) {
    super(store);
    this.rmf = rmf;
    this.emf = emf;
    this.sourceManager = sourceManager;
    this.solrBatchSize = solrBatchSize;
    this.commitBatchSize = commitBatchSize;
    // This buffer is drained by flush. processEntities receives this same collection, so whatever
    // processEntity adds to it is what flush persists.
    this.newRelations = Lists.newArrayList();
    this.sequenceGenerator = sequenceGenerator;
    includeStringIdentitySorting = false;
  }

  /**
   * Main task workflow
   */
  @Override
  protected void executeTask() throws InterruptedException {
    LOG.info("Starting the task " + getTaskKey());
    ElementManager em = null;
    RelationManager rm = null;
    try {
      // create the ElementManager
      em = emf.createElementManager();
      em.begin(false);
      // create the RelationManager
      rm = rmf.createRelationManager();
      rm.begin(true);

      // The cache loader reads through em, so the cache is built only after em is created and
      // begun.
      initCache(em);

      // Iterate over the entities to process
      Iterator<? extends Entity> entityIterator = getEntities(em).iterator();
      processEntities(entityIterator, em, rm, newRelations);

      // State is saved here only after every entity was processed and the final flush ran. On an
      // exception the finally block still closes both managers, but no state is saved here.
      saveState();
    } finally {
      // closeQuietly ignores null, so this also works when a manager was never created.
      IOUtils.closeQuietly(em);
      IOUtils.closeQuietly(rm);
    }
    LOG.info("Task {} completed successfully.", getTaskKey());
  }

  /**
   * Runs through the given entities, processes each of them and flushes the
   * generated relations at the end.
   */
  protected void processEntities(Iterator<? extends Entity> entityIterator, ElementManager em,
      RelationManager rm, Collection<Relation> newRelations) {
    // Stays null when there are no entities, which leaves the saved max entity id unchanged.
    Entity entity = null;
    while (entityIterator.hasNext()) {
      entity = entityIterator.next();
      processEntity(entity, em, rm, newRelations);
    }
    // Forces a hard commit, so relations buffered after the last batch are persisted even when
    // their count is below commitBatchSize.
    flush(true, rm);
    if (entity != null) {
      // Records the id of the last entity the iterator returned.
      state.setMaxEntityId(entity.getId());
    }
  }

  protected void initCache(ElementManager em) {
    epCache = createEntityCache(em);

  }

  /**
   * Return the corresponding entities for the results of this iterable object.
   * @param em entity manager
   * @return iterable of entities
   */
  public abstract Iterable<? extends Entity> getEntities(ElementManager em);


  /**
   * Process a single entity
   * @param entity entity to be processed
   * @param em entityManager
   * @param rm relationManager
   * @param newRelations buffer of new relations to be persisted
   */
  public void processEntity(Entity entity, ElementManager em, RelationManager rm,
      Collection<Relation> newRelations) {

  }

  /**
   * Write local buffers to external stores.
   * So if there are any buffered relations, they should be persisted and the commit interval
   * updated accordingly.
   */
  protected void flush(boolean forceCommit, RelationManager rm) {
    // Example with commitBatchSize 1000 and batches of 400: the first two calls soft commit at
    // counts 400 and 800. The third reaches 1200, hard commits and resets the count to 0. A forced
    // call always hard commits. An unforced call with an empty buffer still soft commits.
    boolean changed = false;
    long newUpdated = 0;
    if (!newRelations.isEmpty()) {
      rm.persist(newRelations, false);
      newUpdated = newRelations.size();
      newRelations.clear();
      changed = true;
    }

    numChangedSinceCommit += newUpdated;
    // A hard commit by count happens only when this call persisted something.
    boolean needCommit = changed && numChangedSinceCommit >= commitBatchSize;
    if (!needCommit && !forceCommit) {
      LOG.debug("Soft Committing data for {} documents.", numChangedSinceCommit);
      rm.softCommit();
    } else {
      LOG.debug("Committing data for {} documents.", numChangedSinceCommit);
      rm.commit(true);
      if (needCommit) {
        numChangedSinceCommit = 0;
      }
    }
    // Adds this call's count to the running total kept in task state.
    state.setNumUpdated(state.getNumUpdated() + newUpdated);
  }

  /**
   * Returns a guava loadingcache for entities. When entities need to be retrieved, a call to this cache
   * is made instead of hitting Solr
   * @return cache of entities keyed by long id
   */
  private LoadingCache<Long, Optional<Entity>> createEntityCache(final ElementManager em) {
    // Holds at most solrBatchSize entities. An entry idle for one minute is dropped and reloaded
    // on its next access.
    return CacheBuilder.newBuilder().maximumSize(solrBatchSize)
        .expireAfterAccess(1, TimeUnit.MINUTES)
        .build(
            new CacheLoader<Long, Optional<Entity>>() {
              @Override
              public Optional<Entity> load(Long id) throws Exception {
                return em.findByLongId(id);
              }
            });
  }

}
