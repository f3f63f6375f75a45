/*
 * Builds a traversal rule that moves from lineage nodes to entity ids read from one field of each
 * entity: its first-class parent id, its workflow ids, or its workflow instance id. The builder
 * records which field to use and an optional set of entity types, and build() refuses a rule with
 * no field chosen. On execute, the input nodes are first narrowed to the allowed types and one
 * field getter is picked. The context's addEntityParents then does the lookup with that getter and
 * returns the ids.
 */
package com.wellerix.nav.lineage.rules;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Operation;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.api.LineageNode;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link LineageTraversalRule} that is based on
 * {@link Entity} field values.
 *
 * For example, we can use this rule to traverse by workflow id, first class entity id.
 * Also it is possible to filter entities only to certain type, e.g. only IPEs.
 */
public class EntityBasedTraversalRule implements LineageTraversalRule {
  private static final Logger LOG = LoggerFactory.getLogger(EntityBasedTraversalRule.class);

  /**
   * Yields zero or one id, so an entity without a first-class parent contributes nothing instead
   * of a null.
   */
  public static final EntityFieldGetter<Long> FETCH_FIRST_CLASS_PARENT_ID =
      new EntityFieldGetterImpl<Long>(new Function<Entity, Collection<Long>>() {
        @Override
        public Collection<Long> apply(@Nonnull Entity entity) {
          Long firstClassParentId = entity.getFirstClassParentId();
          return firstClassParentId == null ? Collections.<Long>emptySet() : Collections.singleton(firstClassParentId);
        }
      });

  /**
   * Only valid for Operation entities; any other entity fails the argument check with
   * IllegalArgumentException. A null or empty id list becomes an empty set; otherwise the entity's
   * own collection is returned as is.
   */
  public static final EntityFieldGetter<Long> FETCH_WORKFLOW_IDS =
      new EntityFieldGetterImpl<Long>(new Function<Entity, Collection<Long>>() {
        @Override
        public Collection<Long> apply(@Nonnull Entity entity) {
          Preconditions.checkArgument(entity instanceof Operation);
          Collection<Long> wfIds = ((Operation) entity).getWfIds();
          return CollectionUtils.isEmpty(wfIds) ? Collections.<Long>emptySet() : wfIds;
        }
      });

  /**
   * Only valid for OperationExecution entities, which carry at most one workflow instance id.
   * Other entities fail the argument check.
   */
  public static final EntityFieldGetter<Long> FETCH_WORKFLOW_INSTANCE_IDS =
      new EntityFieldGetterImpl<Long>(new Function<Entity, Collection<Long>>() {
        @Override
        public Collection<Long> apply(@Nonnull Entity entity) {
          Preconditions.checkArgument(entity instanceof OperationExecution);
          Long wfInstId = ((OperationExecution) entity).getWfInstId();
          return wfInstId == null ? Collections.<Long>emptySet() : Collections.singleton(wfInstId);
        }
      });

  private final String name;
  private final LineageContext context;
  /**
   * Null or empty means no type filtering is applied.
   */
  private EnumSet<EntityType> entityTypes;

  /**
   * Several flags may be set at once, but execute uses only one of them, following the priority
   * order in which it checks them.
   */
  private final boolean traverseUsingFirstClassEntityId;
  private final boolean traverseUsingWorkflowId;
  private final boolean traverseUsingWorkflowInstanceId;

  private EntityBasedTraversalRule(String name, LineageContext context,
                                   EnumSet<EntityType> entityTypes,
                                   boolean traverseUsingFirstClassEntityId,
                                   boolean traverseUsingWorkflowId,
                                   boolean traverseUsingWorkflowInstanceId) {
    this.name = name;
    this.context = context;
    this.entityTypes = entityTypes;
    this.traverseUsingFirstClassEntityId = traverseUsingFirstClassEntityId;
    this.traverseUsingWorkflowId = traverseUsingWorkflowId;
    this.traverseUsingWorkflowInstanceId = traverseUsingWorkflowInstanceId;
  }


  @Override
  public Set<Long> execute(LineageNode... entities) {
    return execute(Sets.newHashSet(entities));
  }

  @Override
  public Set<Long> execute(Set<LineageNode> entities) {
    LOG.debug("Executing rule: {}", name);
    entities = filterEntityByType(entities);
    // Getters are chosen by priority: first-class parent id beats workflow id, which beats
    // workflow instance id. For example, with both workflow flags set, only workflow ids are
    // fetched.
    EntityFieldGetter<Long> entityFieldGetter = null;
    if (traverseUsingFirstClassEntityId) {
      entityFieldGetter = FETCH_FIRST_CLASS_PARENT_ID;
    } else if (traverseUsingWorkflowId) {
      entityFieldGetter = FETCH_WORKFLOW_IDS;
    } else if (traverseUsingWorkflowInstanceId) {
      entityFieldGetter = FETCH_WORKFLOW_INSTANCE_IDS;
    } else {
      // This always throws IllegalStateException. build() already rejects a rule with no flag set,
      // so a rule made through the builder never gets here.
      Preconditions.checkState(false, "At least one of traversal rule should be set.");
    }
    // The first-class flag is handed to the context alongside the chosen getter. The returned ids
    // are not filtered by type again here.
    Set<Long> newEntities = context.addEntityParents(
        entities, entityFieldGetter, traverseUsingFirstClassEntityId);
    LOG.debug("Found {} entities: {}", newEntities.size(), newEntities);
    return newEntities;
  }

