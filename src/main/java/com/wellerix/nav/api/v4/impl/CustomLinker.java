/*
 * Turns a linker specification into stored lineage. Each link becomes one new user sub-operation
 * under the context operation, plus two relations of the link's kind: sources to sub-operation,
 * and sub-operation to targets. One parent-child relation joins the context to every new
 * sub-operation. The steps in build must run in order. Validation loads every referenced entity
 * into an EntityCache that all helpers share. Links get ids before sub-operations are made from
 * them. The sub-operations enter the cache before any relation is built, and entities are saved
 * before relations.
 */
package com.wellerix.nav.api.v4.impl;

import com.wellerix.nav.api.model.linker.InvalidSpecificationException;
import com.wellerix.nav.api.model.linker.Link;
import com.wellerix.nav.api.model.linker.LinkerContext;
import com.wellerix.nav.api.model.linker.LinkerSpecification;
import com.wellerix.nav.api.v1.impl.ApiUtils;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Operation;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.UserSubOperation;
import com.wellerix.nav.core.model.relations.ControlFlowRelation;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.Manager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.utils.NavUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The primary method for adding links/executing a {@link com.wellerix.nav.api.model.linker
 * .LinkerSpecification}.
 */
@Component
public class CustomLinker {

  private final RelationManagerFactory rmf;
  private final ElementManagerFactory emf;
  private final SequenceGenerator sequenceGenerator;
  /**
   * Written into every relation built as its extractor run id. It stays null until setRunId is
   * called, and it is kept on the instance, so it applies to every later build on this instance
   * until changed.
   */
  private String customLinkerRunId;

  /**
   * Container class for a list of Entity objects, keyed by id, that removes the need to keep
   * passing them as arguments to the various methods in CustomLinker.
   */
  private static class EntityCache {
    /**
     * Keyed by entity id; a later entity with the same id replaces the earlier one.
     */
    private final Map<Long, Entity> cache = Maps.newHashMap();

    public EntityCache(Set<Entity> entities) {
      update(entities);
    }

    public Set<Long> getIds() {
      return cache.keySet();
    }

    /**
     * Returns null for an id that was never loaded or added.
     */
    public Entity get(Long id) {
      return cache.get(id);
    }

    /**
     * Called once with the entities loaded from the store and again with the derived
     * sub-operations, so relation builders can look up both kinds by id.
     */
    public void update(Set<Entity> newEntities) {
      for (Entity en : newEntities) {
        cache.put(en.getId(), en);
      }
    }
  }

  @Autowired
  public CustomLinker(RelationManagerFactory rmf,
      ElementManagerFactory emf, SequenceGenerator sequenceGenerator) {
    this.rmf = rmf;
    this.emf = emf;
    this.sequenceGenerator = sequenceGenerator;
  }

  public void setRunId(String runId) {
    this.customLinkerRunId = runId;
  }

  /**
   * Nothing is written until both entity and relation sets are complete, so a bad link type or a
   * source-id mismatch aborts the whole specification before any save.
   */
  public void build(LinkerSpecification linkSpec) {
    // Runs first, so a missing entity fails with NoSuchElementException before any element id is
    // taken from the sequence generator.
    Set<Entity> requiredEntities = validateSpec(linkSpec);
    // Must precede makeEntitiesFromLink and the relation builders, which copy each link's identity
    // and id into the sub-operation and its relations.
    generateLinkIdentities(linkSpec);
    EntityCache entityCache = new EntityCache(requiredEntities);
    // The context id is always in the cache, because validateSpec asked for it and fails if it is
    // absent.
    validateContext(linkSpec.getContext(), entityCache);
    Set<Entity> entities = Sets.newHashSet();

    for (Link link : linkSpec.getLinks()) {
      Set<? extends Entity> linkEntities = makeEntitiesFromLink(link, linkSpec.getContext(),
          entityCache);
      entities.addAll(linkEntities);
    }
    // Add the new derived entities to the entity cache
    entityCache.update(entities);

    Set<Relation> relations = Sets.newHashSet();
    // The parent-child relation looks up children through the cache by link id, which works only
    // because the sub-operations were added to the cache just above.
    relations.addAll(makeRelationsFromContext(linkSpec, entityCache));
    for (Link link : linkSpec.getLinks()) {
      Set<Relation> linkRelations = makeRelationsFromLinkExpression(link, linkSpec.getContext(),
          entityCache);
      relations.addAll(linkRelations);
    }

    // Entities and relations are saved in two separate transactions, so if saving the relations
    // fails, the sub-operations already committed stay stored.
    save(entities, createElementManager());
    save(relations, createRelationManager());
  }

