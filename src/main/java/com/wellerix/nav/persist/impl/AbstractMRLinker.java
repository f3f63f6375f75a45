package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.utils.SourcePredicate;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for linkers that tie MapReduce-style job entities to file system entities. Subclasses
 * supply the per-relation update; this class drives the loop and builds the replacement, partial
 * and propagated relations.
 */
abstract class AbstractMRLinker extends AbstractFSLinker {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractMRLinker.class);

  // For glob spliter
  final static Pattern GLOB_PATTERN = Pattern.compile("[^\\\\][\\{\\[\\*\\?]");
  /**
   * The negative lookbehind skips commas preceded by a backslash, so "a\,b,c" splits into "a\,b"
   * and "c". The backslash is kept in the result.
   */
  Pattern COMMA_SPLIITER_PATTERN = Pattern.compile("(?<!\\\\)" + Pattern.quote(","));

  public AbstractMRLinker(LinkerContext context) {
    super(context);
  }

  @Override
  protected int updateRelations(Iterable<? extends Relation> relations) {
    int modifiedRelations = 0;
    int notModifiedRelations = 0;
    try {
      // Process all of the relations in relations
      for (Relation relation : relations) {
        LOG.trace("Processing Relation: {}", relation.getId());

        try {
          // Update the relation fields
          if (updateRelation(relation)) {
            modifiedRelations++;
          } else {
            notModifiedRelations++;
          }
          // Progress is logged every 1000 relations, counting modified and unmodified together.
          // Relations that threw are in neither count.
          if ((modifiedRelations + notModifiedRelations) % 1000 == 0) {
            LOG.debug("Processed relations: Modified {}, Not modified {}.",
              modifiedRelations, notModifiedRelations);
          }
        } catch (Exception e) {
          // A failure on one relation is logged and skipped, so the rest of the batch still gets
          // processed.
          LOG.debug("Exception thrown processing relation: {}", relation.getId(), e);
        }
      }
    } finally {
      // This sits in finally so the totals are logged even if iterating the relations throws.
      LOG.debug("Processed total relations: Modified {}, Not modified {}.",
        modifiedRelations, notModifiedRelations);
    }
    // Only modified relations are counted in the result.
    return modifiedRelations;
  }

  /**
   * Returns true when the relation was changed, which feeds the modified count in updateRelations.
   */
  protected abstract boolean updateRelation(Relation relation);

  protected abstract void propagateRelation(Relation propagatorRelation,
      OperationExecution operationExecution, Collection<Entity> endpointFileOrDirEntities,
      Long jobEntityId, Relation.RelationshipRole fsEntityRole);

  protected abstract Relation.RelationshipRole getRelationshipRole(Relation relation);

  protected abstract Iterable<String> splitOnComma(Iterable<String> commaSepStringList);

  protected abstract SourcePredicate getProcessSourcePredicate(OperationExecution jobExecution);

  protected abstract void createUnlinkedRelations(Relation propagatorRelation,
      AbstractFSLinker.FsEntityIds fileEntityWithDescendants,
      Relation.RelationshipRole fsEntityRole);

  /**
   * Splits the given path on unescaped commas and returns an iterable for the trimmed, non-empty
   * parts.
   * @param path Path to split.
   */
  protected Iterable<String> getSplitPaths(String path) {
    // Split paths by comma
    return Splitter.on(COMMA_SPLIITER_PATTERN).trimResults().omitEmptyStrings().split(path);
  }

  /**
   * Gets the operation execution entity for the given non-fs entity id.
   * @param relation Relation for which to get the non-fs endpoint
   * @param nonFsEntityId Id of the non-fs endpoint
   * @return The operation execution entity, or absent if no such entity exists
   */
  protected Optional<OperationExecution> getOperationExecutionEntity(Relation relation,
      Long nonFsEntityId) {
    Optional<Entity> operationExecution = linkerDao.getEntityByLongId(nonFsEntityId);
    // The cast throws if the id names an entity that is not an OperationExecution. The result is
    // absent only when no entity exists for the id.
    return Optional.fromNullable((OperationExecution) operationExecution.orNull());
  }

  /**
   * Maps a collection of entities to a map of entity type (to collection of entity ids).
   */
  protected static Map<EntityType, Collection<Long>> getEndpointTypes(
      Collection<? extends Entity> operationsEndpoints) {
    Multimap<EntityType, Long> endpointIdsByType = HashMultimap.create();
    for (Entity endpoint : operationsEndpoints) {
      // Entities with a null type are grouped under UNKNOWN rather than a null key.
      EntityType type = endpoint.getType() != null ? endpoint.getType() : EntityType.UNKNOWN;
      endpointIdsByType.put(type, endpoint.getId());
    }
    // Duplicate ids within one type collapse because the multimap holds sets. Map iteration order
    // is unspecified.
    return endpointIdsByType.asMap();
  }

  /**
   * Creates a new set of relations that now include the fileEntityWitDescendants and jobEntity.
   * There is one such relation for each different type of fileEntityWitDescendants. E.g. If
   * fileEntityWitDescendants contains both directories and files, the resulting set would contain
   * two relations, one with a fs directory endpoint and one with a fs file endpoint.
   *
   * @param sourceOrTargetFsEntities fileEntityWitDescendants to replace jobEntityID in relation
   * @param fsSourceId source id of the fs entities
   * @param jobEntityId jobEntity to replace fs entity in relation
   * @param relation Original relation to update
   * @param sourceOrTarget Indicates whether the fs entity is the source or target of the new
   * relation
   * @return A set of relations that replace relation, with each relation including a
   * fileEntityWitDescendants and jobEntity.
   */
  protected Collection<Relation> buildUpdatedRelations(Collection<Entity> sourceOrTargetFsEntities,
      Long fsSourceId, Long jobEntityId, Relation relation,
      Relation.RelationshipRole sourceOrTarget) {
    Collection<Relation> updatedRelations = Lists.newLinkedList();
    Map<EntityType, Collection<Long>> sourceOrTargetTypeIdsMap =
        getEndpointTypes(sourceOrTargetFsEntities);
    // One relation is built per endpoint type. For example, three files and one directory give two
    // relations. Empty input gives an empty collection.
    for (Map.Entry<EntityType, Collection<Long>> entitiesByType :
        sourceOrTargetTypeIdsMap.entrySet()) {

      EntityType type = entitiesByType.getKey();
      DataFlowRelation.Builder<?> updatedRelationBuilder;
      // For SOURCE, the fs entities become the sources and the job becomes the target. The job
      // side's type and source type are copied from the original relation's opposite role.
      if (sourceOrTarget == Relation.RelationshipRole.SOURCE) {
        updatedRelationBuilder = DataFlowRelation.builder()
            .sourceIds(entitiesByType.getValue())
            .sourceType(type)
            .sourceSourceType(relation.getEndPointSourceType(sourceOrTarget))
            .targetId(jobEntityId)
            .sourceSourceId(fsSourceId)
            .targetType(relation.getEndPointType(sourceOrTarget.getInverseRole()))
            .targetSourceType(relation.getEndPointSourceType(sourceOrTarget.getInverseRole()));
      } else {
        updatedRelationBuilder = DataFlowRelation.builder()
            .sourceId(jobEntityId)
            .sourceSourceType(relation.getEndPointSourceType(sourceOrTarget.getInverseRole()))
            .sourceType(relation.getEndPointType(sourceOrTarget.getInverseRole()))
            .targetIds(entitiesByType.getValue())
            .targetSourceId(fsSourceId)
            .targetType(type)
            .targetSourceType(relation.getEndPointSourceType(sourceOrTarget));
      }
      // If there are multiple endpoint types, we cannot use the id of the original relation.
      if (sourceOrTargetTypeIdsMap.size() == 1) {
        updatedRelationBuilder.id(relation.getId());
      } else {
        // Each relation gets a fresh id so that no two replacements share the original's id.
        updatedRelationBuilder.id(context.getSequenceGenerator().getNextRelationId());
      }
      updatedRelationBuilder.isUnlinked(false).extractorRunId(context.getExtractorRunId());
      updatedRelations.add(updatedRelationBuilder.build());
    }
    return updatedRelations;
  }

  /**
   * Returns ids for the parents of the given entities.
   */
  protected Collection<Long> getParentIds(Set<Long> entityIds) {
    // Finds PARENT_CHILD relations in which the given ids play the CHILD role.
    Collection<Relation> relations = context.getRm().getRelations(entityIds,
        ImmutableSet.of(Relation.RelationshipType.PARENT_CHILD),
        ImmutableSet.of(Relation.RelationshipRole.CHILD), null);

    // Using a set means two files in the same directory yield one parent id. Entities with no
    // parent add nothing, so the result can be empty.
    Collection<Long> parentIds = Sets.newHashSet();
    for (Relation rel : relations) {
      parentIds.add(rel.getEndPointId(Relation.RelationshipRole.PARENT));
    }
    return parentIds;
  }

  /**
   * Creates partial relations from the given relations: endpoints of type FILE are replaced by
   * their parent directories, unless such a relation already exists.
   */
  protected void createPartialRelations(Collection<Relation> unlinkedRelations) {
    // Partial relations are collected here and persisted in one call after the loop.
    Collection<Relation> partialRelations = Lists.newLinkedList();

    for (Relation relation : unlinkedRelations) {
      EntityType ep1Type = relation.getEndPointType(Relation.RelationshipRole.ENDPOINT1);
      EntityType ep2Type = relation.getEndPointType(Relation.RelationshipRole.ENDPOINT2);

      // If either endpoint is of type FILE, we must create duplicate relations where they become
      // directories.
      if (ep1Type == EntityType.FILE || ep2Type == EntityType.FILE) {
        Collection<Long> ep1Ids = relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT1);
        Collection<Long> ep2Ids = relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT2);

        // Only FILE endpoints are swapped for their parents. Any other endpoint keeps its own ids.
        Collection<Long> ep1ParentIds =
            ep1Type == EntityType.FILE ? getParentIds(Sets.newHashSet(ep1Ids)) : ep1Ids;
        Collection<Long> ep2ParentIds =
            ep2Type == EntityType.FILE ? getParentIds(Sets.newHashSet(ep2Ids)) : ep2Ids;

        // If both have values and they are not the same, create partial relation between the two.
        if (!ep1ParentIds.isEmpty() && !ep2ParentIds.isEmpty()
            && !ep1ParentIds.equals(ep2ParentIds)) {
          // Check if this relation already exists.
          Optional<Relation> fetchedRelation = LinkerDao.getRelation(ep1ParentIds,
            ep2ParentIds, relation.getType(), context);
          // An existing relation between the same parents and of the same type is left alone, and
          // no new id is drawn for it.
          if (!fetchedRelation.isPresent()) {
            Long relationId = context.getSequenceGenerator().getNextRelationId();
            // The clone keeps the original's other fields. FILE endpoint types become DIRECTORY to
            // match the parent ids now stored.
            Relation newRelation = relation.cloneBuilder().id(relationId)
                .ep1Ids(ep1ParentIds)
                .ep2Ids(ep2ParentIds)
                .ep1Type(ep1Type == EntityType.FILE ? EntityType.DIRECTORY : ep1Type)
                .ep2Type(ep2Type == EntityType.FILE ? EntityType.DIRECTORY : ep2Type)
                .isPartial(true).build();
            partialRelations.add(newRelation);
          }
        }
      }
    }

    // Persist all partial relations.
    context.getRm().persist(partialRelations, false);
  }

  /**
   * Creates a new set of 'DataFlow' relations between the given endpoints and the job entity,
   * propagated from propagatorRelation. There is one relation for each entity type among the
   * endpoints, so if the endpoints are of type FILE and DIRECTORY, there will be two relations.
   * Relations that already exist are skipped.
   *
   * If endpointRole is SOURCE, the endpoints are the sources and the job entity is the target.
   * Otherwise the job entity is the source and the endpoints are the targets.
   *
   * @param endpoints file or directory entities to relate to the job entity
   * @param jobEntityId id of the job entity
   * @param propagatorRelation relation from which the new relations are propagated
   * @param endpointRole role of the endpoints in the new relations
   * @return the newly built relations
   */
  protected Collection<Relation> buildPropagatedRelation(
      Collection<? extends Entity> endpoints, Long jobEntityId,
      Relation propagatorRelation, Relation.RelationshipRole endpointRole) {
    // One propagated relation is built per endpoint type, as in buildUpdatedRelations.
    Map<EntityType, Collection<Long>> endpointTypeIdsMap = getEndpointTypes(endpoints);
    Collection<Relation> propagatedRelations = Lists.newLinkedList();
    for (Map.Entry<EntityType, Collection<Long>> entitiesByType :
        endpointTypeIdsMap.entrySet()) {

      EntityType type = entitiesByType.getKey();

      DataFlowRelation.Builder<?> newRelationBuilder;
      Collection<Long> sourceIds;
      Collection<Long> targetIds;

      if (endpointRole == Relation.RelationshipRole.SOURCE) {
        sourceIds = entitiesByType.getValue();
        targetIds = Collections.singleton(jobEntityId);
        // The fs endpoints take the source id of the propagator's SOURCE endpoint. In the other
        // branch they take its TARGET endpoint's source id.
        Long sourceEntitySourceId =
            propagatorRelation.getEndPointSourceId(Relation.RelationshipRole.SOURCE);

        newRelationBuilder = DataFlowRelation
            .builder()
            .sourceIds(sourceIds)
            .sourceSourceId(sourceEntitySourceId)
            .sourceType(type)
            .sourceSourceType(propagatorRelation.getEndPointSourceType(endpointRole))
            .targetId(jobEntityId)
            .targetType(propagatorRelation.getEndPointType(endpointRole.getInverseRole()))
            .targetSourceType(
                propagatorRelation.getEndPointSourceType(endpointRole.getInverseRole()));
      } else {
        sourceIds = Collections.singleton(jobEntityId);
        targetIds = entitiesByType.getValue();
        Long targetEntitySourceId =
            propagatorRelation.getEndPointSourceId(Relation.RelationshipRole.TARGET);

        newRelationBuilder = DataFlowRelation
            .builder()
            .sourceId(jobEntityId)
            .sourceType(propagatorRelation.getEndPointType(endpointRole.getInverseRole()))
            .sourceSourceType(
                propagatorRelation.getEndPointSourceType(endpointRole.getInverseRole()))
            .targetIds(targetIds)
            .targetSourceId(targetEntitySourceId)
            .targetType(type)
            .targetSourceType(propagatorRelation.getEndPointSourceType(endpointRole));
      }
      // The existence check uses the same source and target ids the new relation would have. If a
      // match exists, nothing is built for this type.
      Optional<Relation> fetchedRelation =
        LinkerDao.getRelation(sourceIds, targetIds, Relation.RelationshipType.DATA_FLOW, context);
      if (!fetchedRelation.isPresent()) {
        // A relation id is drawn only for relations that are actually built.
        newRelationBuilder.id(context.getSequenceGenerator().getNextRelationId());
        // The propagator id links the new relation back to the relation it was derived from.
        newRelationBuilder.propagatorId(propagatorRelation.getId());
        newRelationBuilder.isUnlinked(false);
        newRelationBuilder.extractorRunId(context.getExtractorRunId());
        propagatedRelations.add(newRelationBuilder.build());
      }
    }
    return propagatedRelations;
  }
}