  /**
   * Returns the input set itself when there is no filter or nothing to filter; otherwise it builds
   * a new set. Example: with allowed types {A}, input nodes of types A, A and B give a set holding
   * the two A nodes.
   */
  private Set<LineageNode> filterEntityByType(Set<LineageNode> entities) {
    if (CollectionUtils.isEmpty(entityTypes) || CollectionUtils.isEmpty(entities)) {
      return entities;
    }
    Set<LineageNode> filteredEntities = Sets.newHashSet();
    for (LineageNode entity : entities) {
      if (entityTypes.contains(entity.getEntity().getType())) {
            filteredEntities.add(entity);
      }
    }
    return filteredEntities;
  }

  /**
   * Adapts a Guava Function to EntityFieldGetter, so the three shared getters can be written as
   * anonymous functions.
   */
  private static class EntityFieldGetterImpl<T> implements EntityFieldGetter<T> {
    private final Function<Entity, Collection<T>> getterFunction;

    public EntityFieldGetterImpl(Function<Entity, Collection<T>> getterFunction) {
      this.getterFunction = getterFunction;
    }

    @Override
    public Collection<T> getFieldValue(Entity entity) {
      return getterFunction.apply(entity);
    }
  }

  /**
   * Indicates how to extract field value from entity.
   */
  public static interface EntityFieldGetter<T> {
    /**
     * Returns field value for the given entity.
     * If field value is empty, should return empty collection (null is not permitted)
     */
    Collection<T> getFieldValue(Entity entity);
  }

  /**
   * Builder that makes it convenient to build {@link EntityBasedTraversalRule}.
   *
   * Defaults:
   * Traverse using first class entity id is not set.
   * Traverse using workflow id is not set.
   * Entity type is not set.
   */
  public static class EntityBasedTraversalRuleBuilder {
    private final String name;
    private final LineageContext context;
    /**
     * All three flags start false, so at least one traverse method must be called before build().
     */
    private boolean traverseUsingFirstClassEntityId = false;
    private boolean traverseUsingWorkflowId = false;
    private boolean traverseUsingWorkflowInstanceId = false;
    private EnumSet<EntityType> entityTypes;

    private EntityBasedTraversalRuleBuilder(String name, LineageContext context) {
      this.name = name;
      this.context = context;
    }

    /**
     * A null context fails at once with NullPointerException; the name is not checked.
     */
    public static EntityBasedTraversalRuleBuilder usingContext(String name, LineageContext context) {
      Preconditions.checkNotNull(context);
      return new EntityBasedTraversalRuleBuilder(name, context);
    }

    public EntityBasedTraversalRuleBuilder traverseUsingFirstClassEntityId() {
      this.traverseUsingFirstClassEntityId = true;
      return this;
    }

    public EntityBasedTraversalRuleBuilder traverseUsingWorkflowId() {
      this.traverseUsingWorkflowId = true;
      return this;
    }

    public EntityBasedTraversalRuleBuilder traverseUsingWorkflowInstanceId() {
      this.traverseUsingWorkflowInstanceId = true;
      return this;
    }

    /**
     * Replaces any types set earlier rather than adding to them, so only the last call counts. The
     * first type is required.
     */
    public EntityBasedTraversalRuleBuilder entityType(EntityType entityType, EntityType... entityTypes) {
      this.entityTypes = EnumSet.of(entityType, entityTypes);
      return this;
    }

    /**
     * Stores the given set itself, so later changes to it by the caller show in the built rule.
     * Passing null turns filtering off.
     */
    public EntityBasedTraversalRuleBuilder entityTypes(EnumSet<EntityType> entityTypes) {
      this.entityTypes = entityTypes;
      return this;
    }

    /**
     * Throws IllegalStateException when no traversal flag is set; the entity types are passed on
     * unchecked.
     */
    public EntityBasedTraversalRule build() {
      Preconditions.checkState(traverseUsingFirstClassEntityId || traverseUsingWorkflowId || traverseUsingWorkflowInstanceId,
          "At least one traversal rule should be set.");
      return new EntityBasedTraversalRule(name, context, entityTypes,
          traverseUsingFirstClassEntityId,
          traverseUsingWorkflowId,
          traverseUsingWorkflowInstanceId);
    }


  }

}