  private void validateContext(LinkerContext context, EntityCache entityCache) {
    // A null lookup is not an instance of either type, so it would also fail this check with
    // IllegalArgumentException.
    Entity op = entityCache.get(context.getOperationId());
    Preconditions.checkArgument(op instanceof Operation || op instanceof OperationExecution,
        "Link context must be an operation or operation execution");
  }

  private void generateLinkIdentities(LinkerSpecification spec) {
    for (Link lnk : spec.getLinks()) {
      lnk.setIdentity(UserExpressionIdGenerator.generateExpressionIdentity(lnk, spec.getContext()));
      // Each link takes one element id, which becomes the id of its sub-operation.
      lnk.setId(sequenceGenerator.getNextElementId());
    }
  }

  /**
   * @param spec The link specification to validate
   * @return the entities referenced by the specification
   * @throws NoSuchElementException if any referenced entity does not exist
   */
  public Set<Entity> validateSpec(LinkerSpecification spec) {
    // A set, so an id named by several links or on both sides of a link is asked for only once;
    // this keeps the size comparison below meaningful.
    Set<Long> entityIds = Sets.newHashSet();

    // Check the context
    entityIds.add(spec.getContext().getOperationId());

    // Check each link
    for (Link link : spec.getLinks()) {
      entityIds.addAll(ApiUtils.transformEntityIds(link.getSources()));
      entityIds.addAll(ApiUtils.transformEntityIds(link.getTargets()));
    }
    ElementManager em = createElementManager();
    try {
      Collection<? extends Entity> entities = em.findByLongIds(entityIds);
      // Fewer results than distinct ids means some ids were not found. For example, asking for {1,
      // 2, 3} and getting 1 and 3 gives "Missing entities: [2]".
      if (entities.size() < entityIds.size()) {
        Set<Long> foundIds = Sets.newHashSetWithExpectedSize(entities.size());
        for (Entity en : entities) {
          foundIds.add(en.getId());
        }
        Set<Long> missingIds = Sets.difference(entityIds, foundIds);
        throw new NoSuchElementException("Missing entities: " + missingIds);
      }
      return Sets.newHashSet(entities);
    } finally {
      // Runs on both the normal and the throwing path.
      IOUtils.closeQuietly(em);
    }
  }

  /**
   * Package-visible so tests can override it and supply their own manager.
   */
  @VisibleForTesting
  ElementManager createElementManager() {
    return emf.createElementManager();
  }

  @VisibleForTesting
  RelationManager createRelationManager() {
    return rmf.createRelationManager();
  }

  private Set<? extends Entity> makeEntitiesFromLink(Link link, LinkerContext context,
      EntityCache entityCache) {
    // Always exactly one sub-operation per link, stored under the context operation.
    UserSubOperation entity = new UserSubOperation();
    entity.setFirstClassParentId(context.getOperationId());

    Entity contextEntity = entityCache.get(context.getOperationId());
    // Takes the first non-empty name. A link with expression "a join b" is named that; with no
    // expression, the context operation's name is used. If that is empty too, its original name is
    // used, and otherwise the literal "sub-operation".
    entity.setName(
        coalesce(link.getExpression(), contextEntity.getName(), contextEntity.getOriginalName(),
            "sub-operation"));

    entity.setIdentity(link.getIdentity());
    entity.setId(link.getId());
    // The sub-operation is placed in the same source as the context operation.
    entity.setSourceId(contextEntity.getSourceId());
    entity.setSourceType(contextEntity.getSourceType());
    return Sets.newHashSet(entity);
  }

  /**
   * StringUtils.isEmpty treats both null and "" as empty, but a blank " " counts as a value.
   * Returns null only if every argument is empty.
   */
  private String coalesce(String... args) {
    for (String s : args) {
      if (!StringUtils.isEmpty(s)) {
        return s;
      }
    }
    return null;
  }

