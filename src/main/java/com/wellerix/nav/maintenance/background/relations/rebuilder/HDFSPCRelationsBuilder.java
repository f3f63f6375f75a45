package com.wellerix.nav.maintenance.background.relations.rebuilder;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A post-processing task to build parent-child relations for HDFS entities.
 */
public class HDFSPCRelationsBuilder extends AbstractEntitiesProcessor {
  private static final Logger LOG = LoggerFactory.getLogger(HDFSPCRelationsBuilder.class);
  /**
   * Upper bound on ids or identities sent in a single lookup query (40,000). It only splits a
   * batch when solrBatchSize is larger than this.
   */
  private static final int ENTITY_FETCHING_BATCH_SIZE = 1000 * 40;
  private NavOptions navOptions;

  public HDFSPCRelationsBuilder(RelationManagerFactory rmf,
      ElementManagerFactory emf,
      SourceManager sourceManager,
      ExtractorStateStore store, int solrBatchSize, int commitBatchSize,
      SequenceGenerator sequenceGenerator, NavOptions navOptions) {
    super(rmf, emf, sourceManager, store, solrBatchSize, commitBatchSize, sequenceGenerator);
    this.navOptions = navOptions;
  }

  /**
   * Returns only fselement entities with ids below the saved maximum entity id, in descending id
   * order. A run that resumes therefore continues below the last checkpoint.
   */
  @Override
  public Iterable<? extends Entity> getEntities(ElementManager em) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    Filter filter = q.internalType.eq("fselement");
    LOG.debug("Using the filter {} starting with entity id less than {}",
        filter, state.getMaxEntityId());
    return RelationsBuilderDao.getEntitiesSortedByDescId(em, filter,
        state.getMaxEntityId(),
        includeStringIdentitySorting);
  }

  @Override
  protected boolean isTaskEnabled() {
    return navOptions.isBackendTaskEnabled(getTaskKey(), false);
  }

  @Override
  protected String getTaskKey() {
    return "HDFS_PC_RELATIONS_BUILDER";
  }

  @Override
  protected Collection<String> getDependentTasks() {
    return ImmutableList.of("ORPHANED_HDFS_PC_RELATIONS_CLEANER");
  }

  /**
   * Entities are grouped into batches of solrBatchSize and processed batch by batch. Progress is
   * checkpointed only after relations are flushed. For example, with solrBatchSize 500, a
   * 1,200-entity stream is processed as batches of 500, 500 and 200.
   */
  @Override
  protected void processEntities(Iterator<? extends Entity> entityIterator,
      ElementManager em, RelationManager rm,
      Collection<Relation> newRelations) {
    Entity entity = null;
    List<Entity> entitiesBatch = Lists.newArrayListWithCapacity(solrBatchSize);
    while (entityIterator.hasNext()) {
      entity = entityIterator.next();
      entitiesBatch.add(entity);
      // The batch is also processed when the iterator runs out, so a final partial batch is not
      // dropped.
      if ((!entityIterator.hasNext()) || isBatchReadyForProcessing(entitiesBatch)) {
        LOG.debug("Processing the batch with first entity id {}.",
            entitiesBatch.get(0).getId());
        processBatch(entitiesBatch, em, rm, newRelations);
        entitiesBatch.clear();
      }
      // One batch can add up to solrBatchSize relations, so the pending list is checked after
      // every entity. The checkpoint id is saved only after the flush, so it never points past
      // unpersisted relations.
      if (newRelations.size() >= solrBatchSize) {
        flush(false, rm);
        LOG.debug("Flushing with last entity id is {}", entity.getId());
        // Because ids descend, this is the lowest id handled so far. A restart queries ids below
        // it.
        state.setMaxEntityId(entity.getId());
        saveState();
      }
    }
    // This final flush runs even when no entity was read. In that case the state is left
    // unchanged.
    flush(true, rm);
    if (entity != null) {
      LOG.debug("Flushing with force commit. Last entity id is {}", entity.getId());
      state.setMaxEntityId(entity.getId());
      saveState();
    }
  }

  /**
   * Runs three steps in order. It first drops entities that already have a parent relation, then
   * resolves the parent entities in bulk, then builds the missing relations. An ExecutionException
   * is logged and rethrown wrapped in a RuntimeException.
   */
  protected void processBatch(List<Entity> entitiesBatch,
      ElementManager em, RelationManager rm,
      Collection<Relation> newRelations) {
    try {
      Set<Entity> entitiesWithNoParentrelation = getElementsWithNoRelationToParent(entitiesBatch, rm);
      Map<String, FSEntity> parentEntities = resolveParentEntities(entitiesWithNoParentrelation, em);
      createParentChildRelation(entitiesWithNoParentrelation, em, rm, newRelations, parentEntities);
    } catch (ExecutionException e) {
      LOG.error("Task {} encountered error in processing the entities.", getTaskKey(), e);
      Throwables.propagate(e);
    }
  }

  /**
   * Returns the batch entities that are not the child endpoint of any stored relation. Ids are
   * queried in chunks of at most ENTITY_FETCHING_BATCH_SIZE. Every child endpoint id of the
   * returned relations is collected, including ids of entities outside the batch, and the matching
   * entities are then filtered out.
   */
  private Set<Entity> getElementsWithNoRelationToParent(List<Entity> entitiesBatch, RelationManager rm) {
    final Set<Long> ids = Sets.newHashSet();
    Iterator<Entity> iterator = entitiesBatch.iterator();
    List<Long> childIds = Lists.newArrayListWithCapacity(ENTITY_FETCHING_BATCH_SIZE);
    while (iterator.hasNext()) {
      childIds.add(iterator.next().getId());
      if (!iterator.hasNext() || childIds.size() >= ENTITY_FETCHING_BATCH_SIZE) {
        Iterable<? extends Relation> relations = RelationsBuilderDao.getRelationsByChildIds(childIds, rm);
        for (Relation relation : relations) {
          Collection<Long> endPointIds = relation.getEndPointIds(Relation.RelationshipRole.CHILD);
          ids.addAll(endPointIds);
        }
        childIds.clear();
      }
    }
    // Returns an immutable set, so duplicate entities in the batch collapse to one.
    return FluentIterable.from(entitiesBatch).filter(new Predicate<Entity>() {
      @Override
      public boolean apply(Entity entity) {
        if (ids.contains(entity.getId())){
          LOG.debug("Ignoring the entity with id {} as it already has a relation with parent.", entity.getId());
          return false;
        }
        return true;
        }
      }).toSet();
  }

  private Map<String, FSEntity> resolveParentEntities(Set<Entity> entitiesWithNoParentRelation, ElementManager em)
      throws ExecutionException {
    Set<String> parentIdentities = getParentIdentitySet(entitiesWithNoParentRelation);
    return resolveEntitiesUsingIdentities(em, parentIdentities);
  }

  /**
   * Looks up parent entities by identity in bulk, but keys the result by source id and file system
   * path. A child's source id and getParentPath must equal its parent's source id and
   * getFileSystemPath for the lookup in
   * createParentChildRelation to match. Identities with no stored entity simply have no entry.
   */
  private Map<String, FSEntity> resolveEntitiesUsingIdentities(ElementManager em, Set<String> parentIdentities) {
    Iterator<String> parentIdentitiesIterator = parentIdentities.iterator();
    List<String> identitiesForBatching = Lists.newArrayListWithCapacity(ENTITY_FETCHING_BATCH_SIZE);
    Map<String, FSEntity> path2EntityMap = Maps.newHashMap();
    while (parentIdentitiesIterator.hasNext()) {
      identitiesForBatching.add(parentIdentitiesIterator.next());
      if (!parentIdentitiesIterator.hasNext() || identitiesForBatching.size() >= ENTITY_FETCHING_BATCH_SIZE) {
        Iterable<? extends Entity> fsEntityByElementPath = RelationsBuilderDao.getFsEntityByIdentity(identitiesForBatching, em);
        for (Entity fetchedEntity : fsEntityByElementPath) {
          FSEntity fsEntity = (FSEntity)fetchedEntity;
          path2EntityMap.put(fsEntity.getSourceId() + ":" + fsEntity.getFileSystemPath(), fsEntity);
        }
        identitiesForBatching.clear();
      }
    }
    return path2EntityMap;
  }

  /**
   * Builds one identity per distinct (source, parent path) pair. Entities with an empty parent
   * path, or whose source cannot be found, contribute nothing and later get no relation.
   */
  private Set<String> getParentIdentitySet(Set<Entity> entitiesWithNoParentRelation) throws ExecutionException {
    Set<String> parentIdentitiesSet = Sets.newHashSetWithExpectedSize(entitiesWithNoParentRelation.size());

    for (Entity entity : entitiesWithNoParentRelation) {
      String parentPath = entity.getParentPath();
      if (StringUtils.isNotEmpty(parentPath)) {
        Optional<Entity> souceOptional = epCache.get(entity.getSourceId());
        if (!souceOptional.isPresent()) {
          LOG.debug("Ignoring the entity with id {} as there is no source with id {}", entity.getId(),
              entity.getSourceId());
          continue;
        }
        // The identity combines the source and the path, so the same path under different sources
        // yields different identities.
        parentIdentitiesSet.add(HdfsIdGenerator.generateFSEntityIdentity((Source) souceOptional.get(), parentPath));
      }
    }
    return parentIdentitiesSet;
  }

  private void createParentChildRelation(Set<Entity> entitiesWithNoParentrelation,
      ElementManager em, RelationManager rm,
      Collection<Relation> newRelations,
      Map<String, FSEntity> parentpath2EntityMap) throws ExecutionException {
    for (Entity entity : entitiesWithNoParentrelation) {
      createParentChildRelation (entity, rm, newRelations, parentpath2EntityMap);
    }
  }

  /**
   * No relation is created when the parent path is empty or the parent was not resolved. That case
   * is only logged.
   */
  private void createParentChildRelation(Entity entity, RelationManager rm, Collection<Relation> newRelations, Map<String, FSEntity> parentpath2EntityMap) throws ExecutionException {
    String parentPath = entity.getParentPath();
    if (StringUtils.isEmpty(parentPath)) {
      return;
    }
    FSEntity parentEntity = parentpath2EntityMap.get(entity.getSourceId() + ":" + parentPath);
    if (parentEntity != null) {
      LOG.debug("Creating parent child relation from entity id {} to entity id {}.",
          parentEntity.getId(), entity.getId());
      // The parent endpoint is always typed as DIRECTORY. The relation carries the child's
      // extractor run id.
      ParentChildRelation relation = ParentChildRelation.builder().parent(parentEntity).ep1Type(EntityType.DIRECTORY).child(entity)
          .id(sequenceGenerator.getNextRelationId()).extractorRunId(entity.getExtractorRunId()).build();
      newRelations.add(relation);
    } else {
      LOG.debug("Parent entity with path {} not found for entity with id {}.", entity.getParentPath(), entity.getId() );
    }
  }

  private boolean isBatchReadyForProcessing(List<Entity> entitiesBatch) {
    return entitiesBatch.size() >= solrBatchSize;
  }
}
