package com.wellerix.nav.maintenance.background.relations.rebuilder;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.extract.Util;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the abstract class for map reduce relation builders, which rebuild the missing
 * relations of the entities they iterate over.
 */
public abstract class AbstractMRRelationsBuilder extends AbstractEntitiesProcessor {

  private static final Logger LOG = LoggerFactory
      .getLogger(AbstractMRRelationsBuilder.class);

  /**
   * Maps a source id to the HDFS source of its cluster. The map is unbounded and lives as long as
   * the task. Absent results are never stored.
   */
  private Map<Long, Optional<Source>> sourceId2HdfsSourceCache ;

  private NavOptions navOptions;

  public AbstractMRRelationsBuilder(RelationManagerFactory rmf, ElementManagerFactory emf,
                                    SourceManager sourceManager, ExtractorStateStore store, int solrBatchSize, int commitBatchSize,
                                    SequenceGenerator sequenceGenerator, NavOptions navOptions) {
    super(rmf, emf, sourceManager, store, solrBatchSize, commitBatchSize, sequenceGenerator);
    sourceId2HdfsSourceCache = Maps.newHashMap();
    this.navOptions = navOptions;
  }

  /**
   * Takes a snapshot of current state of HDFS Sources and stores in a cache for quick lookups.
   *
   * @param em entity manager
   */
  @Override
  protected void initCache(ElementManager em) {
    super.initCache(em);
    // Each on-prem HDFS source maps to itself, so entities from those sources need no lookup.
    Collection<Source> sourcesByType = sourceManager.getOnPremSources(SourceType.HDFS);
    for (Source hdfsSource : sourcesByType) {
      sourceId2HdfsSourceCache.put(hdfsSource.getId(), Optional.of(hdfsSource));
    }
  }

  /**
   * Returns the HDFS source with the same cluster name of the Source referred by the given entity.
   *
   * @param entity entity
   * @return hdfs source
   */
  protected Optional<Source> getHDFSSourceFromCache(Entity entity) {
    // The source id is derived from the entity's extractor run id.
    Long sourceId = Util.getSourceIdFromExtractorRunId(entity.getExtractorRunId());
    Optional<Source> sourceFromCache = sourceId2HdfsSourceCache.get(sourceId);
    // null means the id was not looked up yet. Because Optional.absent is never stored, a source
    // without an HDFS source is looked up again for each of its entities.
    if (sourceFromCache == null) {
      Source source = sourceManager.getSource(sourceId);
      Collection<Source> hdfsSources = sourceManager
          .getOnPremSourcesForClusterName(source.getClusterName(), SourceType.HDFS);
      if (!hdfsSources.isEmpty()) {
        // Throws IllegalArgumentException if several on-prem HDFS sources share the cluster name.
        // processEntity rethrows it, and the task stops.
        Source hdfsSource = Iterables.getOnlyElement(hdfsSources);
        sourceFromCache = Optional.of(hdfsSource);
        sourceId2HdfsSourceCache.put(sourceId, sourceFromCache);
      } else {
        String msg = String.format("There is no hdfs source for the entity with"
                + " id %s and source with id %s,", entity.getId(),
            source.getId());
        LOG.debug(msg);
        sourceFromCache = Optional.absent();
      }
    }
    return sourceFromCache;
  }

  /**
   * Processes the given entity.
   *
   * @param entity entity to be processed.
   * @param em entityManager
   * @param rm relationManager
   * @param newRelations new Relations
   */
  @Override
  public void processEntity(Entity entity, ElementManager em, RelationManager rm,
                            Collection<Relation> newRelations) {
    try {
      Optional<Source> hdfsSource = getHDFSSourceFromCache(entity);
      if (!hdfsSource.isPresent()) {
        LOG.error("There is no source for the entity with id {}. No relations will be created for "
            + "it.", entity.getId());
        return;
      }
      generateMissingRelations(entity, em, rm, newRelations, hdfsSource.get(), sequenceGenerator);
      // This checks the buffer passed in, while flush drains the processor's own buffer.
      // executeTask passes that same buffer, so the two match.
      if (newRelations.size() >= solrBatchSize) {
        flush(false, rm);
        // Recorded only after the flush has persisted the buffered relations.
        state.setMaxEntityId(entity.getId());
        saveState();
      }
    } catch (Throwable e) {
      LOG.error("Task {} encountered error in handling the entity with id {}", getTaskKey(),
          entity.getId(), e);
      Throwables.propagate(e);
    }

  }

  /**
   * Generates the missing relations for the given entity.
   *
   * @param entity entity
   * @param em emanager
   * @param rm rmanager
   * @param newRelations new relations
   * @param hdfsSource hdfsSource
   * @param sequenceGenerator sequence generator.
   */
  protected abstract void generateMissingRelations(Entity entity, ElementManager em,
                                                   RelationManager rm, Collection<Relation> newRelations, Source hdfsSource,
                                                   SequenceGenerator sequenceGenerator);

  /**
   * @return filter on entity manager to iterate.
   */
  protected abstract Filter getTargetOperationExecutionFilter();


  /**
   * Returns entities in descending order of id sort.
   *
   * @param em entity manger
   */
  @Override
  public Iterable<? extends Entity> getEntities(ElementManager em) {
    Filter filter = getTargetOperationExecutionFilter();
    LOG.debug("Using the filter:" + filter);
    // The max entity id saved in state is the starting point for the iteration.
    return RelationsBuilderDao.getEntitiesSortedByDescId(em, filter, state.getMaxEntityId(),
        includeStringIdentitySorting);
  }

  @Override
  protected boolean isTaskEnabled() {
    // The task stays disabled unless the option for this task key is set. The default is false.
    return navOptions.isBackendTaskEnabled(getTaskKey(), false);
  }

}