  private Set<Relation> makeRelationsFromContext(LinkerSpecification linkSpec,
      EntityCache cache) {
    Set<Relation> relations = Sets.newHashSet();

    // Create parent-child relations between the pipeline and the derived sub-operations
    Long parentId = linkSpec.getContext().getOperationId();
    Set<Long> childrenIds = Sets.newHashSet();
    for (Link link : linkSpec.getLinks()) {
      // Needs the sub-operations already in the cache; the lookup by link id returns the
      // sub-operation, whose id equals that link id.
      childrenIds.add(cache.get(link.getId()).getId());
    }
    // Fails with IllegalStateException if two links carry the same id, since the set would then
    // hold fewer children than there are links.
    Preconditions.checkState(childrenIds.size() == linkSpec.getLinks().size());

    Entity parent = cache.get(parentId);
    Long parentSourceId = parent.getSourceId();
    SourceType parentSourceType = parent.getSourceType();

    // One relation covers all children of this specification, and it takes one relation id from
    // the sequence generator.
    relations.add(ParentChildRelation.builder()
        .id(sequenceGenerator.getNextRelationId())
        .parentId(linkSpec.getContext().getOperationId())
        .parentType(parent.getType())
        .parentSourceId(parentSourceId)
        .parentSourceType(parentSourceType)
        .childrenIds(childrenIds)
        .childType(UserSubOperation.TYPE)
        .isUserSpecified(true) // true since we derive sub-operations from the user
        .childSourceId(parentSourceId) // sub-ops will be in the same source as parent
        .childSourceType(parentSourceType)
        .sourceId(parentSourceId) // pipeline source
        .sourceType(parentSourceType)
        .extractorRunId(customLinkerRunId)
        .build());

    return relations;
  }

  private Set<Relation> makeRelationsFromLinkExpression(Link link, LinkerContext context,
      EntityCache cache) {
    Set<Relation> relations = Sets.newHashSet();

    // Only data-flow and control-flow types are handled; any other type rejects the whole
    // specification.
    Relation.RelationshipType relType = link.getType().getRelationshipType();
    switch (relType) {
    case DATA_FLOW:
      relations.addAll(makeDataFlowRelationsFromLink(link, context, cache));
      break;

    case CONTROL_FLOW:
      relations.addAll(makeControlFlowRelationsFromLink(link, context, cache));
      break;

    default:
      throw new InvalidSpecificationException("Unrecognized link type: " + link.getType());
    }

    return relations;
  }

  /**
   * The link becomes two relations chained through its sub-operation; the source-side relation
   * takes the first relation id.
   */
  private Set<DataFlowRelation> makeDataFlowRelationsFromLink(Link link, LinkerContext context,
      EntityCache cache) {

    Set<DataFlowRelation> relations = Sets.newHashSet();
    Set<Long> longSourceIds = ApiUtils.transformEntityIds(link.getSources());
    Set<Long> longTargetIds = ApiUtils.transformEntityIds(link.getTargets());
    // The first id's entity supplies type and source for its whole side. Set order is not fixed,
    // but checkSameEntitySource requires every member to share its source id. Entity types are not
    // compared.
    Entity firstSource = cache.get(Iterables.getFirst(longSourceIds, null));
    checkSameEntitySource(longSourceIds, cache);
    Entity firstTarget = cache.get(Iterables.getFirst(longTargetIds, null));
    checkSameEntitySource(longTargetIds, cache);
    Entity contextOp = cache.get(context.getOperationId());

    relations.add(DataFlowRelation.builder()
        // source -> sub-op
        .id(sequenceGenerator.getNextRelationId())
        .sourceIds(longSourceIds)
        .sourceType(firstSource.getType())
        .sourceSourceId(firstSource.getSourceId())
        .sourceSourceType(firstSource.getSourceType())
        .targetIds(Lists.newArrayList(link.getId()))
        .targetType(EntityType.SUB_OPERATION)
        .targetSourceId(contextOp.getSourceId())
        .targetSourceType(contextOp.getSourceType())
        .isUserSpecified(true)
        .extractorRunId(customLinkerRunId)
        .build());

    relations.add(DataFlowRelation.builder()
        // sub-op -> target
        .id(sequenceGenerator.getNextRelationId())
        .sourceIds(Lists.newArrayList(link.getId()))
        .sourceType(EntityType.SUB_OPERATION)
        .sourceSourceId(contextOp.getSourceId())
        .sourceSourceType(contextOp.getSourceType())
        .targetIds(longTargetIds)
        .targetType(firstTarget.getType())
        .targetSourceId(firstTarget.getSourceId())
        .targetSourceType(firstTarget.getSourceType())
        .isUserSpecified(true)
        .extractorRunId(customLinkerRunId)
        .build());
    return relations;
  }

  /**
   * The first entity's source id becomes the reference, and every later one must equal it. For
   * source ids 7, 7, 9 this throws "Expected link source id to be 7 but got 9 instead". An empty
   * set passes.
   */
  private void checkSameEntitySource(Set<Long> entityIds, EntityCache cache) {
    Long sourceId = null;
    for (Long id : entityIds) {
      Entity en = cache.get(id);
      if (sourceId == null) {
        sourceId = en.getSourceId();
      } else {
        if (!en.getSourceId().equals(sourceId)) {
          String msgBase = "Expected link source id to be %s but got %s instead";
          String msg = String.format(msgBase, sourceId, en.getSourceId());
          throw new IllegalArgumentException(msg);
        }
      }
    }

  }

  /**
   * Same two-relation shape and the same source rules as the data-flow builder, but produces
   * control-flow relations.
   */
  private Set<ControlFlowRelation> makeControlFlowRelationsFromLink(Link link,
      LinkerContext context, EntityCache cache) {
    Set<ControlFlowRelation> relations = Sets.newHashSet();

    Set<Long> longSourceIds = ApiUtils.transformEntityIds(link.getSources());
    Set<Long> longTargetIds = ApiUtils.transformEntityIds(link.getTargets());
    Entity firstSource = cache.get(Iterables.getFirst(longSourceIds, null));
    checkSameEntitySource(longSourceIds, cache);
    Entity firstTarget = cache.get(Iterables.getFirst(longTargetIds, null));
    checkSameEntitySource(longTargetIds, cache);
    Entity contextOp = cache.get(context.getOperationId());

    relations.add(ControlFlowRelation.builder()
        // source -> sub-op
        .id(sequenceGenerator.getNextRelationId())
        .sourceIds(longSourceIds)
        .sourceType(firstSource.getType())
        .sourceSourceId(firstSource.getSourceId())
        .sourceSourceType(firstSource.getSourceType())
        .targetIds(Lists.newArrayList(link.getId()))
        .targetType(EntityType.SUB_OPERATION)
        .targetSourceId(contextOp.getSourceId())
        .targetSourceType(contextOp.getSourceType())
        .isUserSpecified(true)
        .extractorRunId(customLinkerRunId)
        .build());

    relations.add(ControlFlowRelation.builder()
        // sub-op -> target
        .id(sequenceGenerator.getNextRelationId())
        .sourceIds(Lists.newArrayList(link.getId()))
        .sourceType(EntityType.SUB_OPERATION)
        .sourceSourceId(contextOp.getSourceId())
        .sourceSourceType(contextOp.getSourceType())
        .targetIds(longTargetIds)
        .targetSourceId(firstTarget.getSourceId())
        .targetType(firstTarget.getType())
        .targetSourceType(firstTarget.getSourceType())
        .isUserSpecified(true)
        .extractorRunId(customLinkerRunId)
        .build());
    return relations;
  }

  /**
   * Runs begin, persist and commit as one unit. Any exception rolls back, is rethrown wrapped in
   * RuntimeException, and the manager is closed on every path.
   */
  private <T> void save(Set<T> things, Manager<T> manager) {
    try {
      manager.begin(true);
      manager.persist(things, false);
      manager.commit(true);
    } catch (Exception e) {
      NavUtils.rollbackQuietly(manager);
      throw new RuntimeException(e);
    } finally {
      NavUtils.closeQuietly(manager);
    }
  }
}
